package app.auth

import android.content.Context

/**
 * The installed app's signer digests (lowercase hex SHA-256), as AuthCoordinator and
 * AppSessionManager read them: the digests inspectAppSignatures collects.
 */
object SigningInfoHelper {
    fun getSigningInfo(context: Context): VerificationResult = inspectAppSignatures(context)
}

/** The same reader under the name AppSessionManager uses. */
object AppSignatureReader {
    fun read(context: Context): VerificationResult = inspectAppSignatures(context)
}
