/*
 * Holds one untyped delegate, chosen by the constructor, and offers several unrelated roles over
 * it: a media3 renderer list, a profile-installer result callback, track-label building over
 * Resources, token storage over SharedPreferences, and copying values into a HashMap. Each method
 * casts the delegate to the type it needs, so callers must pair a method with the constructor that
 * stored that type, or the cast fails. buildTrackLabel calls languageLabel and roleLabel, and all
 * three join their pieces through joinNonEmpty, which reads string resources. saveTokens and
 * loadTokens use the same preference keys, and the companion keeps one lazily created wrapper
 * built from the application context.
 */
package app.bridge

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import android.util.SparseArray
import android.view.MenuItem
import android.view.View
import android.view.Window
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.viewpager2.widget.ViewPager2
import app.session.TokenInfo
import com.lordedex.app.R
import com.lordedex.app.data.api.ServerApiClient
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.core.os.HandlerCompat
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.util.Arrays
import java.util.Locale
import com.google.android.gms.auth.api.signin.internal.Storage
import com.google.gson.JsonParser
import androidx.profileinstaller.ProfileInstaller.DiagnosticsCallback as InstallCallback
import androidx.media3.exoplayer.RendererCapabilities as FormatSupport
import androidx.media3.exoplayer.RendererCapabilitiesList as RendererArray
import androidx.media3.exoplayer.Renderer as TrackRenderer
import androidx.media3.common.util.Clock

/**
 * Wraps a single object; which one is chosen by the constructor, and each method
 * works only with the kind of object it expects.
 */
class DelegateWrapper : RendererArray,
    InstallCallback {
    /**
     * Left untyped on purpose so one class can carry any of the delegates; every method casts it,
     * so the constructor used decides which methods work.
     */
    @JvmField
    var delegate: Any? = null

    /**
     * Stores any object as is, e.g. a ProfileInstallReceiver that onResultReceived later casts
     * back.
     */
    constructor(value: Any?) {
        delegate = value
    }

    /**
     * Leaves delegate null, so any method that casts it will fail until it is assigned.
     */
    constructor()

    /**
     * The mode number only selects what gets stored: an asynchronous main-thread Handler, a
     * JsonParser, the client's feedbackInstance, or, for any other value, an empty HashMap for
     * copyValuesToMap.
     */
    constructor(mode: Int) {
        when (mode) {
            7 -> {
                val looper = Looper.getMainLooper()
                val handler: Handler
                // From API 28 HandlerCompat can build an asynchronous handler directly; older
                // levels need the hidden three-argument Handler constructor reached by reflection.
                if (Build.VERSION.SDK_INT >= 28) {
                    handler = HandlerCompat.createAsync(looper)
                } else {
                    handler = run {
                        var createdHandler: Handler? = null
                        try {
                            val constructor = Handler::class.java.getDeclaredConstructor(
                                Looper::class.java,
                                Handler.Callback::class.java,
                                Boolean::class.javaPrimitiveType
                            )
                            // The third argument true asks for an asynchronous handler, whose
                            // messages are not held back by sync barriers.
                            createdHandler = constructor.newInstance(looper, null, true) as Handler
                        } catch (exception: IllegalAccessException) {
                            Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", exception)
                        } catch (exception: InstantiationException) {
                            Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", exception)
                        } catch (exception: NoSuchMethodException) {
                            Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", exception)
                        } catch (exception: InvocationTargetException) {
                            // A failure inside the constructor itself is unwrapped and rethrown,
                            // so callers see the real RuntimeException or Error, not the
                            // reflection wrapper.
                            val cause = exception.cause
                            if (cause is RuntimeException) {
                                throw cause
                            }
                            if (cause is Error) {
                                throw cause
                            }
                            throw RuntimeException(cause)
                        }
                        // If reflection failed for access, instantiation or a missing method, this
                        // falls back to an ordinary synchronous Handler on the main looper.
                        if (createdHandler != null) {
                            createdHandler
                        } else {
                            Handler(looper)
                        }
                    }
                }
                delegate = handler
            }
            23 -> {
                delegate = JsonParser()
            }
            24 -> {
                delegate = ServerApiClient.feedbackInstance
            }
            else -> {
                delegate = HashMap<Any?, Any?>()
            }
        }
    }

    /**
     * Needed by roleLabel, buildTrackLabel and joinNonEmpty, which read strings from these
     * resources.
     */
    constructor(resources: Resources) {
        delegate = resources
    }

    /**
     * Mode 28 opens the preference file used by saveTokens and loadTokens in private mode (0),
     * always via the application context; any other mode wraps the sign-in Storage.
     */
    constructor(context: Context, mode: Int) {
        when (mode) {
            28 -> {
                delegate = context.getApplicationContext().getSharedPreferences("lordedex_primary_auth", 0)
            }
            else -> delegate = Storage.getInstance(context)
        }
    }

    constructor(renderers: Array<TrackRenderer>) {
        // The copy keeps later changes to the caller's array from reaching this list.
        delegate = Arrays.copyOf(renderers, renderers.size)
        // Each renderer is initialised with its position in the array as its index, an unset
        // player id and the default clock.
        for (index in renderers.indices) {
            (delegate as Array<TrackRenderer>)[index].init(index, PlayerId.UNSET, Clock.DEFAULT)
        }
    }

    /**
     * commit writes synchronously before returning; its boolean result is ignored. Keys must stay
     * in step with loadTokens.
     */
    fun saveTokens(tokens: TokenInfo) {
        val prefs = delegate as SharedPreferences
        prefs.edit()
            .putString("access_token", tokens.accessToken)
            .putString("token_type", tokens.tokenType)
            .putLong("access_token_expires_at_epoch_ms", tokens.accessTokenExpiresAt)
            .putString("refresh_token", tokens.refreshToken)
            .putLong("refresh_token_expires_at_epoch_ms", tokens.refreshTokenExpiresAt)
            .putString("app_instance_id", tokens.appInstanceId)
            .putString("device_type", tokens.deviceType)
            .putString("user_id", tokens.userId)
            .putString("email", tokens.email)
            .commit()
    }

    /**
     * Builds the language part of a label, e.g. tag "en" gives the display-locale name "English"
     * with its first code point upper-cased; "und" (undetermined) and empty tags give no name.
     */
    fun languageLabel(format: Format): String {
        var label: String
        val language = format.language
        val label1 = format.label
        if (!TextUtils.isEmpty(language) && !("und" == language)) {
            val normalized = Locale.forLanguageTag(language)
            val displayLocale = if (Build.VERSION.SDK_INT >= 24) {
                Locale.getDefault(Locale.Category.DISPLAY)
            } else {
                Locale.getDefault()
            }
            label = normalized.getDisplayName(displayLocale)
            if (!TextUtils.isEmpty(label)) {
                try {
                    // offsetByCodePoints(0, 1) is the char length of the first code point, 1 or 2
                    // for a surrogate pair, so the capitalisation never splits a character.
                    val codePointCount = label.offsetByCodePoints(0, 1)
                    label = label.substring(0, codePointCount).uppercase(displayLocale) + label.substring(codePointCount)
                } catch (_: IndexOutOfBoundsException) {
                }
            } else {
                label = ""
            }
        } else {
            label = ""
        }
        // The language name is joined with any role text; only if both are empty is the format's
        // own label used, or "" when that is empty too.
        val label2 = joinNonEmpty(label, roleLabel(format))
        if (TextUtils.isEmpty(label2)) {
            return if (TextUtils.isEmpty(label1)) "" else label1.orEmpty()
        } else {
            return label2
        }
    }

    /**
     * Builds role text from the format's role bit flags, each set bit adding one localized word
     * through joinNonEmpty; e.g. flags 2 and 8 give the alternate and commentary strings joined.
     */
    fun roleLabel(format: Format): String {
        val resources = delegate as Resources
        var role = if ((format.roleFlags and 2) != 0) {
            resources.getString(R.string.exo_track_role_alternate)
        } else {
            ""
        }
        if ((format.roleFlags and 4) != 0) {
            role = joinNonEmpty(role, resources.getString(R.string.exo_track_role_supplementary))
        }
        if ((format.roleFlags and 8) != 0) {
            role = joinNonEmpty(role, resources.getString(R.string.exo_track_role_commentary))
        }
        // 1088 is the sum of bits 64 and 1024; either one adds the closed-captions text.
        if ((format.roleFlags and 1088) != 0) {
            return joinNonEmpty(role, resources.getString(R.string.exo_track_role_closed_captions))
        }
        return role
    }

    /**
     * Asks each renderer for its capabilities in array order, so index i matches renderer i;
     * requireNoNulls turns the filled array into a non-null type.
     */
    override fun getRendererCapabilities(): Array<FormatSupport> {
        val renderers = delegate as Array<TrackRenderer>
        val capabilities = arrayOfNulls<FormatSupport>(renderers.size)
        var index = 0
        while (index < renderers.size) {
            capabilities[index] = renderers[index].getCapabilities()
            index++
        }
        return capabilities.requireNoNulls()
    }

    /**
     * Builds a human-readable track name from a media3 Format, first deciding whether the track is
     * video (2) or audio (1) in media3's track type numbering.
     */
    fun buildTrackLabel(format: Format): String {
        val resources = delegate as Resources
        val sampleMimeType = format.sampleMimeType
        val bitrate = format.bitrate
        val channelCount = format.channelCount
        val height = format.height
        val width = format.width
        val codecs = format.codecs
        var mediaType = MimeTypeUtil.trackTypeOf(sampleMimeType)
        // When the MIME type gives no answer, the codecs string is tried first, then the presence
        // of width or height (video), then channel count or sample rate (audio).
        if (mediaType == -1) {
            mediaType = if (MimeTypeUtil.videoMimeTypeOf(codecs) != null) {
                2
            } else if (MimeTypeUtil.audioMimeTypeOf(codecs) != null) {
                1
            } else if (width != -1 || height != -1) {
                2
            } else if (channelCount != -1 || format.sampleRate != -1) {
                1
            } else {
                -1
            }
        }
        val trackName = if (mediaType == 2) {
            val role = roleLabel(format)
            val resolution = if (width != -1 && height != -1) {
                resources.getString(R.string.exo_track_resolution, width, height)
            } else {
                ""
            }
            val bitrateLabel = if (bitrate != -1) {
                // Bits per second become megabits, e.g. 2500000 gives 2.5 for the bitrate string.
                resources.getString(R.string.exo_track_bitrate, bitrate / 1000000.0f)
            } else {
                ""
            }
            joinNonEmpty(role, resolution, bitrateLabel)
        } else if (mediaType == 1) {
            val language = languageLabel(format)
            // Channel counts map to names: 1 mono, 2 stereo, 6 or 7 to 5.1, 8 to 7.1, and any
            // other count from 3 up to a generic surround; zero or unset gives no text.
            val channels = if (channelCount != -1 && channelCount >= 1) {
                if (channelCount != 1) {
                    if (channelCount != 2) {
                        if (channelCount != 6 && channelCount != 7) {
                            if (channelCount != 8) {
                                resources.getString(R.string.exo_track_surround)
                            } else {
                                resources.getString(R.string.exo_track_surround_7_point_1)
                            }
                        } else {
                            resources.getString(R.string.exo_track_surround_5_point_1)
                        }
                    } else {
                        resources.getString(R.string.exo_track_stereo)
                    }
                } else {
                    resources.getString(R.string.exo_track_mono)
                }
            } else {
                ""
            }
            val bitrateLabel = if (bitrate != -1) {
                resources.getString(R.string.exo_track_bitrate, bitrate / 1000000.0f)
            } else {
                ""
            }
            joinNonEmpty(language, channels, bitrateLabel)
        } else {
            // Tracks that are neither audio nor video, such as text, get only the language label.
            languageLabel(format)
        }
        return if (!trackName.isEmpty()) {
            trackName
        } else {
            val trackLabel = format.language
            // The trim predicate drops all control characters and spaces, so a blank language tag
            // counts as missing and the plain unknown string is used.
            if (trackLabel == null || trackLabel.trim { it <= ' ' }.isEmpty()) {
                resources.getString(R.string.exo_track_unknown)
            } else {
                resources.getString(R.string.exo_track_unknown_name, trackLabel)
            }
        }
    }

    /**
     * The first non-empty part is taken as is; each later one is merged with the text so far
     * through the exo_item_list format string, e.g. ("", "A", "B") formats "A" with "B". Empty
     * parts are skipped, and no parts gives "".
     */
    fun joinNonEmpty(vararg parts: String): String {
        var label = ""
        for (index in parts.indices) {
            val label1 = parts[index]
            if (!label1.isEmpty()) {
                if (TextUtils.isEmpty(label)) {
                    label = label1
                } else {
                    label = (delegate as Resources).getString(R.string.exo_item_list, label, label1)
                }
            }
        }
        return label
    }

    /**
     * Releases every renderer in array order; the array itself is kept.
     */
    override fun release() {
        val renderers = delegate as Array<TrackRenderer>
        var index = 0
        while (index < renderers.size) {
            renderers[index].release()
            index++
        }
    }

    /**
     * Only logs; nothing else is done for a compressed profile.
     */
    fun onProfileCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /**
     * Reports the renderer count fixed when the array was copied in the constructor.
     */
    override fun size(): Int {
        return (delegate as Array<TrackRenderer>).size
    }

    /** Diagnostics of the profile installer are only logged. */
    override fun onDiagnosticReceived(code: Int, data: Any?) {
        Log.d("ProfileInstaller", "DIAGNOSTIC_CODE_$code")
    }

    /**
     * Turns the result code into its name for the log; unlisted codes, such as 9, log an empty
     * message.
     */
    override fun onResultReceived(code: Int, data: Any?) {
        val message = when (code) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }

        // Codes 6, 7 and 8 log at error level with data cast to a Throwable, so those callers must
        // pass a Throwable or null as data.
        if (code == 6 || code == 7 || code == 8) {
            Log.e("ProfileInstaller", message, data as Throwable?)
        } else {
            Log.d("ProfileInstaller", message)
        }
        (delegate as ProfileInstallReceiver).setResultCode(code)
    }

    /**
     * Takes and drops the delegate's monitor, so this returns only once no other thread holds that
     * lock.
     */
    fun syncBarrier() {
        synchronized(delegate as Any) {
        }
    }

    /**
     * Copies a map into the HashMap delegate, keeping only the value types this check allows;
     * every key must be a String or the cast fails.
     */
    fun copyValuesToMap(values: HashMap<*, *>) {
        for (entry in values.entries) {
            val key = entry.key as String
            val value = entry.value
            val target = delegate as HashMap<String, Any?>
            if (value == null) {
                target[key] = null
                continue
            }
            // Exact class comparison: boxed primitives, String and their object arrays are stored
            // unchanged.
            val type: Class<*> = value.javaClass
            if (type != Boolean::class.javaObjectType && type != Byte::class.javaObjectType &&
                type != Int::class.javaObjectType && type != Long::class.javaObjectType &&
                type != Float::class.javaObjectType && type != Double::class.javaObjectType &&
                type != String::class.java && type != Array<Boolean>::class.java &&
                type != Array<Byte>::class.java && type != Array<Int>::class.java &&
                type != Array<Long>::class.java && type != Array<Float>::class.java &&
                type != Array<Double>::class.java && type != Array<String>::class.java
            ) {
                // Primitive arrays are boxed into object arrays, e.g. IntArray(1, 2) is stored as
                // Array<Int>; any type not listed here throws IllegalArgumentException.
                if (type == BooleanArray::class.java) {
                    target[key] = (value as BooleanArray).toTypedArray()
                    continue
                }
                if (type == ByteArray::class.java) {
                    target[key] = (value as ByteArray).toTypedArray()
                    continue
                }
                if (type == IntArray::class.java) {
                    target[key] = (value as IntArray).toTypedArray()
                    continue
                }
                if (type == LongArray::class.java) {
                    target[key] = (value as LongArray).toTypedArray()
                    continue
                }
                if (type == FloatArray::class.java) {
                    target[key] = (value as FloatArray).toTypedArray()
                    continue
                }
                if (type != DoubleArray::class.java) {
                    throw IllegalArgumentException("Key " + key + "has invalid type " + type)
                }
                target[key] = (value as DoubleArray).toTypedArray()
                continue
            }
            target[key] = value
        }
    }

    /**
     * Reads back what saveTokens wrote, trimming strings and turning blank user id and email into
     * null.
     */
    fun loadTokens(): TokenInfo? {
        val prefs = delegate as SharedPreferences
        val accessToken = prefs.getString("access_token", null)?.trim()?.toString()
        val refreshToken = prefs.getString("refresh_token", null)?.trim()?.toString().orEmpty()
        val tokenType = prefs.getString("token_type", "Bearer").orEmpty()
        val accessExpires = prefs.getLong("access_token_expires_at_epoch_ms", 0L)
        val refreshExpires = prefs.getLong("refresh_token_expires_at_epoch_ms", 0L)
        val appInstanceId = prefs.getString("app_instance_id", null)?.trim()?.toString().orEmpty()
        val deviceType = prefs.getString("device_type", null)?.trim()?.toString().orEmpty()
        val userId = prefs.getString("user_id", null)?.trim()?.toString()?.takeIf { it.isNotBlank() }
        val email = prefs.getString("email", null)?.trim()?.toString()?.takeIf { it.isNotBlank() }

        // Without a refresh token, a positive refresh expiry, an instance id and a device type the
        // stored session is unusable, so null is returned; e.g. a stored refresh expiry of 0 gives
        // null.
        return if (refreshToken.isBlank() || refreshExpires <= 0L || appInstanceId.isBlank() || deviceType.isBlank()) {
            null
        } else {
            // A missing access token becomes "", a blank token type becomes "Bearer", and a
            // negative access expiry is raised to 0.
            TokenInfo(
                accessToken.orEmpty(),
                tokenType.ifBlank { "Bearer" },
                accessExpires.coerceAtLeast(0L),
                refreshToken,
                refreshExpires,
                appInstanceId,
                deviceType,
                userId,
                email
            )
        }
    }

    /**
     * Both fields are shared by every caller in the process.
     */
    companion object {
        @JvmField
        var instance: DelegateWrapper? = null

        @JvmField
        var secondaryInstance: DelegateWrapper? = null

        @JvmStatic
        fun getInstance(context: Context): DelegateWrapper {
            synchronized(DelegateWrapper::class.java) {
                return fromApplicationContext(context.getApplicationContext())
            }
        }

        /** Returns the shared sign-in storage wrapper, creating it on first use. */
        @JvmStatic
        fun fromApplicationContext(context: Context): DelegateWrapper {
            // Creation happens under the class lock, so concurrent first calls still build only
            // one wrapper; mode 0 selects the Storage branch.
            synchronized(DelegateWrapper::class.java) {
                val current = instance
                if (current != null) {
                    return current
                }
                val created = DelegateWrapper(context, 0)
                instance = created
                return created
            }
        }
    }
}

/** The MIME helpers buildTrackLabel uses, on media3's MimeTypes. */
private object MimeTypeUtil {
    /**
     * Returns media3's track type for the MIME type, or its unknown value (-1), which
     * buildTrackLabel checks for.
     */
    fun trackTypeOf(mimeType: String?): Int = MimeTypes.getTrackType(mimeType)

    /**
     * Returns the first video MIME type named in the codecs string, or null if none.
     */
    fun videoMimeTypeOf(codecs: String?): String? = MimeTypes.getVideoMediaMimeType(codecs)

    /**
     * Returns the first audio MIME type named in the codecs string, or null if none.
     */
    fun audioMimeTypeOf(codecs: String?): String? = MimeTypes.getAudioMediaMimeType(codecs)
}

// The expiry names saveTokens writes TokenInfo's fields by
private val TokenInfo.accessTokenExpiresAt: Long
    get() = accessExpiresAt

/**
 * Maps refreshTokenExpiresAt onto TokenInfo's refreshExpiresAt for saveTokens.
 */
private val TokenInfo.refreshTokenExpiresAt: Long
    get() = refreshExpiresAt
