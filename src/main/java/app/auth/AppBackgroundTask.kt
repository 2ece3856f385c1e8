package app.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import app.player.ui.PlayerTrackDialogs
import app.playback.PlaybackCache
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatActivity as UpdateHost
import com.lordedex.app.data.model.AppUpdateInfo
import com.lordedex.app.ui.launch.LaunchActivity
import com.lordedex.app.ui.player.PlayerActivity
import core.ForegroundGuard
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * In selectors 0 to 3 an argument of the wrong type throws ClassCastException out of
 * invokeSuspend, but in the poster case the casts sit inside the try and yield null instead.
 */
class AppBackgroundTask(private val selector: Int, private val first: Any?, private val second: Any?, private val third: Any?) {
    suspend fun invokeSuspend(): Any? {
        when (selector) {
            0 -> {
                // Download the update APK into a .part file, then move it into place
                val cb = third as ProgressInvoker
                val info = first as AppUpdateInfo
                val url = info.updateUrl
                if (url == null || url.isBlank()) return null
                val host = second as UpdateHost
                val apkFile = UpdateInstaller.buildApkFile(host, info)
                val parent = apkFile.parentFile
                // If the folder is missing and mkdirs fails, the job ends with null before any
                // network call.
                if (parent == null || !(parent.exists() || parent.mkdirs())) return null
                val existing = parent.listFiles()
                // Every other regular file in the folder is removed, so only a file with the
                // target's exact name survives, including any leftover .part file.
                if (existing != null) for (f in existing) {
                    if (f.isFile && f.name != apkFile.name) f.delete()
                }
                // Bytes land in the .part file first, so apkFile only appears once the whole body
                // has been read.
                val part = File(parent, "${apkFile.name}.part")
                if (part.exists()) part.delete()
                var conn: HttpURLConnection? = null
                return try {
                    conn = (URL(url).openConnection() as HttpURLConnection).apply {
                        // Times are in milliseconds: 12 s to connect and 20 s of silence allowed
                        // between reads.
                        connectTimeout = 12_000; readTimeout = 20_000; requestMethod = "GET"
                        instanceFollowRedirects = true; doInput = true
                        // Asking for identity keeps the body uncompressed, so the bytes counted
                        // below can match the total used for progress.
                        setRequestProperty("Accept-Encoding", "identity")
                    }
                    conn.connect()
                    val code = conn.responseCode
                    // Non-2xx statuses return null; the finally block still disconnects, and no
                    // .part file exists yet.
                    if (code !in 200..299) return null
                    val total = AppHelpers.fetchFileSize(conn, url)
                    // An initial call with zero bytes lets the listener show the total before the
                    // first chunk arrives.
                    cb(0L, total)
                    conn.inputStream.use { stream ->
                        FileOutputStream(part).use { output ->
                            val buf = ByteArray(8 * 1024)
                            var n: Int; var count = 0L
                            // count grows by each read, up to 8 KiB; if every read fills the
                            // buffer, a 20000-byte body reports 8192, 16384, then 20000.
                            while (stream.read(buf).also { n = it } != -1) { output.write(buf, 0, n); count += n; cb(count, total) }
                            output.flush()
                        }
                    }
                    // Any existing APK is removed first, because both renameTo and copyTo fail
                    // when the target already exists.
                    if (apkFile.exists()) apkFile.delete()
                    if (!part.renameTo(apkFile)) { part.copyTo(apkFile); part.delete() }
                    apkFile
                } catch (e: Exception) {
                    // Any exception, including one from the fallback copy, deletes the partial
                    // file and turns the result into null.
                    if (part.exists()) part.delete()
                    null
                } finally {
                    conn?.disconnect()
                }
            }
            1 -> {
                // Sends the user back to the launch screen once when issues were found
                val layoutIds = first as List<Int>; val controlIds = second as ArrayList<String>; val contextWrapper = third as Context
                // watcherActive is set to false on every run, whether or not a redirect follows.
                ForegroundGuard.watcherActive.set(false)
                val activity: Activity? = ForegroundGuard.activityRef?.get()
                // compareAndSet comes last, so triggered flips only after every other check
                // passed; two empty lists leave it false and allow a later run to redirect.
                if (activity != null && activity !is LaunchActivity && !activity.isFinishing && !activity.isDestroyed &&
                    (layoutIds.isNotEmpty() || controlIds.isNotEmpty()) && ForegroundGuard.triggered.compareAndSet(false, true)
                ) {
                    // IDs are logged in hex, joined with ", ", so 2131230720 prints as 0x7f080000;
                    // an empty list prints none.
                    val layoutText = layoutIds.joinToString { "0x${Integer.toHexString(it)}" }.ifBlank { "none" }
                    val runtimeText = controlIds.joinToString { it }.ifBlank { "none" }
                    Log.w("AppSecurityGuard", "Foreground guard triggered. issues=$layoutText runtime=$runtimeText")
                    val intent = Intent(contextWrapper, LaunchActivity::class.java)
                    // NEW_TASK lets a plain Context start the activity, and CLEAR_TASK removes the
                    // existing task's activities, leaving the launch screen alone.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    contextWrapper.startActivity(intent)
                }
                return Unit
            }
            // Same steps as selector 0, except second must be a LaunchActivity and the target path
            // comes from its buildUpdateApkFile.
            2 -> {
                // Download the update APK into a .part file, then move it into place
                val cb = third as ProgressInvoker
                val info = first as AppUpdateInfo
                val url = info.updateUrl
                if (url == null || url.isBlank()) return null
                val activity = second as LaunchActivity
                val apkFile = activity.buildUpdateApkFile(info)
                val parent = apkFile.parentFile
                if (parent == null || !(parent.exists() || parent.mkdirs())) return null
                val existing = parent.listFiles()
                if (existing != null) for (f in existing) {
                    if (f.isFile && f.name != apkFile.name) f.delete()
                }
                val part = File(parent, "${apkFile.name}.part")
                if (part.exists()) part.delete()
                var conn: HttpURLConnection? = null
                return try {
                    conn = (URL(url).openConnection() as HttpURLConnection).apply {
                        connectTimeout = 12_000; readTimeout = 20_000; requestMethod = "GET"
                        instanceFollowRedirects = true; doInput = true
                        setRequestProperty("Accept-Encoding", "identity")
                    }
                    conn.connect()
                    val code = conn.responseCode
                    if (code !in 200..299) return null
                    val total = AppHelpers.fetchFileSize(conn, url)
                    cb(0L, total)
                    conn.inputStream.use { stream ->
                        FileOutputStream(part).use { output ->
                            val buf = ByteArray(8 * 1024)
                            var n: Int; var count = 0L
                            while (stream.read(buf).also { n = it } != -1) { output.write(buf, 0, n); count += n; cb(count, total) }
                            output.flush()
                        }
                    }
                    if (apkFile.exists()) apkFile.delete()
                    if (!part.renameTo(apkFile)) { part.copyTo(apkFile); part.delete() }
                    apkFile
                } catch (e: Exception) {
                    if (part.exists()) part.delete()
                    null
                } finally {
                    conn?.disconnect()
                }
            }
            3 -> {
                val activity = first as PlayerActivity; val b64 = second as String; val keyMap = third as Map<String, String>
                // The map cast is unchecked, so wrong key or value types surface only inside
                // resolveStreams.
                return PlayerActivity.resolveStreams(activity, b64, keyMap)
            }
            else -> {
                // Downloads a poster, reusing the cached copy when present
                return try {
                    val context = (first as PlayerTrackDialogs).activity
                    // The result of mkdirs is ignored; if the folder cannot be made, the later
                    // write throws and the outer catch returns null.
                    val dir = File(context.getExternalFilesDir(null), "posters"); if (!dir.exists()) dir.mkdirs()
                    val file = File(dir, second as String)
                    // Only a non-empty cached file is reused, so a zero-length file from an
                    // earlier failed write is downloaded again.
                    if (file.exists() && file.length() > 0) return "file://${file.absolutePath}"
                    val client = PlaybackCache.getHttpClient()
                    // third is the poster URL, and the request is sent with a desktop browser
                    // User-Agent header.
                    val request = Request.Builder().url(third as String).header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36").build()
                    // use closes the response on every exit; an unsuccessful status returns null
                    // without creating the file.
                    client.newCall(request).execute().use { r ->
                        if (!r.isSuccessful) return null
                        r.body?.byteStream()?.use { i -> try { FileOutputStream(file).use { o -> i.copyTo(o) } } catch (e: Exception) { file.delete(); throw e } }
                        "file://${file.absolutePath}"
                    }
                } catch (e: Exception) { e.printStackTrace(); null }
            }
        }
    }
}

/**
 * The APK download of updateDownloadCoroutine as a block for withContext: kind 0 saves through
 * UpdateInstaller's path, kind 2 through LaunchActivity's. The result is the file, or null.
 */
fun AppBackgroundTask(
    update: AppUpdateInfo,
    host: AppCompatActivity,
    progress: ProgressInvoker,
    continuation: Any?,
    kind: Int
): suspend CoroutineScope.() -> File? = {
    AppBackgroundTask(kind, update, host, progress).invokeSuspend() as File?
}
