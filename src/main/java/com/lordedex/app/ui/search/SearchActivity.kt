/*
 * Runs a video search screen that works in two modes, a D-pad driven TV layout and a touch layout,
 * and picks one from the device mode stored in preferences. submitQuery records the query and
 * starts paged loading through loadSearch. applyResultFilter narrows searchResults to the source
 * of the checked filter chip and puts that subset in visibleResults for the grid adapter.
 * chipModels maps each filter chip's view id to its StreamingModel, and currentChipId,
 * currentSourceKey and selectSource all resolve the selection through it; the mobile shortcut
 * strip and the source drawer (a list on touch, a grid on TV) select a source by checking a chip.
 * Much of the TV code decides which view holds focus, whether the result grid may take focus, and
 * whether the search chrome above it is shown. Separate listener and runnable classes call back
 * into the activity through its public members and the aliases at the end of the class.
 */
package com.lordedex.app.ui.search

import actions.ActivityClickListener
import actions.CatalogLoader
import android.animation.AnimatorInflater
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ImageSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.core.view.children
import androidx.core.view.updateLayoutParams
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.lordedex.app.R
import com.lordedex.app.data.model.StreamingModel
import com.lordedex.app.data.model.StreamingModelCatalog
import com.lordedex.app.data.model.Video
import com.lordedex.app.data.model.isActive
import com.lordedex.app.data.model.isMaintenance
import com.lordedex.app.ui.widget.TvGridLayoutManager
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import databinding.ActivitySearchBinding
import decorations.GridSpacingDecoration
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import listeners.FilterCheckedListener
import preferences.PreferenceManager
import repository.SearchPageLoader
import repository.SearchRepository
import repository.SourceMaintenanceError
import repository.SourceRequestError
import scrolling.ScrollToSelectedRunnable
import searchquery.SearchQueryListener
import searchui.ActivityViewRunnable
import searchui.ChipFocusRunnable
import searchui.ContentType
import searchui.ContentTypeTabKeyListener
import searchui.FilterChipFocusListener
import searchui.FilterChipKeyListener
import searchui.GroupFocusListener
import searchui.RecentChipFocusListener
import searchui.ResultsScrollListener
import searchui.SearchBackCallback
import app.search.listeners.SearchClickListener
import app.search.listeners.SearchInputFocusListener
import searchui.SearchInsetsListener
import app.search.listeners.SearchKeyListener
import app.search.listeners.SearchLayoutChangeListener
import app.search.listeners.SearchRunnable
import searchui.SourceItem
import searchui.SourceShortcutClickListener
import searchui.TvDrawerRunnable
import searchui.TvSourceCallback
import sourceui.ContentTypeTabListener
import sourceui.HideViewRunnable
import sourceui.ScrollResetRunnable
import sourceui.SourceDrawerAdapter
import sourceui.TvSourceGridAdapter
import sourceui.TvSourceItem
import sourceui.VideoGridAdapter
import sourceui.setItems
import sourceui.submit
import tasks.FocusRetryRunnable
import theme.ChipColorInitializer
import viewtasks.ViewTask
import watchers.DrawerSearchWatcher
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil

/**
 * All state is kept in public mutable fields so the listener, runnable and loader classes built
 * with `this` can read and change it directly.
 */
class SearchActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate straight after preferenceManager; any method that touches a view fails
     * with UninitializedPropertyAccessException if it runs before then.
     */
    lateinit var binding: ActivitySearchBinding
    val searchRepository = SearchRepository()
    /**
     * Assigned first in onCreate, because isTvMode and nearly every other method read the device
     * mode through it.
     */
    lateinit var preferenceManager: PreferenceManager
    /**
     * Keyed by string; submitQuery clears it together with finishedSources and loadedPages before
     * it loads page 1 of a new query.
     */
    val loadedResults = LinkedHashMap<String, List<Video>>()
    /** Source keys whose results ended (an empty or all-duplicate page); no further pages load. */
    val finishedSources = LinkedHashMap<String, Boolean>()
    /**
     * Page counter per string key; submitQuery resets it to empty for each new query.
     */
    val loadedPages = LinkedHashMap<String, Int>()
    /**
     * Exposed to other classes through the focusFirstChip property at the end of the class.
     */
    var isSearching = false
    /**
     * Every loaded result for the current query, across all sources; applyResultFilter reads it
     * and never changes it, and submitQuery empties it.
     */
    val searchResults = ArrayList<Video>()
    /**
     * The filtered subset passed to resultsAdapter; it is also used for the span count and for the
     * non-empty check before D-pad focus moves down into the grid.
     */
    val visibleResults = ArrayList<Video>()
    /**
     * In-memory copy of the stored recent queries, refilled on each bindRecentSearches; the recent
     * chips are built from it in this order.
     */
    val recentQueries = ArrayList<String>()
    /**
     * Chip view id to model. The "all" chip maps to null, and the TV "show all" chip has no entry
     * at all. Insertion order follows the chip order, so findChipIdFor returns the first chip in
     * the row that matches.
     */
    val chipModels = LinkedHashMap<Int, StreamingModel?>()
    /**
     * Full source catalog. maintenanceNotice replaces matching entries with copies whose status is
     * "maintenance", so references taken earlier can hold the old status.
     */
    var models: List<StreamingModel> = emptyList()
    var catalog: StreamingModelCatalog? = null
    /**
     * Set by both rebuild methods from the catalog flag; resolveDefaultChipId picks the "all" chip
     * only while this is true.
     */
    var searchAllEnabled = true
    var contentTypes: List<ContentType> = emptyList()
    /**
     * A null value means no type filter: filterCurrentProviders then keeps every enabled model,
     * and rebuildFilterChipsForType clears the chip row.
     */
    var selectedContentType: ContentType? = null
    var catalogReady = false
    var sourceDrawerOpen = false
    /**
     * Text typed into the drawer search box; refreshSourceDrawer keeps only entries whose label,
     * id or model description contains it, ignoring case.
     */
    var sourceFilterQuery = ""
    /**
     * Touch drawer width in pixels from updateDrawerWidth; setDrawerOpen adds 24dp to it to get
     * the off-screen translation.
     */
    var drawerWidth = 0
    var sourceDrawerAdapter: SourceDrawerAdapter? = null
    var tvSourceAdapter: TvSourceGridAdapter? = null
    var drawerBackCallback: SearchBackCallback? = null
    /**
     * View id of the "all" chip, or -1 when the current row has none.
     */
    var allChipId = -1
    /**
     * Fallback for currentChipId when the ChipGroup reports no checked chip; both rebuild methods
     * reset it to -1 and then set it to the chip they check.
     */
    var lastCheckedChipId = -1
    /**
     * Raised only around the check() calls in the rebuild methods, so code that runs during that
     * call can tell an automatic selection from a user's one.
     */
    var isCheckingProgrammatically = false
    var chromeVisible = true
    /**
     * Mirrors the last blockResultsFocus call; handleTvBack also sets it directly.
     * updateChromeForResults does nothing while it is true and results exist.
     */
    var resultsFocusBlocked = false
    /**
     * Set when a BACK key-down is handled here, so dispatchKeyEvent swallows the matching key-up
     * as well.
     */
    var backKeyConsumed = false
    var pendingFocusRestore = false
    var keyboardDismissed = false
    var initialQuery: String? = null
    var searchJob: Job? = null
    /**
     * The three clear-chip colours are computed on first access and then reused by styleClearChip.
     */
    val clearChipContentColor: Int by lazy(ChipColorInitializer(2))
    val clearChipBackgroundColor: Int by lazy(ChipColorInitializer(3))
    val clearChipFocusedBackgroundColor: Int by lazy(ChipColorInitializer(4))
    /**
     * Built on first access; onCreate attaches it to the results grid, and setItems replaces its
     * contents on each filter pass.
     */
    val resultsAdapter: VideoGridAdapter by lazy { VideoGridAdapter(this) }

    /**
     * True when the model's contentType string maps to a known ContentType.
     */
    fun hasContentType(model: StreamingModel): Boolean {
        return contentTypeOf(model) != null
    }

    /** Marks the provider named by the error as under maintenance and builds the notice text. */
    fun maintenanceNotice(error: SourceMaintenanceError): String {
        // A blank provider counts as null, so no model or chip matches and the notice falls back
        // to the generic "Provider" label.
        val provider = error.provider?.takeUnless { it.isBlank() }
        var name: String? = null
        // Matches on id or display name, ignoring case. If several models match, all are flagged,
        // and name ends up as the last matching one.
        models = models.map { model ->
            if (provider != null && (model.id.equals(provider, ignoreCase = true) ||
                    model.name.equals(provider, ignoreCase = true))
            ) {
                name = model.name
                model.copy(status = "maintenance")
            } else {
                model
            }
        }
        // chipModels holds its own model references, so chips are flagged here separately from the
        // list above. setValue changes a value without structural modification, so it is allowed
        // during iteration.
        for (entry in chipModels.entries) {
            val value = entry.value
            if (value == null || provider == null ||
                !value.id.equals(provider, ignoreCase = true) && !value.name.equals(provider, ignoreCase = true)
            ) {
                continue
            }
            name = value.name
            entry.setValue(value.copy(status = "maintenance"))
        }
        // Restyles every chip so the flagged ones pick up the warning colours at once.
        refreshFilterChipStyles()
        // Label precedence: matched model or chip name, then the raw provider with its first
        // letter capitalised (for example "foo" becomes "Foo"), then "Provider".
        val label = name
            ?: provider?.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
            ?: "Provider"
        return "$label sedang maintenance."
    }

    /** Gives focus to the open source drawer: the TV grid, or the first row of the touch list. */
    fun focusDrawer() {
        if (isTvMode()) {
            binding.rvTvSearchSourceDrawerGrid.requestFocus()
            return
        }
        binding.rvSearchSourceDrawerList.post(SearchRunnable(this, 4))
    }

    /**
     * Null for the "all" chip, for "show all", or when no chip resolves.
     */
    fun selectedChipModel(): StreamingModel? {
        return chipModels[currentChipId()]
    }

    /**
     * Order of checks: an "all" key decides the type itself; otherwise a concrete model gives its
     * own type; with neither, touch mode uses the selected tab and TV returns null.
     */
    fun contentTypeForResults(sourceKey: String?, model: StreamingModel?): ContentType? {
        if (isAllSourcesKey(sourceKey)) {
            return contentTypeForKey(sourceKey)
        }
        if (model != null) {
            return contentTypeOf(model)
        }
        if (!isTvMode()) {
            return selectedContentType
        }
        return null
    }

    /**
     * Removes duplicates by model id. buildSourceList passes the same model through several
     * passes, and only the first (highest-priority) position is kept.
     */
    fun addModelIfAvailable(items: ArrayList<SourceItem>, model: StreamingModel?) {
        if (model == null) {
            return
        }
        if (items.any { it.model?.id == model.id }) {
            return
        }
        items.add(SourceItem(model.id, model.name, model))
    }

    /**
     * Returns the first model in list order whose id or name equals the trimmed query, ignoring
     * case; blank or null queries give null.
     */
    fun findBestMatch(query: String?, models: ArrayList<StreamingModel>): StreamingModel? {
        if (query == null || query.isBlank()) {
            return null
        }
        return models.firstOrNull { matchesQuery(it, query) }
    }

    fun contentTypeOf(model: StreamingModel): ContentType? {
        return ContentType.fromKey(model.contentType)
    }

    /** Derives a stable view id from a key within the given id range. */
    fun chipIdFor(base: Int, key: String): Int {
        // The low 20 bits of the hash are added to the base, so base 0x100000 gives ids in
        // 0x100000–0x1FFFFF and base 0x200000 gives 0x200000–0x2FFFFF; the two ranges cannot
        // overlap. Keys are trimmed and lowercased first, so " ABC" and "abc" get the same id, and
        // every blank key hashes the word "blank".
        val normalized = key.trim().lowercase(Locale.ROOT)
        return base + ((if (normalized.isBlank()) "blank" else normalized).hashCode() and 0xfffff)
    }

    /**
     * Opens or closes whichever drawer belongs to the current mode, with its scrim. Both branches
     * cancel running animations first, so a quick open and close cannot leave an old end action
     * that hides a freshly shown view.
     */
    fun setDrawerOpen(open: Boolean) {
        if (isTvMode()) {
            val drawer = binding.cardTvSearchSourceDrawer
            val scrim = binding.viewTvSearchSourceDrawerScrim
            updateTvDrawerWidth()
            // The TV drawer acts when either the flag or the real visibility disagrees with the
            // request, so a drawer hidden by an end action is still reopened even if the flag says
            // it is open.
            if (sourceDrawerOpen != open || drawer.visibility != (if (open) View.VISIBLE else View.GONE)) {
                sourceDrawerOpen = open
                drawerBackCallback?.isEnabled = open
                scrim.animate().cancel()
                drawer.animate().cancel()
                if (open) {
                    refreshTvSourceDrawer()
                    // While the TV drawer is open, the result grid cannot take focus, and the
                    // chrome is forced visible without animation.
                    blockResultsFocus(true)
                    showChrome(true, false)
                    scrim.visibility = View.VISIBLE
                    scrim.alpha = 0f
                    scrim.bringToFront()
                    // The scrim fades to 52% opacity in 160ms; the drawer is brought to the front
                    // after the scrim so it draws above it.
                    scrim.animate().alpha(0.52f).setDuration(160L).start()
                    drawer.visibility = View.VISIBLE
                    drawer.bringToFront()
                    drawer.post(TvDrawerRunnable(this, drawer, 0))
                    return
                }
                scrim.animate().alpha(0f).setDuration(140L).withEndAction(ActivityViewRunnable(this, scrim, 0)).start()
                // The slide-out distance is the drawer width but at least 320dp, so a drawer still
                // measured at 0px still moves off-screen; at density 2 that is at least 640px.
                val width = drawer.width.toFloat()
                val minWidth = dp(320).toFloat()
                val offset = if (width < minWidth) minWidth else width
                drawer.animate().translationX(offset).setDuration(170L)
                    .withEndAction(TvDrawerRunnable(this, drawer, 1)).start()
                return
            }
            // A repeated open request on an already open TV drawer only refreshes its grid.
            if (open) {
                refreshTvSourceDrawer()
                return
            }
        } else {
            val drawer = binding.cardSearchSourceDrawer
            val scrim = binding.viewSearchSourceDrawerScrim
            updateDrawerWidth()
            // No state change on touch: an open drawer is refreshed, and the handle is always
            // re-synced.
            if (sourceDrawerOpen == open && drawer.visibility == (if (open) View.VISIBLE else View.GONE)) {
                if (open) {
                    refreshSourceDrawer()
                }
                updateDrawerHandle()
                return
            }
            sourceDrawerOpen = open
            drawerBackCallback?.isEnabled = open
            updateDrawerHandle()
            // Example: drawerWidth 600px at density 2 gives 48 + 600 = 648px, which moves the
            // drawer fully past the edge including its 24dp margin.
            val hiddenOffset = (dp(24) + drawerWidth).toFloat()
            drawer.animate().cancel()
            scrim.animate().cancel()
            if (open) {
                refreshSourceDrawer()
                scrim.visibility = View.VISIBLE
                drawer.visibility = View.VISIBLE
                scrim.bringToFront()
                drawer.bringToFront()
                if (isTvMode()) {
                    blockResultsFocus(true)
                    if (isTvMode()) {
                        binding.rvSearchSourceDrawerList.post(SearchRunnable(this, 4))
                    }
                }
                // Start values are set before the animations so each open slides in from the
                // hidden offset, even if the previous close never finished.
                scrim.alpha = 0f
                drawer.translationX = hiddenOffset
                scrim.animate().alpha(0.56f).setDuration(220L).start()
                drawer.animate().translationX(0f).setDuration(240L).start()
                return
            }
            // Animates out only when the drawer is on screen; otherwise it jumps straight to the
            // hidden state so nothing animates from an unseen view.
            if (drawer.visibility == View.VISIBLE) {
                scrim.animate().alpha(0f).setDuration(180L).withEndAction(ViewTask(scrim, 10)).start()
                drawer.animate().translationX(hiddenOffset).setDuration(220L)
                    .withEndAction(HideViewRunnable(drawer, 1)).start()
            } else {
                scrim.alpha = 0f
                scrim.visibility = View.GONE
                drawer.translationX = hiddenOffset
                drawer.visibility = View.GONE
            }
            if (isTvMode()) {
                binding.scrollChips.post(SearchRunnable(this, 19))
                return
            }
        }
    }

    /**
     * Matches the plain "all" key and typed keys such as "all:<type key>" built by
     * rebuildFilterChipsForType.
     */
    fun isAllSourcesKey(key: String?): Boolean {
        return key == "all" || key != null && key.startsWith("all:")
    }

    /**
     * The query is trimmed; an empty or blank query matches nothing, so a missing last-source
     * preference never selects a model.
     */
    fun matchesQuery(model: StreamingModel, query: String?): Boolean {
        val normalized = query?.trim() ?: ""
        return !normalized.isBlank() &&
            (model.id.equals(normalized, ignoreCase = true) || model.name.equals(normalized, ignoreCase = true))
    }

    fun maintenanceMessage(model: StreamingModel): String {
        return model.name + " sedang maintenance."
    }

    /**
     * Provider name lookup order: models, then chip models, then the raw provider string
     * capitalised. Without a provider, the label is "Pencarian" for search errors and "Provider"
     * otherwise.
     */
    fun sourceErrorMessage(error: SourceRequestError, isSearch: Boolean): String {
        val provider = error.provider
        val name: String? = if (provider != null && !provider.isBlank()) {
            val model = models.firstOrNull {
                it.id.equals(provider, ignoreCase = true) || it.name.equals(provider, ignoreCase = true)
            }
            if (model != null) {
                model.name
            } else {
                val fallback = chipModels.values.filterNotNull().firstOrNull {
                    it.id.equals(provider, ignoreCase = true) || it.name.equals(provider, ignoreCase = true)
                }
                if (fallback != null) {
                    fallback.name
                } else {
                    provider.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
                }
            }
        } else {
            null
        }
        val label = name ?: if (isSearch) "Pencarian" else "Provider"
        // statusCode takes priority over httpStatus. 401, 403 and any code of 500 or more use the
        // second message; everything else, including null and 404, uses the first. For example,
        // 503 gives the second message and 429 gives the first.
        val code = error.statusCode ?: error.httpStatus
        if (code != 401 && code != 403 && (code == null || code < 500)) {
            return label + " gagal memuat konten. Coba lagi nanti."
        }
        return label + " sedang bermasalah. Coba lagi nanti."
    }

    /**
     * The result follows the declaration order of ContentType.values(), not the order of the
     * models, so tabs keep a fixed order.
     */
    fun availableContentTypes(models: ArrayList<StreamingModel>): ArrayList<ContentType> {
        val result = ArrayList<ContentType>()
        for (type in ContentType.values()) {
            if (models.any { contentTypeOf(it) == type }) {
                result.add(type)
            }
        }
        return result
    }

    /**
     * Reads the key string stored as the chip tag in createFilterChip: a model id, "all",
     * "all:<type>" or "show_all_sources". It returns null for -1 or for an id no longer in the
     * group.
     */
    fun chipKey(chipId: Int): String? {
        if (chipId == -1) {
            return null
        }
        val chip = binding.chipGroupFilter.findViewById<Chip>(chipId)
        return chip?.tag as? String
    }

    /**
     * Fallback order: the "all" chip if enabled and present, then the first chip whose model is
     * not in maintenance, then the first chip of any kind, else -1.
     */
    fun resolveDefaultChipId(): Int {
        if (searchAllEnabled && hasChipInGroup(allChipId)) {
            return allChipId
        }
        return firstChipId(false).takeIf { it != -1 } ?: firstChipId(true)
    }

    /**
     * Keeps catalog order; drops sources disabled in preferences and, when a tab is selected,
     * sources of a different type.
     */
    fun filterCurrentProviders(): ArrayList<StreamingModel> {
        val contentType = selectedContentType
        val enabled = models.filter { preferenceManager.isSourceEnabled(it.id) }
        val result = ArrayList<StreamingModel>()
        for (model in enabled) {
            if (contentType != null && contentTypeOf(model) != contentType) {
                continue
            }
            result.add(model)
        }
        return result
    }

    /** Source entries in display order: "all", last used, recent for the type, active, then the rest. */
    fun buildSourceList(): List<SourceItem> {
        // Without providers and without an "all" entry, nothing is listed; callers then hide the
        // shortcut shell and the drawer handle.
        val providers = filterCurrentProviders()
        if (providers.isEmpty() && !isSearchAllEnabledForType()) {
            return emptyList()
        }
        val items = ArrayList<SourceItem>()
        if (isSearchAllEnabledForType()) {
            items.add(SourceItem("all", "Semua", isAll = true))
        }
        // The last used source goes right after "all", then the type's recent sources in stored
        // order. Each lookup goes through findBestMatch, so a stored name or id that matches no
        // current provider is skipped.
        addModelIfAvailable(items, findBestMatch(preferenceManager.getLastSource(), providers))
        val contentType = selectedContentType
        if (contentType != null) {
            for (recent in preferenceManager.getRecentSources(contentType.key)) {
                addModelIfAvailable(items, findBestMatch(recent, providers))
            }
        }
        // Active providers come next, and the final pass appends every remaining provider.
        // addModelIfAvailable drops repeats, so each model keeps its earliest position.
        val activeProviders = providers.filter { it.isActive() }
        for (model in activeProviders) {
            addModelIfAvailable(items, model)
        }
        for (model in providers) {
            addModelIfAvailable(items, model)
        }
        return items
    }

    /**
     * Choice order: the preferred type if any model offers it, then the type of the last used
     * source, then the first available type. It returns null only when no model has a known type.
     */
    fun resolveContentType(models: ArrayList<StreamingModel>, preferred: ContentType?): ContentType? {
        val available = availableContentTypes(models)
        if (available.isEmpty()) {
            return null
        }
        if (preferred != null && available.contains(preferred)) {
            return preferred
        }
        val lastSource = preferenceManager.getLastSource()
        val model = models.firstOrNull { matchesQuery(it, lastSource) }
        val fromLastSource = if (model != null) contentTypeOf(model) else null
        if (fromLastSource != null && available.contains(fromLastSource)) {
            return fromLastSource
        }
        return available.firstOrNull()
    }

    /**
     * Choice order: the "all" chip, the last used source, the first active model, the first model,
     * then allChipId again when allowAll (which is -1 if no "all" chip exists), else -1. Models
     * without a chip are skipped at each step.
     */
    fun resolveInitialChipId(models: ArrayList<StreamingModel>, allowAll: Boolean): Int {
        if (allowAll && hasChipInGroup(allChipId)) {
            return allChipId
        }
        val preferred = findBestMatch(preferenceManager.getLastSource(), models)
        if (preferred != null) {
            val chipId = findChipIdFor(preferred)
            if (chipId != null) {
                return chipId
            }
        }
        val active = models.firstOrNull { it.isActive() }
        if (active != null) {
            val chipId = findChipIdFor(active)
            if (chipId != null) {
                return chipId
            }
        }
        val first = models.firstOrNull()
        if (first != null) {
            val chipId = findChipIdFor(first)
            if (chipId != null) {
                return chipId
            }
        }
        if (allowAll) {
            return allChipId
        }
        return -1
    }

    /**
     * Builds visibleResults from searchResults for the current chip key and refreshes the grid,
     * its span count, and on TV the chrome.
     */
    fun applyResultFilter() {
        val key = currentSourceKey()
        val filtered: Collection<Video>
        if (isAllSourcesKey(key)) {
            val list = ArrayList<Video>()
            for (video in searchResults) {
                val source = video.source
                // For "all:<type>" the type comes from the key, and for plain "all" from the
                // selected tab. When that yields null, touch mode still falls back to the selected
                // tab, while TV leaves the type unfiltered.
                var contentType = contentTypeForKey(key)
                if (contentType == null) {
                    contentType = if (!isTvMode()) selectedContentType else null
                }
                if (source != null && !source.isBlank()) {
                    val model = if (!source.isBlank()) {
                        models.firstOrNull { matchesQuery(it, source) }
                    } else {
                        null
                    }
                    // A result whose source matches no catalog model is dropped under any type
                    // filter; with no type filter it stays only if that raw source name is enabled
                    // in preferences.
                    if (model == null) {
                        if (contentType != null) {
                            continue
                        }
                        if (!preferenceManager.isSourceEnabled(source)) {
                            continue
                        }
                    } else {
                        // A known source is dropped when it is disabled, in maintenance, or of
                        // another type than the one in force.
                        if (!preferenceManager.isSourceEnabled(model.id) || model.isMaintenance() ||
                            contentType != null && contentTypeOf(model) != contentType
                        ) {
                            continue
                        }
                    }
                } else if (contentType != null || !isTvMode()) {
                    continue
                }
                list.add(video)
            }
            filtered = list
        } else if (key != null && !key.isBlank()) {
            val list = ArrayList<Video>()
            for (video in searchResults) {
                val source = video.source?.lowercase(Locale.ROOT) ?: ""
                if (source == key.lowercase(Locale.ROOT)) {
                    list.add(video)
                }
            }
            filtered = list
        } else {
            filtered = emptyList()
        }
        visibleResults.clear()
        visibleResults.addAll(filtered)
        resultsAdapter.setItems(visibleResults)
        updateResultSpanCount(visibleResults)
        // The empty-state text is hidden when results exist but is not shown here when they are
        // empty; that is left to other code.
        if (visibleResults.isNotEmpty()) {
            binding.rvSearchResults.visibility = View.VISIBLE
            binding.tvEmptyState.visibility = View.GONE
        } else {
            binding.rvSearchResults.visibility = View.GONE
        }
        if (isTvMode()) {
            updateChromeForResults(visibleResults.isEmpty())
        }
    }

    /**
     * Touch-only column count: one column per 120dp of width, at least 3, cut by a third (at least
     * one) when any cover is landscape, with a floor of 2.
     */
    fun updateResultSpanCount(videos: List<Video>) {
        if (isTvMode()) {
            return
        }
        val manager = binding.rvSearchResults.layoutManager as? GridLayoutManager ?: return
        val metrics = resources.displayMetrics
        val widthDp = metrics.widthPixels / metrics.density
        val hasLandscape = videos.any { it.coverIsLandscape }
        // Example: 1080px at density 2.625 is about 411dp, which gives 3 columns, and landscape
        // covers take it to 2. A 900dp tablet gives 7, and landscape takes it to 5.
        var spanCount = (widthDp / 120f).toInt()
        if (spanCount < 3) {
            spanCount = 3
        }
        if (hasLandscape) {
            val reduction = spanCount / 3
            spanCount -= if (reduction >= 1) reduction else 1
            if (spanCount < 2) {
                spanCount = 2
            }
        }
        // The span is only applied when it changes. The first visible item is pinned back to the
        // top so the user's place survives the reflow, and decorations are invalidated because
        // spacing depends on the column count.
        if (manager.spanCount != spanCount) {
            val firstVisible = manager.findFirstVisibleItemPosition()
            val position = if (firstVisible < 0) 0 else firstVisible
            manager.spanCount = spanCount
            manager.scrollToPositionWithOffset(position, 0)
            binding.rvSearchResults.invalidateItemDecorations()
            binding.rvSearchResults.requestLayout()
        }
    }

    /**
     * Keeps buildSourceList order but drops the "all" entry, which has no model.
     */
    fun sourceListModels(): ArrayList<StreamingModel> {
        return buildSourceList().mapNotNullTo(ArrayList()) { it.model }
    }

    /**
     * Uses the search field's window token, or the SearchView's if the field is missing, then
     * clears focus from both and resets the TV stroke highlight. keyboardDismissed is set so other
     * handlers can see the keyboard was closed on purpose.
     */
    fun hideKeyboard() {
        val input = binding.searchView.findViewById<EditText>(R.id.search_src_text)
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        if (inputMethodManager != null) {
            val windowToken = input?.windowToken ?: binding.searchView.windowToken
            inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
        }
        keyboardDismissed = true
        input?.clearFocus()
        binding.searchView.clearFocus()
        updateSearchInputStroke(false)
        binding.layoutSearchChrome.post(SearchRunnable(this, 1))
    }

    /**
     * Touch mode scrolls right away so the chip's left edge sits 12dp from the start, clamped at
     * 0. TV defers to a posted runnable that runs after layout.
     */
    fun scrollChipIntoView(view: View) {
        if (!isTvMode()) {
            val x = view.left - dp(12)
            binding.scrollChips.smoothScrollTo(if (x < 0) 0 else x, 0)
            return
        }
        binding.scrollChips.post(ActivityViewRunnable(this, view, 1))
    }

    /**
     * Touch drawer width starts at 78% of the screen on phones or 56% when the smallest width is
     * at least 600dp. It is capped at screen width minus 28dp and floored at 208dp or 240dp.
     */
    fun updateDrawerWidth() {
        if (isTvMode()) {
            updateTvDrawerWidth()
            return
        }
        val drawer = binding.cardSearchSourceDrawer
        val items = buildSourceList()
        val screenWidth = resources.displayMetrics.widthPixels
        val isTablet = resources.configuration.smallestScreenWidthDp >= 600
        val minWidth = dp(if (isTablet) 240 else 208)
        var width = (screenWidth * (if (isTablet) 0.56f else 0.78f)).toInt()
        val maxWidth = screenWidth - dp(28)
        if (width > maxWidth) {
            width = maxWidth
        }
        if (width < minWidth) {
            width = minWidth
        }
        if (items.isNotEmpty()) {
            val widestItem = items.maxOfOrNull { item ->
                val model = item.model
                val lockWidth = if (model != null && isLocked(model)) dp(18) else 0
                val maintenanceWidth = if (model != null && model.isMaintenance()) dp(96) else 0
                // Each entry needs its label width plus 28dp padding, plus 18dp for a lock and
                // 96dp for a maintenance badge. The title, subtitle and search hint are measured
                // too, so the drawer never clips its own header.
                measureText(item.label, 14f, true) + dp(28) + lockWidth + maintenanceWidth
            } ?: 0
            val titleWidth = measureText("All Sources", 18f, true)
            val subtitle = binding.tvSearchSourceDrawerSubtitle.text?.toString() ?: ""
            val contentWidth = maxOf(
                widestItem,
                titleWidth,
                measureText(subtitle, 12f, false),
                dp(32) + measureText("Cari source...", 13f, false)
            )
            // Shrinks the drawer to the content plus 32dp but keeps it between the floor and the
            // percentage width. Example at density 3 on 1080px: range 624–842px, so 400px of
            // content gives 624 and 900px gives 842. The earlier clamps keep width ≥ minWidth, so
            // coerceIn never receives an empty range.
            width = (dp(32) + contentWidth).coerceIn(minWidth, width)
        }
        drawerWidth = width
        val params = drawer.layoutParams
        params.width = width
        drawer.layoutParams = params
        // A closed drawer is moved to the new off-screen offset so a width change cannot leave
        // part of it showing.
        if (!sourceDrawerOpen) {
            drawer.translationX = (dp(24) + width).toFloat()
        }
    }

    /**
     * Turns a drawer or shortcut choice into a chip check, which drives the actual result
     * filtering.
     */
    fun selectSource(item: SourceItem, closeDrawer: Boolean) {
        val model = item.model
        var chipId = if (item.isAll) {
            allChipId
        } else if (model != null) {
            findChipIdFor(model) ?: -1
        } else {
            -1
        }
        // On TV, a source can be missing from the capped chip row. Remembering it makes it the
        // last used source, which buildSourceList places right after "all", so after the rebuild
        // it falls inside the first 17 chips and gets a chip.
        if ((chipId == -1 || !hasChipInGroup(chipId)) && isTvMode() && model != null) {
            rememberSource(model)
            rebuildFilterChipsForType()
            chipId = findChipIdFor(model) ?: -1
        }
        if (chipId != -1 && hasChipInGroup(chipId)) {
            // Checking an already checked chip raises no change event, so the source is remembered
            // and the shortcuts and drawer are refreshed here instead.
            if (binding.chipGroupFilter.checkedChipId == chipId) {
                if (model != null) {
                    rememberSource(model)
                }
                bindSourceShortcuts()
                refreshSourceDrawer()
                if (closeDrawer) {
                    setDrawerOpen(false)
                    return
                }
            } else {
                // check() on a different chip goes through the group's checked-state listener. If
                // no chip can be found, the call does nothing and the drawer stays open.
                binding.chipGroupFilter.check(chipId)
                if (closeDrawer) {
                    setDrawerOpen(false)
                    return
                }
            }
        }
    }

    /**
     * Builds one filter chip whose id comes from the key, so the same key gives the same id across
     * rebuilds. The key is stored as the tag, and the plain label is stored separately so styling
     * can rebuild the text.
     */
    fun createFilterChip(label: String, key: String, model: StreamingModel?): Chip {
        val tv = preferenceManager.getDeviceMode() == "tv"
        val chip = Chip(this, null)
        chip.id = chipIdFor(0x100000, key)
        // State saving is off because ids are computed and the row is rebuilt from the catalog,
        // not restored.
        chip.isSaveEnabled = false
        chip.isSaveFromParentEnabled = false
        chip.text = label
        chip.isCheckable = true
        chip.setCheckedIcon(null)
        chip.setCheckedIconVisible(false)
        chip.isClickable = true
        chip.isFocusable = true
        // Not focusable in touch mode, so a tap checks the chip at once instead of only focusing
        // it first.
        chip.isFocusableInTouchMode = false
        chip.tag = key
        chip.setTag(R.id.tag_search_chip_base_label, label)
        chip.setChipMinHeight(chip.resources.displayMetrics.density * 38f)
        chip.setChipStartPadding(chip.resources.displayMetrics.density * 14f)
        chip.setChipEndPadding(chip.resources.displayMetrics.density * 14f)
        chip.setTextStartPadding(0f)
        chip.setTextEndPadding(0f)
        if (tv) {
            chip.setChipIcon(null)
            chip.setChipIconVisible(false)
            chip.setCloseIcon(null)
            chip.setCloseIconVisible(false)
        } else {
            // On touch, the close icon acts as the lock badge, and tapping it behaves like tapping
            // the chip.
            chip.setCloseIcon(ContextCompat.getDrawable(chip.context, R.drawable.ic_lock))
            chip.setCloseIconVisible(model != null && isLocked(model))
            chip.setCloseIconSize(chip.resources.displayMetrics.density * 14f)
            chip.setCloseIconEndPadding(0f)
            chip.setOnCloseIconClickListener { chip.performClick() }
        }
        chip.setChipStrokeWidth(chip.resources.displayMetrics.density * 1.2f)
        chip.setShapeAppearanceModel(
            chip.shapeAppearanceModel.toBuilder()
                .setAllCornerSizes(chip.resources.displayMetrics.density * 18f)
                .build()
        )
        chip.stateListAnimator = AnimatorInflater.loadStateListAnimator(
            chip.context,
            if (tv) R.animator.button_focus_scale_subtle else R.animator.button_focus_scale
        )
        chip.setEnsureMinTouchTargetSize(false)
        chip.setOnKeyListener(FilterChipKeyListener(this, tv))
        chip.onFocusChangeListener = FilterChipFocusListener(tv, this, chip, model)
        // Starts unchecked; refreshFilterChipStyles restyles it with its real checked state after
        // the group is filled.
        styleFilterChip(chip, false, model != null && model.isMaintenance(), model != null && isLocked(model))
        return chip
    }

    /**
     * Truncates rather than rounds: 9dp at density 1.5 is 13.5, which gives 13px.
     */
    fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    /**
     * On TV, blocks or restores focus for the whole result grid through descendant focusability;
     * touch mode ignores it.
     */
    fun blockResultsFocus(blocked: Boolean) {
        if (!isTvMode()) {
            return
        }
        binding.rvSearchResults.descendantFocusability =
            if (blocked) ViewGroup.FOCUS_BLOCK_DESCENDANTS else ViewGroup.FOCUS_AFTER_DESCENDANTS
        resultsFocusBlocked = blocked
    }

    /**
     * Compares by id, not by reference, so copies made by maintenanceNotice still resolve to their
     * chip.
     */
    fun findChipIdFor(model: StreamingModel): Int? {
        return chipModels.entries.firstOrNull { it.value?.id == model.id }?.key
    }

    /**
     * TV only. It returns early when the flag and the real visibility already match, so repeated
     * calls do not restart the animation.
     */
    fun showChrome(visible: Boolean, animate: Boolean) {
        if (!isTvMode()) {
            return
        }
        if (chromeVisible == visible &&
            binding.layoutSearchChrome.visibility == (if (visible) View.VISIBLE else View.GONE)
        ) {
            return
        }
        chromeVisible = visible
        binding.layoutSearchChrome.animate().cancel()
        // The chrome slides 18dp upward while fading out and comes back down from there when
        // shown.
        val hiddenOffset = -(resources.displayMetrics.density * 18f)
        if (visible) {
            binding.layoutSearchChrome.visibility = View.VISIBLE
            if (animate) {
                binding.layoutSearchChrome.alpha = 0f
                binding.layoutSearchChrome.translationY = hiddenOffset
                binding.layoutSearchChrome.animate().alpha(1f).translationY(0f).setDuration(180L).start()
                return
            }
            binding.layoutSearchChrome.alpha = 1f
            binding.layoutSearchChrome.translationY = 0f
            return
        }
        if (animate) {
            binding.layoutSearchChrome.animate().alpha(0f).translationY(hiddenOffset).setDuration(180L)
                .withEndAction(SearchRunnable(this, 3)).start()
            return
        }
        // An instant hide also resets alpha and translation, so a later non-animated show starts
        // fully visible in place.
        binding.layoutSearchChrome.visibility = View.GONE
        binding.layoutSearchChrome.alpha = 1f
        binding.layoutSearchChrome.translationY = 0f
    }

    /**
     * Chips with no model (the "all" and "show all" chips) count as non-maintenance and can be
     * returned first.
     */
    fun firstChipId(includeMaintenance: Boolean): Int {
        val count = binding.chipGroupFilter.childCount
        for (index in 0 until count) {
            val chip = binding.chipGroupFilter.getChildAt(index) as? Chip ?: continue
            val model = chipModels[chip.id]
            if (includeMaintenance || model == null || !model.isMaintenance()) {
                return chip.id
            }
        }
        return -1
    }

    /**
     * Locked only when the model is premium and the user is not.
     */
    fun isLocked(model: StreamingModel): Boolean {
        if (model.premium) {
            if (!preferenceManager.isPremium()) {
                return true
            }
        }
        return false
    }

    /** Moves D-pad focus to the neighbouring filter chip in the same row, or wraps to the next/previous row. */
    fun moveChipFocusHorizontally(view: View, forward: Boolean) {
        val group = binding.chipGroupFilter
        val target: View?
        if (group.childCount > 1 && view.width > 0) {
            // Chips count as the same row when their tops differ by at most 45% of the chip
            // height, but at least 8dp. Example: a 76px chip at density 2 gives 34px, which is
            // above the 16px floor.
            var tolerance = (view.height * 0.45f).toInt()
            val minTolerance = dp(8)
            if (tolerance < minTolerance) {
                tolerance = minTolerance
            }
            val top = view.top
            val sameRow = (0 until group.childCount).map { group.getChildAt(it) }.filter { child ->
                child !== view && child.visibility == View.VISIBLE && child.isFocusable &&
                    abs(child.top - top) <= tolerance &&
                    (if (forward) child.left > view.left else child.left < view.left)
            }
            // Goes to the nearest chip in the travel direction within the row. At a row end it
            // jumps to the first chip (forward) or last chip (backward) of the adjacent row. With
            // no adjacent row, focus does not move.
            target = if (sameRow.isNotEmpty()) {
                if (forward) sameRow.minByOrNull { it.left } else sameRow.maxByOrNull { it.left }
            } else {
                val otherRows = (0 until group.childCount).map { group.getChildAt(it) }.filter { child ->
                    child !== view && child.visibility == View.VISIBLE && child.isFocusable &&
                        (if (forward) child.top > top + tolerance else child.top < top - tolerance)
                }
                if (otherRows.isEmpty()) {
                    null
                } else {
                    val rowTop = if (forward) otherRows.minOf { it.top } else otherRows.maxOf { it.top }
                    val row = otherRows.filter { abs(it.top - rowTop) <= tolerance }
                    if (forward) row.minByOrNull { it.left } else row.maxByOrNull { it.left }
                }
            }
        } else {
            target = null
        }
        if (target != null) {
            blockResultsFocus(true)
            showChrome(true, false)
            scrollChipIntoView(target)
            // When the focus request fails, a retry is posted for after the scroll.
            if (!target.requestFocus()) {
                binding.scrollChips.post(ViewTask(target, 9))
                return
            }
        }
    }

    /**
     * A null or blank message hides the notice line.
     */
    fun showSourceNotice(message: String?) {
        binding.tvSearchSourceNotice.text = message ?: ""
        binding.tvSearchSourceNotice.visibility =
            if (message != null && !message.isBlank()) View.VISIBLE else View.GONE
    }

    /** Moves D-pad focus to the closest chip in the row above or below, leaving the chip group at its edges. */
    fun moveChipFocusVertically(view: View, down: Boolean) {
        val group = binding.chipGroupFilter
        val target: View?
        if (group.childCount > 1 && view.height > 0) {
            var tolerance = (view.height * 0.45f).toInt()
            val minTolerance = dp(8)
            if (tolerance < minTolerance) {
                tolerance = minTolerance
            }
            // Picks the chip in the adjacent row whose horizontal centre is nearest to this chip's
            // centre.
            val centerX = view.width / 2 + view.left
            val top = view.top
            val candidates = (0 until group.childCount).map { group.getChildAt(it) }.filter { child ->
                child !== view && child.visibility == View.VISIBLE &&
                    (if (down) child.top > top + tolerance else child.top < top - tolerance)
            }
            target = if (candidates.isEmpty()) {
                null
            } else {
                val rowTop = if (down) candidates.minOf { it.top } else candidates.maxOf { it.top }
                val row = candidates.filter { abs(it.top - rowTop) <= tolerance }
                row.minByOrNull { abs(it.width / 2 + it.left - centerX) }
            }
        } else {
            target = null
        }
        if (target != null) {
            blockResultsFocus(true)
            showChrome(true, false)
            scrollChipIntoView(target)
            target.requestFocus()
            return
        }
        // Down from the bottom row enters the results only when they are shown and non-empty;
        // otherwise focus stays put. Up from the top row goes to the content-type tabs if shown,
        // else to the search field.
        if (down) {
            if (binding.rvSearchResults.visibility == View.VISIBLE && visibleResults.isNotEmpty()) {
                blockResultsFocus(false)
                binding.rvSearchResults.post(SearchRunnable(this, 18))
                return
            }
            return
        }
        if (isContentTypeTabsVisible()) {
            focusSelectedContentTypeTab()
            return
        }
        focusSearchInput(false)
    }

    /**
     * Colours for the recent-searches clear chip; the thicker white stroke appears only when it is
     * focused on TV.
     */
    fun styleClearChip(chip: Chip, focused: Boolean) {
        val background = if (focused) clearChipFocusedBackgroundColor else clearChipBackgroundColor
        val stroke = if (focused && isTvMode()) {
            ContextCompat.getColor(this, R.color.text_high_emphasis)
        } else {
            clearChipContentColor
        }
        val textColor = if (focused) {
            ContextCompat.getColor(this, R.color.text_high_emphasis)
        } else {
            clearChipContentColor
        }
        chip.setChipBackgroundColor(ColorStateList.valueOf(background))
        chip.setChipStrokeColor(ColorStateList.valueOf(stroke))
        val strokeWidth = if (focused && isTvMode()) {
            resources.displayMetrics.density * 2.2f
        } else {
            resources.displayMetrics.density * 1.1f
        }
        chip.setChipStrokeWidth(strokeWidth)
        chip.setChipIconTint(ColorStateList.valueOf(clearChipContentColor))
        chip.setTextColor(textColor)
    }

    /**
     * The recent shell is forced visible first, because a chip inside a GONE parent cannot take
     * focus. If the first chip refuses, one retry is posted after 32ms. With no recent chips,
     * focus goes to the filter chips.
     */
    fun focusRecentSearches() {
        updateRecentSearchVisibility(true)
        if (binding.chipGroupRecentSearches.childCount <= 0) {
            binding.chipGroupFilter.requestFocus()
            return
        }
        val chip = binding.chipGroupRecentSearches.getChildAt(0) as? Chip
        if (chip != null) {
            binding.scrollRecentSearches.smoothScrollTo(0, 0)
            if (!chip.requestFocus()) {
                binding.scrollRecentSearches.postDelayed(ChipFocusRunnable(chip, 0), 32L)
                return
            }
            return
        }
        binding.chipGroupRecentSearches.requestFocus()
    }

    /**
     * The when branches are ordered by priority, so maintenance colours win over checked, and a
     * focused stroke wins over both. Focus counts only in TV mode.
     */
    fun styleFilterChip(chip: Chip, checked: Boolean, maintenance: Boolean, locked: Boolean) {
        val focused = preferenceManager.getDeviceMode() == "tv" && chip.hasFocus()
        val background = when {
            maintenance && checked -> ContextCompat.getColor(this, R.color.warning_accent_soft)
            maintenance -> Color.parseColor("#2B1A12")
            checked -> ContextCompat.getColor(this, R.color.secondary_accent)
            else -> ContextCompat.getColor(this, R.color.bg_surface)
        }
        val stroke = when {
            focused && checked -> ContextCompat.getColor(this, R.color.text_high_emphasis)
            focused && maintenance -> ContextCompat.getColor(this, R.color.text_high_emphasis)
            focused -> ContextCompat.getColor(this, R.color.secondary_accent)
            maintenance -> ContextCompat.getColor(this, R.color.warning_accent)
            checked -> ContextCompat.getColor(this, R.color.secondary_accent)
            else -> ContextCompat.getColor(this, R.color.bg_surface_variant)
        }
        val contentColor = when {
            focused && maintenance -> ContextCompat.getColor(this, R.color.warning_accent)
            maintenance && checked -> ContextCompat.getColor(this, R.color.warning_accent)
            maintenance -> ContextCompat.getColor(this, R.color.warning_accent)
            checked -> ContextCompat.getColor(this, android.R.color.white)
            else -> ContextCompat.getColor(this, R.color.text_medium_emphasis)
        }
        chip.setChipBackgroundColor(ColorStateList.valueOf(background))
        chip.setChipStrokeColor(ColorStateList.valueOf(stroke))
        val strokeWidth = if (focused) {
            resources.displayMetrics.density * 2.6f
        } else {
            resources.displayMetrics.density * 1.2f
        }
        chip.setChipStrokeWidth(strokeWidth)
        // TV hides chip and close icons, so a locked chip gets its lock as an ImageSpan after the
        // base label. The base label tag is what lets unlocking restore plain text.
        if (isTvMode()) {
            chip.setCloseIconVisible(false)
            chip.setChipIconVisible(false)
            val baseLabel = chip.getTag(R.id.tag_search_chip_base_label) as? CharSequence
            if (baseLabel != null) {
                if (!locked) {
                    if (chip.text != baseLabel) {
                        chip.text = baseLabel
                    }
                } else {
                    val drawable = ContextCompat.getDrawable(this, R.drawable.ic_lock)?.mutate()
                    if (drawable != null) {
                        val icon = DrawableCompat.wrap(drawable)
                        DrawableCompat.setTint(icon, contentColor)
                        // The lock is drawn at 60% of its intrinsic size, but at least 8dp on each
                        // side, and tinted with the label colour.
                        val scaledWidth = (icon.intrinsicWidth * 0.6f).toInt()
                        val minWidth = dp(8)
                        val width = if (scaledWidth < minWidth) minWidth else scaledWidth
                        val scaledHeight = (icon.intrinsicHeight * 0.6f).toInt()
                        val minHeight = dp(8)
                        icon.setBounds(0, 0, width, if (scaledHeight < minHeight) minHeight else scaledHeight)
                        val text = SpannableStringBuilder(baseLabel).append(" ")
                        val start = text.length
                        // U+FFFC is the object replacement character, the placeholder that the
                        // ImageSpan draws over.
                        text.append("\uFFFC")
                        text.setSpan(
                            ImageSpan(icon, ImageSpan.ALIGN_BOTTOM),
                            start,
                            start + 1,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        chip.text = text
                    }
                }
            }
        } else {
            // Touch mode clears compound drawables and shows the lock as the tinted close icon.
            chip.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
            chip.compoundDrawablePadding = 0
            chip.setChipIconVisible(false)
            chip.setCloseIconVisible(locked)
            chip.setCloseIconTint(ColorStateList.valueOf(contentColor))
        }
        chip.setTextColor(contentColor)
    }

    /**
     * Up target from the search area: tabs when they are shown, otherwise the filter chips.
     */
    fun focusContentTypeOrChips() {
        if (isContentTypeTabsVisible()) {
            focusSelectedContentTypeTab()
            return
        }
        focusFilterChips()
    }

    fun styleRecentChip(chip: Chip, focused: Boolean) {
        val background = if (focused) {
            ContextCompat.getColor(this, R.color.bg_surface)
        } else {
            ContextCompat.getColor(this, R.color.bg_surface_variant)
        }
        val stroke = if (focused && isTvMode()) {
            ContextCompat.getColor(this, R.color.secondary_accent)
        } else {
            ContextCompat.getColor(this, R.color.bg_surface_variant)
        }
        val textColor = if (focused) {
            ContextCompat.getColor(this, R.color.text_high_emphasis)
        } else {
            ContextCompat.getColor(this, R.color.text_medium_emphasis)
        }
        chip.setChipBackgroundColor(ColorStateList.valueOf(background))
        chip.setChipStrokeColor(ColorStateList.valueOf(stroke))
        val strokeWidth = if (focused && isTvMode()) {
            resources.displayMetrics.density * 2.2f
        } else {
            resources.displayMetrics.density * 1.1f
        }
        chip.setChipStrokeWidth(strokeWidth)
        chip.setChipIconTint(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.text_low_emphasis)))
        chip.setTextColor(textColor)
    }

    /**
     * The index is clamped to the tab range, so 5 with two tabs focuses tab 1. Without a custom
     * view, the TabLayout itself is focused, and a refused request is retried once after 32ms.
     */
    fun focusContentTypeTab(index: Int) {
        if (!isContentTypeTabsVisible()) {
            focusFilterChips()
            return
        }
        val tabs = binding.tabSearchContentTypeLayout
        val tab = tabs.getTabAt(index.coerceIn(0, tabs.tabCount - 1))
        val target: View = tab?.customView ?: binding.tabSearchContentTypeLayout
        blockResultsFocus(true)
        showChrome(true, false)
        if (!target.requestFocus()) {
            binding.tabSearchContentTypeLayout.postDelayed(ViewTask(target, 8), 32L)
            return
        }
    }

    /**
     * Passing null makes visibility follow focus: shown while the search input or the recent shell
     * holds it. With no recent queries, the shell is always hidden.
     */
    fun updateRecentSearchVisibility(show: Boolean?) {
        val visible = if (recentQueries.isNotEmpty()) {
            show ?: (hasFocusWithin(binding.layoutSearchInputShell) ||
                hasFocusWithin(binding.layoutRecentSearchShell))
        } else {
            false
        }
        binding.layoutRecentSearchShell.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Shows the chrome and blocks the grid before asking for focus. If the EditText refuses, the
     * SearchView is focused and a retry is posted after 32ms.
     */
    fun focusSearchInput(showRecent: Boolean) {
        val input = binding.searchView.findViewById<EditText>(R.id.search_src_text)
        blockResultsFocus(true)
        showChrome(true, false)
        updateRecentSearchVisibility(showRecent)
        updateSearchInputStroke(true)
        if (input != null && input.requestFocus()) {
            return
        }
        binding.searchView.requestFocus()
        binding.layoutSearchChrome.postDelayed(FocusRetryRunnable(input, 17, this), 32L)
    }

    /**
     * Null means read focus from the views. The accent 2dp stroke appears only on TV; touch mode
     * keeps the plain 1dp stroke.
     */
    fun updateSearchInputStroke(focused: Boolean?) {
        val inputFocused = focused ?: hasFocusWithin(binding.layoutSearchInputShell)
        val hasFocus = inputFocused || hasFocusWithin(binding.searchView)
        val highlighted = isTvMode() && hasFocus
        binding.layoutSearchInputShell.setStrokeColor(
            if (highlighted) {
                ContextCompat.getColor(this, R.color.secondary_accent)
            } else {
                ContextCompat.getColor(this, R.color.bg_surface_variant)
            }
        )
        binding.layoutSearchInputShell.strokeWidth = if (highlighted) dp(2) else dp(1)
    }

    /**
     * Posted so the chip row has laid out before focus is requested.
     */
    fun focusFilterChips() {
        binding.scrollChips.post(SearchRunnable(this, 2))
    }

    /**
     * TV only. Chrome stays visible when focus is inside it, when results are empty, or when the
     * grid is at its top; it hides once a visible grid has scrolled down.
     */
    fun updateChromeForResults(empty: Boolean) {
        if (!isTvMode() || resultsFocusBlocked && !empty) {
            return
        }
        if (hasFocusWithin(binding.layoutSearchChrome)) {
            showChrome(true, false)
            return
        }
        val visible = if (!empty) {
            if (binding.rvSearchResults.canScrollVertically(-1)) {
                binding.rvSearchResults.visibility != View.VISIBLE
            } else {
                true
            }
        } else {
            true
        }
        showChrome(visible, true)
    }

    /**
     * Prefers the tab the TabLayout marks as selected, then the index of selectedContentType, then
     * 0.
     */
    fun focusSelectedContentTypeTab() {
        val selected = binding.tabSearchContentTypeLayout.selectedTabPosition
        val index = if (selected >= 0) {
            selected
        } else {
            contentTypes.indexOf(selectedContentType).takeIf { it >= 0 } ?: 0
        }
        focusContentTypeTab(index)
    }

    /**
     * The count shown is enabled providers of the current type, not counting "all". The handle and
     * its shell stay visible when only "all" is available.
     */
    fun updateDrawerHandle() {
        if (isTvMode()) {
            return
        }
        val shell = binding.layoutSearchMobileSourceShortcutsShell
        val handle = binding.btnSearchSourceDrawerHandle
        val countView = binding.tvSearchSourceDrawerCount
        val icon = binding.ivSearchSourceDrawerHandle
        val size = filterCurrentProviders().size
        val hasSources = size > 0 || isSearchAllEnabledForType()
        shell.visibility = if (hasSources) View.VISIBLE else View.GONE
        handle.visibility = if (hasSources) View.VISIBLE else View.GONE
        if (hasSources) {
            countView.text = size.toString()
            icon.setImageResource(
                if (sourceDrawerOpen) R.drawable.ic_chevron_left else R.drawable.ic_chevron_right
            )
            handle.setCardBackgroundColor(Color.parseColor(if (sourceDrawerOpen) "#183246" else "#121A23"))
            handle.setStrokeColor(Color.parseColor(if (sourceDrawerOpen) "#3B90B8" else "#2F455B"))
            val color = ContextCompat.getColor(
                this,
                if (sourceDrawerOpen) R.color.text_high_emphasis else R.color.text_medium_emphasis
            )
            countView.setTextColor(color)
            icon.setColorFilter(color)
        }
    }

    /** Handles the TV back key by stepping focus back towards the search chrome. */
    fun handleTvBack(): Boolean {
        // BACK is handled only when the chrome is hidden or focus is in the results, the search
        // input or the recent searches. From the input it leaves the input, from the recent
        // searches it goes to the chips, and from the results it returns focus to the chrome.
        if (isTvMode()) {
            val chromeHidden = binding.layoutSearchChrome.visibility != View.VISIBLE
            val resultsFocused = hasFocusWithin(binding.rvSearchResults)
            val inputFocused = hasFocusWithin(binding.layoutSearchInputShell) ||
                hasFocusWithin(binding.layoutRecentSearchShell)
            if (chromeHidden || resultsFocused || inputFocused) {
                if (hasFocusWithin(binding.layoutSearchInputShell)) {
                    leaveSearchInput()
                    return true
                }
                if (hasFocusWithin(binding.layoutRecentSearchShell)) {
                    blockResultsFocus(true)
                    showChrome(true, false)
                    hideKeyboard()
                    updateRecentSearchVisibility(false)
                    focusFilterChips()
                    return true
                }
                // The flag is set before focus is cleared, so focus-change callbacks that run
                // during clearFocus already see the grid as blocked.
                resultsFocusBlocked = true
                currentFocus?.clearFocus()
                binding.rvSearchResults.clearFocus()
                hideKeyboard()
                blockResultsFocus(true)
                showChrome(true, false)
                binding.layoutSearchChrome.post(SearchRunnable(this, 14))
                return true
            }
        }
        return false
    }

    /**
     * Writes explicit D-pad next-focus ids. From the input, down leads to the first recent chip if
     * any, else to the selected tab or the chip group. Recent chips lead down to the same target,
     * and tabs lead down to the chip group.
     */
    fun updateTvFocusOrder() {
        if (!isTvMode()) {
            return
        }
        val input = binding.searchView.findViewById<EditText>(R.id.search_src_text) ?: return
        val belowInputId = if (isContentTypeTabsVisible()) {
            val selected = binding.tabSearchContentTypeLayout.selectedTabPosition
            val index = if (selected >= 0) selected else 0
            binding.tabSearchContentTypeLayout.getTabAt(index)?.customView?.id
                ?: binding.tabSearchContentTypeLayout.id
        } else {
            binding.chipGroupFilter.id
        }
        val queries = recentQueries
        val inputDownId = if (queries.isNotEmpty() && binding.chipGroupRecentSearches.childCount > 0) {
            binding.chipGroupRecentSearches.getChildAt(0)?.id ?: belowInputId
        } else {
            belowInputId
        }
        input.nextFocusDownId = inputDownId
        binding.chipGroupRecentSearches.nextFocusUpId = input.id
        // The group's up target is the tabs when shown, else the input; each chip below gets a
        // more specific target that also prefers the recent chips.
        binding.chipGroupFilter.nextFocusUpId = if (isContentTypeTabsVisible()) belowInputId else input.id
        val recentCount = binding.chipGroupRecentSearches.childCount
        for (index in 0 until recentCount) {
            val child = binding.chipGroupRecentSearches.getChildAt(index)
            child.nextFocusUpId = input.id
            child.nextFocusDownId = belowInputId
        }
        val tabCount = binding.tabSearchContentTypeLayout.tabCount
        for (index in 0 until tabCount) {
            val tabView = binding.tabSearchContentTypeLayout.getTabAt(index)?.customView ?: continue
            tabView.nextFocusUpId = if (queries.isNotEmpty() && binding.chipGroupRecentSearches.childCount > 0) {
                binding.chipGroupRecentSearches.getChildAt(0)?.id ?: input.id
            } else {
                input.id
            }
            tabView.nextFocusDownId = binding.chipGroupFilter.id
        }
        val chipCount = binding.chipGroupFilter.childCount
        for (index in 0 until chipCount) {
            val child = binding.chipGroupFilter.getChildAt(index)
            child.nextFocusUpId = if (isContentTypeTabsVisible()) {
                belowInputId
            } else if (queries.isNotEmpty() && binding.chipGroupRecentSearches.childCount > 0) {
                binding.chipGroupRecentSearches.getChildAt(0)?.id ?: input.id
            } else {
                input.id
            }
        }
    }

    fun hasChipInGroup(id: Int): Boolean {
        if (id != -1) {
            if (binding.chipGroupFilter.findViewById<View>(id) != null) {
                return true
            }
        }
        return false
    }

    /**
     * 46% of the screen width, kept between 400dp and 520dp. Example: 1920px at density 2 gives
     * 883px, inside the 800–1040px range.
     */
    fun updateTvDrawerWidth() {
        if (!isTvMode()) {
            return
        }
        val drawer = binding.cardTvSearchSourceDrawer
        var width = (resources.displayMetrics.widthPixels * 0.46f).toInt()
        val minWidth = dp(400)
        if (width < minWidth) {
            width = minWidth
        }
        val maxWidth = dp(520)
        val params = drawer.layoutParams
        params.width = if (width > maxWidth) maxWidth else width
        drawer.layoutParams = params
    }

    fun finishSearchInput(moveFocus: Boolean) {
        val input = binding.searchView.findViewById<EditText>(R.id.search_src_text)
        if (moveFocus) {
            hideKeyboard()
            focusContentTypeOrChips()
        } else {
            hideKeyboard()
        }
        binding.layoutSearchChrome.post(SearchRunnable(this, 12))
    }

    /**
     * Walks from the focused view up its parent chain, so true means view is the focused view or
     * one of its ancestors.
     */
    fun hasFocusWithin(view: View): Boolean {
        var current: View? = currentFocus
        while (current != null) {
            if (current === view) {
                return true
            }
            current = current.parent as? View
        }
        return false
    }

    /**
     * All three conditions are needed: the shell and the TabLayout visible and at least one tab.
     */
    fun isContentTypeTabsVisible(): Boolean {
        if (binding.cardSearchContentTypeShell.visibility == View.VISIBLE) {
            if (binding.tabSearchContentTypeLayout.visibility == View.VISIBLE) {
                if (binding.tabSearchContentTypeLayout.tabCount > 0) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * TV BACK with the drawer open: key-down closes it, and key-up is then swallowed via
     * backKeyConsumed, so the key is not handled again by the dispatcher's back callbacks.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (isTvMode() && event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (sourceDrawerOpen) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    setDrawerOpen(false)
                    backKeyConsumed = true
                    return true
                }
                if (event.action == KeyEvent.ACTION_UP && backKeyConsumed) {
                    backKeyConsumed = false
                    return true
                }
            }
            if (event.action == KeyEvent.ACTION_UP && backKeyConsumed) {
                backKeyConsumed = false
                return true
            }
            // Only key-down goes to handleTvBack; when it is handled, the matching key-up is
            // swallowed above.
            if (event.action == KeyEvent.ACTION_DOWN && handleTvBack()) {
                backKeyConsumed = true
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * False while the catalog is null or has no setting for the current type.
     */
    fun isSearchAllEnabledForType(): Boolean {
        return catalog?.isSearchAllEnabledFor(selectedContentType?.key) == true
    }

    /**
     * The "all" entry counts as selected for any all-key on touch, but on TV only when the key's
     * type equals the selected tab. Model entries compare the current key with the model id,
     * ignoring case.
     */
    fun isSourceItemSelected(item: SourceItem): Boolean {
        val key = currentSourceKey()
        if (item.isAll) {
            if (isAllSourcesKey(key) && (!isTvMode() || contentTypeForKey(key) == selectedContentType)) {
                return true
            }
        } else {
            val model = item.model
            if (model != null) {
                return key.equals(model.id, ignoreCase = true)
            }
        }
        return false
    }

    fun isTvMode(): Boolean {
        return preferenceManager.getDeviceMode() == "tv"
    }

    /**
     * Page 1 cancels the previous job so results of an old query cannot arrive after a new one.
     * Later pages only replace the reference without cancelling.
     */
    fun loadSearch(page: Int, query: String) {
        if (page == 1) {
            searchJob?.cancel()
        }
        searchJob = lifecycleScope.launch(block = SearchPageLoader(this, page, query))
    }

    /**
     * Measures with a fresh paint at the given sp size and rounds up, so a 101.2px string counts
     * as 102px.
     */
    fun measureText(text: String, sizeSp: Float, bold: Boolean): Int {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.textSize = sizeSp * resources.displayMetrics.scaledDensity
        paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        return ceil(paint.measureText(text).toDouble()).toInt()
    }

    /**
     * With recent queries, focus goes to the recent chips; otherwise the recent shell is hidden
     * and focus goes to the tabs or chips.
     */
    fun leaveSearchInput() {
        blockResultsFocus(true)
        showChrome(true, false)
        hideKeyboard()
        if (recentQueries.isNotEmpty()) {
            updateRecentSearchVisibility(true)
            focusRecentSearches()
            return
        }
        updateRecentSearchVisibility(false)
        focusContentTypeOrChips()
    }

    /**
     * Blank queries are ignored. The stored list starts with this query, removes earlier entries
     * equal to it ignoring case, and keeps at most ten.
     */
    fun submitQuery(query: String) {
        val trimmed = query.trim()
        if (trimmed.isEmpty()) {
            return
        }
        val prefs = preferenceManager
        val normalized = trimmed.trim()
        if (normalized.isNotEmpty()) {
            // Newest query first, followed by up to nine earlier distinct queries.
            val queries = arrayListOf(normalized)
            // Example: stored [b, A, c] and a new query "a" give [a, b, c].
            val others = prefs.getRecentSearchQueries().filter { !it.equals(normalized, ignoreCase = true) }
            for (previous in others.take(9)) {
                queries.add(previous)
            }
            // Written straight to the shared preferences joined by U+001F, the unit separator
            // control character; bindRecentSearches then reloads the list through
            // preferenceManager.
            prefs.prefs.edit().putString("recent_search_queries", queries.joinToString("\u001f")).apply()
        }
        bindRecentSearches()
        // All paging state and results are cleared before page 1 loads, so nothing from the
        // previous query mixes into the new one.
        loadedResults.clear()
        finishedSources.clear()
        loadedPages.clear()
        searchResults.clear()
        resultsAdapter.setItems(emptyList())
        binding.rvSearchResults.visibility = View.GONE
        updateRecentSearchVisibility(false)
        if (isTvMode()) {
            showChrome(true, false)
        }
        loadSearch(1, trimmed)
    }

    /**
     * Stores the display name, not the id; findBestMatch and matchesQuery accept either, so both
     * still resolve it.
     */
    fun rememberSource(model: StreamingModel) {
        preferenceManager.setLastSource(model.name)
        val contentType = selectedContentType
        if (contentType != null) {
            preferenceManager.addRecentSource(contentType.key, model.name)
            return
        }
    }

    /**
     * Tabs are rebuilt only when the ordered key list changes, so repeated calls keep the existing
     * tab views and their focus. New tabs are added unselected, and selection is left to the
     * caller.
     */
    fun bindContentTypeTabs(types: List<ContentType>) {
        val tabs = binding.tabSearchContentTypeLayout
        val currentKeys = (0 until tabs.tabCount).mapNotNull { tabs.getTabAt(it)?.tag as? String }
        val newKeys = types.map { it.key }
        if (currentKeys != newKeys) {
            tabs.removeAllTabs()
            types.forEachIndexed { index, type ->
                val tab = tabs.newTab()
                val view = layoutInflater.inflate(R.layout.item_home_content_type_tab, tabs, false)
                val label = view.findViewById<TextView>(R.id.tv_home_content_type_label)
                label.text = type.label
                val icon = view.findViewById<ImageView>(R.id.iv_home_content_type_icon)
                icon.setImageResource(
                    when (type) {
                        ContentType.SHORT_DRAMA -> R.drawable.ic_content_type_short_drama
                        ContentType.MOVIE_SERIES -> R.drawable.ic_content_type_movie_series
                    }
                )
                // Tab views use the 0x200000 id range so they cannot collide with filter chips,
                // and updateTvFocusOrder can point at them.
                view.id = chipIdFor(0x200000, type.key)
                view.isSaveEnabled = false
                view.isSaveFromParentEnabled = false
                if (isTvMode()) {
                    view.isFocusable = true
                    view.isFocusableInTouchMode = false
                    view.isClickable = true
                    // On TV, clicking or pressing OK on the custom view selects its tab, and the
                    // key listener receives the tab's index and the full type list.
                    view.setOnClickListener { tab.select() }
                    view.onFocusChangeListener = GroupFocusListener(this, 2)
                    view.setOnKeyListener(ContentTypeTabKeyListener(index, tabs, types, this))
                }
                tab.setCustomView(view)
                tab.setTag(type.key)
                tabs.addTab(tab, false)
            }
        }
    }

    /**
     * Rebuilds the chip row for every current provider, with no TV cap and no typed all-key; the
     * "all" chip uses the plain "all" key.
     */
    fun rebuildFilterChips() {
        val providers = filterCurrentProviders()
        val allEnabled = isSearchAllEnabledForType()
        searchAllEnabled = allEnabled
        chipModels.clear()
        allChipId = -1
        lastCheckedChipId = -1
        binding.chipGroupFilter.removeAllViews()
        if (allEnabled) {
            val chip = createFilterChip("Semua", "all", null)
            allChipId = chip.id
            binding.chipGroupFilter.addView(chip)
            chipModels[chip.id] = null
        }
        for (model in providers) {
            val chip = createFilterChip(model.name, model.id, model)
            binding.chipGroupFilter.addView(chip)
            chipModels[chip.id] = model
        }
        // The initial chip is checked with the programmatic flag raised, then kept as
        // lastCheckedChipId so currentChipId has a fallback.
        val initialChipId = resolveInitialChipId(providers, allEnabled)
        if (initialChipId != -1) {
            isCheckingProgrammatically = true
            binding.chipGroupFilter.check(initialChipId)
            isCheckingProgrammatically = false
            lastCheckedChipId = initialChipId
        }
        refreshFilterChipStyles()
        bindSourceShortcuts()
        updateDrawerWidth()
        // A closed, hidden drawer needs only its handle updated; otherwise the drawer contents are
        // rebuilt.
        if (!sourceDrawerOpen) {
            if (binding.cardSearchSourceDrawer.visibility != View.VISIBLE) {
                updateDrawerHandle()
                return
            }
        }
        refreshSourceDrawer()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only touch mode reflows columns on rotation or resize; the TV grid keeps its fixed span.
        if (preferenceManager.getDeviceMode() != "tv") {
            updateResultSpanCount(visibleResults)
        }
    }

    /**
     * Order matters: preferences first (for the mode), then the binding, then listeners. The
     * catalog coroutine is launched before the grid is configured.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferenceManager = PreferenceManager(this)
        binding = ActivitySearchBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val tv = preferenceManager.getDeviceMode() == "tv"
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        binding.toolbar.navigationIcon?.setTint(ContextCompat.getColor(this, R.color.text_high_emphasis))
        binding.toolbar.setNavigationOnClickListener(SearchClickListener(this, 0))
        binding.searchView.setOnQueryTextListener(SearchQueryListener(this, tv))
        binding.searchView.findViewById<View>(R.id.search_plate)?.setBackgroundColor(Color.TRANSPARENT)
        binding.searchView.findViewById<View>(R.id.submit_area)?.setBackgroundColor(Color.TRANSPARENT)
        val input = binding.searchView.findViewById<EditText>(R.id.search_src_text)
        // The SearchView's inner EditText may have no id; one is generated so next-focus ids can
        // point at it.
        if (input != null && input.id == View.NO_ID) {
            input.id = View.generateViewId()
        }
        input?.setTextColor(ContextCompat.getColor(this, R.color.text_high_emphasis))
        input?.setHintTextColor(ContextCompat.getColor(this, R.color.text_low_emphasis))
        binding.searchView.findViewById<View>(R.id.search_button)?.background = null
        binding.searchView.findViewById<ImageView>(R.id.search_button)
            ?.setColorFilter(ContextCompat.getColor(this, R.color.text_medium_emphasis))
        binding.searchView.findViewById<ImageView>(R.id.search_close_btn)
            ?.setColorFilter(ContextCompat.getColor(this, R.color.text_medium_emphasis))
        updateSearchInputStroke(null)
        input?.onFocusChangeListener = SearchInputFocusListener(this, tv)
        binding.searchView.setOnClickListener(SearchClickListener(this, 1))
        binding.layoutSearchInputShell.setOnClickListener(ActivityClickListener(this, 16, input))
        if (tv && input != null) {
            input.setOnKeyListener(SearchKeyListener(this, 1))
        }
        binding.chipGroupFilter.setOnCheckedStateChangeListener(FilterCheckedListener(this, tv))
        if (tv) {
            binding.chipGroupRecentSearches.onFocusChangeListener = GroupFocusListener(this, 0)
            binding.chipGroupFilter.onFocusChangeListener = GroupFocusListener(this, 1)
        }
        // Launched in lifecycleScope, so it is cancelled when the activity is destroyed.
        lifecycleScope.launch(block = CatalogLoader(this, tv))

        val metrics = resources.displayMetrics
        val widthDp = metrics.widthPixels / metrics.density
        val tvMode = isTvMode()
        // TV uses a fixed 7 columns. Touch repeats the updateResultSpanCount rule; at this point
        // visibleResults is still empty, so no landscape reduction applies.
        val spanCount = if (tvMode) {
            7
        } else {
            val hasLandscape = visibleResults.any { it.coverIsLandscape }
            var span = (widthDp / 120f).toInt()
            if (span < 3) {
                span = 3
            }
            if (hasLandscape) {
                val reduction = span / 3
                span -= if (reduction < 1) 1 else reduction
                if (span < 2) {
                    span = 2
                }
            }
            span
        }
        val manager: GridLayoutManager = if (tvMode) {
            TvGridLayoutManager(this, spanCount)
        } else {
            GridLayoutManager(this, spanCount)
        }
        val results = binding.rvSearchResults
        results.layoutManager = manager
        results.adapter = resultsAdapter
        if (tvMode) {
            // On TV, children are not clipped, so focused items scaled up by their animators can
            // draw past the grid bounds.
            results.clipChildren = false
            results.clipToPadding = false
        }
        results.addOnScrollListener(ResultsScrollListener(manager, this, tvMode))
        if (isTvMode()) {
            binding.toolbar.updateLayoutParams<ConstraintLayout.LayoutParams> {
                marginStart = dp(4)
                topMargin = dp(8)
            }
            binding.layoutSearchInputShell.updateLayoutParams<ConstraintLayout.LayoutParams> {
                marginStart = dp(4)
                marginEnd = dp(10)
                topMargin = dp(8)
            }
            binding.layoutRecentSearchShell.updateLayoutParams<LinearLayout.LayoutParams> {
                marginStart = dp(10)
                marginEnd = dp(10)
                topMargin = dp(8)
            }
            (binding.layoutRecentSearchShell.getChildAt(0) as? LinearLayout)
                ?.setPadding(dp(10), dp(10), dp(10), dp(10))
            binding.layoutFilterShell.updateLayoutParams<LinearLayout.LayoutParams> {
                marginStart = dp(10)
                marginEnd = dp(10)
                topMargin = dp(8)
            }
            (binding.layoutFilterShell.getChildAt(0) as? LinearLayout)
                ?.setPadding(dp(10), dp(10), dp(10), dp(10))
            binding.chipGroupFilter.chipSpacingHorizontal = dp(6)
            binding.chipGroupFilter.chipSpacingVertical = dp(6)
            binding.scrollChips.isFillViewport = true
            binding.scrollChips.overScrollMode = View.OVER_SCROLL_NEVER
            binding.chipGroupFilter.updateLayoutParams<ViewGroup.LayoutParams> {
                width = ViewGroup.LayoutParams.MATCH_PARENT
            }
            binding.scrollChips.addOnLayoutChangeListener(SearchLayoutChangeListener(this, 0))
            binding.chipGroupRecentSearches.chipSpacingHorizontal = dp(6)
            binding.chipGroupRecentSearches.chipSpacingVertical = dp(6)
            binding.rvSearchResults.setPadding(dp(6), 0, dp(6), dp(8))
            // The TV back callback is registered before the drawer callback.
            // OnBackPressedDispatcher tries the most recently added enabled callback first, so the
            // drawer callback wins while setDrawerOpen keeps it enabled.
            onBackPressedDispatcher.addCallback(this, SearchBackCallback(this, 1))
        }
        if (isTvMode()) {
            ViewCompat.setOnApplyWindowInsetsListener(binding.root, SearchInsetsListener(this))
        }
        binding.tabSearchContentTypeLayout.addOnTabSelectedListener(ContentTypeTabListener(2, this))
        val backCallback = SearchBackCallback(this, 0)
        onBackPressedDispatcher.addCallback(this, backCallback)
        drawerBackCallback = backCallback
        if (isTvMode()) {
            val spacing = dp(8)
            val adapter = TvSourceGridAdapter(TvSourceCallback(this, 1), TvSourceCallback(this, 2))
            tvSourceAdapter = adapter
            val grid = binding.rvTvSearchSourceDrawerGrid
            grid.adapter = adapter
            grid.layoutManager = GridLayoutManager(grid.context, 3)
            grid.clipToPadding = false
            grid.itemAnimator = null
            grid.overScrollMode = View.OVER_SCROLL_NEVER
            // Existing decorations are removed before adding spacing, so re-running this setup
            // never stacks the spacing.
            while (grid.itemDecorationCount > 0) {
                grid.removeItemDecorationAt(0)
            }
            grid.addItemDecoration(GridSpacingDecoration(spacing, 0, spacing, spacing, false))
            // On TV, tapping the scrim and the grid callbacks are the only drawer controls; the
            // touch handle is wired only in the other branch.
            binding.viewTvSearchSourceDrawerScrim.setOnClickListener(SearchClickListener(this, 6))
        } else {
            binding.btnSearchSourceDrawerHandle.setOnClickListener(SearchClickListener(this, 3))
            binding.viewSearchSourceDrawerScrim.setOnClickListener(SearchClickListener(this, 4))
            if (sourceDrawerAdapter == null) {
                sourceDrawerAdapter = SourceDrawerAdapter(this)
            }
            val drawerList = binding.rvSearchSourceDrawerList
            if (drawerList.layoutManager == null) {
                val drawerLayoutManager = LinearLayoutManager(this)
                // Prefetch, view cache and pool sizes keep drawer scrolling from inflating new
                // rows often; fixed size is allowed because the list size does not change its
                // bounds.
                drawerLayoutManager.initialPrefetchItemCount = 12
                drawerList.layoutManager = drawerLayoutManager
            }
            drawerList.adapter = sourceDrawerAdapter
            drawerList.itemAnimator = null
            drawerList.overScrollMode = View.OVER_SCROLL_NEVER
            drawerList.isNestedScrollingEnabled = false
            drawerList.setHasFixedSize(true)
            drawerList.setItemViewCacheSize(24)
            drawerList.recycledViewPool.setMaxRecycledViews(0, 32)
            if (!isTvMode()) {
                binding.layoutSearchMobileSourceShortcutsShell
                    .addOnLayoutChangeListener(SearchLayoutChangeListener(this, 1))
            }
            binding.etSearchSourceDrawerSearch.addTextChangedListener(DrawerSearchWatcher(3, this))
        }
        // Both modes hide the content-type shell and the touch source shortcuts here; touch mode
        // also hides the chip row, since it picks sources through shortcuts and the drawer.
        if (isTvMode()) {
            binding.layoutSearchMobileSourceShortcutsShell.visibility = View.GONE
            binding.cardSearchContentTypeShell.visibility = View.GONE
        } else {
            binding.scrollChips.visibility = View.GONE
            binding.cardSearchContentTypeShell.visibility = View.GONE
            binding.layoutSearchMobileSourceShortcutsShell.visibility = View.GONE
        }
        bindRecentSearches()
        // A blank extra is treated as absent. setQuery with false fills the field without
        // submitting it.
        val query = intent.getStringExtra("EXTRA_QUERY")?.trim()?.takeIf { it.isNotEmpty() }
        initialQuery = query
        if (query != null) {
            binding.searchView.setQuery(query, false)
        }
        if (isTvMode()) {
            binding.root.post(SearchRunnable(this, 0))
            return
        }
    }

    /**
     * TV-style rebuild for the selected type: chips follow buildSourceList order and the "all"
     * chip gets the typed key "all:<type key>". With no type selected, the row is simply emptied.
     */
    fun rebuildFilterChipsForType() {
        val contentType = selectedContentType
        if (contentType == null) {
            chipModels.clear()
            allChipId = -1
            lastCheckedChipId = -1
            searchAllEnabled = false
            binding.chipGroupFilter.removeAllViews()
            return
        }
        val key = contentType.key
        val providers = models.filterTo(ArrayList()) {
            preferenceManager.isSourceEnabled(it.id) && contentTypeOf(it) == contentType
        }
        chipModels.clear()
        allChipId = -1
        lastCheckedChipId = -1
        binding.chipGroupFilter.removeAllViews()
        // Unlike rebuildFilterChips, the "all" flag here is read for the type key directly.
        val allEnabled = catalog != null && catalog?.isSearchAllEnabledFor(key) == true
        searchAllEnabled = allEnabled
        val items = buildSourceList()
        // On TV the chip row is capped; the rest is reachable through the "show all" chip.
        val shownItems = if (isTvMode() && items.size > 18) {
            items.take(17) + SourceItem("show_all_sources", "Lihat semua", isShowAll = true)
        } else {
            items
        }
        for (item in shownItems) {
            val label = item.label
            val model = item.model
            // The "show all" chip is not checkable and has no chipModels entry, so it can never
            // become the current source.
            if (item.isShowAll) {
                val group = binding.chipGroupFilter
                val chip = createFilterChip("Lihat semua", "show_all_sources", null)
                chip.isCheckable = false
                chip.setOnClickListener(SearchClickListener(this, 5))
                group.addView(chip)
                continue
            }
            if (item.isAll) {
                val chip = createFilterChip(label, "all:" + key, null)
                allChipId = chip.id
                binding.chipGroupFilter.addView(chip)
                chipModels[chip.id] = null
                continue
            }
            if (model != null) {
                val chip = createFilterChip(label, model.id, model)
                binding.chipGroupFilter.addView(chip)
                chipModels[chip.id] = model
            }
        }
        // providers holds only models, so the "all" chip is still chosen through allEnabled rather
        // than the list.
        val initialChipId = resolveInitialChipId(providers, allEnabled)
        if (initialChipId != -1) {
            isCheckingProgrammatically = true
            binding.chipGroupFilter.check(initialChipId)
            isCheckingProgrammatically = false
            lastCheckedChipId = initialChipId
        }
        refreshFilterChipStyles()
        // Focus order is rewired after every rebuild because the chip views and their ids were
        // just replaced.
        updateTvFocusOrder()
        if (isTvMode()) {
            binding.scrollChips.post(SearchRunnable(this, 9))
        }
        if (sourceDrawerOpen) {
            refreshTvSourceDrawer()
        }
    }

    /**
     * Restyles every chip from its current checked state and from the model stored in chipModels,
     * not from the chip's captured model.
     */
    fun refreshFilterChipStyles() {
        val count = binding.chipGroupFilter.childCount
        for (index in 0 until count) {
            val chip = binding.chipGroupFilter.getChildAt(index) as? Chip ?: continue
            val model = chipModels[chip.id]
            val checked = chip.isChecked
            val maintenance = model != null && model.isMaintenance()
            val locked = model != null && isLocked(model)
            styleFilterChip(chip, checked, maintenance, locked)
        }
    }

    /**
     * TV tabs get a code-built pill: a horizontal gradient when selected, a dark fill when
     * focused, and transparent otherwise, with a 2dp stroke on focus. Touch tabs use a drawable
     * only when selected.
     */
    fun refreshContentTypeTabStyles() {
        val tabs = binding.tabSearchContentTypeLayout
        val selectedPosition = tabs.selectedTabPosition
        contentTypes.forEachIndexed { index, type ->
            val tabView = tabs.getTabAt(index)?.customView ?: return@forEachIndexed
            val content = tabView.findViewById<View>(R.id.layout_home_content_type_content)
            val icon = tabView.findViewById<ImageView>(R.id.iv_home_content_type_icon)
            val label = tabView.findViewById<TextView>(R.id.tv_home_content_type_label)
            val divider = tabView.findViewById<View>(R.id.view_home_content_type_divider)
            val selected = index == selectedPosition
            val focused = isTvMode() && tabView.hasFocus()
            val background: Drawable? = if (isTvMode()) {
                val drawable = GradientDrawable()
                drawable.shape = GradientDrawable.RECTANGLE
                drawable.cornerRadius = dp(24).toFloat()
                if (selected) {
                    drawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT)
                    drawable.setColors(intArrayOf(Color.parseColor("#0E7490"), Color.parseColor("#7C3AED")))
                } else {
                    drawable.setColor(Color.parseColor(if (focused) "#1C2834" else "#00000000"))
                }
                if (focused) {
                    drawable.setStroke(dp(2), Color.parseColor("#06B6D4"))
                }
                drawable
            } else {
                if (selected) ContextCompat.getDrawable(this, R.drawable.bg_content_type_segment_selected) else null
            }
            content.background = background
            val color = ContextCompat.getColor(
                this,
                if (!selected && !focused) R.color.text_medium_emphasis else R.color.text_high_emphasis
            )
            if (isTvMode()) {
                content.setPadding(dp(14), 0, dp(14), 0)
                val params = icon.layoutParams
                params.width = dp(18)
                params.height = dp(18)
                icon.layoutParams = params
                // Auto-size is turned off so the fixed 16sp TV label size is not overridden.
                TextViewCompat.setAutoSizeTextTypeWithDefaults(label, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                label.maxLines = 1
            } else {
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            }
            label.setTextColor(color)
            icon.setImageResource(
                when (type) {
                    ContentType.SHORT_DRAMA -> R.drawable.ic_content_type_short_drama
                    ContentType.MOVIE_SERIES -> R.drawable.ic_content_type_movie_series
                }
            )
            icon.setColorFilter(color)
            // Dividers sit between tabs, so the last one has none.
            divider.visibility = if (index < contentTypes.lastIndex) View.VISIBLE else View.GONE
        }
    }

    /**
     * Rebuilds all recent-search chips from preferences. A trailing clear chip is added only when
     * at least one query exists, then focus order and shell visibility are refreshed.
     */
    fun bindRecentSearches() {
        val queries = recentQueries
        queries.clear()
        queries.addAll(preferenceManager.getRecentSearchQueries())
        binding.chipGroupRecentSearches.removeAllViews()
        for (query in queries) {
            val group = binding.chipGroupRecentSearches
            val tv = isTvMode()
            val chip = Chip(this, null)
            // Generated ids are unique per rebuild; updateTvFocusOrder reads them from the current
            // children.
            chip.id = View.generateViewId()
            chip.isSaveEnabled = false
            chip.isSaveFromParentEnabled = false
            chip.text = query
            chip.isCheckable = false
            chip.isClickable = true
            chip.isFocusable = true
            chip.isFocusableInTouchMode = false
            chip.setChipMinHeight(chip.resources.displayMetrics.density * 34f)
            chip.setChipStartPadding(chip.resources.displayMetrics.density * 12f)
            chip.setChipEndPadding(chip.resources.displayMetrics.density * 12f)
            chip.setTextStartPadding(chip.resources.displayMetrics.density * 2f)
            chip.setTextEndPadding(0f)
            chip.setChipStrokeWidth(chip.resources.displayMetrics.density * 1.1f)
            chip.setShapeAppearanceModel(
                chip.shapeAppearanceModel.toBuilder()
                    .setAllCornerSizes(chip.resources.displayMetrics.density * 16f)
                    .build()
            )
            chip.stateListAnimator = AnimatorInflater.loadStateListAnimator(
                chip.context,
                if (tv) R.animator.button_focus_scale_subtle else R.animator.button_focus_scale
            )
            chip.setChipIcon(ContextCompat.getDrawable(chip.context, R.drawable.ic_nav_history))
            chip.setChipIconSize(chip.resources.displayMetrics.density * 18f)
            chip.setChipIconTint(
                ColorStateList.valueOf(ContextCompat.getColor(chip.context, R.color.text_low_emphasis))
            )
            chip.maxWidth = dp(240)
            chip.ellipsize = TextUtils.TruncateAt.END
            chip.setSingleLine(true)
            chip.setEnsureMinTouchTargetSize(false)
            // Each chip's click listener holds its own query string, so later changes to
            // recentQueries do not change what it submits.
            chip.setOnClickListener(ActivityClickListener(this, 15, query))
            chip.setOnKeyListener(SearchKeyListener(this, 0))
            chip.onFocusChangeListener = RecentChipFocusListener(this, chip, tv, 0)
            styleRecentChip(chip, false)
            group.addView(chip)
        }
        if (queries.isNotEmpty()) {
            val tv = isTvMode()
            val chip = Chip(this, null)
            chip.id = View.generateViewId()
            chip.isSaveEnabled = false
            chip.isSaveFromParentEnabled = false
            chip.text = "Hapus"
            chip.isCheckable = false
            chip.isClickable = true
            chip.isFocusable = true
            chip.isFocusableInTouchMode = false
            chip.setChipMinHeight(chip.resources.displayMetrics.density * 34f)
            chip.setChipStartPadding(chip.resources.displayMetrics.density * 12f)
            chip.setChipEndPadding(chip.resources.displayMetrics.density * 12f)
            chip.setTextStartPadding(chip.resources.displayMetrics.density * 2f)
            chip.setTextEndPadding(0f)
            chip.setChipStrokeWidth(chip.resources.displayMetrics.density * 1.1f)
            chip.setShapeAppearanceModel(
                chip.shapeAppearanceModel.toBuilder()
                    .setAllCornerSizes(chip.resources.displayMetrics.density * 16f)
                    .build()
            )
            chip.stateListAnimator = AnimatorInflater.loadStateListAnimator(
                chip.context,
                if (tv) R.animator.button_focus_scale_subtle else R.animator.button_focus_scale
            )
            chip.setChipIcon(ContextCompat.getDrawable(chip.context, R.drawable.ic_delete))
            chip.setChipIconSize(chip.resources.displayMetrics.density * 14f)
            chip.setChipIconTint(
                ColorStateList.valueOf(ContextCompat.getColor(chip.context, R.color.text_low_emphasis))
            )
            chip.setEnsureMinTouchTargetSize(false)
            chip.setOnClickListener(SearchClickListener(this, 2))
            chip.setOnKeyListener(SearchKeyListener(this, 2))
            chip.onFocusChangeListener = RecentChipFocusListener(this, chip, tv, 1)
            styleClearChip(chip, false)
            val params = ChipGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // The extra 12dp start margin sets the clear chip apart from the query chips.
            params.marginStart = dp(12)
            chip.layoutParams = params
            binding.chipGroupRecentSearches.addView(chip)
        }
        updateTvFocusOrder()
        updateRecentSearchVisibility(null)
    }

    /**
     * Touch drawer refresh; on TV it forwards to the grid drawer. A closed, hidden drawer only
     * gets its handle updated, so the list is not rebuilt while unseen.
     */
    fun refreshSourceDrawer() {
        if (isTvMode()) {
            refreshTvSourceDrawer()
            return
        }
        val drawer = binding.cardSearchSourceDrawer
        if (!sourceDrawerOpen && drawer.visibility != View.VISIBLE) {
            updateDrawerHandle()
            return
        }
        val subtitleView = binding.tvSearchSourceDrawerSubtitle
        val subtitle = StringBuilder()
        // Subtitle is the type label or "Source", plus " · N source" when N enabled providers
        // exist, e.g. "<label> · 12 source".
        subtitle.append(selectedContentType?.label ?: "Source")
        val size = filterCurrentProviders().size
        if (size > 0) {
            subtitle.append(" \u00b7 ")
            subtitle.append(size)
            subtitle.append(" source")
        }
        subtitleView.text = subtitle.toString()
        updateDrawerWidth()
        val query = sourceFilterQuery.trim()
        val items = if (isTvMode()) {
            if (selectedContentType != null) buildSourceList() else buildSourceList()
        } else {
            buildSourceList()
        }
        // The drawer's search box filters by label, id or description, ignoring case; a blank
        // filter keeps every entry.
        val filtered = items.filter { item ->
            query.isBlank() ||
                item.label.contains(query, ignoreCase = true) ||
                item.id.contains(query, ignoreCase = true) ||
                (item.model?.description ?: "").contains(query, ignoreCase = true)
        }
        // When the filter matches nothing, the empty text replaces the list.
        binding.tvSearchSourceDrawerEmpty.visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE
        binding.rvSearchSourceDrawerList.visibility = if (filtered.isNotEmpty()) View.VISIBLE else View.GONE
        val adapter = sourceDrawerAdapter
        if (adapter != null) {
            // The search constructor of the adapter starts it with its own ArrayList.
            @Suppress("UNCHECKED_CAST")
            val adapterItems = adapter.items as MutableList<Any>
            adapterItems.clear()
            adapterItems.addAll(filtered)
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Touch-only strip of source shortcuts in buildSourceList order, rebuilt from scratch each
     * call. The selected one is scrolled into view after layout, or the strip goes back to the
     * start when none is selected.
     */
    fun bindSourceShortcuts() {
        if (isTvMode()) {
            return
        }
        val shell = binding.layoutSearchMobileSourceShortcutsShell
        val scroll = binding.scrollSearchRecentSources
        val track = binding.layoutSearchRecentSourcesTrack
        val items = buildSourceList()
        if (items.isEmpty()) {
            shell.visibility = View.GONE
            track.removeAllViews()
            updateDrawerHandle()
            return
        }
        shell.visibility = View.VISIBLE
        track.removeAllViews()
        val spacing = dp(8)
        items.forEachIndexed { index, item ->
            val view = TextView(this)
            view.text = item.label
            view.background = ContextCompat.getDrawable(view.context, R.drawable.selector_home_mobile_source_chip_bg)
            view.stateListAnimator =
                AnimatorInflater.loadStateListAnimator(view.context, R.animator.button_touch_feedback)
            view.gravity = Gravity.CENTER
            view.includeFontPadding = false
            view.setSingleLine(true)
            view.ellipsize = TextUtils.TruncateAt.END
            view.minHeight = dp(40)
            view.minWidth = dp(58)
            view.maxWidth = dp(176)
            view.setPadding(dp(14), 0, dp(14), 0)
            view.textSize = 12.5f
            view.setTypeface(view.typeface, Typeface.BOLD)
            val model = item.model
            val selected = isSourceItemSelected(item)
            view.isSelected = selected
            // Maintenance colour wins over the selected colour; a selected maintenance source uses
            // the soft warning colour.
            val colorRes = if (model != null && model.isMaintenance() && selected) {
                R.color.warning_accent_soft
            } else if (model != null && model.isMaintenance()) {
                R.color.warning_accent
            } else if (selected) {
                R.color.text_high_emphasis
            } else {
                R.color.text_medium_emphasis
            }
            view.setTextColor(ContextCompat.getColor(this, colorRes))
            val locked = model != null && isLocked(model)
            if (!locked) {
                view.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
                view.compoundDrawablePadding = 0
            } else {
                // A locked source shows a lock at the end, tinted like the text, at 60% of
                // intrinsic size with an 8dp minimum, 3dp from the label.
                val drawable = ContextCompat.getDrawable(this, R.drawable.ic_lock)?.mutate()
                if (drawable != null) {
                    val icon = DrawableCompat.wrap(drawable)
                    DrawableCompat.setTint(icon, ContextCompat.getColor(this, colorRes))
                    var width = (icon.intrinsicWidth * 0.6f).toInt()
                    val minWidth = dp(8)
                    if (width < minWidth) {
                        width = minWidth
                    }
                    var height = (icon.intrinsicHeight * 0.6f).toInt()
                    val minHeight = dp(8)
                    if (height < minHeight) {
                        height = minHeight
                    }
                    icon.setBounds(0, 0, width, height)
                    view.compoundDrawablePadding = (resources.displayMetrics.density * 3f).toInt()
                    view.setCompoundDrawablesRelative(null, null, icon, null)
                }
            }
            view.setOnClickListener(SourceShortcutClickListener(this, item, 0))
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Spacing is a start margin on all but the first view, so the row has no leading gap.
            if (index > 0) {
                params.marginStart = spacing
            }
            track.addView(view, params)
        }
        updateDrawerHandle()
        val selectedView = track.children.firstOrNull { (it as? TextView)?.isSelected == true }
        if (selectedView != null) {
            scroll.post(ScrollToSelectedRunnable(selectedView, this, track, scroll, 2))
            return
        }
        scroll.post(ScrollResetRunnable(scroll, 1))
    }

    /**
     * TV drawer refresh: grid items carry name, maintenance and lock flags, and the checked chip's
     * model name marks the selected cell (null for "all").
     */
    fun refreshTvSourceDrawer() {
        if (!isTvMode()) {
            return
        }
        val sourceModels = sourceListModels()
        val items = sourceModels.map { TvSourceItem(it.name, it.isMaintenance(), isLocked(it)) }
        val adapter = tvSourceAdapter
        if (adapter != null) {
            val selected = chipModels[currentChipId()]
            adapter.submit(selected?.name, items)
        }
        val typeLabel = selectedContentType?.label ?: "Source"
        // The count is all enabled providers of the type, while the grid lists buildSourceList
        // models; the two can differ only when "all" is present, because that entry has no model.
        binding.tvTvSearchSourceDrawerSubtitle.text = "$typeLabel - ${filterCurrentProviders().size} source"
        binding.rvTvSearchSourceDrawerGrid.visibility = if (items.isNotEmpty()) View.VISIBLE else View.GONE
        binding.tvTvSearchSourceDrawerEmpty.visibility = if (items.isNotEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Resolution order: the group's checked chip, then the last programmatically checked chip,
     * then resolveDefaultChipId. Each is accepted only if the id is still in the group.
     */
    fun currentChipId(): Int {
        val checkedChipId = binding.chipGroupFilter.checkedChipId
        if (hasChipInGroup(checkedChipId)) {
            return checkedChipId
        }
        if (hasChipInGroup(lastCheckedChipId)) {
            return lastCheckedChipId
        }
        return resolveDefaultChipId()
    }

    fun currentSourceKey(): String? {
        return chipKey(currentChipId())
    }

    /**
     * Plain "all" uses the selected tab, and "all:<key>" parses the suffix through
     * ContentType.fromKey; any other key, or an unknown suffix, gives null.
     */
    fun contentTypeForKey(key: String?): ContentType? {
        if (key == "all") {
            return selectedContentType
        }
        if (key != null && key.startsWith("all:")) {
            return ContentType.fromKey(key.removePrefix("all:"))
        }
        return null
    }

    // Names the search listeners use for the members above.
    val drawerOpen: Boolean
        get() = sourceDrawerOpen

    val defaultChipId: Int
        get() = allChipId

    fun setDescendantFocusBlocked(blocked: Boolean) = blockResultsFocus(blocked)

    fun setFilterBarVisible(visible: Boolean, move: Boolean) = showChrome(visible, move)

    fun dpToPx(value: Int): Int = dp(value)

    fun updateClearButton(showClear: Boolean?) = updateRecentSearchVisibility(showClear)

    fun updateSearchStroke(focused: Boolean?) = updateSearchInputStroke(focused)

    fun isChipPresent(id: Int): Boolean = hasChipInGroup(id)

    fun findDefaultChipId(): Int = resolveDefaultChipId()

    fun resetSearchState() = focusContentTypeOrChips()

    fun handleBackPress(): Boolean = handleTvBack()

    val chipModelById: LinkedHashMap<Int, StreamingModel?>
        get() = chipModels

    /**
     * A function with the same name as the property above; calling it posts focus to the filter
     * chips.
     */
    fun chipModelById() = focusFilterChips()

    fun displayedVideos(index: Int) = focusContentTypeTab(index)

    fun isDrawerShowing(): Boolean = sourceDrawerOpen

    fun focusSearchOrResults() = focusContentTypeOrChips()

    val sourceSelections: ArrayList<String>
        get() = recentQueries

    val recentSearchQueries: ArrayList<String>
        get() = recentQueries

    /**
     * A function and a Boolean property share this name: the function focuses the recent searches,
     * and the property reads isSearching.
     */
    fun focusFirstChip() = focusRecentSearches()

    val focusFirstChip: Boolean
        get() = isSearching

    fun startSearch(page: Int, query: String) = loadSearch(page, query)

    fun updateFilterBar(empty: Boolean) = updateChromeForResults(empty)

    var chipsInitialized: Boolean
        get() = pendingFocusRestore
        set(value) {
            pendingFocusRestore = value
        }

    var chipRestorePending: Boolean
        get() = keyboardDismissed
        set(value) {
            keyboardDismissed = value
        }

    val refreshChipStates: Boolean
        get() = keyboardDismissed

    val filterBarVisible: Boolean
        get() = chromeVisible

    fun focusFallback() = leaveSearchInput()

    fun linkFocusChain() = updateTvFocusOrder()

    fun moveFocusVertically(view: View, down: Boolean) = moveChipFocusVertically(view, down)

    fun moveFocusHorizontally(view: View, forward: Boolean) = moveChipFocusHorizontally(view, forward)

    fun styleSourceChip(chip: Chip, checked: Boolean, maintenance: Boolean, locked: Boolean) =
        styleFilterChip(chip, checked, maintenance, locked)

    fun isPremiumLocked(model: StreamingModel): Boolean = isLocked(model)

    fun applySourceSelection(item: SourceItem, closeDrawer: Boolean) = selectSource(item, closeDrawer)

    fun collectModels(): ArrayList<StreamingModel> = sourceListModels()

    val gridState: TvSourceGridAdapter?
        get() = tvSourceAdapter

    fun lazySelectedColor() = bindSourceShortcuts()

    fun refreshTabs() = refreshContentTypeTabStyles()

    fun styleDrawerChip(chip: Chip, focused: Boolean) = styleClearChip(chip, focused)

    companion object {
        /** Column count of the TV result grid. */
        const val DEFAULT_SPAN = 7

        // Static entry point for Java callers that need to open or close the drawer of a given
        // activity.
        @JvmStatic
        fun setDrawerVisible(activity: SearchActivity, open: Boolean) = activity.setDrawerOpen(open)
    }
}
