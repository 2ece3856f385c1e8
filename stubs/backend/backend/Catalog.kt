// Stand-in for the app's backend, used by the start command and the tests: the catalogue
// (stubs/backend/catalog.json) and its endpoints under api/modelles (models, categories, paged
// videos, search, detail with episodes, source and download source).
package backend

import com.google.gson.Gson
import java.io.File
import java.util.Locale

class CatalogFile(val searchallShortDrama: Boolean?, val searchallMovie: Boolean?, val paymentMethods: List<String>?,
                  val defaultPaymentMethod: String?, val models: List<ModelDef>, val videos: List<VideoDef>, val plans: List<PlanDef>)

/** A content source; status "maintenance" makes every request for its content fail as the app expects. */
class ModelDef(val id: String, val name: String, val description: String?, var status: String?, val premium: Boolean,
               val contentType: String?, val freeEpisodeCount: Int?, val categories: List<CategoryDef>?) {
    val isMaintenance get() = status.equals("maintenance", ignoreCase = true)
}

class CategoryDef(val id: String, val name: String)

/**
 * A title; seasons lists the episode count of each season (none: a single episode). type is movie, series or live tv.
 * format "hls" serves its episodes as one HLS stream (else two MP4 streams). hosts, if given, names its servers instead:
 * links at video hosts (dailymotion, okru, mega; VideoHosts.kt) or flv, this server's FLV stream.
 */
class VideoDef(val key: String, val model: String, val categories: List<String>?, val title: String, val description: String?,
               val type: String?, val genres: List<String>?, val rating: String?, val releaseDate: String?, val hotScore: String?,
               val status: String?, val seasons: List<Int>?, val duration: Long, val format: String?, val hosts: List<String>?) {
    val isLive get() = type.equals("live tv", ignoreCase = true)

    // Computed on each use: gson builds this class without running its initialisers.
    val episodes: List<Episode>
        get() {
            var number = 0
            return (seasons ?: listOf(1)).flatMapIndexed { index, count ->
                (1..count).map { n -> Episode("$key-s${index + 1}e$n", ++number, index + 1, this) }
            }
        }
}

class Episode(val id: String, val number: Int, val season: Int, val video: VideoDef)

class Catalog(val file: CatalogFile) {
    val models get() = file.models

    /** Ids of models whose content requests fail with 503 while listed (a test's outage; never set over HTTP). */
    val outages: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /** The model of a request; unknown gives 404, one under maintenance 403 PROVIDER_MAINTENANCE, one in an outage 503. */
    fun model(id: String?): ModelDef {
        val model = file.models.firstOrNull { it.id.equals(id, ignoreCase = true) }
            ?: throw ApiError(404, "Provider tidak dikenal: ${id.orEmpty()}")
        if (model.id in outages) throw ApiError(503, "${model.name} sedang gangguan.")
        if (model.isMaintenance) {
            throw ApiError(403, "${model.name} sedang maintenance. Coba lagi nanti.", "PROVIDER_MAINTENANCE",
                provider = mapOf("id" to model.id, "status" to "maintenance"))
        }
        return model
    }

    fun videos(model: ModelDef) = file.videos.filter { it.model == model.id }

    fun video(model: ModelDef, key: String?): VideoDef =
        videos(model).firstOrNull { it.key == key } ?: throw ApiError(404, "Konten tidak ditemukan.")

    fun episode(model: ModelDef, episodeId: String?, key: String?): Episode {
        val candidates = if (key != null) listOf(video(model, key)) else videos(model)
        return candidates.flatMap { it.episodes }.firstOrNull { it.id == episodeId } ?: throw ApiError(404, "Episode tidak ditemukan.")
    }

    fun plan(id: String?): PlanDef = file.plans.firstOrNull { it.id == id } ?: throw ApiError(404, "Paket tidak dikenal.")

    companion object {
        fun load(file: File, gson: Gson): Catalog = Catalog(gson.fromJson(file.readText(), CatalogFile::class.java))
    }
}

private const val VIDEO_PAGE_SIZE = 8
private const val SEARCH_PAGE_SIZE = 10

internal fun BackendServer.registerCatalogRoutes() {
    route("GET", "api/modelles/models") { call ->
        anyToken(call)
        // With every source in an outage the content service is down, its list too.
        if (catalog.outages.containsAll(catalog.models.map { it.id })) throw ApiError(503, "Layanan konten sedang gangguan.")
        ok(catalog.models.map { model ->
            mapOf("id" to model.id, "name" to model.name, "description" to model.description, "status" to (model.status ?: "active"),
                "premium" to model.premium, "content_type" to model.contentType)
        }, mapOf("searchall_short_drama" to catalog.file.searchallShortDrama, "searchall_movie" to catalog.file.searchallMovie))
    }

    route("GET", "api/modelles/categories") { call ->
        anyToken(call)
        val model = catalog.model(call.q("model_id"))
        ok(mapOf("model_id" to model.id, "data" to model.categories.orEmpty().map { mapOf("id" to it.id, "name" to it.name) }))
    }

    // One page of a category (matched by id or name); a page past the end is empty.
    route("GET", "api/modelles/videos") { call ->
        anyToken(call)
        val model = catalog.model(call.q("model_id"))
        val wanted = call.q("category_id") ?: throw ApiError(400, "category_id wajib diisi.")
        val category = model.categories.orEmpty().firstOrNull { it.id.equals(wanted, true) || it.name.equals(wanted, true) }
            ?: throw ApiError(404, "Kategori tidak ditemukan: $wanted")
        val page = call.q("page")?.toIntOrNull()?.takeIf { it >= 1 } ?: throw ApiError(400, "page harus angka mulai dari 1.")
        val items = catalog.videos(model).filter { category.id in it.categories.orEmpty() }
            .drop((page - 1) * VIDEO_PAGE_SIZE).take(VIDEO_PAGE_SIZE)
        ok(mapOf("items" to items.map { videoItem(it, null) }, "cover_is_landscape" to isLiveModel(model)))
    }

    // Every term must occur in the title, description or genres; searched in one model or in all
    // active models of the content type, less the excluded ones.
    route("POST", "api/modelles/search") { call ->
        anyToken(call)
        val query = call.s("q") ?: throw ApiError(400, "Kata kunci pencarian kosong.")
        val page = call.i("page")?.takeIf { it >= 1 } ?: 1
        val excluded = call.strings("excluded_models").map { it.lowercase(Locale.ROOT) }
        val contentType = call.s("content_type")?.lowercase(Locale.ROOT)?.replace('-', '_')
        val models = call.s("model_id")?.let { listOf(catalog.model(it)) } ?: catalog.models.filter { model ->
            val type = model.contentType.orEmpty()
            !model.isMaintenance && model.id.lowercase(Locale.ROOT) !in excluded &&
                (contentType == null || type == contentType || type.startsWith(contentType + "_") || type.replace("_", "") == contentType.replace("_", ""))
        }
        val terms = query.lowercase(Locale.ROOT).split(Regex("\\s+"))
        val hits = models.flatMap { catalog.videos(it) }.filter { video ->
            val text = (video.title + " " + video.description.orEmpty() + " " + video.genres.orEmpty().joinToString(" ")).lowercase(Locale.ROOT)
            terms.all { it in text }
        }
        val items = hits.drop((page - 1) * SEARCH_PAGE_SIZE).take(SEARCH_PAGE_SIZE)
        ok(mapOf("query" to query, "items" to items.map { videoItem(it, isLiveModel(catalog.model(it.model))) }))
    }

    route("GET", "api/modelles/detail") { call ->
        val user = anyToken(call)
        val model = catalog.model(call.q("model_id"))
        val video = catalog.video(model, call.q("id"))
        val premium = premiumFor(user)
        val seasons = video.episodes.groupBy { it.season }.map { (season, episodes) ->
            mapOf("name" to if (video.isLive) "Live" else "Season $season", "episodes" to episodes.map { episode ->
                mapOf("id" to episode.id, "number" to episode.number,
                    "title" to if (video.isLive) "Siaran langsung" else if (video.episodes.size == 1) video.title else "Episode ${episode.number}",
                    "label" to if (video.isLive) "LIVE" else null, "thumbnail_url" to coverUrl(video),
                    "duration_seconds" to if (video.isLive) 0 else video.duration, "access" to contentAccess(model, episode, premium))
            })
        }
        ok(mapOf("id" to video.key, "title" to video.title, "description" to video.description.orEmpty(), "cover_url" to coverUrl(video),
            "rating" to video.rating.orEmpty(), "total_episodes" to video.episodes.size, "release_date" to video.releaseDate.orEmpty(),
            "type" to video.type, "genres" to video.genres.orEmpty(), "seasons" to seasons, "download" to !video.isLive))
    }

    // Episodes past a premium model's free preview need an entitlement with streaming.
    route("GET", "api/modelles/source") { call ->
        val user = anyToken(call)
        val model = catalog.model(call.q("model_id"))
        val episode = catalog.episode(model, call.q("episode_id") ?: throw ApiError(400, "episode_id wajib diisi."), call.q("id"))
        val premium = premiumFor(user)
        val access = contentAccess(model, episode, premium)
        if (access["streaming_required"] == true) {
            throw ApiError(403, "Episode ini khusus pengguna premium.", "PREMIUM_REQUIRED",
                mapOf("content_access" to access, "access" to premium.access, "premium" to premium.json))
        }
        ok(sourceOf(model, episode, access))
    }

    // Downloads need a signed-in user whose entitlement includes download.
    route("GET", "api/modelles/download") { call ->
        val user = userToken(call)
        val model = catalog.model(call.q("model_id"))
        val episode = catalog.episode(model, call.q("episode_id") ?: throw ApiError(400, "episode_id wajib diisi."), call.q("id"))
        if (episode.video.isLive) throw ApiError(403, "Siaran langsung tidak bisa diunduh.", "DOWNLOAD_NOT_ALLOWED")
        val premium = premiumFor(user)
        val access = contentAccess(model, episode, premium)
        if (!premium.download) {
            val reason = if (premium.active) "no_download_entitlement" else premium.reason
            throw ApiError(403, "Unduhan khusus pengguna premium.", "PREMIUM_REQUIRED",
                mapOf("content_access" to access, "access" to premium.access, "premium" to premium.json + ("reason" to reason)))
        }
        ok(sourceOf(model, episode, access))
    }
}

private fun isLiveModel(model: ModelDef) = model.contentType == "live_tv"

internal fun BackendServer.coverUrl(video: VideoDef) = "${baseUrl}media/cover/${video.model}/${video.key}.png"

private fun BackendServer.videoItem(video: VideoDef, landscape: Boolean?): Map<String, Any?> {
    val first = video.episodes.first()
    return mapOf("key" to video.key, "title" to video.title, "description" to video.description, "cover" to coverUrl(video),
        "episode_info" to mapOf("id" to first.id, "name" to video.title, "cover" to coverUrl(video),
            "duration" to if (video.isLive) 0 else video.duration),
        "hot_score" to video.hotScore, "episode_count" to video.episodes.size, "status" to video.status, "source" to video.model,
        "cover_is_landscape" to landscape)
}

/** Access of one episode for the requesting user (ContentAccessData). */
private fun contentAccess(model: ModelDef, episode: Episode, premium: Premium): Map<String, Any?> {
    val free = model.freeEpisodeCount ?: 0
    val isPremium = model.premium && episode.number > free
    val locked = isPremium && !premium.streaming
    return mapOf("is_free_preview" to (model.premium && !isPremium), "is_premium" to isPremium, "streaming_required" to locked,
        "download_required" to !premium.download, "free_episode_count" to if (model.premium) free else null,
        "episode_number" to episode.number, "badge" to if (model.premium) (if (isPremium) "premium" else "free") else null,
        "reason" to if (locked) (premium.reason ?: "no_active_entitlement") else null,
        "locked_reason" to if (locked) "Tonton episode ${free + 1} dan seterusnya dengan paket premium." else null)
}

/**
 * Two MP4 qualities served by this server (media/vod or media/live), one HLS stream, or one server a host of the title,
 * plus a subtitle for non-live episodes.
 */
private fun BackendServer.sourceOf(model: ModelDef, episode: Episode, access: Map<String, Any?>): Map<String, Any?> {
    val kind = if (episode.video.isLive) "live" else "vod"
    val streams = episode.video.hosts?.map { host ->
        mapOf("url" to hostLink(episode, host), "quality" to "720p", "format" to if (host == "flv") "flv" else "embed", "server" to host)
    } ?: if (episode.video.format == "hls") {
        listOf(mapOf("url" to "${baseUrl}media/hls/${model.id}/${episode.id}/master.m3u8", "quality" to "Auto", "format" to "hls",
            "server" to "stand-in"))
    } else listOf("720p", "360p").map { quality ->
        mapOf("url" to "${baseUrl}media/$kind/${model.id}/${episode.id}/$quality.mp4", "quality" to quality, "format" to "mp4",
            "server" to "stand-in")
    }
    val subtitles = if (episode.video.isLive) emptyList() else
        listOf(mapOf("lang" to "Indonesia", "url" to "${baseUrl}media/sub/${model.id}/${episode.id}.srt"))
    return mapOf("source_profile" to kind, "upstream" to "stand-in", "playback_profile" to "progressive",
        "request_profile" to "direct", "episode_id" to episode.id, "content_access" to access, "streams" to streams,
        "subtitles" to subtitles)
}
