package app.auth

import android.util.Log
import app.download.Failure2
import app.download.SessionResult
import app.download.SessionSuccess
import com.lordedex.app.data.api.SessionApiClient
import com.lordedex.app.data.model.AppSessionRequest
import kotlinx.coroutines.CancellationException

/**
 * The app-session call of AppSessionManager: code 200 with data is SessionSuccess, anything else,
 * transport errors included, is Failure2 with a message for lastError.
 */
class SessionApiRepository {
    suspend fun createSession(request: AppSessionRequest): SessionResult {
        return try {
            val response = SessionApiClient.instance.createSession(request)
            val data = response.data
            if (response.code == 200 && data != null) {
                SessionSuccess(data)
            } else {
                Failure2((response.message as String?)?.takeIf { it.isNotBlank() } ?: "Sesi aplikasi ditolak server.", response.code)
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Log.w("AppSessionManager", "Session request failed", e)
            Failure2(e.message ?: "Server sesi tidak bisa dihubungi.", null)
        }
    }
}
