/*
 * Runs one of eleven coroutine bodies, picked by the index s that each constructor stores and that
 * create copies into a fresh instance. The coroutine machinery calls invoke, which builds a new
 * instance through create and runs invokeSuspend on it. invokeSuspend then casts t and u back to
 * the types its branch expects. The branches register a lifecycle observer, fetch stream metadata
 * over HTTP and turn it into an ExtractorResult, decide whether a view model reloads, merge video
 * lists by id, resolve streams for the player, show a queue toast and run an interruptible
 * blocking task. Only branches 6 and 7 call anything that can suspend; the rest return their value
 * directly.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST", "EXPOSED_SUPER_CLASS")

package androidx.lifecycle

import com.lordedex.app.data.model.StreamingModel
import com.lordedex.app.data.model.Video
import com.lordedex.app.data.model.VideoItem
import com.lordedex.app.data.model.toVideo
import com.lordedex.app.extractor.OkRuExtractor
import com.lordedex.app.ui.player.PlayerActivity
import com.lordedex.app.ui.search.SearchActivity
import com.google.gson.Gson
import app.extractor.ComparatorWrapper
import app.extractor.ExtractorResult
import app.extractor.ExtractorStream
import app.extractor.SiteExtractor
import app.playback.PlaybackCache
import app.player.ui.PlayerTrackDialogs
import app.tv.ui.StreamingViewModel
import app.player2.PlayerSubtitle
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import androidx.lifecycle.InterruptibleState as ThreadState
import kotlinx.coroutines.job
import okhttp3.Request
import java.util.ArrayList
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * One class stands for several coroutine bodies; each instance carries its branch index and up to
 * two captured values, and invoke always runs a fresh copy made by create.
 */
class r_2 : SuspendLambda, Function2<Any?, Any?, Any?> {

    /**
     * Branch index, fixed at construction and copied by create; values 0 to 9 pick a named branch
     * and any other value falls through to the blocking-task branch.
     */
    @JvmField
    val s: Int

    /**
     * Second captured value, or the only one for the single-argument constructor; its runtime type
     * must match what create and invokeSuspend cast it to for index s.
     */
    @JvmField
    val u: Any?

    @JvmField
    var t: Any? = null

    /** Set once a branch has handed itself to a suspending call, so the resume returns its result. */
    private var resumed = false

    /**
     * Used by branch 0 and the fallback branch, where t stays null until create stores the
     * coroutine scope in it.
     */
    constructor(argument: Any?, completion: Continuation<Any?>?, index: Int) : super(2, completion) {
        s = index
        u = argument
    }

    /**
     * Used by branches 1 to 9, which capture both values up front and ignore the value that create
     * receives.
     */
    constructor(first: Any?, second: Any?, completion: Continuation<Any?>?, index: Int) : super(2, completion) {
        s = index
        t = first
        u = second
    }

    /**
     * Builds a fresh instance with the same index and re-casts the captured values, so a wrong
     * type fails here with ClassCastException; only index 0 and the fallback keep the incoming
     * value, as t.
     */
    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val continuation = completion as Continuation<Any?>
        return when (s) {
            0 -> r_2(u as LifecycleCoroutineScopeImpl, continuation, 0).also { it.t = value }
            1 -> r_2(t as String, u as SiteExtractor, continuation, 1)
            2 -> r_2(t as String, u as SiteExtractor, continuation, 2)
            3 -> r_2(t as StreamingViewModel, u as String, continuation, 3)
            4 -> r_2(t as List<Video?>, u as List<Video>, continuation, 4)
            5 -> r_2(t as List<VideoItem>, u as StreamingViewModel, continuation, 5)
            6 -> r_2(t as PlayerActivity, u as String, continuation, 6)
            7 -> r_2(t as PlayerActivity, u as Pair<*, *>, continuation, 7)
            8 -> r_2(t as PlayerTrackDialogs, u as List<*>, continuation, 8)
            9 -> r_2(t as SearchActivity, u as ArrayList<Video>, continuation, 9)
            else -> r_2(u as u0_2, continuation, 10).also { it.t = value }
        } as Continuation<Unit>
    }

    /**
     * Entry point when the lambda is started with a scope: the scope becomes create's value and
     * the new instance runs at once. Indices 0, 3 and 8 return Unit and discard the body's result;
     * all others pass that result through, which for 6 and 7 may be the suspension marker.
     */
    override fun invoke(scopeValue: Any?, continuationValue: Any?): Any? {
        val scope = scopeValue as CoroutineScope
        val completion = continuationValue as Continuation<Any?>
        return when (s) {
            0, 3, 8 -> {
                val unitValue = Unit
                (create(scope, completion) as r_2).invokeSuspend(Result.success(unitValue))
                unitValue
            }
            else -> (create(scope, completion) as r_2).invokeSuspend(Result.success(Unit))
        }
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val unitValue = Unit
        // Rethrows the failure this coroutine was resumed with
        result.getOrThrow()

        // Each branch returns its own kind of result: Unit, an ExtractorResult or null, a Pair, a
        // list, a Boolean, or whatever the blocking task returns.
        when (s) {
            0 -> {
                val scope = t as CoroutineScope
                val holder = u as LifecycleCoroutineScopeImpl
                val config = holder.lifecycle
                // Lifecycle states are ordered with DESTROYED below INITIALIZED, so only a
                // destroyed lifecycle cancels the job instead of registering the holder as an
                // observer.
                if (config.currentState >= Lifecycle.State.INITIALIZED) {
                    config.addObserver(holder)
                } else {
                    // A scope whose context has no Job is left untouched.
                    val job = scope.coroutineContext[Job]
                    job?.cancel()
                }
                return unitValue
            }
            1 -> {
                val url = t as String
                val site = u as SiteExtractor
                try {
                    android.util.Log.d("DailymotionExtractor", "Memulai ekstraksi URL asli: $url")

                    var embedUrl = url
                    if (!embedUrl.contains("/embed/") && !embedUrl.contains("/video/") && embedUrl.contains("geo.dailymotion.com")) {
                        val videoId = embedUrl.substringAfter("video=")
                        embedUrl = "https://www.dailymotion.com/embed/video/" + videoId
                    }

                    // The ID is taken from the original URL first and from the rewritten one
                    // second; if neither gives one, the branch returns null before any request is
                    // made.
                    val videoId = site.extractVideoId(url) ?: site.extractVideoId(embedUrl) ?: return null

                    val metaUrl = "https://www.dailymotion.com/player/metadata/video/" + videoId
                    android.util.Log.d("DailymotionExtractor", "Menembak Endpoint Metadata API: $metaUrl")

                    val cookieJar = PlaybackCache.getCookieJar()
                    val postRequest = Request.Builder()
                    postRequest.url(metaUrl)
                    postRequest.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/145.0.0.0 Safari/537.36 Edg/145.0.0.0")
                    // The Referer is the embed URL, and the same value goes into the playback
                    // headers returned below.
                    postRequest.header("Referer", embedUrl)

                    val response = cookieJar.newCall(postRequest.build()).execute()
                    // A failed status is logged and the response closed; on success, reading the
                    // body with string() closes it.
                    if (response.isSuccessful) {
                        val bodyText = response.body?.string()
                        if (bodyText != null) {
                            val root = org.json.JSONObject(bodyText)
                            var m3u8Url: String? = null
                            val subtitles = java.util.ArrayList<PlayerSubtitle>()

                            // Ekstrak Video HLS 'auto'
                            if (root.has("qualities")) {
                                val qualities = root.getJSONObject("qualities")
                                if (qualities.has("auto")) {
                                    val autoArray = qualities.getJSONArray("auto")
                                    // Only the first auto entry whose url contains .m3u8 is used;
                                    // if no entry qualifies, m3u8Url stays null.
                                    for (i in 0 until autoArray.length()) {
                                        val obj = autoArray.getJSONObject(i)
                                        val cand = obj.optString("url")
                                        if (cand.isNotEmpty() && cand.contains(".m3u8")) {
                                            m3u8Url = cand
                                            android.util.Log.d("DailymotionExtractor", "HLS Stream ditemukan: $cand")
                                            break
                                        }
                                    }
                                }
                            }

                            // Ekstrak Subtitle
                            if (root.has("subtitles")) {
                                val subtitlesObj = root.getJSONObject("subtitles")
                                // Subtitles are read only when enable is true and data exists.
                                // Each language key gives at most one track, from its first URL;
                                // the label defaults to the key, and the language code is derived
                                // from the label.
                                if (subtitlesObj.optBoolean("enable", false) && subtitlesObj.has("data")) {
                                    val dataObj = subtitlesObj.getJSONObject("data")
                                    val keys = dataObj.keys()
                                    while (keys.hasNext()) {
                                        val langCode = keys.next()
                                        val subObj = dataObj.getJSONObject(langCode)
                                        val label = subObj.optString("label", langCode)
                                        val urlsArray = subObj.optJSONArray("urls")
                                        if (urlsArray != null && urlsArray.length() > 0) {
                                            val subUrl = urlsArray.optString(0)
                                            if (subUrl.isNotEmpty()) {
                                                subtitles.add(PlayerSubtitle(subUrl, label, site.languageCode(label), subUrl))
                                            }
                                        }
                                    }
                                }
                            }

                            // A missing or blank stream URL leads to the warning below and a null
                            // result, even when subtitles were found.
                            if (!m3u8Url.isNullOrBlank()) {
                                if (m3u8Url.startsWith("http://") && !m3u8Url.startsWith("https://")) {
                                    m3u8Url = m3u8Url.replace("http://", "https://")
                                }

                                android.util.Log.d("DailymotionExtractor", "Master M3U8 URL: $m3u8Url")

                                // Cookies come from the JSON dmvk value and from the dmV1st and
                                // dmTs query parameters of the stream URL, stored as dmvk, v1st
                                // and ts. Empty values are skipped, and nothing is stored when all
                                // three are missing.
                                val cookiesToSet = LinkedHashMap<String, String>()
                                try {
                                    if (root.has("dmvk")) {
                                        val dmvkVal = root.getString("dmvk")
                                        if (dmvkVal.isNotEmpty()) cookiesToSet["dmvk"] = dmvkVal
                                    }
                                    val uri = android.net.Uri.parse(m3u8Url)
                                    val v1st = uri.getQueryParameter("dmV1st")
                                    val ts = uri.getQueryParameter("dmTs")
                                    if (!v1st.isNullOrEmpty()) cookiesToSet["v1st"] = v1st
                                    if (!ts.isNullOrEmpty()) cookiesToSet["ts"] = ts
                                    if (cookiesToSet.isNotEmpty()) {
                                        PlaybackCache.setCookies(m3u8Url, cookiesToSet)
                                    }
                                } catch (e: Exception) {
                                    // A cookie failure is only logged, so the stream is still
                                    // returned.
                                    android.util.Log.e("DailymotionExtractor", "Gagal sync cookies: ${e.message}")
                                }

                                // Headers returned with the result: the same user agent and
                                // Referer as the metadata request, plus Origin and client-hint
                                // values.
                                val pageHeaders = mutableMapOf<String, String>()
                                pageHeaders["User-Agent"] = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/145.0.0.0 Safari/537.36 Edg/145.0.0.0"
                                pageHeaders["Referer"] = embedUrl
                                pageHeaders["Origin"] = "https://www.dailymotion.com"
                                pageHeaders["sec-ch-ua"] = "\"Not:A-Brand\";v=\"99\", \"Microsoft Edge\";v=\"145\", \"Chromium\";v=\"145\""
                                pageHeaders["sec-ch-ua-mobile"] = "?0"
                                pageHeaders["sec-ch-ua-platform"] = "\"Windows\""

                                return ExtractorResult(m3u8Url, subtitles = subtitles, headers = pageHeaders)
                            } else {
                                android.util.Log.w("DailymotionExtractor", "Kualitas 'auto' tidak ditemukan di JSON respons.")
                            }
                        }
                    } else {
                        android.util.Log.e("DailymotionExtractor", "HTTP Error API Metadata: Code ${response.code}")
                        response.close()
                    }
                } catch (e: Exception) {
                    android.util.Log.e("DailymotionExtractor", "Exception selama ekstraksi API Dailymotion: ${e.message}")
                    e.printStackTrace()
                }
                // Reached on a failed status, a missing body, a missing stream URL or any caught
                // exception.
                return null
            }
            2 -> {
                val site = u as SiteExtractor
                val url = t as String

                return try {
                    val headers = mapOf(
                        "Accept" to "*/*",
                        "Connection" to "keep-alive",
                        "Sec-Fetch-Dest" to "empty",
                        "Sec-Fetch-Mode" to "cors",
                        "Sec-Fetch-Site" to "cross-site",
                        "Origin" to if (url.contains("ok.ru")) "https://ok.ru" else "https://odnoklassniki.ru",
                        "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36"
                    )

                    var targetUrl = url
                    if (targetUrl.startsWith("//")) targetUrl = "https:$targetUrl"
                    if (!targetUrl.startsWith("http")) targetUrl = "https://$targetUrl"
                    if (!targetUrl.contains("/videoembed/")) {
                        targetUrl = targetUrl.replace("/video/", "/videoembed/")
                    }

                    android.util.Log.d("OkRuExtractor", "Fetching embed data from: $targetUrl")

                    val postRequest = Request.Builder()
                    postRequest.url(targetUrl)
                    for ((key, value) in headers) {
                        postRequest.addHeader(key, value)
                    }
                    val client = PlaybackCache.getCookieJar()
                    val response = client.newCall(postRequest.build()).execute()
                    // A failed status closes the response and returns null without reading the
                    // body.
                    if (!response.isSuccessful) {
                        android.util.Log.e("OkRuExtractor", "HTTP Error: ${response.code} - ${response.message}")
                        response.close()
                        return null
                    }

                    val bodyText = response.body?.string() ?: return null

                    // Unescapes the embedded page data. The double-backslash form of u0026 must be
                    // replaced before double backslashes collapse to one; in the reverse order
                    // only one backslash would be left and that pattern would no longer match.
                    val decodedHtml = bodyText
                        .replace("\\&quot;", "\"")
                        .replace("\\\\u0026", "&")
                        .replace("\\\\", "\\")

                    // Captures the array after a videos key, quoted or not, up to the first
                    // closing bracket, so group 1 holds the JSON array text; a bracket nested
                    // inside an entry would cut it short.
                    val pattern = java.util.regex.Pattern.compile("[\"']?videos[\"']?\\s*:\\s*(\\[[^]]*\\])")
                    val match = Regex(pattern.pattern()).find(decodedHtml)

                    // When nothing matches, a page carrying a blocking marker throws; any other
                    // page gives null.
                    if (match == null) {
                        if (decodedHtml.contains("copyrightsRestricted") || decodedHtml.contains("Видео заблокировано") || decodedHtml.contains("Video blocked")) {
                            throw Exception("Video diblokir karena hak cipta / Copyright Restricted")
                        }
                        android.util.Log.e("OkRuExtractor", "Could not find 'videos' array in HTML")
                        return null
                    }

                    val videosJson = match.groupValues[1]
                    android.util.Log.d("OkRuExtractor", "Found videos JSON: ${videosJson.take(100)}...")

                    // site.helper must be a Gson instance, or the cast throws and the catch below
                    // turns that into null.
                    val videosList = (site.helper as Gson).fromJson(videosJson, Array<OkRuExtractor.OkRuVideo>::class.java)
                    if (videosList.isNullOrEmpty()) {
                        android.util.Log.e("OkRuExtractor", "Parsed videos array is empty")
                        return null
                    }

                    // Entries with blank URLs are dropped and protocol-relative ones get https:.
                    // The rest are sorted with ComparatorWrapper mode 0, and the first one becomes
                    // the main URL.
                    val streams = videosList.mapNotNull { vod ->
                        val streamUrl = vod.url
                        if (streamUrl.isNullOrBlank()) return@mapNotNull null
                        val fixedUrl = if (streamUrl.startsWith("//")) "https:" + streamUrl else streamUrl
                        val quality = site.parseQuality(vod.name)
                        ExtractorStream(fixedUrl, quality)
                    }.sortedWith(ComparatorWrapper(0, site))

                    if (streams.isEmpty()) {
                        android.util.Log.e("OkRuExtractor", "No valid video streams found")
                        return null
                    }

                    android.util.Log.d("OkRuExtractor", "Extraction successful for ${streams.size} streams")
                    ExtractorResult(m3u8Url = streams.first().url, streams = streams, subtitles = emptyList(), headers = headers)

                } catch (e: Exception) {
                    android.util.Log.e("OkRuExtractor", "Extraction failed: ${e.message}")
                    if (e.message?.contains("blocked") == true || e.message?.contains("Copyright") == true) {
                        throw e
                    }
                    null
                }
            }
            3 -> {
                val viewModel = t as StreamingViewModel
                val currentSource = viewModel.currentSource
                val requestedSource = u as String
                // Reloads only when the requested source differs from the current one, ignoring
                // case, or a load error is set, and only if the item list is null or empty.
                // Requesting SOURCE while on source with no error does nothing.
                if (!requestedSource.equals(currentSource, ignoreCase = true) || viewModel.loadError.value != null) {
                    val list = viewModel.items.value
                    if (list == null || list.isEmpty()) {
                        // Loading is cleared before load runs; the model gets the lowercased
                        // source as its first value and the source as given as its second.
                        viewModel.setLoading(false)
                        val lowerCase = requestedSource.lowercase(Locale.ROOT)
                        viewModel.load(StreamingModel(lowerCase, requestedSource, ""))
                    }
                }
                return unitValue
            }
            4 -> {
                // Ids from the first list, skipping null videos and null ids, seed the set. A
                // video of the second list is kept only when set.add succeeds, so duplicates
                // within that list drop out too: existing ids a and b with new ids b, c, c give
                // ([c], true). The set starts with no null, so the first new video with a null id
                // is kept and later ones are dropped.
                val list1 = ArrayList<String>()
                for (video in t as List<Video?>) {
                    val id = video?.id
                    if (id != null) list1.add(id)
                }

                val hashSet = list1.toCollection(HashSet<String?>())
                val list2 = u as List<Video>

                val arrayList = ArrayList<Video>()
                var added = false
                for (obj in list2) {
                    val idCheck = obj.id
                    if (hashSet.add(idCheck)) {
                        added = true
                        arrayList.add(obj)
                    }
                }
                // added is true exactly when arrayList is non-empty.
                return Pair(arrayList, added)
            }
            5 -> {
                val items = t as List<VideoItem>
                val viewModel = u as StreamingViewModel
                // Every item is converted with the view model's source key and label, so the
                // result keeps the input's size and order.
                return items.map { it.toVideo(viewModel.sourceKey, viewModel.sourceLabel) }
            }
            6 -> {
                val activity = t as PlayerActivity
                val url = u as String
                // Index 6 resolves the URL with no extra headers, while index 7 passes the headers
                // from the pair.
                // The lookup may suspend; this lambda is then resumed with its result.
                if (resumed) return result.getOrThrow()
                resumed = true
                val lookup: suspend () -> Any? = { PlayerActivity.resolveStreams(activity, url, null as Map<String, String>?) }
                return lookup.startCoroutineUninterceptedOrReturn(this)
            }
            7 -> {
                val activity = t as PlayerActivity
                val pair = u as Pair<*, *>
                if (resumed) return result.getOrThrow()
                resumed = true
                val lookup: suspend () -> Any? = { PlayerActivity.resolveStreams(activity, pair.first as String, pair.second as Map<String, String>?) }
                return lookup.startCoroutineUninterceptedOrReturn(this)
            }
            8 -> {
                val size = (u as List<*>).size
                // The toast shows the size of the given list.
                android.widget.Toast.makeText((t as PlayerTrackDialogs).activity.applicationContext, "$size episode ditambahkan ke antrean", 0).show()
                return unitValue
            }
            9 -> {
                // Same id merge as branch 4, but new videos are appended straight into
                // activity.searchResults and only the Boolean is returned; videos appended earlier
                // in the same loop count as already seen.
                val activity = t as SearchActivity
                val list = activity.searchResults
                val list3 = ArrayList<String>()
                for (i in 0 until list.size) {
                    val id = list[i].id
                    if (id != null) list3.add(id)
                }

                val hashSet = list3.toCollection(HashSet<String?>())
                val list4 = u as ArrayList<Video>
                var added = false
                for (index in list4.indices) {
                    val obj = list4[index]
                    if (hashSet.add(obj.id)) {
                        list.add(obj)
                        added = true
                    }
                }
                return added
            }
            else -> {
                // The scope that create stored in t supplies the job whose cancellation can
                // interrupt the task.
                val context = (t as CoroutineScope).coroutineContext
                val task = u as u0_2
                try {
                    // Interrupts this thread if the job is cancelled while the block runs
                    val threadState = ThreadState(context.job)
                    threadState.setup()
                    try {
                        return task.invoke()
                    } finally {
                        // Runs whether the task returns or throws.
                        threadState.clearInterrupt()
                    }
                } catch (e: InterruptedException) {
                    // An interrupt is reported as cancellation, keeping the InterruptedException
                    // as the cause.
                    throw CancellationException("Blocking call was interrupted due to parent cancellation").initCause(e)
                }
            }
        }
    }
}
