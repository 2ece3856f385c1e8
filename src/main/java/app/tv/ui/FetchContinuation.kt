/*
 * Two suspend extensions on StreamingViewModel fetch a page of videos or a model's categories from
 * the repository, then publish the result to the view model's live values and caches. Each call
 * carries a scope and a request id. After the fetch returns, results are written only if that
 * scope is still active and isLatestRequest(requestId) holds, so a response from a superseded
 * request changes nothing. Errors go to onLoadError (premium access), applyMaintenance (playback)
 * or a generic message, and finishLoading(requestId) runs on every exit.
 */
package app.tv.ui

import com.lordedex.app.data.model.StreamingModel
import com.lordedex.app.data.model.toVideo
import com.lordedex.app.ui.player.PlayerActivity
import app.download.PremiumAccessException
import app.download.PlaybackException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun StreamingViewModel.loadVideos(categoryId: String, requestScope: CoroutineScope, requestId: Int) {
    try {
        // The fetch uses the view model's current model, category and page; the categoryId
        // parameter only keys the caches written below.
        val rawVideos = repository.fetchVideos(selectedModelId, selectedCategoryId, page)
        // Results of a superseded request are dropped.
        if (!requestScope.isActive || !isLatestRequest(requestId)) return
        // An empty page clears the screen's list and drops this key's cached videos and page
        // number, rather than leaving an older cached list behind.
        if (rawVideos.isEmpty()) {
            streamsLive.value = emptyList()
            streamsByKey.remove(categoryId)
            pageByKey.remove(categoryId)
            skipRefresh = true
            messageLive.value = "Tidak ada video ditemukan."
            return
        }
        val videos = rawVideos.mapTo(java.util.ArrayList(rawVideos.size)) { it.toVideo(selectedCategoryName, selectedModelName) }
        streamsLive.value = videos
        messageLive.value = null
        streamsByKey[categoryId] = videos
        pageByKey[categoryId] = page
        if (videos.isNotEmpty()) {
            // Previews are at most five videos in random order, taken from a shuffled copy so the
            // main list keeps its order; with 3 videos, all 3 appear.
            previewsLive.value = videos.toMutableList().apply { shuffle() }.take(5)
        }
    } catch (error: PremiumAccessException) {
        if (isLatestRequest(requestId)) onLoadError(error, selectedModelId, selectedModelName)
    } catch (error: PlaybackException) {
        if (isLatestRequest(requestId)) applyMaintenance(error, selectedModelId, selectedModelName)
    } catch (error: Exception) {
        // CancellationException is itself an Exception, so without this rethrow a cancelled
        // coroutine would be swallowed and could overwrite state with the failure message.
        if (error is CancellationException) throw error
        if (isLatestRequest(requestId)) {
            error.printStackTrace()
            streamsLive.value = emptyList()
            messageLive.value = "Gagal memuat video."
        }
    } finally {
        // Runs after success, after an early return and after every handled error, but not when
        // the fetch throws a Throwable that is not an Exception.
        finishLoading(requestId)
    }
}

internal suspend fun StreamingViewModel.loadCategories(model: StreamingModel, requestScope: CoroutineScope, requestId: Int) {
    try {
        val categories = repository.fetchRaw(selectedModelId)
        // Results of a superseded request are dropped.
        if (!requestScope.isActive || !isLatestRequest(requestId)) return
        categoriesLive.value = categories
        categoryNamesLive.value = categories.mapTo(java.util.ArrayList(categories.size)) { it.name }
        // Cached per model id, so returning to this model can reuse the list without another
        // fetch.
        categoriesByModel[selectedModelId] = categories
        messageLive.value = null
        // Loading categories continues straight into the video load of the first category; with no
        // categories, the video list is cleared instead.
        if (categories.isNotEmpty()) selectCategory(categories.first())
        else {
            streamsLive.value = emptyList()
            if (categories.isEmpty()) messageLive.value = "Tidak ada kategori untuk ${model.name}."
        }
    } catch (error: PremiumAccessException) {
        if (isLatestRequest(requestId)) onLoadError(error, selectedModelId, selectedModelName)
    } catch (error: PlaybackException) {
        if (isLatestRequest(requestId)) applyMaintenance(error, selectedModelId, selectedModelName)
    } catch (error: Exception) {
        if (error is CancellationException) throw error
        if (isLatestRequest(requestId)) {
            categoryNamesLive.value = emptyList()
            messageLive.value = "Gagal memuat kategori."
        }
    } finally {
        finishLoading(requestId)
    }
}

// PlayerActivity.loadPlayerSource (no caller) was removed: it filled the player's downloadItems through
// fetchDownloadItems/loadGeneration, which the player does not have; it reads its qualities from
// VideoPlayerManager.getVideoQualities() and applies them with applyPendingQuality instead.
