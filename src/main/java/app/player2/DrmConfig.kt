/*
 * Carries DRM settings for playback and converts them into a Media3 DrmConfiguration. The same
 * object is read by DrmAndChipCallback for the Widevine security-level override and the service
 * certificate step.
 */
package app.player2

import android.net.Uri
import java.util.UUID
import androidx.media3.common.C
import androidx.media3.common.MediaItem.DrmConfiguration
import com.google.common.collect.ImmutableList
import com.google.common.collect.ImmutableMap

/**
 * As a data class with ByteArray fields, equals and hashCode compare those arrays by reference, so
 * two configs holding equal key bytes in different arrays are not equal.
 */
data class PlayerDrmConfig(
        val scheme: UUID,
        val licenseUri: String,
        val licenseRequestHeaders: Map<String, String>,
        val licenseParams: Map<String, String>,
        val challengeParam: String,
        val certificateRequestValue: String?,
        val forceDefaultLicenseUri: Boolean,
        val multiSession: Boolean,
        val playClearContentWithoutKey: Boolean = true,
        val forceSessionsForAudioAndVideoTracks: Boolean = true,
        val widevineSecurityLevelOverride: String? = null,
        val offlineLicenseKeySetId: ByteArray? = null,
        val inlineKeyResponse: ByteArray? = null,
) {
    fun toDrmConfiguration(): DrmConfiguration {
        // A blank licenseUri leaves the license URI, headers and forceDefaultLicenseUri unset, so
        // licenseRequestHeaders has no effect in that case.
        val hasForceLicenseUri = licenseUri.isNotBlank()
        val builder = DrmConfiguration.Builder(scheme).apply {
            if (hasForceLicenseUri) {
                setLicenseUri(Uri.parse(licenseUri))
                setLicenseRequestHeaders(ImmutableMap.copyOf(licenseRequestHeaders))
                setForceDefaultLicenseUri(this@PlayerDrmConfig.forceDefaultLicenseUri)
            }
            setMultiSession(this@PlayerDrmConfig.multiSession)
            setPlayClearContentWithoutKey(this@PlayerDrmConfig.playClearContentWithoutKey)
            // Track types that get a forced DRM session, or none.
            val mode = if (forceSessionsForAudioAndVideoTracks) {
                ImmutableList.of(C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO)
            } else {
                ImmutableList.of()
            }
            setForcedSessionTrackTypes(ImmutableList.copyOf(mode))
            // The key set id is copied so that later changes to this array do not reach the built
            // configuration; null sets no offline key.
            setKeySetId(offlineLicenseKeySetId?.copyOf())
        }
        return builder.build()
    }
}
