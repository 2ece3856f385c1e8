// Stand-in for Google's credential provider (Sign in with Google through Google Play services), which
// can't run here. androidx.credentials loads it as it loads a provider library on a device without the
// platform credential service: by the class named in the manifest's
// androidx.credentials.CREDENTIAL_PROVIDER_KEY meta-data (AndroidManifest.xml). For a Sign in with
// Google option it signs in the device's Google account, -Dlordedex.googleAccount (an email, default
// penonton@example.com), and hands back a Google ID-token credential: an unsigned JWT with sub, email,
// name, aud (the option's server client id) and nonce (the option's nonce), the form the backend
// stand-in accepts (stubs/backend/backend/AuthHandlers.kt).
package signin

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import android.os.IBinder
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import java.util.Base64
import java.util.concurrent.Executor

class GoogleCredentialProvider(private val context: Context) : CredentialProvider {
    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>
    ) {
        val option = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
        executor.execute {
            if (option == null) {
                callback.onError(NoCredentialException("Tidak ada permintaan masuk dengan Google."))
            } else {
                callback.onResult(GetCredentialResponse(credentialFor(option)))
            }
        }
    }

    private fun credentialFor(option: GetSignInWithGoogleOption): GoogleIdTokenCredential {
        val email = System.getProperty("lordedex.googleAccount") ?: "penonton@example.com"
        val name = email.substringBefore('@')
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val payload = JSONObject().put("sub", "google-$email").put("email", email).put("name", name)
            .put("aud", option.serverClientId).put("nonce", option.nonce)
        val idToken = encoder.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray()) + "." +
            encoder.encodeToString(payload.toString().toByteArray()) + "."
        return GoogleIdTokenCredential.Builder().setId(email).setIdToken(idToken).setDisplayName(name).build()
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>
    ) {
        executor.execute { callback.onResult(null) }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("Tidak didukung.")) }
    }
}

/** The manifest entry that carries the provider's meta-data; nothing starts it. */
class CredentialProviderMetadataHolder : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
