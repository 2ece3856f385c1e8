/*
 * Holds the DRM settings stored with a download and turns them into a PlayerDrmConfig for
 * playback. The offline key set id and the inline key response are Base64 fields that are decoded
 * leniently: each becomes null when it is blank or not valid Base64. The scheme string selects the
 * DRM UUID before the security level is resolved through AuthCoordinator.
 */
package app.download

import android.util.Base64
import app.auth.AuthCoordinator
import androidx.media3.common.C
import app.player2.PlayerDrmConfig
import java.util.Locale
import java.util.UUID

data class DownloadDrmMetadata(
    val scheme: String,
    val licenseUri: String,
    val licenseRequestHeaders: Map<String, String>,
    val licenseParams: Map<String, String>,
    val challengeParam: String,
    val certificateRequestValue: String?,
    val multiSession: Boolean,
    val playClearContentWithoutKey: Boolean,
    val forceSessionsForAudioAndVideoTracks: Boolean,
    val offlineLicenseKeySetIdBase64: String?,
    val inlineKeyResponseBase64: String?
) {
    /**
     * The value is trimmed first, so whitespace-only input gives null, and decode errors are
     * swallowed by runCatching and also give null.
     */
    fun decodeOfflineLicenseKeySetId(): ByteArray? =
        offlineLicenseKeySetIdBase64
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { encoded ->
                runCatching { Base64.decode(encoded, Base64.NO_WRAP) }.getOrNull()
            }

    fun createDrmRequest(requestedSecurityLevel: String?): PlayerDrmConfig? {
        // "widevine" in any letter case maps to the Widevine UUID, and any other string must parse
        // as a UUID or no config is created.
        val resolvedScheme = when {
            scheme.lowercase(Locale.ROOT) == "widevine" -> C.WIDEVINE_UUID
            else -> runCatching { UUID.fromString(scheme) }.getOrNull()
        } ?: return null
        // A null requested level is passed on as an empty string.
        val resolvedSecurityLevel = AuthCoordinator.resolveDrmSecurityLevel(
            resolvedScheme,
            requestedSecurityLevel.orEmpty()
        )

        return PlayerDrmConfig(
            scheme = resolvedScheme,
            licenseUri = licenseUri,
            licenseRequestHeaders = licenseRequestHeaders,
            licenseParams = licenseParams,
            challengeParam = challengeParam,
            certificateRequestValue = certificateRequestValue,
            forceDefaultLicenseUri = false,
            multiSession = multiSession,
            playClearContentWithoutKey = playClearContentWithoutKey,
            forceSessionsForAudioAndVideoTracks = forceSessionsForAudioAndVideoTracks,
            widevineSecurityLevelOverride = resolvedSecurityLevel,
            offlineLicenseKeySetId = decodeOfflineLicenseKeySetId(),
            inlineKeyResponse = inlineKeyResponseBase64
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.let { encoded -> runCatching { Base64.decode(encoded, Base64.NO_WRAP) }.getOrNull() }
        )
    }
}
