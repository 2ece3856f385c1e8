/*
 * Fetches a video source through two api calls that share one flow. A response with code 200 and
 * non-null data is returned sanitized. Any other response goes to throwApiError. Any exception is
 * passed to ensureNotCancelled and throwMappedError. Whatever gets past them is logged and yields
 * null.
 */
package app.download

import android.util.Log
import com.lordedex.app.data.model.UnifiedVideoSourceResponse

suspend fun ServerRepository.getSource(modelId: String, episodeId: String, id: String): UnifiedVideoSourceResponse? {
    return try {
        val response = api.getSource(modelId, episodeId, id)
        // A 200 with null data is treated like an error code.
        if (response.code == 200 && response.data != null) {
            response.data.sanitized()
        } else {
            throwApiError(response, modelId)
        }
    } catch (e: Exception) {
        ensureNotCancelled(e)
        throwMappedError(modelId, e)
        Log.e("ServerRepository", "getSource failed for modelId=$modelId episodeId=$episodeId id=$id", e)
        e.printStackTrace()
        null
    }
}

suspend fun ServerRepository.getDownloadSource(modelId: String, episodeId: String, id: String): UnifiedVideoSourceResponse? {
    return try {
        val response = api.getDownloadSource(modelId, episodeId, id)
        if (response.code == 200 && response.data != null) {
            response.data.sanitized()
        } else {
            throwApiError(response, modelId)
        }
    } catch (e: Exception) {
        ensureNotCancelled(e)
        throwMappedError(modelId, e)
        Log.e("ServerRepository", "getDownloadSource failed for modelId=$modelId episodeId=$episodeId id=$id", e)
        e.printStackTrace()
        null
    }
}
