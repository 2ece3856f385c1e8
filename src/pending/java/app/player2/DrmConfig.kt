package app.player2

import android.net.Uri
import java.util.UUID
import k9.e1_2
import k9.i0_2
import k9.z0_2
import s1.c0_2
import s1.d0_2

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
    fun toDrmConfiguration(): d0_2 {
        // Only a non-blank licenseUri sets the license URI, request headers and force-default
        // flag; a blank one leaves all three unset.
        val hasForceLicenseUri = licenseUri.isNotBlank()
        val builder = c0_2(scheme).apply {
            if (hasForceLicenseUri) {
                b = Uri.parse(licenseUri)
                c = e1_2.a(licenseRequestHeaders)
                f = this@PlayerDrmConfig.forceDefaultLicenseUri
            }
            d = this@PlayerDrmConfig.multiSession
            e = this@PlayerDrmConfig.playClearContentWithoutKey
            // Track types that get a forced DRM session, or none.
            val mode = if (forceSessionsForAudioAndVideoTracks) {
                i0_2.n(2, 1)
            } else {
                z0_2.s
            }
            g = i0_2.j(mode)
            // Copied so later changes to the config's key-set array don't reach the built
            // configuration.
            h = offlineLicenseKeySetId?.copyOf()
        }
        return d0_2(builder)
    }
}
