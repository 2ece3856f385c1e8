package app.player2

import android.util.Base64
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback
import androidx.media3.exoplayer.drm.MediaDrmCallback
import androidx.media3.exoplayer.drm.OfflineLicenseHelper
import app.auth.AuthCoordinator
import app.media.TaggedHolder
import com.lordedex.app.data.model.UnifiedDrmInfo
import com.lordedex.app.data.model.UnifiedStream
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * DRM for one [config]: its media item configuration and one shared session manager for playback.
 */
class DrmHelper(val config: PlayerDrmConfig) : DrmSessionManagerProvider {

    private val sessionManager: DrmSessionManager by lazy {
        createSession(config, DefaultDrmSessionManager.MODE_PLAYBACK, config.offlineLicenseKeySetId, true)
    }

    fun drmConfiguration(): MediaItem.DrmConfiguration = config.toDrmConfiguration()

    fun createDrmSessionManager(): DrmSessionManager = sessionManager

    override fun get(mediaItem: MediaItem): DrmSessionManager = sessionManager

    companion object {
        private const val TAG = "PlayerDRM"

        /**
         * A session manager for [config] in [mode] (DefaultDrmSessionManager.MODE_*). Keys given
         * inline are answered locally; all others go to the license server through TaggedHolder.
         */
        @JvmStatic
        fun createSession(
            config: PlayerDrmConfig,
            mode: Int,
            offlineLicenseKeySetId: ByteArray?,
            allowFallback: Boolean,
        ): DefaultDrmSessionManager {
            val callback: MediaDrmCallback = config.inlineKeyResponse?.let { LocalMediaDrmCallback(it) }
                ?: TaggedHolder(config)
            val trackTypes = if (config.forceSessionsForAudioAndVideoTracks) {
                intArrayOf(C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO)
            } else {
                IntArray(0)
            }
            val manager = DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(config.scheme, DrmAndChipCallback(config, allowFallback))
                .setMultiSession(config.multiSession)
                .setPlayClearSamplesWithoutKeys(config.playClearContentWithoutKey)
                .setUseDrmSessionsForClearContent(*trackTypes)
                .build(callback)
            manager.setMode(mode, offlineLicenseKeySetId)
            return manager
        }

        /**
         * Sends the certificate request value to the license server and installs the returned
         * Widevine service certificate. A failure is logged; licenses are then requested without it.
         */
        @JvmStatic
        fun applyServiceCertificate(config: PlayerDrmConfig, mediaDrm: FrameworkMediaDrm) {
            val requestValue = config.certificateRequestValue?.takeIf { it.isNotBlank() } ?: return
            if (config.scheme != C.WIDEVINE_UUID || config.licenseUri.isBlank()) return
            runCatching {
                val request = DrmRequests.keyRequest(
                    config.scheme, config.challengeParam, requestValue,
                    config.licenseRequestHeaders, config.licenseParams,
                )
                val certificate = DrmRequests.extractLicense(TaggedHolder(config).executeLicenseRequest(config.licenseUri, request))
                mediaDrm.setPropertyByteArray("serviceCertificate", certificate)
            }.onFailure { Log.w(TAG, "Widevine service certificate request failed", it) }
        }

        /** Whether this device's MediaDrm supports [scheme]. */
        @JvmStatic
        fun isSchemeSupported(scheme: UUID): Boolean = FrameworkMediaDrm.isCryptoSchemeSupported(scheme)

        /** Sends the release request for an offline license and frees it on the device. */
        @JvmStatic
        fun removeOfflineLicense(config: PlayerDrmConfig, keySetId: ByteArray) {
            val helper = OfflineLicenseHelper(
                createSession(config, DefaultDrmSessionManager.MODE_PLAYBACK, null, false),
                DrmSessionEventListener.EventDispatcher(),
            )
            try {
                helper.releaseLicense(keySetId)
            } finally {
                helper.release()
            }
        }

        /**
         * The player DRM config for a stream's DRM info, or null for a clear stream or an unknown
         * system. [securityMode] is the Widevine security level setting ("auto", "force_l3", ...).
         */
        @JvmStatic
        fun buildDrmConfig(stream: UnifiedStream, securityMode: String?): PlayerDrmConfig? {
            val drm = stream.drm ?: return null
            val type = drm.type?.trim()?.lowercase(Locale.ROOT).orEmpty()
            val systems = drm.systems.map { it.trim().lowercase(Locale.ROOT) }
            val clearKeyResponse = clearKeyResponse(drm)
            val scheme = when {
                type == "widevine" || (type.isEmpty() && "widevine" in systems) -> C.WIDEVINE_UUID
                type == "clearkey" || "clearkey" in systems || clearKeyResponse != null -> C.CLEARKEY_UUID
                else -> return null
            }
            val licenseUri = drm.licenseRequestUrl?.takeIf { it.isNotBlank() } ?: drm.licenseUrl.orEmpty()
            // Without a license server a Widevine stream can't play, and ClearKey needs its keys.
            if (licenseUri.isBlank() && (scheme == C.WIDEVINE_UUID || clearKeyResponse == null)) return null
            return PlayerDrmConfig(
                scheme = scheme,
                licenseUri = licenseUri,
                licenseRequestHeaders = drm.licenseHeaders,
                licenseParams = drm.licenseParams,
                challengeParam = drm.challengeParam.orEmpty(),
                certificateRequestValue = drm.certificateRequestValue,
                forceDefaultLicenseUri = licenseUri.isNotBlank(),
                multiSession = drm.multiQualityKeys == true,
                widevineSecurityLevelOverride = AuthCoordinator.resolveDrmSecurityLevel(scheme, securityMode.orEmpty()),
                inlineKeyResponse = clearKeyResponse,
            )
        }

        /** ClearKey keys given with the stream as a JSON Web Key set, or null. */
        private fun clearKeyResponse(drm: UnifiedDrmInfo): ByteArray? {
            drm.clearKeyJsonBase64?.takeIf { it.isNotBlank() }?.let { encoded ->
                runCatching { Base64.decode(encoded, Base64.DEFAULT) }.getOrNull()?.let { return it }
            }
            val keys = drm.clearKey?.keys?.filter { !it.kid.isNullOrBlank() && !it.key.isNullOrBlank() }
            if (keys.isNullOrEmpty()) return null
            val array = JSONArray()
            for (entry in keys) {
                array.put(JSONObject().put("kty", entry.kty ?: "oct").put("kid", entry.kid).put("k", entry.key))
            }
            return JSONObject().put("keys", array).put("type", drm.clearKey?.type ?: "temporary")
                .toString().toByteArray(Charsets.UTF_8)
        }
    }
}

/** Same as [DrmHelper.buildDrmConfig] for this stream. */
fun UnifiedStream.buildDrmConfig(securityMode: String?): PlayerDrmConfig? = DrmHelper.buildDrmConfig(this, securityMode)
