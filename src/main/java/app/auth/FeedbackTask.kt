package app.auth

import app.bridge.DelegateWrapper
import app.download.FeedbackSubmitResult
import com.lordedex.app.data.api.ServerApiService
import com.lordedex.app.data.model.FeedbackRequest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Sends a feedback form (api/app/send_feedback) through the feedback client FeedbackActivity holds
 * (DelegateWrapper(24)), as a block for withContext. Code 200 is a success; any other answer or a
 * transport error gives the message to show.
 */
fun FeedbackTask(
    repository: DelegateWrapper,
    request: FeedbackRequest,
    continuation: Any?,
    kind: Int
): suspend CoroutineScope.() -> FeedbackSubmitResult = {
    try {
        val response = (repository.delegate as ServerApiService).submitFeedback(request)
        val serverMessage = (response.message as String?)?.takeIf { it.isNotBlank() }
        if (response.code == 200) {
            FeedbackSubmitResult(true, serverMessage ?: "Masukan terkirim.")
        } else {
            FeedbackSubmitResult(false, serverMessage ?: "Masukan belum bisa dikirim. Coba lagi.")
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: retrofit2.HttpException) {
        // A refused form (e.g. a message the server finds too long): the server's message is shown.
        val message = runCatching {
            com.google.gson.JsonParser.parseString(e.response()?.errorBody()?.string()).asJsonObject.get("message").asString
        }.getOrNull()?.takeIf { it.isNotBlank() }
        FeedbackSubmitResult(false, message ?: "Masukan belum bisa dikirim. Coba lagi.")
    } catch (e: Exception) {
        FeedbackSubmitResult(false, "Masukan belum bisa dikirim. Periksa koneksi internet.")
    }
}
