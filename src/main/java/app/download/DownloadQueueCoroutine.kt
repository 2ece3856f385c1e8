/*
 * Runs queued downloads under a shared slot limiter and refreshes the account section of the
 * account screen. Resume and restore follow the same sequence: take a slot from
 * DownloadManager.ioLimiter, hand the request to the download manager, register a
 * CompletableDeferred under the download id in DownloadManager.collectorJobs, then suspend until
 * that deferred completes or one hour passes. A finally block removes the map entry and returns
 * the slot on every path, so the number of active downloads stays bounded by the limiter.
 * refreshAccount fetches account status and decides whether premium packages are shown.
 */
package app.download

import android.net.Uri
import android.util.Log
import androidx.media3.exoplayer.offline.Download
import app.account.AccountFragment
import app.auth.AppHelpers
import app.playback.AppPreferences
import h6.DownloadManager
import com.lordedex.app.data.model.AuthAccountStatusData
import com.lordedex.app.data.model.PaymentAccessData
import com.lordedex.app.data.repository.DownloadItem
import com.lordedex.app.data.repository.DownloadMetadata
import java.nio.charset.StandardCharsets
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout
import app.work2.DownloadTracker as OnboardingBinding

class DownloadQueueCoroutine {

    /**
     * Re-adds the stored request's uri, mime type and data, so the resumed download keeps its
     * original metadata.
     */
    suspend fun resumeBook(id: String, download: Download, silent: Boolean) {
        val request = download.request

        try {
            Log.d("DownloadQueue", "Resume " + id + ": Waiting for slot...")
            // Tunggu slot di antrean unduhan
            DownloadManager.ioLimiter.acquire()
            try {
                Log.d("DownloadQueue", "Resume " + id + ": Slot ACQUIRED.")

                val manager: OnboardingBinding? = DownloadManager.exoDownloadManager
                if (manager != null) {
                    manager.addDownload(request.uri, request.mimeType, request.data)
                }
                if (!silent) {
                    DownloadManager.postToast("Melanjutkan unduhan...")
                }

                // Tahan slot ini sampai job selesai, paling lama 1 jam
                val job = CompletableDeferred<Unit>()
                // Whatever finishes this download must complete the deferred stored under this id;
                // until then the slot stays held.
                DownloadManager.collectorJobs.put(id, job)
                // After one hour withTimeout throws, and that exception is caught below, so a
                // stalled download frees its slot instead of blocking the queue forever.
                withTimeout(1.hours) { job.join() }
            } finally {
                DownloadManager.collectorJobs.remove(id)
                DownloadManager.ioLimiter.release()
                Log.d("DownloadQueue", "Resume " + id + ": Slot RELEASED.")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    suspend fun restoreDownload(item: DownloadItem, id: String, silent: Boolean) {
        try {
            // Tunggu slot di antrean unduhan
            DownloadManager.ioLimiter.acquire()

            try {
                // Copies every field of the saved item, so the restored download carries the same
                // metadata as before.
                val downloadMetadata = DownloadMetadata(item.title, item.episode, item.quality, item.posterUrl, item.bookId, item.source, item.chapterNum, item.description, item.subtitlePath, item.subtitlesJson, item.localPosterPath, item.localEpisodeThumbnailPath, item.totalChapters, item.preferredHeight, item.headers, item.episodeThumbnailUrl, item.initialVideoUrl, item.episodeId, item.streamKeysJson, item.audioUrl, item.isAudioPart, item.timestamp, item.drm, item.preferredServerUrl, item.preferredServerFormat, item.preferredServerGroupKey)
                // Simpan metadata sebagai data unduhan
                val bytes = DownloadManager.gson.toJson(downloadMetadata).toByteArray(StandardCharsets.UTF_8)
                val manager: OnboardingBinding? = DownloadManager.exoDownloadManager
                if (manager != null) {
                    // The id doubles as the download URI, and no mime type is given.
                    manager.addDownload(Uri.parse(id), null, bytes)
                }
                if (!silent) {
                    DownloadManager.postToast("Memulihkan unduhan...")
                }

                // Tahan slot ini sampai job selesai, paling lama 1 jam
                val job = CompletableDeferred<Unit>()
                DownloadManager.collectorJobs.put(id, job)
                withTimeout(1.hours) { job.join() }
            } finally {
                DownloadManager.collectorJobs.remove(id)
                DownloadManager.ioLimiter.release()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    suspend fun refreshAccount(accountFragment: AccountFragment, preferences: AppPreferences, animate: Boolean) {
        // A new repository is built for each refresh.
        val result = AccountCoroutine(ServerApiRepository()).getAccountStatus()
        when (result) {
            is AuthSuccess<*> -> {
                val accountStatusData = result.data as AuthAccountStatusData
                // The status is stored before the header is bound, because the header reads its
                // values from preferences.
                AppHelpers.storeAccountStatus(preferences, accountStatusData)
                accountFragment.bindAccountHeader(preferences)
                val access: PaymentAccessData? = accountStatusData.access
                // Only an explicit false hides the section; a null access object or a null flag
                // both leave it visible.
                accountFragment.setPremiumSectionVisibility(!(access?.showPremiumPackages == false), animate)
            }
            is AuthFailure -> {
                // On failure the last stored access rights decide, with the same rule that only
                // false hides the section.
                accountFragment.setPremiumSectionVisibility(!(preferences.getAccessRights().showPremiumPackages == false), animate)
            }
        }
    }
}

/** AccountFragment's access check as a launch block: DownloadQueueCoroutine.refreshAccount (caller's selector 2). */
fun DownloadQueueCoroutine(fragment: AccountFragment, prefs: AppPreferences, animate: Boolean, continuation: Any?, kind: Int):
    suspend kotlinx.coroutines.CoroutineScope.() -> Unit = { DownloadQueueCoroutine().refreshAccount(fragment, prefs, animate) }
