/*
 * Holds the TV home screen's state for choosing a streaming provider, one of its categories and a
 * paged list of videos, and publishes it as LiveData. Providers come from ServerRepository and are
 * filtered through AppPreferences. Choosing a provider loads its categories and selects the first,
 * which loads page 1 of its videos; refreshStreams and loadNextPage then append further pages.
 * Categories are cached per provider and videos per "modelId_categoryId" key, so returning to a
 * choice skips the network. Provider, category and full reloads increment requestId, and
 * coroutines write results only while their id is still the latest.
 */
package app.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.lordedex.app.data.model.Category
import com.lordedex.app.data.model.StreamingModel
import com.lordedex.app.data.model.isMaintenance
import com.lordedex.app.data.model.toVideo
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.download.PlaybackException
import app.download.PremiumAccessException
import app.download.ServerRepository
import app.playback.AppPreferences
import app.ui.coroutines.ActivityCoroutine
import com.lordedex.app.startup.StartupCache as AppState

class StreamingViewModel(application: Application) : AndroidViewModel(application) {
    private var modelJob: Job? = null
    private var streamJob: Job? = null
    private var providerJob: Job? = null
    /**
     * Generation counter for loads. selectModel, loadStreams and reloadAll increment it, while
     * page refreshes only capture it. Results are written only while isLatestRequest still
     * matches: for example, a page fetch captured at 4 is ignored once a category switch has made
     * it 5.
     */
    private var requestId = 0
    /**
     * The last full provider list, kept before the enabled filter is applied. loadProviders reuses
     * it instead of fetching, and applyMaintenance rewrites it with maintenance status.
     */
    private var cachedModels: List<StreamingModel>? = null
    private val modelPrefs = AppPreferences(application)

    val repository = ServerRepository()
    /**
     * Holds only the providers AppPreferences reports as enabled. Selection and provider-name
     * lookups search this list.
     */
    private val allModelsLive = MutableLiveData<List<StreamingModel>>()
    val allModelsView: LiveData<List<StreamingModel>> = allModelsLive
    /**
     * Holds the models whose normalized id is in the pending-review set (see setModels). It starts
     * empty rather than null.
     */
    private val visibleModelsLive = MutableLiveData<List<StreamingModel>>(emptyList())
    val visibleModelsView: LiveData<List<StreamingModel>> = visibleModelsLive
    internal val categoryNamesLive = MutableLiveData<List<String>>()
    val categoryNamesView: LiveData<List<String>> = categoryNamesLive
    internal val categoriesLive = MutableLiveData<List<Category>>()
    private val isLoadingLive = MutableLiveData<Boolean>()
    val isLoadingView: LiveData<Boolean> = isLoadingLive
    private val isRefreshingLive = MutableLiveData<Boolean>()
    val isRefreshingView: LiveData<Boolean> = isRefreshingLive
    internal val streamsLive = MutableLiveData<List<Any>>()
    val streamsView: LiveData<List<Any>> = streamsLive
    internal val previewsLive = MutableLiveData<List<Any>>()
    val previewsView: LiveData<List<Any>> = previewsLive

    internal var selectedModelId = ""
    internal var selectedModelName = ""
    internal var selectedCategoryId = ""
    internal var selectedCategoryName = ""
    /**
     * The last page fetched for the current key. refreshStreams and loadNextPage increment it
     * before fetching.
     */
    internal var page = 1

    internal val messageLive = MutableLiveData<String?>()
    val messageView: LiveData<String?> = messageLive
    private val busyLive = MutableLiveData(false)
    val busyView: LiveData<Boolean> = busyLive

    /**
     * Categories keyed by model id. A hit here lets selectModel skip the repository.
     */
    internal val categoriesByModel = LinkedHashMap<String, List<Category>>()
    /**
     * Accumulated videos per "modelId_categoryId" key, for example "abc_7". refreshStreams appends
     * each new page to the entry.
     */
    internal val streamsByKey = LinkedHashMap<String, List<Any>>()
    /**
     * The page reached for each key in streamsByKey, restored together with the cached videos.
     */
    internal val pageByKey = LinkedHashMap<String, Int>()

    /**
     * Set once a page comes back empty or the streams are cleared. refreshStreams and loadNextPage
     * do nothing while it is set, and every fresh category load resets it.
     */
    internal var skipRefresh = false
    /**
     * True while a page fetch is out, so a second scroll trigger cannot request the same page
     * again.
     */
    private var refreshInFlight = false

    // The names the home screen, its pagers and ActivityCoroutine.loadNextPage use for the state
    // above.
    val items: MutableLiveData<List<Any>> get() = streamsLive
    val videoList: LiveData<List<Any>> get() = streamsView
    val isLoading: LiveData<Boolean> get() = isLoadingView
    val isRefreshing: LiveData<Boolean> get() = isRefreshingView
    /**
     * Page fetching reuses the refresh LiveData, and a failed page is flagged through busyLive.
     * That flag makes retry fetch the same page again.
     */
    val isLoadingMore: MutableLiveData<Boolean> get() = isRefreshingLive
    val loadMoreFailed: MutableLiveData<Boolean> get() = busyLive
    val errorMessage: MutableLiveData<String?> get() = messageLive
    val itemsCache: MutableMap<String, List<Any>> get() = streamsByKey
    val pageCache: MutableMap<String, Int> get() = pageByKey
    var currentPage: Int
        get() = page
        set(value) { page = value }
    /**
     * isLastPage and isFetchingPage are writable views of the paging flags, so
     * ActivityCoroutine.loadNextPage can end paging or release the in-flight guard.
     */
    var isLastPage: Boolean
        get() = skipRefresh
        set(value) { skipRefresh = value }
    var isFetchingPage: Boolean
        get() = refreshInFlight
        set(value) { refreshInFlight = value }
    val currentModelId: String get() = selectedModelId
    val currentCategoryId: String get() = selectedCategoryId
    // ActivityCoroutine.loadNextPage hands this on as the provider name of its error messages.
    val currentCategoryName: String get() = selectedModelName
    // Category and source names that VideoItem.toVideo stamps on every video of the page.
    val sourceKey: String get() = selectedCategoryName
    val sourceLabel: String get() = selectedModelName
    val currentSource: String get() = selectedModelName
    val loadError: MutableLiveData<String?> get() = messageLive

    /** Selects [model] by id or name among the loaded providers (r_2 index 3's deep-link source). */
    fun load(model: StreamingModel) = selectSource(model.id)

    // The repository calls under their first-commit names. A page of videos carries the selected
    // category and source names (loadStreams sets the category before it fetches).
    private suspend fun ServerRepository.getVideos(modelId: String, categoryId: String, page: Int) =
        fetchVideos(modelId, categoryId, page).map { it.toVideo(selectedCategoryName, selectedModelName) }
    private suspend fun ServerRepository.getModels() = loadModels()
    private suspend fun ServerRepository.getCategories(modelId: String) = fetchRaw(modelId)

    init {
        // The snapshot is cleared as soon as it is read, so a later instance does not restore the
        // same snapshot again.
        val snapshot = AppState.pendingSnapshot
        AppState.pendingSnapshot = null
        if (snapshot != null) {
            val restoredModels = snapshot.models
            val restoredPage = snapshot.currentPage

            // Models are applied even when the selection below is incomplete. In that case nothing
            // else is restored and, unlike the else branch, no provider load is started.
            setModels(restoredModels)

            var banners = snapshot.bannerVideos
            val model = snapshot.selectedModel
            val category = snapshot.selectedCategory
            val categories = snapshot.categories
            val videos = snapshot.videos

            if (model != null && category != null && categories.isNotEmpty()) {
                selectedModelId = model.id
                selectedModelName = model.name
                selectedCategoryId = category.id
                selectedCategoryName = category.name
                page = restoredPage
                skipRefresh = false
                refreshInFlight = false

                categoriesByModel[model.id] = categories
                categoriesLive.value = categories
                categoryNamesLive.value = categories.map { it.name }

                // Uses the same key format as loadStreams, so selecting this category again later
                // is a cache hit that resumes at the restored page.
                val key = "${model.id}_${category.id}"
                streamsByKey[key] = videos
                pageByKey[key] = restoredPage
                streamsLive.value = videos
                // When no banners were stored, up to five random videos of the page are used
                // instead, as loadStreams does.
                if (banners.isEmpty()) {
                    banners = videos.toMutableList().also { java.util.Collections.shuffle(it) }.take(5)
                }
                previewsLive.value = banners
                busyLive.value = false
                messageLive.value = null
                isLoadingLive.value = false
                isRefreshingLive.value = false
            }
        } else {
            loadProviders(false)
        }
    }

    /**
     * Applies a provider list. It records ids in AppPreferences, publishes the pending-review and
     * enabled lists, then sets or clears the message. An empty list skips the id bookkeeping but
     * still publishes empty lists.
     */
    private fun setModels(models: List<StreamingModel>) {
        if (models.isNotEmpty()) {
            cachedModels = models
            val allIds = models.map { it.id }
            // Ids whose normalized form is empty are dropped. If every id is dropped, the known
            // and pending sets are not touched.
            val enabledIds = allIds
                .mapNotNull { id ->
                    val fixed = AppPreferences.normalizeModelId(id)
                    if (fixed.isNotEmpty()) fixed else null
                }
                .toSet()
            if (enabledIds.isNotEmpty()) {
                val prefs = modelPrefs.videoPrefs
                val knownIds = (
                    prefs.getStringSet("known_model_ids", emptySet())
                        ?.mapTo(LinkedHashSet()) { AppPreferences.normalizeModelId(it) }
                        ?: emptySet()
                    ).toMutableSet()
                // On the first recording, every current id becomes known and none is flagged as
                // new. Pending ids are pruned to the current set.
                if (knownIds.isEmpty()) {
                    modelPrefs.saveKnownModelIds(enabledIds)
                    modelPrefs.savePendingModelReviewIds(
                        modelPrefs.getPendingModelReviewIds()
                            .filter(enabledIds::contains)
                            .toSet(),
                    )
                } else {
                    // Finds ids not seen before: known {a, b} and enabled {a, b, c} give {c}. New
                    // ids join the pending-review set only once initial_setup_completed is true,
                    // while pending ids no longer offered are dropped in either case.
                    val newIds = enabledIds.filterNot(knownIds::contains).toSet()
                    knownIds += enabledIds
                    modelPrefs.saveKnownModelIds(knownIds)
                    val pending = modelPrefs.getPendingModelReviewIds()
                        .filter(enabledIds::contains)
                        .toMutableSet()
                    val setupDone = prefs.getBoolean(
                        "initial_setup_completed",
                        false,
                    )
                    if (setupDone && newIds.isNotEmpty()) pending += newIds
                    modelPrefs.savePendingModelReviewIds(pending)
                }
            }
        }

        // The pending set is read after the saves above, so it already includes ids flagged in
        // this call.
        visibleModelsLive.value = models.filter { source: StreamingModel ->
            val normalizedId = AppPreferences.normalizeModelId(source.id)
            normalizedId in modelPrefs.getPendingModelReviewIds()
        }
        val enabled = models.filter { source: StreamingModel ->
            modelPrefs.isModelEnabled(source.id)
        }
        allModelsLive.value = enabled
        // If the current selection, matched by id or name ignoring case, is an enabled provider in
        // maintenance, its streams are cleared. The maintenance message then takes precedence over
        // the messages below.
        val maintenanceSource = enabled.firstOrNull { model ->
            model.isMaintenance && (
                model.id.equals(selectedModelId, ignoreCase = true) ||
                    model.name.equals(selectedModelName, ignoreCase = true)
                )
        }
        if (maintenanceSource != null) {
            clearStreams()
            messageLive.value = "${maintenanceSource.name} sedang maintenance. Coba lagi nanti."
            return
        }
        // Both lists empty means the fetch failed or returned nothing. Models present with none
        // enabled means every provider was switched off in AppPreferences.
        messageLive.value = when {
            enabled.isEmpty() && models.isEmpty() -> "Gagal memuat provider. Periksa koneksi internet."
            // As with maintenance, the disabled selection's streams are cleared, so its paging stops.
            enabled.isEmpty() && models.isNotEmpty() -> "Semua provider dinonaktifkan di pengaturan.".also { clearStreams() }
            else -> null
        }
    }

    /**
     * Returns true and shows the maintenance message when the selected provider, found in the
     * enabled list by id or name, is in maintenance. It also resets the loading flags so no
     * spinner stays on. Callers stop at once when it returns true.
     */
    private fun handleMaintenanceSelected(): Boolean {
        val selectedSource =
            allModelsLive.value?.firstOrNull { source: StreamingModel ->
                source.id.equals(selectedModelId, ignoreCase = true) ||
                    source.name.equals(selectedModelName, ignoreCase = true)
            }
        if (selectedSource == null || !selectedSource.isMaintenance) return false

        clearBusy()
        isLoadingLive.value = false
        isRefreshingLive.value = false
        messageLive.value = "${selectedSource.name} sedang maintenance. Coba lagi nanti."
        return true
    }

    /**
     * Empties the grid and banners and sets skipRefresh, so no further page is requested until a
     * new category load resets it.
     */
    private fun clearStreams() {
        val empty = emptyList<Any>()
        streamsLive.value = empty
        previewsLive.value = empty
        clearBusy()
        refreshInFlight = false
        skipRefresh = true
    }

    private fun clearBusy() {
        busyLive.value = false
    }

    /**
     * Shows a category of the selected model, from streamsByKey when a non-empty list is cached,
     * otherwise by fetching page 1. Incrementing requestId first invalidates any earlier model,
     * category or page coroutine.
     */
    private fun loadStreams(categoryId: String, categoryName: String) {
        if (handleMaintenanceSelected()) return

        val currentRequest = ++requestId
        selectedCategoryId = categoryId
        selectedCategoryName = categoryName
        clearBusy()
        messageLive.value = null

        // Cancels the previous page-1 or next-page job, since both are stored in streamJob.
        streamJob?.cancel()
        // A page refresh still out for the earlier choice ends at its request check without
        // clearing its flags, so they are cleared here.
        refreshInFlight = false
        isRefreshingLive.value = false

        val key = "${selectedModelId}_$categoryId"

        if (key in streamsByKey) {
            val cached = streamsByKey[key].orEmpty()

            // A cached empty list is not reused. It is removed together with its page and fetched
            // again.
            if (cached.isNotEmpty()) {
                streamsLive.value = cached
                // Paging resumes where it stopped: a key cached at page 3 makes the next refresh
                // request page 4.
                page = pageByKey[key] ?: 1
                skipRefresh = false
                previewsLive.value =
                    cached.toMutableList()
                        .apply {
                            shuffle()
                        }
                        .take(5)

                finishLoading(currentRequest)
                return
            }

            streamsByKey.remove(key)
            pageByKey.remove(key)
        }

        page = 1
        skipRefresh = false
        isLoadingLive.value = true
        streamJob = viewModelScope.launch {
            try {
                val streams = repository.getVideos(selectedModelId, categoryId, 1)
                // A newer selection may have started during the fetch, and these results must not
                // overwrite its state.
                if (!isLatestRequest(currentRequest)) return@launch
                streamsByKey[key] = streams
                pageByKey[key] = 1
                streamsLive.value = streams
                previewsLive.value = streams.shuffled().take(5)
            } catch (error: PremiumAccessException) {
                if (isLatestRequest(currentRequest)) {
                    onLoadError(error, selectedModelId, selectedModelName)
                }
            } catch (error: PlaybackException) {
                if (isLatestRequest(currentRequest)) {
                    applyMaintenance(error, selectedModelId, selectedModelName)
                }
            }
            // Reached after success or a handled error. finishLoading clears the spinner only if
            // this is still the latest request, so a newer load keeps its spinner.
            finishLoading(currentRequest)
        }
    }

    internal fun finishLoading(request: Int) {
        if (isLatestRequest(request)) {
            isLoadingLive.value = false
        }
    }

    /**
     * Drops every cached category and stream list, fetches the providers again, then restores the
     * previous provider and category by fetching them anew. A failed provider fetch becomes an
     * empty list, which setModels reports as a load failure.
     */
    fun reloadAll() {
        val previousModelId = selectedModelId
        val previousModelName = selectedModelName
        val previousCategoryId = selectedCategoryId
        val previousCategoryName = selectedCategoryName
        categoriesByModel.clear()
        streamsByKey.clear()
        pageByKey.clear()
        val request = ++requestId
        modelJob?.cancel()
        streamJob?.cancel()
        clearBusy()
        messageLive.value = null
        isLoadingLive.value = true
        providerJob = viewModelScope.launch {
            val models = runCatching { repository.getModels() }.getOrDefault(emptyList())
            if (!isLatestRequest(request)) return@launch

            setModels(models)
            finishLoading(request)

            // Prefers the id and falls back to the name when the id is blank. With neither, there
            // is nothing to restore.
            val preferredSource = previousModelId.ifBlank { previousModelName }
            if (preferredSource.isBlank()) return@launch

            selectSource(preferredSource)
            // Waits for the categories coroutine that selectModel may have started. That coroutine
            // already selects the first category, so the previous category is loaded only
            // afterwards and replaces it.
            modelJob?.join()

            // Checked because selectSource may have refused the provider or picked another. A
            // provider now in maintenance leaves the id unchanged, and loadStreams then refuses it
            // through its own check.
            if (previousCategoryId.isNotBlank() && selectedModelId == previousModelId) {
                loadStreams(previousCategoryId, previousCategoryName)
            }
        }
    }

    internal fun isLatestRequest(request: Int): Boolean {
        return request == requestId
    }

    /**
     * Switches to a provider. It clears the category, cancels both jobs, loads categories from
     * categoriesByModel or the repository, then selects the first category. A provider in
     * maintenance is ignored without any change of state.
     */
    private fun selectModel(source: StreamingModel) {
        if (source.isMaintenance) return

        val currentRequest = ++requestId
        selectedModelId = source.id
        selectedModelName = source.name
        selectedCategoryId = ""
        clearBusy()
        messageLive.value = null
        modelJob?.cancel()
        streamJob?.cancel()

        if (selectedModelId in categoriesByModel) {
            val categories = checkNotNull(categoriesByModel[selectedModelId])
            categoriesLive.value = categories
            categoryNamesLive.value = categories.map { it.name }

            if (categories.isNotEmpty()) {
                // selectedCategoryId was just cleared, so selectCategory does not short-circuit
                // and loads the first category.
                selectCategory(categories.first())
            } else {
                streamsLive.value = emptyList()
                finishLoading(currentRequest)
            }
            return
        }

        isLoadingLive.value = true
        modelJob = viewModelScope.launch {
            try {
                val categories = repository.getCategories(source.id)
                if (!isLatestRequest(currentRequest)) return@launch

                categoriesByModel[source.id] = categories
                categoriesLive.value = categories
                categoryNamesLive.value = categories.map { it.name }

                if (categories.isEmpty()) {
                    streamsLive.value = emptyList()
                    finishLoading(currentRequest)
                    return@launch
                }

                selectCategory(categories.first())
            } catch (error: PremiumAccessException) {
                if (isLatestRequest(currentRequest)) {
                    onLoadError(error, source.id, source.name)
                    finishLoading(currentRequest)
                }
            } catch (error: PlaybackException) {
                if (isLatestRequest(currentRequest)) {
                    applyMaintenance(error, source.id, source.name)
                    finishLoading(currentRequest)
                }
            }
        }
    }

    /**
     * Matches source against the enabled providers by name or id, ignoring case. If none matches,
     * providers are loaded and the lookup is retried once in a coroutine, which gives up silently
     * if the provider is still missing. A provider in maintenance is ignored.
     */
    fun selectSource(source: String) {
        val selected =
            allModelsLive.value?.firstOrNull { model: StreamingModel ->
                model.name.equals(source, ignoreCase = true) ||
                    model.id.equals(source, ignoreCase = true)
            }

        if (selected == null) {
            viewModelScope.launch {
                loadProviders(false)
                // Waits for any provider fetch loadProviders launched. When loadProviders used
                // cachedModels it finished synchronously, and this join has nothing new to wait
                // for.
                providerJob?.join()

                val resolved =
                    allModelsLive.value?.firstOrNull { model: StreamingModel ->
                        model.name.equals(source, ignoreCase = true) ||
                            model.id.equals(source, ignoreCase = true)
                    }
                        ?: return@launch

                selectSource(resolved.name)
            }
            return
        }
        if (selected.isMaintenance) return
        // Nothing is reloaded when this provider is already selected without an error message and
        // both its categories and the current category's streams are cached.
        if (
            selectedModelId == selected.id &&
            messageLive.value == null &&
            selected.id in categoriesByModel &&
            selectedCategoryId.isNotBlank() &&
            "${selected.id}_$selectedCategoryId" in streamsByKey
        ) {
            return
        }
        selectModel(selected)
    }

    /**
     * Publishes the providers from cachedModels unless force is set; otherwise it fetches them.
     * The fetch is skipped while another provider fetch is active or, when unforced, while enabled
     * providers are already shown. A forced fetch leaves isLoadingLive untouched.
     */
    fun loadProviders(force: Boolean) {
        val cached = cachedModels
        if (cached != null && !force) {
            setModels(cached)
            return
        }

        if (providerJob?.isActive == true) return
        if (!force && !allModelsView.value.isNullOrEmpty()) return

        messageLive.value = null
        if (!force) {
            isLoadingLive.value = true
        }
        providerJob = viewModelScope.launch {
            // Fetch failures become an empty list, which setModels turns into the connection
            // message.
            val models = runCatching { repository.getModels() }.getOrDefault(emptyList())
            setModels(models)
            isLoadingLive.value = false
        }
    }

    /**
     * Fetches the next page and appends it to the current key's list. It returns early when a page
     * is already out, paging has ended, the last page failed, a load is running, or no provider
     * and category are chosen.
     */
    fun refreshStreams() {
        if (
            refreshInFlight ||
            skipRefresh ||
            busyView.value == true ||
            isLoadingView.value == true ||
            selectedModelId.isBlank() ||
            selectedCategoryId.isBlank()
        ) {
            // Only the loading and missing-selection cases reach this reset. A running page fetch,
            // ended paging and a failed page keep their flags.
            if (
                !refreshInFlight &&
                !skipRefresh &&
                busyView.value != true
            ) {
                refreshInFlight = false
                isRefreshingLive.value = false
            }
            return
        }
        if (handleMaintenanceSelected()) return

        refreshInFlight = true
        isRefreshingLive.value = true
        clearBusy()
        messageLive.value = null
        // The page is advanced before the fetch and stepped back on failure. From page 2 it
        // requests 3; on an error it returns to 2, so retry asks for 3 again.
        page++
        val request = requestId
        val key = "${selectedModelId}_$selectedCategoryId"
        viewModelScope.launch {
            try {
                val streams = repository.getVideos(selectedModelId, selectedCategoryId, page)
                if (!isLatestRequest(request)) return@launch
                if (streams.isEmpty()) {
                    // An empty page ends paging for this key until the next category load.
                    skipRefresh = true
                } else {
                    val merged = streamsByKey[key].orEmpty() + streams
                    streamsByKey[key] = merged
                    pageByKey[key] = page
                    streamsLive.value = merged
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (!isLatestRequest(request)) return@launch
                page--
                busyLive.value = true
            }
            refreshInFlight = false
            isRefreshingLive.value = false
        }
    }

    /**
     * Next page for the grid pagers. The page is advanced here and stepped back by
     * ActivityCoroutine.loadNextPage on failure or on a page of duplicates.
     */
    fun loadNextPage() {
        // Unlike refreshStreams, this path is not blocked by an earlier failed page.
        if (refreshInFlight || skipRefresh || isLoadingView.value == true ||
            selectedModelId.isBlank() || selectedCategoryId.isBlank()
        ) {
            return
        }
        if (handleMaintenanceSelected()) return
        refreshInFlight = true
        isRefreshingLive.value = true
        clearBusy()
        messageLive.value = null
        page++
        // Kept as the stream job, so a new source or category cancels it and its page is dropped.
        streamJob = viewModelScope.launch { ActivityCoroutine.loadNextPage(this, this@StreamingViewModel) }
    }

    /** A forced refresh reloads the providers quietly; otherwise the failed load is retried. */
    fun refresh(force: Boolean = false) {
        if (force) loadProviders(true) else retry()
    }

    fun handlePremiumAccess(error: PremiumAccessException, fallbackSource: String?, fallbackName: String?) =
        onLoadError(error, fallbackSource, fallbackName)

    /**
     * Premium errors get the same text as onLoadError. Other errors name fallbackName when it is
     * non-blank, otherwise the selected provider.
     */
    fun errorMessageFor(error: Exception, fallbackName: String?): String =
        if (error is PremiumAccessException) buildLoadErrorMessage(error, fallbackName)
        else "${resolveProviderName(selectedModelId, fallbackName)} gagal memuat konten. Coba lagi nanti."

    /**
     * Retries at the level that failed: first a failed page, then the category, then the provider,
     * then the provider list.
     */
    fun retry() {
        if (busyView.value == true) {
            clearBusy()
            messageLive.value = null
            refreshStreams()
            return
        }

        messageLive.value = null
        if (handleMaintenanceSelected()) return

        when {
            selectedCategoryId.isNotEmpty() ->
                loadStreams(selectedCategoryId, selectedCategoryName)
            selectedModelId.isNotEmpty() ->
                selectSource(selectedModelId)
            else ->
                loadProviders(force = false)
        }
    }

    fun selectCategory(category: Category) {
        // A pending error message means the last load failed, so the same category is loaded again
        // rather than ignored.
        if (selectedCategoryId == category.id && messageLive.value == null) return
        loadStreams(category.id, category.name)
    }

    fun selectCategory(categoryName: String) = selectCategoryByName(categoryName)

    fun selectStreamingSource(source: String) = selectSource(source)

    /** Applies the provider list again (cached unless forced), after the enabled set changed. */
    fun setLoading(force: Boolean) = loadProviders(force)

    fun selectCategoryByName(categoryName: String) {
        if (handleMaintenanceSelected()) return

        val category = categoriesLive.value?.firstOrNull { it.name == categoryName }
        if (category != null) {
            selectCategory(category)
            return
        }
        // A name not found among the loaded categories is used as both the id and the name for the
        // fetch.
        loadStreams(categoryName, categoryName)
    }

    /**
     * Handles a premium-access failure. The provider comes from error.type when that is non-blank,
     * else from fallbackSource. Streams are cleared only when it, or fallbackName, matches the
     * current selection ignoring case, but the message is set either way.
     */
    internal fun onLoadError(
        error: PremiumAccessException,
        fallbackSource: String?,
        fallbackName: String?,
    ) {
        val source = error.type?.takeIf { it.isNotBlank() } ?: fallbackSource
        if (
            source.equals(selectedModelId, ignoreCase = true) ||
            fallbackName.equals(selectedModelName, ignoreCase = true)
        ) {
            clearStreams()
        }
        clearBusy()
        messageLive.value = buildLoadErrorMessage(error, fallbackName)
    }

    // Marks the affected provider as under maintenance and drops its cached categories and streams.
    internal fun applyMaintenance(
        error: PlaybackException,
        fallbackSource: String?,
        fallbackName: String?,
    ) {
        val source = error.source?.takeIf { it.isNotBlank() } ?: fallbackSource
        val name = fallbackName?.takeIf { it.isNotBlank() }

        // cachedModels holds the full list; the enabled list is used only when it is null.
        val models = cachedModels ?: allModelsLive.value ?: emptyList()
        if (models.isNotEmpty()) {
            // Providers matching source or name, by id or by name, get status "maintenance".
            // setModels then republishes the lists and runs its maintenance check against the
            // current selection.
            val updated = models.map { model ->
                if (
                    source != null && (
                        model.id.equals(source, ignoreCase = true) ||
                            model.name.equals(source, ignoreCase = true)
                        ) ||
                    name != null && (
                        model.name.equals(name, ignoreCase = true) ||
                            model.id.equals(name, ignoreCase = true)
                        )
                ) {
                    model.copy(status = "maintenance")
                } else {
                    model
                }
            }
            cachedModels = updated
            setModels(updated)
        }

        // Removes the cached categories and every stream list keyed "source_…" for both the
        // resolved source and fallbackSource. For example, source "abc" drops both "abc_7" and
        // "ABC_2".
        for (key in listOfNotNull(source, fallbackSource).distinct()) {
            categoriesByModel.remove(key)
            streamsByKey.keys
                .filter { it.startsWith(key + "_", ignoreCase = true) }
                .forEach { streamsByKey.remove(it) }
        }

        if (
            source.equals(selectedModelId, ignoreCase = true) ||
            name.equals(selectedModelName, ignoreCase = true)
        ) {
            clearStreams()
        }
        // Set last, this replaces any message setModels set. The provider name comes from
        // fallbackName, then the enabled list, then error.source.
        messageLive.value = resolveProviderName(error.source, name) + " sedang maintenance. Coba lagi nanti."
    }

    /**
     * Picks one of two messages by status code: httpCode, or retryAfter when httpCode is null.
     * 401, 403 and any value of 500 or more give the provider-problem message; 404 or null give
     * the failed-load message.
     */
    private fun buildLoadErrorMessage(
        error: PremiumAccessException,
        fallbackModelName: String?,
    ): String {
        val provider =
            resolveProviderName(
                sourceId = error.type,
                sourceName = fallbackModelName,
            )
        val code = error.httpCode ?: error.retryAfter
        return when {
            code == 401 || code == 403 || (code != null && code >= 500) ->
                "$provider sedang bermasalah. Coba lagi nanti."

            else ->
                "$provider gagal memuat konten. Coba lagi nanti."
        }
    }

    /**
     * Builds the name used in messages. It takes a non-blank sourceName first, then the name of
     * the enabled provider whose id or name matches sourceId. Failing both, it uses sourceId with
     * its first letter title-cased, for example "abc" to "Abc", and otherwise "Provider".
     */
    private fun resolveProviderName(
        sourceId: String?,
        sourceName: String?,
    ): String {
        val preferredName =
            sourceName?.takeIf { it.isNotBlank() }
        if (preferredName != null) {
            return preferredName
        }

        val resolvedName =
            allModelsLive.value
                ?.firstOrNull { source: StreamingModel ->
                    sourceId != null &&
                        (
                            source.id.equals(sourceId, ignoreCase = true) ||
                                source.name.equals(sourceId, ignoreCase = true)
                            )
                }
                ?.name
                ?.takeIf(String::isNotBlank)
        if (resolvedName != null) {
            return resolvedName
        }

        return sourceId
            ?.takeIf(String::isNotBlank)
            ?.replaceFirstChar { char ->
                if (char.isLowerCase()) {
                    char.titlecase()
                } else {
                    char.toString()
                }
            }
            ?: "Provider"
    }
}
