/*
 * Keeps the app's list of offline video downloads by merging the Media3 download tracker's entries
 * with pending items held in memory, and publishes the sorted result through LiveData. Queue,
 * pause, resume and delete calls change pending items, tombstones (deletedIds) and the tracker,
 * then call refreshState so observers see the change. Helper methods pick a stream and URL for an
 * episode, prepare a DownloadHelper on the main thread with optional DRM, fetch and release
 * offline licenses, and download subtitle files. Pending items and detail responses are stored as
 * JSON in the app's files directory. init must run first to set appContext; without it the file
 * methods return early and prepareOnMain throws.
 */
package h6

import sorting.ComparatorFactory
import app.auth.UrlEncoder
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import okhttp3.Request
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.drm.OfflineLicenseHelper
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import app.download.DownloadCancelHandler
import app.download.UrlBuilder
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import com.lordedex.app.R
import com.lordedex.app.data.model.UnifiedDetailResponse
import com.lordedex.app.data.model.UnifiedStream
import com.lordedex.app.data.model.UnifiedSubtitle
import com.lordedex.app.data.repository.DownloadItem
import com.lordedex.app.data.repository.DownloadMetadata
import com.lordedex.app.data.service.MyDownloadService
import app.download.DownloadDrmMetadata
import app.download.DownloadQueueCoroutine
import app.download.DownloadTarget
import app.download.PremiumAccessException
import app.download.ReleaseOfflineLicense
import app.download.StartupCoroutine
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import app.playback.PlaybackDownloadListener
import app.playback.PlaybackCache
import app.network.NetshortClientProvider
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.lang.reflect.Type
import java.net.URI
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import app.work2.DownloadTracker
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import app.player2.DrmHelper
import app.player2.PlayerDrmConfig
import app.player.ui.PlayerTrackDialogs.Companion.normalizeQuality
import app.player.ui.parseHeight
import app.playback.PlaybackCache as RequestHeaders
import app.player2.DrmHelper as DrmSessionFactory
import sorting.ComparatorFactory as DownloadComparator
import app.download.DownloadDrmMetadata as DownloadDrm
import app.network.NetshortClientProvider as HttpClients


// The first commit's names of the client and DRM members used here.
private fun HttpClients.needsBrowserHeaders(host: String?) = isNetshortHost(host)
private fun RequestHeaders.forUri(uri: Uri, headers: Map<String, String>?) = buildRequestHeaders(uri, headers)
/**
 * A null or blank value means there is no override, so downloadOfflineLicense then makes only one
 * attempt.
 */
private val PlayerDrmConfig.securityLevel get() = widevineSecurityLevelOverride

/**
 * onDownloadChanged overrides PlaybackDownloadListener. Each call rebuilds the published list and
 * may complete a waiting collector.
 */
object DownloadManager : PlaybackDownloadListener {
    /**
     * Set by init to the application context, so no Activity is kept alive. It stays null until
     * init runs.
     */
    var appContext: Context? = null
    @JvmField
    var exoDownloadManager: DownloadTracker? = null
    /**
     * Written only with postValue, so refreshState can run on any thread. The value reaches
     * readers only after the main thread handles the post.
     */
    val downloadsLiveData = MutableLiveData<List<DownloadItem>>(emptyList())
    /** Read by PlaybackCache for the headers of downloaded URLs. */
    val downloads get() = downloadsLiveData
    /**
     * Ten permits. Nothing in this object acquires it; callers get it through getIoLimiter.
     */
    val ioLimiter = Semaphore(10)
    val gson = Gson()
    /**
     * Gson needs a parameterized Type for the list, because List<DownloadItem>::class loses the
     * element type through erasure.
     */
    private val downloadListType = TypeToken.getParameterized(List::class.java, DownloadItem::class.java).type
    private val stringMapType = TypeToken.getParameterized(
        Map::class.java,
        String::class.java,
        String::class.java
    ).type
    /**
     * Holds the parsed item for each tracker id, so a request's JSON data is parsed once.
     * refreshState trims it to the ids still visible.
     */
    private val itemsById = ConcurrentHashMap<String, DownloadItem>()
    /**
     * Holds items the tracker doesn't know yet. Keys are "pending_" temp ids, or the video URL
     * after queueDownload. savePending mirrors the map into pending_downloads.json.
     */
    val pendingItems = ConcurrentHashMap<String, DownloadItem>()
    /**
     * Tombstones. A "pending_" id stays here until queueDownload consumes it; any other id stays
     * while the tracker still reports it or a pending item still uses it, and refreshState prunes
     * it afterwards. Iterating this synchronized set requires holding
     * its lock.
     */
    val deletedIds = Collections.synchronizedSet(HashSet<String>())
    /**
     * onDownloadChanged completes an entry when its download is completed, failed or stopped, or
     * when the tracker no longer lists it.
     */
    val collectorJobs = ConcurrentHashMap<String, CompletableDeferred<Unit>>()
    /**
     * Holds the retry job for each pending id, so resumeDownload never starts a second one while
     * the first is active. Deleting the item cancels it.
     */
    private val jobsById = ConcurrentHashMap<String, Job>()
    /**
     * SupervisorJob means a failing launched job does not cancel the scope or its other jobs.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Guards init so the startup coroutine is launched at most once while the tracker is still
     * null.
     */
    @Volatile var initStarted = false
    /**
     * pauseAll sets this and the resume methods clear it. While it is set, queueDownload pauses
     * each new download right after adding it.
     */
    private var paused = false

    /**
     * Can be called again safely. Each call refreshes appContext, but startup begins only on the
     * first call made before the tracker exists.
     */
    fun init(context: ContextWrapper) {
        val applicationContext = context.applicationContext
        appContext = applicationContext
        if (exoDownloadManager == null && !initStarted) {
            initStarted = true
            scope.launch { StartupCoroutine().ensureExoInit(applicationContext) }
        }
    }

    fun getScope() = scope

    /**
     * Rebuilds the visible list. The tracker entries that are not tombstoned come first, then
     * pending items. Audio parts are removed, ids are de-duplicated and the result is sorted and
     * posted.
     */
    fun refreshState() {
        val manager = exoDownloadManager
        // This is a snapshot of the tracker. It is empty while the tracker is null.
        val rawItems: List<Download> = manager?.downloads?.values?.toList() ?: emptyList()
        val activeIds = rawItems.map { it.request.id }
        val activeIdSet = activeIds.toSet()
        // A pending entry whose id the tracker now reports is dropped, and the tracker entry takes
        // its place. For example, the URL-keyed copy made by queueDownload disappears once the
        // tracker lists that URL.
        val pendingIterator = pendingItems.keys.iterator()
        while (pendingIterator.hasNext()) {
            if (pendingIterator.next() in activeIdSet) {
                pendingIterator.remove()
            }
        }
        synchronized(deletedIds) {
            val deletedIterator = deletedIds.iterator()
            while (deletedIterator.hasNext()) {
                val deletedId = deletedIterator.next()
                // The tombstone is dropped only when neither source still has the id, so a later
                // download with the same id becomes visible again. Pending ids keep theirs until
                // queueDownload consumes it.
                if (!deletedId.startsWith("pending_") && deletedId !in activeIdSet && !pendingItems.containsKey(deletedId)) {
                    deletedIterator.remove()
                }
            }
        }
        // Tombstoned ids stay hidden even while the tracker is still removing them.
        val visibleItems = rawItems.filterNot { deletedIds.contains(it.request.id) }
        val visibleIdSet = visibleItems.map { it.request.id }.toSet()
        // Drops cached items that are gone or deleted, so a download added again under the same id
        // is parsed fresh from its request data.
        itemsById.keys.retainAll(visibleIdSet)
        val activeMapped = visibleItems.map { download ->
            val id = download.request.id
            // percentDownloaded is a float that is C.PERCENTAGE_UNSET (-1) while the total is
            // unknown, so progress can be -1.
            val progress = download.percentDownloaded.toInt()
            // Maps Media3's Download.STATE_* values: 0 queued, 1 stopped, 2 downloading, 3
            // completed, 4 failed, 5 removing, 7 restarting. Other methods compare against these
            // exact status strings, so renaming one breaks them.
            val status = when (download.state) {
                3 -> "Selesai"
                2 -> "Mengunduh... $progress%"
                4 -> "Gagal"
                5 -> "Menghapus..."
                7 -> "Memulai ulang..."
                1 -> "Dijeda"
                0 -> "Antrean"
                else -> "..."
            }
            // For a cached item only status and progress change. All other fields keep the values
            // parsed the first time.
            val existing = itemsById[id]
            if (existing != null) {
                existing.copy(status = status, progress = progress).also { itemsById[id] = it }
            } else {
                // The request data is the metadata JSON written by queueDownload. If it can't be
                // parsed, the item gets a placeholder titled "Unknown".
                val metadata = try {
                    gson.fromJson(download.request.data.decodeToString(), DownloadMetadata::class.java)
                } catch (e: Exception) {
                    DownloadMetadata("Unknown", "", "", "", "", "", 0, null, null, null, null, null, 0, 0)
                }
                DownloadItem(
                    id = id,
                    title = metadata.title,
                    episode = metadata.episode,
                    quality = metadata.quality,
                    status = status,
                    progress = progress,
                    posterUrl = metadata.posterUrl,
                    bookId = metadata.bookId,
                    source = metadata.source,
                    chapterNum = metadata.chapterNum,
                    description = metadata.description ?: "",
                    subtitlePath = metadata.subtitlePath,
                    subtitlesJson = metadata.subtitlesJson,
                    localPosterPath = metadata.localPosterPath,
                    localEpisodeThumbnailPath = metadata.localEpisodeThumbnailPath,
                    totalChapters = metadata.totalChapters,
                    preferredHeight = metadata.preferredHeight,
                    headers = metadata.headers,
                    episodeThumbnailUrl = metadata.episodeThumbnailUrl,
                    initialVideoUrl = metadata.initialVideoUrl,
                    episodeId = metadata.episodeId,
                    streamKeysJson = metadata.streamKeysJson,
                    audioUrl = metadata.audioUrl,
                    isAudioPart = metadata.isAudioPart,
                    timestamp = if (metadata.timestamp > 0L) metadata.timestamp else System.currentTimeMillis(),
                    drm = metadata.drm,
                    preferredServerUrl = metadata.preferredServerUrl,
                    preferredServerFormat = metadata.preferredServerFormat,
                    preferredServerGroupKey = metadata.preferredServerGroupKey
                ).also { itemsById[id] = it }
            }
        }
        // Pending items are filtered against the same tombstones, so deleting one hides it at
        // once.
        val pendingMapped = pendingItems.values.filterNot { deletedIds.contains(it.id) }
        // activeMapped comes first, so distinctBy keeps the tracker's entry over a pending one
        // with the same id. Items are sorted by UTC day (timestamp divided by 86,400,000 ms), then
        // bookId, then chapterNum. For example, items from 01:00 and 23:00 on the same day sort by
        // book and chapter, not by time.
        val allItems = (activeMapped + pendingMapped)
            .filterNot { it.isAudioPart }
            .distinctBy { it.id }
            .sortedWith(compareBy<DownloadItem> { (it.timestamp / 86_400_000L) }.thenBy { it.bookId }.thenBy { it.chapterNum })
        downloadsLiveData.postValue(allItems)
    }

    /**
     * Returns the last value that was applied. Right after refreshState the post may still be
     * queued, so the result can lag one refresh behind.
     */
    @Suppress("UNCHECKED_CAST")
    fun getItems(): List<DownloadItem> = downloadsLiveData.value ?: emptyList()

    /**
     * Looks in the parsed cache first. If the id isn't there, it searches the published list,
     * which also covers pending items.
     */
    @Suppress("UNCHECKED_CAST")
    fun getItem(id: String): DownloadItem? =
        itemsById[id] ?: downloadsLiveData.value?.firstOrNull { it.id == id }

    /** The item (video or audio part) whose request id is this URL. */
    fun findByUrl(url: String): DownloadItem? = getItem(url)

    /**
     * Drops the cached metadata and detail files when all caches are cleared. Downloads, pending
     * items and tombstones stay, and the next refresh parses each request again.
     */
    fun reset() {
        itemsById.clear()
        deleteMetaFiles()
        refreshState()
    }

    /**
     * tempId is the "pending_" placeholder used while the stream was being resolved. From here on
     * the video URL is the item's id.
     */
    fun queueDownload(tempId: String, item: DownloadItem, videoUrl: String, request: DownloadRequest?) {
        // The placeholder is removed and saved first, so it can never show up next to the
        // URL-keyed entry.
        pendingItems.remove(tempId)
        savePending()
        // A tombstone on the placeholder means the user deleted the item while it was being
        // prepared. The tombstone is consumed and nothing is queued.
        if (deletedIds.contains(tempId)) {
            deletedIds.remove(tempId)
            return
        }
        // Clears any older tombstone for the same URL, so the download queued again is visible.
        deletedIds.remove(videoUrl)
        // This copy keeps the item visible as queued until the tracker reports the URL.
        // refreshState then drops it.
        pendingItems[videoUrl] = item.copy(id = videoUrl, status = "Antrean", progress = 0)
        savePending()
        refreshState()
        // The arguments are positional, so their order must match the DownloadMetadata
        // constructor. These are the fields refreshState reads back.
        val metadata = DownloadMetadata(
            item.title,
            item.episode,
            item.quality,
            item.posterUrl,
            item.bookId,
            item.source,
            item.chapterNum,
            item.description,
            item.subtitlePath,
            item.subtitlesJson,
            item.localPosterPath,
            item.localEpisodeThumbnailPath,
            item.totalChapters,
            item.preferredHeight,
            item.headers,
            item.episodeThumbnailUrl,
            item.initialVideoUrl,
            item.episodeId,
            item.streamKeysJson,
            item.audioUrl,
            item.isAudioPart,
            item.timestamp,
            item.drm,
            item.preferredServerUrl,
            item.preferredServerFormat,
            item.preferredServerGroupKey
        )
        val bytes = gson.toJson(metadata).toByteArray(Charsets.UTF_8)
        // A prepared request is sent to MyDownloadService as an ADD_DOWNLOAD intent. On this path
        // the metadata bytes are not passed.
        if (request != null) {
            exoDownloadManager?.let { tracker ->
                val context = tracker.context
                val intent = Intent(context, MyDownloadService::class.java)
                    .setAction("androidx.media3.exoplayer.downloadService.action.ADD_DOWNLOAD")
                    .putExtra("foreground", true)
                    .putExtra("download_request", request)
                    .putExtra("stop_reason", 0)
                // On API 26 and above, starting a service from the background requires
                // startForegroundService.
                if (Build.VERSION.SDK_INT >= 26) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            }
        } else {
            // Without a prepared request, the tracker is given the plain URL plus the metadata
            // bytes as request data.
            exoDownloadManager?.addDownload(Uri.parse(videoUrl), null, bytes)
        }
        // New downloads added after pauseAll start paused too, until a resume call clears the
        // flag.
        if (paused) {
            pauseDownload(videoUrl)
        }
    }

    /**
     * The sort key is false for queued or downloading items and true for failed or paused ones, so
     * active items resume first. Each group goes oldest first.
     */
    fun resumeAll() {
        postToast("Melanjutkan semua unduhan...")
        paused = false
        getItems()
            .filterNot { it.status == "Selesai" }
            .sortedWith(compareBy<DownloadItem> { setOf("Gagal", "Dijeda").contains(it.status) }.thenBy { it.timestamp })
            .forEach { resumeDownload(it.id, true) }
    }

    fun resumeBook(bookId: String) {
        postToast("Melanjutkan unduhan series...")
        // Clears the global pause as well, so downloads queued later for any book start normally.
        paused = false
        getItems()
            .filter { it.bookId == bookId && it.status != "Selesai" }
            .sortedWith(DownloadComparator(2))
            .forEach { resumeDownload(it.id, true) }
    }

    /**
     * There are three routes. Pending ids get a retry job, ids the tracker knows go to
     * DownloadQueueCoroutine, and other cached items are restored. An id found nowhere does
     * nothing.
     */
    fun resumeDownload(itemId: String, silent: Boolean) {
        if (itemId.startsWith("pending_")) {
            val item = pendingItems[itemId]
            if (item != null) {
                // The "Menunggu..." status is saved and published before the job starts, so the UI
                // shows the wait at once.
                updatePendingStatus(item.id, "Menunggu...")
                // A job already running for this id is left alone, so repeated taps don't start
                // parallel retries.
                if (jobsById[item.id]?.isActive != true) {
                    jobsById[item.id] = scope.launch { RetryCoroutine(item).run() }
                }
            } else if (!silent) {
                postToast("Data tidak ditemukan. Silakan hapus.")
            }
            return
        }
        val download = exoDownloadManager?.downloads?.values?.firstOrNull { it.request.id == itemId }
        if (download != null) {
            // Completed downloads (state 3) are left untouched.
            if (download.state != 3) {
                scope.launch { DownloadQueueCoroutine().resumeBook(itemId, download, silent) }
            }
            return
        }
        val item = itemsById[itemId]
        if (item != null) {
            scope.launch { DownloadQueueCoroutine().restoreDownload(item, itemId, silent) }
        }
    }

    /**
     * Pending items only change their stored status. Downloads in the tracker are paused by their
     * URI, which is their id.
     */
    fun pauseDownload(itemId: String) {
        if (itemId.startsWith("pending_")) {
            updatePendingStatus(itemId, "Dijeda")
        } else {
            exoDownloadManager?.pauseDownload(Uri.parse(itemId))
        }
    }

    /**
     * Pending items of the book are marked paused. Tracker items of the book are paused unless
     * they are completed or failed.
     */
    fun pauseBook(bookId: String) {
        pendingItems.values.filter { it.bookId == bookId }
            .forEach { updatePendingStatus(it.id, "Dijeda") }
        getItems().filter { it.bookId == bookId }
            .forEach { item ->
                if (item.status != "Selesai" && item.status != "Gagal") {
                    exoDownloadManager?.pauseDownload(Uri.parse(item.id))
                }
            }
    }

    fun pauseAll() {
        paused = true
        // Copies the keys first, because updatePendingStatus writes into the same map. Each call
        // saves and refreshes, so n pending items mean n file writes.
        pendingItems.keys.toList().forEach { updatePendingStatus(it, "Dijeda") }
        exoDownloadManager?.let { tracker ->
            for (uri in tracker.downloads.keys) {
                tracker.pauseDownload(uri)
            }
        }
    }

    /**
     * Does nothing for an unknown id. Otherwise it saves the change and republishes the list.
     */
    fun updatePendingStatus(tempId: String, status: String) {
        val item = pendingItems[tempId] ?: return
        pendingItems[tempId] = item.copy(status = status)
        savePending()
        refreshState()
    }

    @JvmStatic
    fun deleteDownload(itemId: String) {
        // The tombstone goes in first, so refreshState hides the item even before the tracker
        // finishes removing it.
        deletedIds += itemId
        if (itemId.startsWith("pending_")) {
            pendingItems.remove(itemId)
            savePending()
            // Cancels any retry job, so it can't queue the deleted item later.
            jobsById[itemId]?.cancel()
            jobsById.remove(itemId)
        } else {
            val item = getItem(itemId)
            // The tracker entry is looked up before removal, while its keySetId is still there for
            // the license release.
            val exoItem = findExoDownload(itemId)
            if (item != null) {
                attachDrmLicense(item, exoItem)
            }
            // A DASH item's separate audio download is removed along with the video.
            item?.audioUrl?.let { exoDownloadManager?.removeDownload(Uri.parse(it)) }
            exoDownloadManager?.removeDownload(Uri.parse(itemId))
        }
        refreshState()
    }

    @JvmStatic
    fun deleteBook(bookId: String) {
        // Works from the published list, so only visible items of the book are deleted. The
        // pending file is saved once at the end.
        getItems().filter { it.bookId == bookId }.forEach { item ->
            deletedIds += item.id
            if (item.id.startsWith("pending_")) {
                pendingItems.remove(item.id)
                jobsById[item.id]?.cancel()
                jobsById.remove(item.id)
            } else {
                attachDrmLicense(item, findExoDownload(item.id))
                item.audioUrl?.let { exoDownloadManager?.removeDownload(Uri.parse(it)) }
                exoDownloadManager?.removeDownload(Uri.parse(item.id))
            }
        }
        savePending()
        refreshState()
    }

    /**
     * Refreshes the list on every event. It then releases whoever waits in collectorJobs when the
     * download is completed (3), failed (4) or stopped (1), or when the tracker no longer lists
     * it, as after a removal.
     */
    override fun onDownloadChanged(download: Download) {
        val request = download.request
        refreshState()
        val state = download.state
        if (state == 3 || state == 4 || state == 1) {
            collectorJobs[request.id]?.complete(Unit)
        }
        val activeIds: Set<String> = exoDownloadManager?.downloads?.values?.map { it.request.id }?.toSet() ?: emptySet()
        if (!activeIds.contains(request.id)) {
            collectorJobs[request.id]?.complete(Unit)
        }
    }

    /**
     * Returns "force_l3", "disabled" or "auto". A missing context, a missing setting or any other
     * value gives "auto". The value is trimmed and lowercased first.
     */
    fun getWidevineMode(): String {
        val context = appContext ?: return "auto"
        val prefs = context.applicationContext.getSharedPreferences("video_streaming_pref", 0)
        context.applicationContext.getSharedPreferences("lordedex_payment_cache", 0)
        context.applicationContext.getSharedPreferences("lordedex_app_instance", 0)
        context.applicationContext.getSharedPreferences("lordedex_user_auth", 0)
        return when (prefs.getString("widevine_l3_mode", "auto")?.trim()?.lowercase()) {
            "force_l3" -> "force_l3"
            "disabled" -> "disabled"
            else -> "auto"
        }
    }

    /**
     * Returns the Type of Map<String, String> built above, for Gson calls elsewhere.
     */
    fun getStringMapType(): Type = stringMapType

    fun getJobsById(): ConcurrentHashMap<String, Job> = jobsById

    /**
     * collectorJobs is a public property with its own getCollectorJobs getter. JvmName gives this
     * function a different JVM name so the two don't clash.
     */
    @JvmName("collectorJobsMap")
    fun getCollectorJobs(): ConcurrentHashMap<String, CompletableDeferred<Unit>> = collectorJobs

    fun getExoDownloadManager(): DownloadTracker? = exoDownloadManager

    @JvmName("ioLimiterSemaphore")
    fun getIoLimiter(): Semaphore = ioLimiter

    /**
     * Works in two stages. First it narrows to the preferred server, then it picks by quality.
     * Throws if the list is empty.
     */
    fun chooseStream(
        streams: List<UnifiedStream>,
        item: DownloadItem,
        preferredHeight: Int
    ): UnifiedStream {
        if (streams.isEmpty()) {
            throw IllegalArgumentException("Stream list kosong.")
        }
        // Blank preferences count as absent and match nothing.
        val preferredServerGroupKey = item.preferredServerGroupKey?.takeIf { it.isNotBlank() }
        val preferredServerUrl = item.preferredServerUrl?.takeIf { it.isNotBlank() }
        val preferredServerFormat = item.preferredServerFormat?.trim()?.lowercase().orEmpty()
        // A stream is preferred if its group key, resolved URL or format matches. If none match,
        // every stream stays a candidate.
        val preferredCandidates = streams.filter { stream ->
            val matchesGroup = preferredServerGroupKey != null && run {
                // Server group key: "iframe|<url>" or "<format>|<host or url>"
                val groupKey = if (stream.format.equals("iframe", ignoreCase = true)) {
                    "iframe|" + (runCatching { stream.url }.getOrNull() ?: "").trim()
                } else {
                    // A blank format counts as "direct". For example, format HLS with a URL whose
                    // host is cdn gives the key "hls|cdn". A stream without a resolvable URL gets
                    // a null key that never matches.
                    val format = stream.format?.trim()?.lowercase().orEmpty().ifBlank { "direct" }
                    val url = resolveUrl(stream)
                    if (url != null) {
                        val host = runCatching { URI(url).host?.lowercase() }.getOrNull().orEmpty()
                        if (host.isNotBlank()) "$format|$host" else "$format|${url.trim()}"
                    } else {
                        null
                    }
                }
                groupKey == preferredServerGroupKey
            }
            val matchesUrl = preferredServerUrl != null && resolveUrl(stream)?.equals(preferredServerUrl, ignoreCase = true) == true
            val matchesFormat = preferredServerFormat.isNotBlank() && stream.format?.trim()?.lowercase() == preferredServerFormat
            matchesGroup || matchesUrl || matchesFormat
        }.ifEmpty { streams }
        // Direct files win over DASH or HLS manifests whenever at least one direct file is a
        // candidate.
        val streamCandidates = preferredCandidates.filterNot { isManifestStream(it) }.ifEmpty { preferredCandidates }
        // A stream with no quality never matches. A match is an equal quality string ignoring
        // case, equal normalized qualities, or a parsed height equal to preferredHeight (skipped
        // when it is 0). With no match, the first candidate is returned.
        return streamCandidates.firstOrNull { stream ->
            val quality = stream.quality?.trim()
            if (quality.isNullOrEmpty()) {
                return@firstOrNull false
            }
            val fuzzyMatch = quality.equals(item.quality, ignoreCase = true) ||
                normalizeQuality(quality) == normalizeQuality(item.quality) ||
                (preferredHeight > 0 && parseHeight(quality) == preferredHeight)
            fuzzyMatch
        } ?: streamCandidates.firstOrNull { stream ->
            val quality = stream.quality?.trim()
            !quality.isNullOrEmpty() && item.quality.equals(quality, ignoreCase = true)
        } ?: streamCandidates.first()
    }

    /**
     * Starts the release of an item's offline license in the background. The keySetId comes from
     * the tracker's request, or else from the stored DRM metadata. Nothing happens if the item has
     * no DRM data, no keySetId, or no DRM request can be built.
     */
    fun attachDrmLicense(item: DownloadItem, download: Download?) {
        val requestDrm = item.drm ?: return
        val mode = getWidevineMode()
        val requestData = download?.request?.keySetId ?: requestDrm.decodeOfflineLicenseKeySetId() ?: return
        val requestBody = requestDrm.createDrmRequest(mode) ?: return
        @Suppress("UNCHECKED_CAST")
        scope.launch(block = ReleaseOfflineLicense(requestBody, requestData, item, null) as suspend CoroutineScope.() -> Unit)
    }

    /**
     * Makes up to two attempts. The first uses the config as given. If that fails and a
     * security-level override was set, the second uses a copy without the override. The last error
     * is rethrown.
     */
    fun downloadOfflineLicense(config: PlayerDrmConfig, format: Format): ByteArray {
        val configs = mutableListOf(config)
        val securityLevel = config.securityLevel
        if (securityLevel != null && !securityLevel.isBlank()) {
            configs.add(config.copy(widevineSecurityLevelOverride = null))
        }
        var lastError: Exception? = null
        for ((index, candidate) in configs.withIndex()) {
            val helper = OfflineLicenseHelper(
                DrmHelper.createSession(candidate, 2, null, false),
                DrmSessionEventListener.EventDispatcher()
            )
            try {
                if (index > 0) {
                    Log.w(
                        "DownloadQueue",
                        "Retrying offline DRM license without security-level override for " + describeFormat(format)
                    )
                } else {
                    Log.d("DownloadQueue", "Acquiring offline DRM license for " + describeFormat(format))
                }
                // downloadLicense blocks until the license server answers, so this must not run on
                // the main thread.
                return helper.downloadLicense(format)
            } catch (e: Exception) {
                lastError = e
                Log.w(
                    "DownloadQueue",
                    "Offline DRM license attempt " + (index + 1) + " failed for " + describeFormat(format),
                    e
                )
            } finally {
                // Each helper is released after its attempt, whether the license came back or not.
                helper.release()
            }
        }
        throw lastError ?: IllegalStateException("Gagal mengunduh lisensi DRM offline.")
    }

    /**
     * Converts the player DRM config into the form stored with a download. Byte arrays become
     * single-line Base64 (NO_WRAP) so they sit in JSON as plain strings. A null keySetId stays
     * null.
     */
    fun buildDrmInfo(config: PlayerDrmConfig, keySetId: ByteArray?): DownloadDrm {
        // The Widevine UUID is stored as "widevine". Any other scheme is stored as its UUID
        // string.
        val scheme = if (config.scheme == C.WIDEVINE_UUID) "widevine" else config.scheme.toString()
        return DownloadDrm(
            scheme,
            config.licenseUri,
            config.licenseRequestHeaders,
            config.licenseParams,
            config.challengeParam,
            config.certificateRequestValue,
            config.multiSession,
            config.playClearContentWithoutKey,
            config.forceSessionsForAudioAndVideoTracks,
            keySetId?.let { Base64.encodeToString(it, Base64.NO_WRAP) },
            config.inlineKeyResponse?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
        )
    }

    /**
     * Returns the first track format that carries DRM init data, or null for clear content.
     */
    fun findDrmFormat(helper: DownloadHelper): Format? {
        // Prefer video renderers, then fall back to any renderer
        for (periodIndex in 0 until helper.periodCount) {
            val mappedTrackInfo = helper.getMappedTrackInfo(periodIndex)
            for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
                if (mappedTrackInfo.getRendererType(rendererIndex) == C.TRACK_TYPE_VIDEO) {
                    val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
                    for (groupIndex in 0 until trackGroups.length) {
                        val group = trackGroups.get(groupIndex)
                        for (trackIndex in 0 until group.length) {
                            val format = group.getFormat(trackIndex)
                            if (format.drmInitData != null) {
                                return format
                            }
                        }
                    }
                }
            }
        }
        // The second pass scans every renderer, so audio-only or other DRM tracks are found too.
        for (periodIndex in 0 until helper.periodCount) {
            val mappedTrackInfo = helper.getMappedTrackInfo(periodIndex)
            for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
                val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
                for (groupIndex in 0 until trackGroups.length) {
                    val group = trackGroups.get(groupIndex)
                    for (trackIndex in 0 until group.length) {
                        val format = group.getFormat(trackIndex)
                        if (format.drmInitData != null) {
                            return format
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * The label uses the smaller side, so 1920x1080 gives "1080p". Media3 reports unknown values
     * as -1, which shows as "unknown".
     */
    fun describeFormat(format: Format): String {
        val bitrate = format.bitrate
        val minDimension = minOf(format.width, format.height)
        val label = if (minDimension > 0) "${minDimension}p" else "unknown"
        val bitrateLabel = if (bitrate > 0) "${bitrate}bps" else "unknown-bitrate"
        return "id=" + (format.id ?: "n/a") + ", label=" + label + ", bitrate=" + bitrateLabel
    }

    /**
     * Returns null for a null stream or a blank URL.
     */
    fun resolveUrl(stream: UnifiedStream?): String? {
        if (stream == null) {
            return null
        }
        var primaryUrl = runCatching { stream.url }.getOrNull()
        // A non-DASH stream that is an HLS master uses its masterUrl when that is non-blank.
        // Otherwise the plain url is used.
        if (!stream.format.equals("dash", ignoreCase = true) && isHlsMaster(stream)) {
            val masterUrl = stream.masterUrl
            if (masterUrl != null && !masterUrl.isBlank()) {
                primaryUrl = masterUrl
            }
        }
        return primaryUrl?.takeIf { it.isNotBlank() }
    }

    /**
     * With an episodeId, the item needs resolving when it has no initial URL, when that URL is a
     * manifest, or when a preferred height is set. Without an episodeId, it needs resolving only
     * when the URL is missing. For example, a direct file URL with preferredHeight 720 still needs
     * resolving.
     */
    fun needsResolve(item: DownloadItem): Boolean {
        val episodeId = item.episodeId
        val initialVideoUrl = item.initialVideoUrl
        return if (!episodeId.isNullOrEmpty()) {
            initialVideoUrl.isNullOrEmpty() ||
                isM3u8Url(initialVideoUrl) ||
                isDashUrl(initialVideoUrl) ||
                item.preferredHeight > 0
        } else {
            initialVideoUrl.isNullOrEmpty()
        }
    }

    fun findExoDownload(itemId: String): Download? {
        return exoDownloadManager?.downloads?.values?.firstOrNull { it.request.id == itemId }
    }

    fun isDashUrl(value: String?): Boolean {
        val url = value?.takeIf { it.isNotBlank() } ?: return false
        // Decoding first means an encoded MIME type in a query also matches. ".mpd" matches
        // anywhere in the string.
        val lowercase = Uri.decode(url.trim()).lowercase()
        return ".mpd" in lowercase || "application/dash+xml" in lowercase
    }

    fun isM3u8Url(value: String?): Boolean {
        val url = value?.takeIf { it.isNotBlank() } ?: return false
        val trimmed = url.trim()
        val lowercase = Uri.decode(trimmed).lowercase()
        val pathSegment = runCatching { Uri.parse(trimmed) }
            .getOrNull()
            ?.lastPathSegment
            ?.lowercase()
            .orEmpty()
        // Any one pattern is enough: a ".m3u8" substring, a last path segment of "m3u8", the
        // listed path and query forms, or the HLS MIME type.
        return ".m3u8" in lowercase || pathSegment == "m3u8" || "/playlist/m3u8" in lowercase ||
            "/m3u8?" in lowercase || lowercase.endsWith("/m3u8") || "format=m3u8" in lowercase ||
            "application/vnd.apple.mpegurl" in lowercase
    }

    fun isHlsMaster(stream: UnifiedStream): Boolean {
        val masterUrl = stream.masterUrl
        // A non-blank masterUrl is required, plus an HLS sign in the format, the masterUrl or the
        // url.
        return masterUrl != null && !masterUrl.isBlank() &&
            (stream.format.equals("m3u8", ignoreCase = true) || isM3u8Url(stream.masterUrl) || isM3u8Url(stream.url))
    }

    /**
     * Returns true for DASH, HLS masters, and any URL that looks like HLS or DASH. chooseStream
     * uses this to prefer direct files.
     */
    fun isManifestStream(stream: UnifiedStream?): Boolean {
        return stream != null && (
            stream.format.equals("dash", ignoreCase = true) ||
                isHlsMaster(stream) ||
                isM3u8Url(stream.url) ||
                isM3u8Url(stream.masterUrl) ||
                isDashUrl(stream.url)
            )
    }

    /**
     * For DASH, the media URL is the first video URL, or else the stream URL, and the first audio
     * URL becomes a separate target. Other formats use the master or plain URL with no audio.
     * Returns null when no non-blank URL exists.
     */
    fun pickSources(stream: UnifiedStream): DownloadTarget? {
        val url = runCatching { stream.url }.getOrNull()
        return if (stream.format.equals("dash", ignoreCase = true)) {
            val mediaUrl = stream.video?.firstOrNull()?.takeIf { it.isNotBlank() }
                ?: url?.takeIf { it.isNotBlank() }
                ?: return null
            val audioUrl = stream.audio?.firstOrNull()?.takeIf { it.isNotBlank() }
            DownloadTarget(mediaUrl, audioUrl)
        } else {
            val masterUrl = if (isHlsMaster(stream)) stream.masterUrl else url
            masterUrl?.takeIf { it.isNotBlank() }?.let { DownloadTarget(it, null) }
        }
    }

    suspend fun prepareOnMain(
        url: String,
        height: Int,
        data: ByteArray?,
        headers: Map<String, String>?,
        mimeType: String?,
        drmConfig: PlayerDrmConfig?
    ): Any? {
        // DownloadHelper is created and called back on the main thread. The coroutine waits there
        // until a callback or the cancellation handler resumes it with a request or null.
        return withContext(Dispatchers.Main) {
            suspendCancellableCoroutine<DownloadRequest?> { continuation ->
                val helperRef = Ref.ObjectRef<DownloadHelper?>()
                val keySetIdRef = Ref.ObjectRef<Any?>()
                // Throws a NullPointerException if init has not run yet.
                val context = appContext!!
                // Custom headers need a plain HTTP source; otherwise the shared network factory
                // is used.
                val dataSourceFactory = if (!headers.isNullOrEmpty()) {
                    DefaultDataSource.Factory(
                        context,
                        DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true).setDefaultRequestProperties(headers)
                    )
                } else {
                    PlaybackCache.getNetworkDataSourceFactory()
                }
                val mediaItem = MediaItem.Builder()
                    .setUri(url)
                    .setMimeType(mimeType)
                    .setDrmConfiguration(drmConfig?.toDrmConfiguration())
                    .build()
                val factory = DownloadHelper.Factory()
                    .setDataSourceFactory(dataSourceFactory)
                    .setRenderersFactory(DefaultRenderersFactory(context))
                // A DRM session manager is attached only when a DRM config is given. Clear content
                // is prepared without one.
                if (drmConfig != null) {
                    factory.setDrmSessionManager(DrmHelper.createSession(drmConfig, 0, null, false))
                }
                val helper = factory.create(mediaItem)
                helperRef.element = helper
                // The cancellation handler gets the same helper and keySetId refs, so a cancelled
                // prepare can release whatever it has acquired so far.
                continuation.invokeOnCancellation(DownloadCancelHandler(helperRef, keySetIdRef, drmConfig, this))
                // Picks the tracks for the height, acquires the offline license and resumes once.
                @Suppress("UNCHECKED_CAST")
                val prepareCallback = UrlBuilder(drmConfig, url, url, data, height, keySetIdRef, this, continuation, helperRef as Ref.ObjectRef<Any?>)
                helper.prepare(object : DownloadHelper.Callback {
                    override fun onPrepared(helper: DownloadHelper, tracksInfoAvailable: Boolean) {
                        prepareCallback.prepareDownloadHelper(helper, tracksInfoAvailable)
                    }

                    override fun onPrepareError(helper: DownloadHelper, e: IOException) {
                        Log.e("DownloadQueue", "Failed to prepare download helper for $url", e)
                        // Any license already stored in keySetIdRef is released before resuming
                        // with null, so a failed prepare leaves none behind.
                        releaseKeySet(keySetIdRef, drmConfig)
                        @Suppress("UNCHECKED_CAST")
                        resumeOnce(continuation, helperRef as Ref.ObjectRef<Any?>, null)
                    }
                })
            }
        }
    }

    /** Releases the helper kept in helperRef and resumes the waiting prepare, only the first time. */
    fun resumeOnce(continuation: CancellableContinuation<DownloadRequest?>?, helperRef: Ref.ObjectRef<Any?>?, request: DownloadRequest?) {
        (helperRef?.element as? DownloadHelper)?.release()
        // The ref is cleared, so a later call doesn't release the same helper twice.
        helperRef?.element = null
        // Resuming a continuation twice throws. The isActive check makes later calls, and calls
        // after cancellation, do nothing.
        if (continuation != null && continuation.isActive) {
            continuation.resume(request)
        }
    }

    /** Releases an offline license acquired for a prepare that then failed, at most once. */
    fun releaseKeySet(keySetIdRef: Ref.ObjectRef<Any?>?, config: PlayerDrmConfig?) {
        // The ref is emptied before the release, so a second call finds nothing. With a null
        // config the license is only forgotten. A failed release is logged, not thrown.
        val keySetId = keySetIdRef?.element as? ByteArray ?: return
        keySetIdRef.element = null
        if (config == null) return
        runCatching { DrmHelper.removeOfflineLicense(config, keySetId) }.exceptionOrNull()?.let {
            Log.w("DownloadQueue", "Failed to release offline DRM license after helper error", it)
        }
    }

    fun getPremiumTitle(exception: PremiumAccessException): String {
        // Without a context the exception message is returned, or "" when it is null.
        val context = appContext ?: return exception.message ?: ""
        val reason = exception.errorData?.premium?.reason?.trim()
        // The reason is trimmed and compared ignoring case. Any other or missing reason gives the
        // general title.
        val resId = if (reason.equals("no_download_entitlement", ignoreCase = true)) {
            R.string.premium_access_download_title_no_download_entitlement
        } else {
            R.string.premium_access_download_title
        }
        return context.getString(resId)
    }

    fun getPremiumMessage(exception: PremiumAccessException): String {
        val context = appContext ?: return exception.message ?: ""
        // A null or unknown reason falls back to the default message.
        val resId = when (exception.errorData?.premium?.reason?.trim()?.lowercase()) {
            "no_download_entitlement" -> R.string.premium_access_download_message_no_download_entitlement
            "device_limit_reached" -> R.string.premium_access_download_message_device_limit_reached
            "device_scope_mismatch" -> R.string.premium_access_download_message_device_scope_mismatch
            "no_active_entitlement" -> R.string.premium_access_download_message_no_active_entitlement
            "entitlement_expired" -> R.string.premium_access_download_message_entitlement_expired
            else -> R.string.premium_access_download_message_default
        }
        return context.getString(resId)
    }

    fun postToast(message: String) {
        // Posted to the main looper, because callers here often run on the IO dispatcher.
        Handler(Looper.getMainLooper()).post { Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show() }
    }

    fun subtitleFileName(item: DownloadItem, subtitle: UnifiedSubtitle): String {
        // The extension comes from the URL: ".ass" wins over ".srt", and anything else gets
        // ".vtt". downloadSubtitle may correct it later.
        var extension = ".ass"
        if (!subtitle.url.contains(".ass", ignoreCase = true)) {
            extension = ".srt"
            if (!subtitle.url.contains(".srt", ignoreCase = true)) {
                extension = ".vtt"
            }
        }
        val episodeSlug = item.episodeId
            ?.let { Regex("[^A-Za-z0-9._-]").replace(it, "_").trim('_') }
            ?.takeIf { it.isNotEmpty() }
        val episodePart = episodeSlug ?: "ep_${item.chapterNum}"
        val lang = subtitle.lang.ifEmpty { "Subtitle" }
        val langSlug = Regex("[^A-Za-z0-9._-]").replace(lang, "_").trim('_').ifEmpty { "subtitle" }
        // The hash covers the URL without its query and fragment, so URLs that differ only in
        // tokens share one file name. For example, bookId b1, no episodeId, chapter 3 and an empty
        // lang give "b1_ep_3_Subtitle_<12 hex>.vtt".
        val hash = sha1Hex(subtitle.url.substringBefore('#').substringBefore('?')).take(12)
        return item.bookId + "_" + episodePart + "_" + langSlug + "_" + hash + extension
    }

    fun downloadSubtitle(url: String, fileName: String, headers: Map<String, String>?): String? {
        try {
            val directory = File(appContext?.getExternalFilesDir(null), "subtitles")
            if (!directory.exists()) {
                directory.mkdirs()
            }
            val file = File(directory, fileName)
            // A non-empty file from an earlier download is reused without any network call.
            if (file.exists() && file.length() > 0L) {
                return "file://" + file.absolutePath
            }
            val encodedUrl = UrlEncoder.encodeUrl(url)
            val uri = Uri.parse(encodedUrl)
            val browserHeaders = HttpClients.needsBrowserHeaders(uri.host)
            val client = HttpClients.clientFor(uri.host)
            val builder = Request.Builder()
            builder.url(encodedUrl)
            for ((key, value) in RequestHeaders.forUri(uri, headers)) {
                // Blank keys or values are skipped. The browser headers set below replace any
                // stored header with the same name.
                if (!key.isBlank() && !value.isBlank()) {
                    builder.header(key, value)
                }
            }
            if (browserHeaders) {
                builder.header(
                    "User-Agent",
                    "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
                )
                builder.header("Accept", "text/vtt,text/plain,*/*")
                builder.header("sec-ch-ua", "\"Not_A Brand\";v=\"8\", \"Chromium\";v=\"120\", \"Google Chrome\";v=\"120\"")
                builder.header("sec-ch-ua-mobile", "?1")
                builder.header("sec-ch-ua-platform", "\"Android\"")
            }
            val response = client.newCall(builder.build()).execute()
            // A non-2xx response gives null, and the response is closed first.
            if (!response.isSuccessful) {
                response.close()
                return null
            }
            try {
                response.body?.byteStream()?.use { input ->
                    FileOutputStream(file).use { output -> input.copyTo(output) }
                }
            } catch (e: Exception) {
                // A partial file is deleted so the cache check above never reuses it.
                file.delete()
                throw e
            }
            if (file.exists() && file.length() > 10L) {
                val firstLine = FileInputStream(file).use {
                    BufferedReader(InputStreamReader(it, Charsets.UTF_8), 8192).readLine()
                } ?: ""
                // Fix the extension when the content does not match the file name
                val isAss = firstLine.contains("[Script Info]", ignoreCase = true)
                val isVtt = firstLine.contains("WEBVTT", ignoreCase = true)
                val absolutePath = file.absolutePath
                // Renames by content: a file starting with "[Script Info]" becomes ".ass", and one
                // starting with "WEBVTT" becomes ".vtt". For example, x.srt starting with WEBVTT
                // becomes x.vtt. If the rename fails, the original path is used.
                if (isAss && !absolutePath.endsWith(".ass", ignoreCase = true)) {
                    val renamed = File(file.parentFile, file.name.substringBeforeLast(".") + ".ass")
                    if (file.renameTo(renamed)) {
                        return "file://" + renamed.absolutePath
                    }
                } else if (isVtt && !absolutePath.endsWith(".vtt", ignoreCase = true)) {
                    val renamed = File(file.parentFile, file.name.substringBeforeLast(".") + ".vtt")
                    if (file.renameTo(renamed)) {
                        return "file://" + renamed.absolutePath
                    }
                }
            }
            // Files shorter than 10 bytes are deleted and treated as failures.
            if (file.length() < 10L) {
                file.delete()
                return null
            }
            return "file://" + file.absolutePath
        } catch (e: Exception) {
            // Every error, including I/O errors and bad URLs, ends in null instead of an
            // exception.
            e.printStackTrace()
            return null
        }
    }

    /**
     * Looks for the current file name first, then the legacy one. On a legacy hit the content is
     * copied to the new name and the old file deleted. A failed migration is ignored and the
     * detail still returns.
     */
    fun loadDetailCache(bookId: String): UnifiedDetailResponse? {
        try {
            val context = appContext ?: return null
            val preferredFile = metaFile(context, bookId)
            val cacheFile = preferredFile.takeIf(File::exists)
                ?: legacyMetaFile(context, bookId)?.takeIf(File::exists)
            if (cacheFile == null) {
                return null
            }
            val content = cacheFile.readText()
            // Gson returns null for empty content, which gives null here.
            val detail = gson.fromJson(content, UnifiedDetailResponse::class.java) ?: return null
            if (cacheFile != preferredFile) {
                runCatching {
                    preferredFile.writeText(content)
                    cacheFile.delete()
                }
            }
            return detail
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    fun saveDetail(bookId: String, response: UnifiedDetailResponse) {
        try {
            val context = appContext ?: return
            // Overwrites any earlier detail for the same bookId.
            metaFile(context, bookId).writeText(gson.toJson(response))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Merges the saved list into pendingItems. Saved entries replace in-memory ones with the same
     * id, and other entries stay.
     */
    fun loadPending() {
        try {
            val context = appContext ?: return
            val file = File(context.filesDir, "pending_downloads.json")
            if (file.exists()) {
                val items: List<DownloadItem> = gson.fromJson(file.readText(), downloadListType)
                for (item in items) {
                    pendingItems[item.id] = item
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun parseMetadata(bytes: ByteArray): DownloadMetadata? {
        // Returns null instead of throwing when the bytes are not valid metadata JSON.
        return runCatching {
            gson.fromJson(String(bytes, Charsets.UTF_8), DownloadMetadata::class.java)
        }.getOrNull()
    }

    fun deleteMetaFiles() {
        try {
            // Both the current and the legacy detail names start with "meta_" and end with
            // ".json", so both are removed.
            val files = appContext?.filesDir?.listFiles() ?: return
            for (file in files) {
                if (file.isFile && file.name.startsWith("meta_") && file.name.endsWith(".json")) {
                    file.delete()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * An empty map deletes the file instead of writing "[]", so loadPending then finds nothing to
     * restore.
     */
    fun savePending() {
        try {
            val context = appContext ?: return
            val pendingValues = pendingItems.values.toList()
            if (pendingValues.isNotEmpty()) {
                File(context.filesDir, "pending_downloads.json").writeText(gson.toJson(pendingValues))
                return
            }
            val pendingFile = File(context.filesDir, "pending_downloads.json")
            if (pendingFile.exists()) {
                pendingFile.delete()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun sha1Hex(value: String): String {
        val digest = MessageDigest.getInstance("SHA-1").digest(value.toByteArray(Charsets.UTF_8))
        val builder = StringBuilder(digest.size * 2)
        for (byte in digest) {
            // Masking after the shift handles negative bytes. For example, 0xAB (-85) yields "a"
            // then "b". Each byte gives two lowercase hex digits, 40 characters in all.
            builder.append(((byte.toInt() shr 4) and 0xf).toString(16))
            builder.append((byte.toInt() and 0xf).toString(16))
        }
        return builder.toString()
    }

    // Older cache file name, kept for migration
    private fun legacyMetaFile(context: Context, key: String): File? {
        // Returns null when the name would exceed 180 characters, so very long keys are never used
        // as file names.
        val name = "meta_" + key + ".json"
        if (name.length > 180) {
            return null
        }
        return File(context.filesDir, name)
    }

    private fun metaFile(context: Context, key: String): File {
        // The slug is lowercased and cut to 32 characters, but the hash uses the raw key. Keys
        // that differ only in case or in cut-off characters still get different files.
        val normalized = key.trim().lowercase()
        val slug = Regex("[^a-z0-9._-]+").replace(normalized, "_").trim('_')
        // For example, key "Book 42" gives slug "book_42" and the name "meta_book_42_<16
        // hex>.json". An empty slug becomes "item".
        val name = "meta_" + (if (slug.isEmpty()) "item" else slug).take(32) + "_" + sha1Hex(key).take(16) + ".json"
        return File(context.filesDir, name)
    }
}
