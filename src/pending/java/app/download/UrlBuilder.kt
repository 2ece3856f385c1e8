package app.download

import android.util.Log
import android.util.SparseArray
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.exoplayer.offline.DownloadRequest
import app.player2.PlayerDrmConfig
import java.io.Serializable
import java.nio.charset.StandardCharsets
import java.util.IdentityHashMap
import kotlin.jvm.internal.Ref

/**
 * One set of fields serves three unrelated roles picked by mode, and each field's runtime type
 * depends on which constructor ran. The casts in every method hold only for the mode that method
 * belongs to.
 */
class UrlBuilder {

        // 0: download helper callback, 1: URL builder, 2: adapter wrapper registry.
        @JvmField val mode: Int
        @JvmField var encodedUsername: Serializable? = null
        @JvmField var encodedPassword: Any? = null
        @JvmField var port = 0
        @JvmField val encodedPathSegments: Serializable?
        @JvmField var host: Serializable? = null
        @JvmField var encodedQueryNamesAndValues: Any? = null
        @JvmField var scheme: Any? = null
        @JvmField var encodedFragment: Any? = null

        /**
         * The stable id mode from config must be 1, 2 or 3; any other value throws. port holds
         * that mode here, not a port number.
         */
        constructor(adapter: j4.e_2, config: j4.d_2) {
            mode = 2
            encodedUsername = ArrayList<Any?>()
            host = IdentityHashMap<j4.n1_2?, j4.h0_2>()
            encodedPathSegments = ArrayList<j4.h0_2>()
            encodedQueryNamesAndValues = j4.f_2()
            encodedPassword = adapter
            val viewTypeStorage = d4.f_2()
            viewTypeStorage.p = SparseArray<Any?>()
            viewTypeStorage.o = 0
            scheme = viewTypeStorage
            val stableIdMode = config.a
            port = stableIdMode
            encodedFragment = when (stableIdMode) {
                1 -> j4.v0_2(1)
                2 -> {
                    val stableIdStorage = j4.r1_2()
                    stableIdStorage.o = 0L
                    stableIdStorage
                }
                3 -> a5.c_2(26)
                else -> throw IllegalArgumentException("unknown stable id mode")
            }
        }

        /**
         * The path starts as one empty segment so there is always a last element to read or
         * replace. Port -1 means the scheme's default port.
         */
        constructor() {
            mode = 1
            encodedUsername = ""
            encodedPassword = ""
            port = -1
            encodedPathSegments = ArrayList<String>().apply { add("") }
        }

        /**
         * Download-helper inputs are parked in the shared fields. The data bytes sit in host and
         * the target height in port.
         */
        constructor(
            drmConfig: PlayerDrmConfig?,
            label: String?,
            id: String?,
            data: ByteArray?,
            targetHeight: Int,
            keySetIdRef: Ref.ObjectRef<Any?>?,
            scope: zb.z_2?,
            continuation: zb.j_2?,
            resultRef: Ref.ObjectRef<Any?>?,
        ) {
            mode = 0
            encodedPassword = drmConfig
            scheme = label
            encodedUsername = id
            host = data as Serializable?
            port = targetHeight
            encodedPathSegments = keySetIdRef
            encodedFragment = continuation
            encodedQueryNamesAndValues = resultRef
        }

        /**
         * Names and values alternate in one list, created on first use. A null value is stored as
         * null so the pairs stay aligned.
         */
        fun addQueryParameter(name: String, value: String?) {
            if (encodedQueryNamesAndValues == null) encodedQueryNamesAndValues = ArrayList<String?>()
            (encodedQueryNamesAndValues as ArrayList<String?>).add(hc.b_2.d(0, 0, 219, name, " !\"#$&'(),/:;<=>?@[]\\^`{|}~", false))
            (encodedQueryNamesAndValues as ArrayList<String?>).add(value?.let { hc.b_2.d(0, 0, 219, it, " !\"#$&'(),/:;<=>?@[]\\^`{|}~", false) })
        }

        /**
         * Scheme and host are required and throw IllegalStateException if missing. The port is
         * resolved through defaultPort, so -1 becomes 80 or 443.
         */
        fun build(): hc.q_2 {
            val builderScheme = scheme as String? ?: throw IllegalStateException("scheme == null")

            val canUsername = hc.b_2.h(encodedUsername as String, 0, 0, 7)
            val canPassword = hc.b_2.h(encodedPassword as String, 0, 0, 7)

            val builderHost = host as String? ?: throw IllegalStateException("host == null")
            val builderPort = defaultPort()

            val canPathSegments = (encodedPathSegments as ArrayList<String>).map { hc.b_2.h(it, 0, 0, 7) }
            val canQueryNamesAndValues = (encodedQueryNamesAndValues as ArrayList<String?>?)?.map { it?.let { hc.b_2.h(it, 0, 0, 3) } }
            val canFragment = (encodedFragment as String?)?.let { hc.b_2.h(it, 0, 0, 7) }
            val toString = toString()

            return hc.q_2(builderScheme, canUsername, canPassword, builderHost, builderPort, canPathSegments, canQueryNamesAndValues, canFragment, toString)
        }

        /**
         * State becomes 3 if any wrapper's c.c is 3, or is 2 while its e is 0; otherwise it is 1.
         * The adapter is notified only when the state actually changes.
         */
        fun updateState() {
            var state = 1
            for (wrapper in encodedPathSegments as ArrayList<j4.h0_2>) {
                val policy = wrapper.c.c
                if (policy == 3 || (policy == 2 && wrapper.e == 0)) {
                    state = 3
                    break
                }
            }
            val adapter = encodedPassword as j4.e_2
            if (state != adapter.c) {
                adapter.c = state
                adapter.a.g()
            }
        }

        /**
         * -1 means no explicit port. It resolves from the scheme, and a scheme other than http or
         * https stays -1. A null scheme throws when no port is set.
         */
        fun defaultPort(): Int = when (port) {
            -1 -> if (scheme!! == "http") 80 else if (scheme == "https") 443 else -1
            else -> port
        }

        /**
         * The cached result object is reused unless its a flag is already set; then a fresh one is
         * allocated. The position is reduced by each earlier wrapper's e. Example: e values 3 and
         * 5 with position 4 give the second wrapper and local position 1.
         */
        fun findWrapper(position: Int): j4.f_2 {
            var wrapperOut = encodedQueryNamesAndValues as j4.f_2
            if (wrapperOut.a) {
                wrapperOut = j4.f_2()
            } else {
                wrapperOut.a = true
            }
            var pos = position
            for (wrapper in encodedPathSegments as ArrayList<j4.h0_2>) {
                if (wrapper.e > pos) {
                    wrapperOut.c = wrapper
                    wrapperOut.b = pos
                    break
                }
                pos -= wrapper.e
            }
            require(wrapperOut.c != null) { "Cannot find wrapper for $position" }
            return wrapperOut
        }

        /**
         * This sums e over the wrappers before the target. With e values 3, 5, 2 and the third
         * wrapper, the offset is 8. A holder not in the list yields the total of all e.
         */
        fun computeOffset(targetHolder: j4.h0_2?): Int {
            var offset = 0
            for (wrapper in encodedPathSegments as ArrayList<j4.h0_2>) {
                if (wrapper === targetHolder) break
                offset += wrapper.e
            }
            return offset
        }

        /**
         * The lookup is by identity, so two equal holders are still distinct keys. An unbound
         * holder throws IllegalStateException.
         */
        fun getWrapper(holder: j4.n1_2?): j4.h0_2 {
            return checkNotNull((host as IdentityHashMap<j4.n1_2?, j4.h0_2>)[holder]) { "Cannot find wrapper for $holder, seems like it is not bound by this adapter: $this" }
        }

        /**
         * Every path ends in exactly one resumeOnce call. Failure resumes with null. Without track
         * info, a DRM download fails, but a plain download falls back to the helper's default
         * request.
         */
        fun prepareDownloadHelper(helper: DownloadHelper, isTrackInfoReady: Boolean) {
            val id = encodedUsername as String?
            val encodedData = host as ByteArray?
            val targetQuality = port
            val displayTitle = scheme as String?
            val resultRef = encodedQueryNamesAndValues as Ref.ObjectRef<Any?>?
            val continuation = encodedFragment as zb.j_2?
            val keySetIdRef = encodedPathSegments as Ref.ObjectRef<Any?>?
            val drmConfig = encodedPassword as PlayerDrmConfig?
            if (!isTrackInfoReady && drmConfig != null) {
                Log.e("DownloadQueue", "DRM track info tidak tersedia untuk helper $displayTitle.")
                DownloadQueue.releaseKeySet(keySetIdRef, drmConfig)
                DownloadQueue.resumeOnce(continuation, resultRef, null)
                return
            }

            if (!isTrackInfoReady) {
                Log.w("DownloadQueue", "Track info $displayTitle tidak tersedia, fallback ke request download standar")
                DownloadQueue.resumeOnce(continuation, resultRef, helper.getDownloadRequest(id, encodedData))
                return
            }

            try {
                // A missing app context throws here, inside the try, so the request resolves to
                // null instead of crashing.
                DownloadSupport.appContext!!
                val parametersBuilder = s1.q1_2()
                var drmFormat: s1.s_2? = null
                var trackSelected = false
                // A target of 0 or less skips track selection and keeps the helper's own choice.
                if (targetQuality > 0) {
                    Log.d("DownloadQueue", "Mencari track $displayTitle (Best Fit) untuk target: ${targetQuality}p")

                    val periodCount = helper.getPeriodCount()
                    for (periodIndex in 0 until periodCount) {
                        helper.c()
                        val mappedTrackInfo = helper.m[periodIndex]
                        // Smallest video size at or above the target, else the largest one below it.
                        var bestSize = Int.MAX_VALUE
                        var bestRenderer = -1
                        var bestGroup = -1
                        var bestTrack = -1
                        var fallbackSize = -1
                        var fallbackRenderer = -1
                        var fallbackGroup = -1
                        var fallbackTrack = -1
                        val rendererCount = mappedTrackInfo.a
                        for (rendererIndex in 0 until rendererCount) {
                            val rendererType = mappedTrackInfo.b[rendererIndex]
                            val trackGroups = mappedTrackInfo.c[rendererIndex]
                            val groupCount = trackGroups.a
                            if (rendererType == 1) {
                                // Keep every audio track.
                                for (groupIndex in 0 until groupCount) {
                                    val group = trackGroups.a(groupIndex)
                                    val override = s1.o1_2(group, (0 until group.a).toList())
                                    parametersBuilder.u.put(override.a, override)
                                }
                            } else if (rendererType == 2) {
                                for (groupIndex in 0 until groupCount) {
                                    val group = trackGroups.a(groupIndex)
                                    for (trackIndex in 0 until group.a) {
                                        val format = group.d[trackIndex]
                                        val size = Math.min(format.u, format.v_3)
                                        if (size > 0) {
                                            // Example with target 720: sizes 480, 720 and 1080
                                            // pick 720. Sizes 360 and 480 pick the 480 fallback.
                                            // Sizes of 0 or less are ignored.
                                            if (size >= targetQuality) {
                                                if (size < bestSize) {
                                                    bestSize = size
                                                    bestGroup = groupIndex
                                                    bestRenderer = rendererIndex
                                                    bestTrack = trackIndex
                                                }
                                            } else if (size > fallbackSize) {
                                                fallbackSize = size
                                                fallbackGroup = groupIndex
                                                fallbackRenderer = rendererIndex
                                                fallbackTrack = trackIndex
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (bestTrack == -1 && fallbackTrack != -1) {
                            bestTrack = fallbackTrack
                            bestRenderer = fallbackRenderer
                            bestGroup = fallbackGroup
                        }
                        // The overrides collect in one parametersBuilder shared across periods. A
                        // later period's parameters therefore still carry the overrides chosen for
                        // earlier periods.
                        if (bestTrack != -1) {
                            helper.c()
                            val group = helper.m[periodIndex].c[bestRenderer].a(bestGroup)
                            val format = group.d[bestTrack]
                            val override = s1.o1_2(group, bestTrack)
                            parametersBuilder.u.put(override.a, override)
                            // Across periods, the format of the last selected track that has
                            // non-null r decides the DRM init data.
                            if (format.r != null) {
                                drmFormat = format
                            }
                            helper.c()
                            for (rendererIndex in 0 until helper.e.size) {
                                helper.n[periodIndex][rendererIndex].clear()
                            }
                            helper.b(periodIndex, s1.r1_2(parametersBuilder))
                            trackSelected = true
                        }
                    }
                }

                // A target was set, but no period had a video size above zero, so there is nothing
                // to download at that quality.
                if (targetQuality > 0 && !trackSelected) {
                    DownloadQueue.resumeOnce(continuation, resultRef, null)
                    return
                }

                val storedMetadata = DownloadSupport.parseMetadata(encodedData)
                    ?: error("Metadata unduhan tidak valid.")
                val baseRequest = helper.getDownloadRequest(id, encodedData)
                val streamKeys = baseRequest.streamKeys!!
                // An empty stream key list is not serialized, so the stored streamKeysJson stays
                // as it was.
                val helperFormats = streamKeys.takeIf { it.isNotEmpty() }
                val serializedHelperFormats = helperFormats?.let { formats ->
                    DownloadSupport.gson.toJson(formats)
                }
                    ?.takeIf { it.isNotEmpty() }
                val builtStoredMetadata = if (serializedHelperFormats != null) {
                    storedMetadata.copy(streamKeysJson = serializedHelperFormats)
                } else {
                    storedMetadata
                }
                // The init data comes from the selected track's format if it had one, else from a
                // search of the helper; with neither, this throws and the catch below resumes with
                // null. The acquired key set id goes into keySetIdRef before the metadata is
                // built, so if a later step throws, the catch can pass it to releaseKeySet.
                val drmMetadata = drmConfig?.let { playerDrmConfig ->
                    val sessionInitData = drmFormat
                        ?: DownloadSupport.findDrmFormat(helper)
                        ?: error("DRM init data tidak ditemukan untuk unduhan offline.")
                    val keySetId = DownloadSupport.acquireLicense(
                        playerDrmConfig,
                        sessionInitData,
                    ).also { acquiredKeySetId ->
                        keySetIdRef!!.element = acquiredKeySetId
                    }
                    builtStoredMetadata.copy(
                        drmConfigJson = DownloadSupport.toDrmConfig(playerDrmConfig, keySetId),
                    )
                } ?: builtStoredMetadata
                // keySetIdRef must be non-null even without DRM; a null ref throws here and the
                // request resolves to null. A new request is built only when the metadata changed
                // (data-class equality after copy) or a key set exists; otherwise the helper's
                // request is returned unchanged.
                val drmKeySetId = keySetIdRef!!.element as ByteArray?
                return if (drmMetadata != storedMetadata || drmKeySetId != null) {
                    val serializedRequestData = DownloadSupport.gson.toJson(drmMetadata)
                        .toByteArray(StandardCharsets.UTF_8)
                    val requestKeySetId = drmKeySetId ?: baseRequest.keySetId
                    DownloadQueue.resumeOnce(continuation, resultRef, DownloadRequest(baseRequest.id, baseRequest.uri, s1.r0_2.p(baseRequest.mimeType), streamKeys, requestKeySetId, baseRequest.customCacheKey, serializedRequestData, null, null))
                } else {
                    DownloadQueue.resumeOnce(continuation, resultRef, baseRequest)
                }
            } catch (error: Exception) {
                Log.e("DownloadQueue", "Failed to prepare $displayTitle download helper request", error)
                DownloadQueue.releaseKeySet(keySetIdRef, drmConfig)
                DownloadQueue.resumeOnce(continuation, resultRef, null)
                return
            }
        }

        fun pushPathSegment(input: String, startPos: Int, limit: Int, addTrailingSlash: Boolean, alreadyEncoded: Boolean) {
            val segments = encodedPathSegments as ArrayList<String>
            val segment = hc.b_2.d(startPos, limit, 240, input, " \"<>^`{}|/\\?#", alreadyEncoded)
            if (segment == "." || segment.equals("%2e", ignoreCase = true)) {
                return
            }
            if (segment == ".." || segment.equals("%2e.", ignoreCase = true) || segment.equals(".%2e", ignoreCase = true) || segment.equals("%2e%2e", ignoreCase = true)) {
                // The last segment is removed. If it was empty (the path ended in '/') and others
                // remain, the new last one is blanked, so ["a","b",""] becomes ["a",""]. Otherwise
                // "" is appended, so ["a","b"] also becomes ["a",""]. The list never ends up
                // empty, which the last-index accesses here and in parse rely on.
                if (segments.removeAt(segments.size - 1).isEmpty() && segments.isNotEmpty()) {
                    segments[segments.size - 1] = ""
                } else {
                    segments.add("")
                }
                return
            }
            if (segments[segments.size - 1].isEmpty()) {
                segments[segments.size - 1] = segment
            } else {
                segments.add(segment)
            }
            if (addTrailingSlash) {
                segments.add("")
            }
        }

        fun parse(base: hc.q_2?, input: String) {
            val segments = encodedPathSegments as ArrayList<String>
            var pos = ic.b_2.m(0, input.length, input)
            val limit = ic.b_2.n(pos, input.length, input)

            // Offset of the ':' that ends the scheme, or -1 when there is none.
            var schemeDelimiterOffset = -1
            // A scheme is a letter followed by letters, digits, '+', '-' or '.', then ':'. Any
            // other character first means there is no scheme, so "a/b:c" is treated as relative.
            if (limit - pos >= 2) {
                val first = input[pos]
                if (first in 'a'..'z' || first in 'A'..'Z') {
                    var i = pos + 1
                    while (i < limit) {
                        val c = input[i]
                        if (c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c == '+' || c == '-' || c == '.') {
                            i++
                            continue
                        }
                        if (c == ':') {
                            schemeDelimiterOffset = i
                        }
                        break
                    }
                }
            }

            if (schemeDelimiterOffset != -1) {
                // Only http and https are accepted. The prefix match ignores case, and the stored
                // scheme is lowercase.
                if (input.startsWith("https:", pos, ignoreCase = true)) {
                    scheme = "https"
                    pos += 6
                } else if (input.startsWith("http:", pos, ignoreCase = true)) {
                    scheme = "http"
                    pos += 5
                } else {
                    throw IllegalArgumentException(
                        "Expected URL scheme 'http' or 'https' but was '${input.substring(0, schemeDelimiterOffset)}'"
                    )
                }
            } else if (base != null) {
                scheme = base.a
            } else {
                val prefix = if (input.length > 6) input.take(6) + "..." else input
                throw IllegalArgumentException(
                    "Expected URL scheme 'http' or 'https' but no scheme was found for $prefix"
                )
            }

            var slashCount = 0
            for (i in pos until limit) {
                val c = input[i]
                if (c != '\\' && c != '/') {
                    break
                }
                slashCount++
            }

            // Authority is parsed when there are two or more slashes of either kind, no base, or a
            // scheme different from the base's. Otherwise userinfo, host and port come from the
            // base.
            if (slashCount >= 2 || base == null || base.a != scheme) {
                var cursor = pos + slashCount
                var hasPassword = false
                var hasUsername = false
                var componentDelimiterOffset = cursor
                while (true) {
                    componentDelimiterOffset = ic.b_2.g(input, "@/\\?#", cursor, limit)
                    val delimiter = if (componentDelimiterOffset != limit) {
                        input[componentDelimiterOffset].code
                    } else {
                        -1
                    }
                    if (delimiter == -1 || delimiter == '#'.code || delimiter == '/'.code || delimiter == '\\'.code || delimiter == '?'.code) {
                        break
                    }
                    // Each '@' closes a userinfo chunk. The first ':' in a chunk splits off the
                    // password. After a password is seen, later chunks join it with "%40"; before
                    // that they join the username, so "a@b@host" gives username "a%40b".
                    if (delimiter == '@'.code) {
                        if (hasPassword) {
                            encodedPassword = (encodedPassword as String) + "%40" + hc.b_2.d(cursor, componentDelimiterOffset, 240, input, " \"':;<=>@[]^`{}|/\\?#", true)
                        } else {
                            val passwordDelimiterIndex = ic.b_2.f(input, ':', cursor, componentDelimiterOffset)
                            val username = hc.b_2.d(cursor, passwordDelimiterIndex, 240, input, " \"':;<=>@[]^`{}|/\\?#", true)
                            encodedUsername = if (hasUsername) (encodedUsername as String) + "%40" + username else username
                            if (passwordDelimiterIndex != componentDelimiterOffset) {
                                encodedPassword = hc.b_2.d(passwordDelimiterIndex + 1, componentDelimiterOffset, 240, input, " \"':;<=>@[]^`{}|/\\?#", true)
                                hasPassword = true
                            }
                            hasUsername = true
                        }
                        cursor = componentDelimiterOffset + 1
                    }
                }

                var hostLimit = cursor
                while (true) {
                    if (hostLimit >= componentDelimiterOffset) {
                        hostLimit = componentDelimiterOffset
                        break
                    }
                    val c = input[hostLimit]
                    // A bracketed literal is skipped whole, so its colons do not end the host.
                    if (c == '[') {
                        do {
                            hostLimit++
                        } while (hostLimit < componentDelimiterOffset && input[hostLimit] != ']')
                    } else if (c == ':') {
                        break
                    }
                    hostLimit++
                }

                val portStart = hostLimit + 1
                // "host:" with nothing after the colon takes the default port. A port must be a
                // number from 1 to 65535, or this throws.
                if (portStart < componentDelimiterOffset) {
                    host = pc.l_2.U(hc.b_2.h(input, cursor, hostLimit, 4))
                    val parsedPort = try {
                        hc.b_2.d(portStart, componentDelimiterOffset, 248, input, "", false).toInt()
                            .takeIf { it in 1..65535 } ?: -1
                    } catch (e: NumberFormatException) {
                        -1
                    }
                    port = parsedPort
                    if (parsedPort == -1) {
                        throw IllegalArgumentException(
                            "Invalid URL port: \"${input.substring(portStart, componentDelimiterOffset)}\""
                        )
                    }
                } else {
                    host = pc.l_2.U(hc.b_2.h(input, cursor, hostLimit, 4))
                    port = when (scheme!!) {
                        "http" -> 80
                        "https" -> 443
                        else -> -1
                    }
                }
                if (host == null) {
                    throw IllegalArgumentException(
                        "Invalid URL host: \"${input.substring(cursor, hostLimit)}\""
                    )
                }
                pos = componentDelimiterOffset
            } else {
                encodedUsername = base.e()
                encodedPassword = base.a()
                host = base.d
                port = base.e
                segments.clear()
                segments.addAll(base.c())
                // The base's query is kept only when the input is empty or just a fragment.
                if (pos == limit || input[pos] == '#') {
                    encodedQueryNamesAndValues = base.d()?.let {
                        hc.b_2.i(hc.b_2.d(0, 0, 211, it, " \"'<>#", true))
                    }
                }
            }

            var end = ic.b_2.g(input, "?#", pos, limit)
            if (pos != end) {
                // A leading slash restarts the path from the root. Otherwise the base's last
                // segment is blanked so the new segments replace it: base /a/b plus "c" gives
                // /a/c.
                if (input[pos] == '/' || input[pos] == '\\') {
                    segments.clear()
                    segments.add("")
                    pos++
                } else {
                    segments[segments.size - 1] = ""
                }
                while (pos < end) {
                    val pathSegmentDelimiterOffset = ic.b_2.g(input, "/\\", pos, end)
                    val segmentHasTrailingSlash = pathSegmentDelimiterOffset < end
                    pushPathSegment(input, pos, pathSegmentDelimiterOffset, segmentHasTrailingSlash, true)
                    pos = if (segmentHasTrailingSlash) pathSegmentDelimiterOffset + 1 else pathSegmentDelimiterOffset
                }
            }

            if (end < limit && input[end] == '?') {
                val queryDelimiterOffset = ic.b_2.f(input, '#', end, limit)
                encodedQueryNamesAndValues = hc.b_2.i(hc.b_2.d(end + 1, queryDelimiterOffset, 208, input, " \"'<>#", true))
                end = queryDelimiterOffset
            }

            if (end < limit && input[end] == '#') {
                encodedFragment = hc.b_2.d(end + 1, limit, 176, input, "", true)
            }
        }

        /**
         * Only mode 1 renders a URL. A host containing ':' is bracketed, and the port is printed
         * only when it differs from the scheme's default.
         */
        override fun toString(): String = when (mode) {
            1 -> buildString {
                (scheme as String?)?.let { append(it).append("://") } ?: append("//")
                if ((encodedUsername as String).isNotEmpty() || (encodedPassword as String).isNotEmpty()) {
                    append(encodedUsername as String)
                    if ((encodedPassword as String).isNotEmpty()) append(':').append(encodedPassword as String)
                    append('@')
                }
                (host as String?)?.let {
                    if (it.contains(':')) {
                        append('[').append(it).append(']')
                    } else {
                        append(it)
                    }
                }
                if (port != -1 || scheme != null) {
                    val effectivePort = defaultPort()
                    val builderScheme = scheme as String?
                    if (builderScheme != null) {
                        val schemeDefaultPort = if (builderScheme == "http") 80 else if (builderScheme == "https") 443 else -1
                        if (effectivePort != schemeDefaultPort) {
                            append(':').append(effectivePort)
                        }
                    } else {
                        append(':').append(effectivePort)
                    }
                }
                (encodedPathSegments as ArrayList<String>).forEach { append('/').append(it) }
                (encodedQueryNamesAndValues as ArrayList<String?>?)?.let {
                    append('?')
                    hc.b_2.j(it, this)
                }
                (encodedFragment as String?)?.let { append('#').append(it) }
            }
            else -> super.toString()
        }
    }
