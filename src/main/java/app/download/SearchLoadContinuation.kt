/*
 * Defines two factories that return suspend blocks: one turns a stream URL into an offline
 * download request, the other loads a page of search results into a SearchActivity.
 * adaptiveRequestBuilder wraps the callback-based DownloadHelper preparation in a cancellable
 * coroutine. It builds a data source, a media item and a helper, then resumes once with the
 * prepared request, or with null on failure. searchPageLoader sets the activity's search flag,
 * progress bar and empty-state view around a repository query. It then hands the mapped videos to
 * an r_2 block on the IO dispatcher and records the loaded page or marks the source finished.
 */
package app.download

import android.util.Log
import android.view.View
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.exoplayer.offline.DownloadRequest
import app.player2.DrmHelper
import app.playback.PlaybackCache as CacheDataSourceFactoryHolder
import h6.DownloadManager
import com.lordedex.app.data.model.isMaintenance
import com.lordedex.app.data.model.toVideo
import com.lordedex.app.ui.search.SearchActivity
import androidx.lifecycle.r_2
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

// Releases an offline DRM license that the download helper had acquired.
private fun releaseOfflineLicense(drmHelper: DrmHelper, keySetId: ByteArray) =
    DrmHelper.removeOfflineLicense(drmHelper.config, keySetId)

/**
 * Prepares a [DownloadHelper] for an adaptive stream and resumes with the resulting request,
 * or with null when preparation fails.
 */
internal fun adaptiveRequestBuilder(
    mimeType: String?,
    headers: Map<String, String>?,
    streamUrl: String?,
    drmHelper: DrmHelper?,
    keySetId: ByteArray?,
    requestedQuality: Int
): suspend CoroutineScope.() -> DownloadRequest? = {
    suspendCancellableCoroutine { continuation ->
        var helper: DownloadHelper? = null
        // Tracks the offline license this block still owns; clearing it after a release keeps the
        // error path and cancellation from removing it twice.
        var pendingKeySetId: ByteArray? = keySetId
        // Used only in the failure log; any MIME type other than DASH is labelled HLS.
        val streamType = if (mimeType == "application/dash+xml") "DASH" else "HLS"

        // Does nothing without a pending key set or a DrmHelper, and a failed removal is only
        // logged, so the caller's error handling still reaches finish.
        fun releasePendingLicense() {
            val pending = pendingKeySetId
            if (pending == null || drmHelper == null) {
                return
            }
            runCatching { releaseOfflineLicense(drmHelper, pending) }.exceptionOrNull()?.let {
                Log.w("DownloadQueue", "Failed to release offline DRM license after helper error", it)
            }
            pendingKeySetId = null
        }

        // Releases the helper on every completion; the isActive check skips resuming a
        // continuation that was already cancelled or resumed.
        fun finish(result: DownloadRequest?) {
            helper?.release()
            helper = null
            if (continuation.isActive) {
                continuation.resume(result)
            }
        }

        try {
            // Non-empty headers get an HTTP factory that sends them on every request and follows
            // cross-protocol redirects; otherwise the PlaybackCache factory is used.
            val dataSourceFactory: DataSource.Factory = if (!headers.isNullOrEmpty()) {
                val httpFactory = DefaultHttpDataSource.Factory()
                    .setAllowCrossProtocolRedirects(true)
                    .setDefaultRequestProperties(headers)
                DefaultDataSource.Factory(DownloadManager.appContext!!, httpFactory)
            } else {
                CacheDataSourceFactoryHolder.getCacheDataSourceFactory(DownloadManager.appContext!!, true)
            }
            // These renderers are what the helper uses to read track information; extension
            // renderers are turned off.
            val renderersFactory = DefaultRenderersFactory(DownloadManager.appContext!!)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
            val mediaItem = MediaItem.Builder()
                .setUri(streamUrl)
                .setMimeType(mimeType)
                .setDrmConfiguration(drmHelper?.drmConfiguration())
                .build()
            val helperFactory = DownloadHelper.Factory()
                .setRenderersFactory(renderersFactory)
            // DRM-protected streams go through an HLS source that carries the helper's session manager
            val hlsSource: HlsMediaSource?
            if (drmHelper != null) {
                hlsSource = HlsMediaSource.Factory(dataSourceFactory)
                    .setAllowChunklessPreparation(false)
                    .setUseSessionKeys(true)
                    .setDrmSessionManagerProvider(DrmSessionManagerProvider { drmHelper.createDrmSessionManager() })
                    .createMediaSource(mediaItem)
            } else {
                // Without DRM the helper is built straight from the media item, so hlsSource stays
                // null and the branch below is skipped.
                helper = helperFactory.setDataSourceFactory(dataSourceFactory).create(mediaItem)
                hlsSource = null
            }
            // The helper is null here only on the DRM path, where hlsSource was just assigned, so
            // the non-null assertion holds.
            if (helper == null) {
                helper = helperFactory.create(hlsSource!!)
            }
            // Registered before prepare so that cancelling mid-preparation releases both the
            // helper and any pending license.
            continuation.invokeOnCancellation {
                helper?.release()
                helper = null
                releasePendingLicense()
            }
            val downloadHelper = helper!!
            val callback = object : DownloadHelper.Callback {
                override fun onPrepared(preparedHelper: DownloadHelper, tracksInfoAvailable: Boolean) {
                    val request = preparedHelper.getDownloadRequest(streamUrl.orEmpty(), null)
                    // On success the caller's key set id is copied into the request and not
                    // released, so the license stays with the download.
                    finish(if (keySetId != null) request.copyWithKeySetId(keySetId) else request)
                }

                // A preparation failure gives up the license and resumes with null instead of
                // throwing.
                override fun onPrepareError(preparedHelper: DownloadHelper, e: IOException) {
                    releasePendingLicense()
                    finish(null)
                }
            }
            downloadHelper.prepare(callback)
        } catch (error: Exception) {
            Log.e("DownloadQueue", "Unexpected helperBuildAdaptiveRequest failure for $streamType", error)
            releasePendingLicense()
            finish(null)
        }
    }
}

/**
 * Loads one page of search results for [query] into [activity].
 */
internal fun searchPageLoader(
    activity: SearchActivity,
    page: Int,
    query: String
): suspend CoroutineScope.() -> Unit = load@{
    // Set before any work; the finally block clears it on every exit path, including the early
    // returns.
    activity.isSearching = true
    try {
        // Only the first page shows the full-screen spinner and hides the empty state; later pages
        // just reapply the filter.
        if (page == 1) {
            activity.binding.progressBar.visibility = View.VISIBLE
            activity.binding.tvEmptyState.visibility = View.GONE
        } else {
            activity.applyResultFilter()
        }
        // With no current source key there is nothing to query, so the spinner is hidden and the
        // load stops.
        val tag = activity.currentSourceKey()
        if (tag == null) {
            activity.binding.progressBar.visibility = View.GONE
            activity.isSearching = false
            return@load
        }
        val server = activity.selectedChipModel()
        // A selected server under maintenance shows its notice and stops before any network call.
        if (server != null && server.isMaintenance()) {
            activity.binding.progressBar.visibility = View.GONE
            activity.isSearching = false
            activity.showSourceNotice(activity.maintenanceMessage(server))
            return@load
        }
        val serverType = activity.contentTypeForResults(tag, server)
        // A null source asks the repository to search across servers rather than a single one.
        val source = if (activity.isAllSourcesKey(tag)) null else tag
        var serverIds: List<String>? = null
        // Server ids are computed only for the all-sources key; the model list is fetched once and
        // cached on the activity.
        if (activity.isAllSourcesKey(tag)) {
            var servers = activity.models
            if (servers.isEmpty()) {
                servers = activity.searchRepository.loadModels()
                activity.models = servers
            }
            val candidates = if (serverType != null) {
                servers.filter { activity.contentTypeOf(it) == serverType }
            } else {
                servers.filter { activity.hasContentType(it) }
            }
            // Servers disabled in preferences are excluded unless they are under maintenance
            val excludedIds = candidates
                .filterNot { activity.preferenceManager.isModelEnabled(it.id) || it.isMaintenance() }
                .map { it.id }
            // An empty list becomes null, so no exclusion is sent.
            serverIds = if (excludedIds.isEmpty()) null else excludedIds
        }
        // serverType?.key sends null when no content type applies.
        val items = activity.searchRepository.searchModels(source, query, page, serverType?.key, serverIds)
        val videos = items.map { item ->
            item.toVideo(item.source ?: "Unknown", item.source ?: "Dramabox")
        }
        // An empty page marks this source as finished, which ends pagination for it.
        if (videos.isEmpty()) {
            activity.finishedSources[tag] = true
        } else {
            @Suppress("UNCHECKED_CAST")
            val added = withContext(Dispatchers.IO, r_2(activity, ArrayList(videos), null, 9) as suspend CoroutineScope.() -> Boolean)
            if (!added && page > 1) {
                activity.finishedSources[tag] = true
                Log.d("SearchActivity", "Pagination reached end (All items were duplicates) for tag: $tag")
            } else {
                activity.loadedPages[tag] = page
            }
            // The flag is cleared before the filter is reapplied, so the filter runs with
            // searching off.
            activity.isSearching = false
            activity.applyResultFilter()
        }
        activity.binding.progressBar.visibility = View.GONE
        // The empty state appears only on the first page and only when there are no results at
        // all.
        if (activity.searchResults.isEmpty() && page == 1) {
            activity.binding.tvEmptyState.visibility = View.VISIBLE
        }
    } catch (e: PlaybackException) {
        activity.binding.progressBar.visibility = View.GONE
        activity.isSearching = false
        activity.applyResultFilter()
        if (page == 1) {
            activity.binding.tvEmptyState.visibility = View.VISIBLE
        }
        activity.showSourceNotice(activity.maintenanceNotice(e))
    } catch (e: PremiumAccessException) {
        activity.binding.progressBar.visibility = View.GONE
        activity.isSearching = false
        activity.applyResultFilter()
        if (page == 1) {
            activity.binding.tvEmptyState.visibility = View.VISIBLE
        }
        // Without a current key the tag falls back to "all" or an empty string, which decides
        // whether the message is phrased for all sources.
        val tag = activity.currentSourceKey() ?: if (activity.searchAllEnabled) "all" else ""
        activity.showSourceNotice(activity.sourceErrorMessage(e, activity.isAllSourcesKey(tag)))
    } catch (e: Exception) {
        // Cancellation leaves the views as they are; only the finally block still clears
        // isSearching.
        if (e !is CancellationException) {
            activity.binding.progressBar.visibility = View.GONE
            activity.isSearching = false
            activity.applyResultFilter()
            if (page == 1) {
                activity.binding.tvEmptyState.visibility = View.VISIBLE
            }
            e.printStackTrace()
        }
    } finally {
        activity.isSearching = false
    }
}
