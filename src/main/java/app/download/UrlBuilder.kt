/*
 * Turns a prepared media3 DownloadHelper into a DownloadRequest and passes it to a suspended
 * coroutine through DownloadQueue.resumeOnce. The constructor parks the request inputs, DRM
 * config, target height, shared refs and continuation in generically typed fields.
 * prepareDownloadHelper casts them back once the helper reports whether track info is ready. With
 * a positive target it picks one video track per period and keeps all audio. It then rebuilds the
 * stored metadata with serialized stream keys and, for DRM, with an offline license whose key set
 * is written into the shared ref. Failures resume the continuation with null.
 */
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
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.TrackSelectionParameters
import h6.DownloadManager as DownloadQueue
import h6.DownloadManager as DownloadSupport
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope

/**
 * The class has one constructor, and it sets mode 0, so instances serve prepareDownloadHelper. The
 * URL-style field names do not describe what the fields hold.
 */
class UrlBuilder {

        // 0: download helper callback, 1: URL builder, 2: adapter wrapper registry.
        @JvmField val mode: Int
        /**
         * The constructor stores the id here, the DRM config in encodedPassword, the label in
         * scheme, the data bytes in host, the result ref in encodedQueryNamesAndValues and the
         * continuation in encodedFragment. prepareDownloadHelper casts each one back, so the
         * stored types must match those casts.
         */
        @JvmField var encodedUsername: Serializable? = null
        @JvmField var encodedPassword: Any? = null
        /**
         * Target video height in pixels. Zero or less skips track selection and keeps the helper's
         * own selection.
         */
        @JvmField var port = 0
        /**
         * Shared key-set ref. The caller sees the acquired offline license key set through it, and
         * the releaseKeySet calls below receive it.
         */
        @JvmField val encodedPathSegments: Serializable?
        @JvmField var host: Serializable? = null
        @JvmField var encodedQueryNamesAndValues: Any? = null
        @JvmField var scheme: Any? = null
        @JvmField var encodedFragment: Any? = null

        /**
         * data must be a ByteArray or null. It is stored through a Serializable cast, which byte
         * arrays satisfy.
         */
        constructor(
            drmConfig: PlayerDrmConfig?,
            label: String?,
            id: String?,
            data: ByteArray?,
            targetHeight: Int,
            keySetIdRef: Ref.ObjectRef<Any?>?,
            scope: CoroutineScope?,
            continuation: CancellableContinuation<DownloadRequest?>?,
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
         * Runs once the helper is prepared. A false isTrackInfoReady means there is no mapped
         * track info, so DRM downloads are abandoned and clear ones fall back to the helper's
         * default request.
         */
        fun prepareDownloadHelper(helper: DownloadHelper, isTrackInfoReady: Boolean) {
            val id = encodedUsername as String?
            val encodedData = host as ByteArray?
            val targetQuality = port
            val displayTitle = scheme as String?
            val resultRef = encodedQueryNamesAndValues as Ref.ObjectRef<Any?>?
            val continuation = encodedFragment as CancellableContinuation<DownloadRequest?>?
            val keySetIdRef = encodedPathSegments as Ref.ObjectRef<Any?>?
            val drmConfig = encodedPassword as PlayerDrmConfig?
            if (!isTrackInfoReady && drmConfig != null) {
                // Licensing needs a chosen format's init data, so without track info the key set
                // is released and the caller receives null.
                Log.e("DownloadQueue", "DRM track info tidak tersedia untuk helper $displayTitle.")
                DownloadQueue.releaseKeySet(keySetIdRef, drmConfig)
                DownloadQueue.resumeOnce(continuation, resultRef, null)
                return
            }

            // Without DRM, the helper's default selection is usable as it stands.
            if (!isTrackInfoReady) {
                Log.w("DownloadQueue", "Track info $displayTitle tidak tersedia, fallback ke request download standar")
                DownloadQueue.resumeOnce(continuation, resultRef, helper.getDownloadRequest(id, encodedData))
                return
            }

            try {
                // Throws if the app context is unset, and the catch below turns that into a null
                // result.
                DownloadSupport.appContext!!
                val parametersBuilder = TrackSelectionParameters.Builder()
                var drmFormat: Format? = null
                var trackSelected = false
                // For example, a target of 720 with videos at 480, 720 and 1080 picks 720. With
                // only 360 and 480 available, it falls back to 480.
                if (targetQuality > 0) {
                    Log.d("DownloadQueue", "Mencari track $displayTitle (Best Fit) untuk target: ${targetQuality}p")

                    // Each period gets its own choice, but parametersBuilder is shared across
                    // periods, so overrides from earlier periods stay in the parameters built for
                    // later ones.
                    val periodCount = helper.getPeriodCount()
                    for (periodIndex in 0 until periodCount) {
                        val mappedTrackInfo = helper.getMappedTrackInfo(periodIndex)
                        // Smallest video size at or above the target, else the largest one below it.
                        var bestSize = Int.MAX_VALUE
                        var bestRenderer = -1
                        var bestGroup = -1
                        var bestTrack = -1
                        var fallbackSize = -1
                        var fallbackRenderer = -1
                        var fallbackGroup = -1
                        var fallbackTrack = -1
                        val rendererCount = mappedTrackInfo.rendererCount
                        for (rendererIndex in 0 until rendererCount) {
                            val rendererType = mappedTrackInfo.getRendererType(rendererIndex)
                            val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
                            val groupCount = trackGroups.length
                            if (rendererType == 1) {
                                // Keep every audio track.
                                for (groupIndex in 0 until groupCount) {
                                    val group = trackGroups.get(groupIndex)
                                    val override = TrackSelectionOverride(group, (0 until group.length).toList())
                                    parametersBuilder.addOverride(override)
                                }
                            } else if (rendererType == 2) {
                                // Type 2 is video. Size is the shorter side, so a 720x1280
                                // portrait track counts as 720, and tracks with non-positive
                                // dimensions are ignored.
                                for (groupIndex in 0 until groupCount) {
                                    val group = trackGroups.get(groupIndex)
                                    for (trackIndex in 0 until group.length) {
                                        val format = group.getFormat(trackIndex)
                                        val size = Math.min(format.width, format.height)
                                        if (size > 0) {
                                            if (size >= targetQuality) {
                                                // The strict comparison keeps the first track found
                                                // among equal sizes.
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
                        // The fallback is used only when no track reaches the target.
                        if (bestTrack == -1 && fallbackTrack != -1) {
                            bestTrack = fallbackTrack
                            bestRenderer = fallbackRenderer
                            bestGroup = fallbackGroup
                        }
                        if (bestTrack != -1) {
                            // The group is read again from the helper because the scan kept only
                            // indices.
                            val group = helper.getMappedTrackInfo(periodIndex).getTrackGroups(bestRenderer).get(bestGroup)
                            val format = group.getFormat(bestTrack)
                            val override = TrackSelectionOverride(group, bestTrack)
                            parametersBuilder.addOverride(override)
                            // Keeping the chosen format's DRM init data lets licensing skip
                            // searching the helper again.
                            if (format.drmInitData != null) {
                                drmFormat = format
                            }
                            // Replaces this period's default selection with the built parameters.
                            // Periods without a sized video track keep the default.
                            helper.clearTrackSelections(periodIndex)
                            helper.addTrackSelection(periodIndex, parametersBuilder.build())
                            trackSelected = true
                        }
                    }
                }

                // A positive target with no usable video in any period yields null rather than a
                // download at an unchosen quality.
                if (targetQuality > 0 && !trackSelected) {
                    DownloadQueue.resumeOnce(continuation, resultRef, null)
                    return
                }

                // The incoming data bytes must parse as stored metadata. Otherwise the thrown
                // error is caught below.
                val storedMetadata = DownloadSupport.parseMetadata(encodedData)
                    ?: error("Metadata unduhan tidak valid.")
                val baseRequest = helper.getDownloadRequest(id, encodedData)
                val streamKeys = baseRequest.streamKeys!!
                // Empty stream keys leave the stored metadata unchanged instead of writing an
                // empty list into it.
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
                // Runs only with a DRM config. It takes the chosen format or searches the helper
                // for one with init data, fetches an offline license, and publishes its key set
                // through the shared ref before adding DRM info to the metadata.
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
                        drm = DownloadSupport.buildDrmInfo(playerDrmConfig, keySetId),
                    )
                } ?: builtStoredMetadata
                // Read even without DRM, so the ref must be non-null here, or the catch resumes
                // with null.
                val drmKeySetId = keySetIdRef!!.element as ByteArray?
                return if (drmMetadata != storedMetadata || drmKeySetId != null) {
                    val serializedRequestData = DownloadSupport.gson.toJson(drmMetadata)
                        .toByteArray(StandardCharsets.UTF_8)
                    // Prefers the freshly acquired key set and otherwise keeps the helper's.
                    val requestKeySetId = drmKeySetId ?: baseRequest.keySetId
                    // Copies the base request's id, URI, cache key and stream keys, with the MIME
                    // type normalized.
                    DownloadQueue.resumeOnce(continuation, resultRef, DownloadRequest.Builder(baseRequest.id, baseRequest.uri).setMimeType(baseRequest.mimeType?.let(MimeTypes::normalizeMimeType)).setStreamKeys(streamKeys).setKeySetId(requestKeySetId).setCustomCacheKey(baseRequest.customCacheKey).setData(serializedRequestData).build())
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
    }

// The download helpers of h6.DownloadManager under the names used above.
private fun DownloadSupport.parseMetadata(bytes: ByteArray?) = bytes?.let { parseMetadata(it) }

/**
 * Delegates to downloadOfflineLicense, whose bytes become the request's key set id.
 */
private fun DownloadSupport.acquireLicense(config: PlayerDrmConfig, format: Format): ByteArray =
    downloadOfflineLicense(config, format)

/**
 * Lets the nullable id reach the helper's getDownloadRequest by substituting an empty string for
 * null.
 */
private fun DownloadHelper.getDownloadRequest(id: String?, data: ByteArray?): DownloadRequest =
    getDownloadRequest(id.orEmpty(), data)
