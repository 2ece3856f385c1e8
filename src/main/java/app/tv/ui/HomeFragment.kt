package app.tv.ui

import android.app.Dialog
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.leanback.widget.k_2
import app.binding.FragmentHomeBinding
import app.dispatch.DispatchTask
import app.playback.AppPreferences
import app.playback.PreferenceChangeListener
import app.scroll.LoadMoreScrollListener
import app.scroll.ScrollTrackListener
import app.ui.coroutines.CoroutineUtils
import app.ui.favorite.FocusScrollListener
import app.ui.listeners.LayoutChangeListener
import app.ui.listeners2.TaggedFocusChangeListener
import app.ui.listeners2.TaggedTextWatcher
import app.ui.listeners2.TaggedTouchListener
import com.google.android.material.tabs.TabLayout
import com.lordedex.app.R
import com.lordedex.app.data.model.StreamingModel
import com.lordedex.app.data.model.Video
import com.lordedex.app.data.model.isActive
import com.lordedex.app.data.model.isMaintenance
import com.lordedex.app.ui.main.TvMainActivity
import com.lordedex.app.ui.widget.TvHomeGridLayoutManager

/**
 * Home screen of both activities. Touch layout: banner rail, content-type and source tabs,
 * category chips and a paged video grid. TV layout (inside TvMainActivity): one grid whose first
 * row is the HomeHeaderAdapter header (banners, content types, sources, categories and the
 * source-rail card), plus a source drawer. Everything shown comes from StreamingViewModel.
 */
class HomeFragment : HomeFragmentBase() {
    val viewModel: StreamingViewModel by createViewModelLazy(
        StreamingViewModel::class,
        { ActivityStoreProvider(this, 0).invoke() as ViewModelStore },
        { ActivityStoreProvider(this, 1).invoke() as CreationExtras },
        { ActivityStoreProvider(this, 2).invoke() as ViewModelProvider.Factory },
    )

    lateinit var preferenceManager: AppPreferences

    val mainHandler = Handler(Looper.getMainLooper())

    /** Every enabled model, as the view model last delivered them. */
    var sourceModels: List<StreamingModel> = emptyList()

    /** TV: the models of the selected content type. */
    var allModels: List<StreamingModel> = emptyList()

    /** Touch: the models behind the source tabs, in tab order. */
    var visibleModels: List<StreamingModel> = emptyList()

    var contentTypes: List<ContentType> = emptyList()
    var selectedContentType: ContentType? = null

    /** Name of the selected source; null until one is picked. */
    var selectedSourceFilter: String? = null

    /** TV: the selected category name and the category names of the selected source. */
    var pendingSource: String? = null
    var categories: List<String> = emptyList()

    var bannerVideos: List<Video> = emptyList()
    var maintenanceMessage: String? = null
    var searchQuery = ""

    var isLandscapeLayout = false
    var isSwitchingStreaming = false
    var suppressTabSelect = false
    var suppressSourceTabSelect = false
    var sourceDrawerShown = false

    @JvmField
    var scrollOffset = 0

    @JvmField
    var lastFocusedPosition = -1
    var lastFocusedView: View? = null

    /** The new-source review dialog, the key of the set it shows, and the key the user put off. */
    var dialog: Dialog? = null
    var dialogSourceIds: String? = null

    @JvmField
    var pendingNotice: String? = null

    var videoAdapter: VideoAdapter? = null
    var bannerAdapter: app.ui.favorite.VideoAdapter? = null
    var categoryAdapter: CategoryChipAdapter? = null

    @JvmField
    var headerAdapter: HomeHeaderAdapter? = null
    var tvVideoAdapter: VideoAdapter? = null
    var loadingAdapter: ConcatAdapter? = null
    var drawerAdapter: SourceDrawerAdapter? = null
    var contentTypeAdapter: SourceChipAdapter? = null

    var backCallback: OnBackPressedCallback? = null
    var focusTracker: FocusTrackerListener? = null
    var focusScrollListener: FocusScrollListener? = null
    var preferenceListener: PreferenceChangeListener? = null

    /** Closes the drawer once focus has stayed outside it for 5 s. */
    val drawerRunnable = Runnable { setDrawerState(this, 2) }
    val hideHintRunnable = TvTabRunnable(this, 11)
    val bannerAutoAdvance = k_2(26, this)

    // The same state under the names the listeners and callbacks use.
    var sourceDrawerOpen: Boolean
        get() = sourceDrawerShown
        set(value) { sourceDrawerShown = value }
    val drawerOpen: Boolean get() = sourceDrawerShown
    val isSourceDrawerOpen: Boolean get() = sourceDrawerShown
    var switching: Boolean
        get() = isSwitchingStreaming
        set(value) { isSwitchingStreaming = value }
    var switchingTab: Boolean
        get() = isSwitchingStreaming
        set(value) { isSwitchingStreaming = value }
    var selectedSourceName: String?
        get() = selectedSourceFilter
        set(value) { selectedSourceFilter = value }
    var lastSourceIds: String?
        get() = pendingNotice
        set(value) { pendingNotice = value }
    var rawModels: List<StreamingModel>
        get() = sourceModels
        set(value) { sourceModels = value }
    var contentTypeFilter: ContentType?
        get() = selectedContentType
        set(value) { selectedContentType = value }
    var contentTypeChoices: List<ContentType>
        get() = contentTypes
        set(value) { contentTypes = value }
    val isTvMode: Boolean
        @JvmName("isTvModeShown") get() = isTvMode()

    /** The grid's adapter: the header and TV cards on TV, the touch cards otherwise. */
    val adapter: RecyclerView.Adapter<*>?
        get() = binding?.videoRecycler?.adapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_home, container, false)
        binding = FragmentHomeBinding.bind(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        preferenceManager = AppPreferences(requireContext())
        val binding = binding!!
        val tv = isTvMode()

        binding.swipeRefresh.isEnabled = !tv
        binding.swipeRefresh.setOnRefreshListener { viewModel.reloadAll() }
        binding.appbar.addOnOffsetChangedListener(AppBarOffsetListener(this))
        binding.appbar.visibility = if (tv) View.GONE else View.VISIBLE
        binding.drawerButton.visibility = if (tv) View.GONE else View.VISIBLE
        binding.drawerButton.setOnClickListener(TabClickListener(this, 0))
        binding.drawerScrim.setOnClickListener(TabClickListener(this, 1))
        binding.drawerClose.setOnClickListener(TabClickListener(this, 2))
        binding.videoRecycler.setOnTouchListener(TaggedTouchListener(1, this))
        binding.drawerSearch.addTextChangedListener(TaggedTextWatcher(2, this))
        binding.retryButton.setOnClickListener(TabClickListener(this, 5))
        binding.switchSourceButton.setOnClickListener(TabClickListener(this, 4))
        binding.retryButton.setOnKeyListener(TvKeyListener(this, 0))
        binding.switchSourceButton.setOnKeyListener(TvKeyListener(this, 0))

        val backCallback = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
                setDrawerState(this@HomeFragment, 2)
            }
        }
        this.backCallback = backCallback
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backCallback)

        if (tv) setupTvLayout(binding) else setupTouchLayout(binding)
        setupDrawer(binding)
        updateGridSpan()

        focusScrollListener = FocusScrollListener(this, binding.videoRecycler, 3)
        binding.root.viewTreeObserver.addOnGlobalFocusChangeListener(focusScrollListener)
        val tracker = FocusTrackerListener(0, this)
        focusTracker = tracker
        binding.root.viewTreeObserver.addOnGlobalFocusChangeListener(tracker)
        val prefListener = PreferenceChangeListener(3, this)
        preferenceListener = prefListener
        preferenceManager.registerListener(prefListener)

        val owner = viewLifecycleOwner
        // The touch layout still takes D-pad focus when the display mode is set to TV.
        val dpad = preferenceManager.getDisplayMode() == "tv"
        viewModel.isRefreshing.observe(owner, CallbackObserver(HomeFragmentCallbacks(this, 0), 1))
        viewModel.isLoading.observe(owner, CallbackObserver(HomeFragmentCallbacks(this, 1), 1))
        viewModel.visibleModelsView.observe(owner, CallbackObserver(HomeFragmentCallbacks(this, 2), 1))
        viewModel.categoryNamesView.observe(owner, CallbackObserver(HomeFragmentCallbacks(this, 3), 1))
        viewModel.errorMessage.observe(owner, CallbackObserver(HomeFragmentCallbacks(this, 4), 1))
        viewModel.videoList.observe(owner, CallbackObserver(HomeFragmentCallbacks(this, 5), 1))
        viewModel.allModelsView.observe(owner, CallbackObserver(SearchCallback(this, dpad, 0), 1))
        viewModel.previewsView.observe(owner, Observer {
            SearchCallback(this, dpad, 1).invoke(it)
            // Touch banners advance every 5 s; k_2 reposts itself while banners exist.
            mainHandler.removeCallbacks(bannerAutoAdvance)
            if (!tv && it.size > 1) mainHandler.postDelayed(bannerAutoAdvance, 5000L)
        })
    }

    private fun setupTouchLayout(binding: FragmentHomeBinding) {
        binding.bannerList.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        binding.categoryChips.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        // Focus reaching the chip row itself is handed to the selected chip.
        binding.categoryChips.onFocusChangeListener = TaggedFocusChangeListener(4, binding.categoryChips)
        binding.videoRecycler.layoutManager = GridLayoutManager(requireContext(), 3)
        binding.videoRecycler.addOnScrollListener(LoadMoreScrollListener(this, false))
        binding.contentTypeTabs.addOnTabSelectedListener(TabSelectionListener(0, this))
        binding.tabs.addOnTabSelectedListener(TabSelectionListener(1, this))
        binding.tabs.addOnLayoutChangeListener(LayoutChangeListener(3, this))
    }

    private fun setupTvLayout(binding: FragmentHomeBinding) {
        val header = HomeHeaderAdapter(
            HomeFragmentCallbacks(this, 22),
            HomeFragmentCallbacks(this, 15),
            HomeFragmentCallbacks(this, 16),
            HomeFragmentCallbacks(this, 17),
            HomeFragmentCallbacks(this, 18),
            HomeFragmentCallbacks(this, 19),
            HomeFragmentCallbacks(this, 20),
        )
        headerAdapter = header
        val cards = VideoAdapter(ArrayList(), true, null, HomeFragmentCallbacks(this, 14))
        cards.onFocusUpFromFirstRow = HomeFragmentCallbacks(this, 21)
        tvVideoAdapter = cards
        loadingAdapter = ConcatAdapter(header, cards)
        val layoutManager = TvHomeGridLayoutManager(requireContext(), preferenceManager.getTvGridSpan())
        layoutManager.spanSizeLookup = HomeSpanSizeLookup(layoutManager)
        binding.videoRecycler.layoutManager = layoutManager
        binding.videoRecycler.adapter = loadingAdapter
        binding.videoRecycler.clipChildren = false
        binding.videoRecycler.clipToPadding = false
        binding.videoRecycler.addOnScrollListener(ScrollTrackListener(1, this))
    }

    private fun setupDrawer(binding: FragmentHomeBinding) {
        val list = binding.drawerList
        if (isTvMode()) {
            val select = HomeFragmentCallbacks(this, 10)
            val chips = SourceChipAdapter({ select(it) == true }, HomeFragmentCallbacks(this, 11))
            contentTypeAdapter = chips
            list.layoutManager = GridLayoutManager(requireContext(), chips.spanCount)
            list.adapter = chips
        } else {
            val rows = SourceDrawerAdapter(this)
            drawerAdapter = rows
            list.layoutManager = LinearLayoutManager(requireContext())
            list.adapter = rows
        }
        list.itemAnimator = null
        updateDrawerSize()
    }

    override fun onDestroyView() {
        val binding = binding
        mainHandler.removeCallbacks(drawerRunnable)
        mainHandler.removeCallbacks(hideHintRunnable)
        mainHandler.removeCallbacks(bannerAutoAdvance)
        preferenceListener?.let { preferenceManager.unregisterListener(it) }
        preferenceListener = null
        if (binding != null && binding.root.viewTreeObserver.isAlive) {
            focusTracker?.let { binding.root.viewTreeObserver.removeOnGlobalFocusChangeListener(it) }
            focusScrollListener?.let { binding.root.viewTreeObserver.removeOnGlobalFocusChangeListener(it) }
        }
        focusTracker = null
        focusScrollListener = null
        dismissDialog(force = true)
        videoAdapter = null
        bannerAdapter = null
        categoryAdapter = null
        headerAdapter = null
        tvVideoAdapter = null
        loadingAdapter = null
        drawerAdapter = null
        contentTypeAdapter = null
        sourceDrawerShown = false
        this.binding = null
        super.onDestroyView()
    }

    /** True only inside TvMainActivity, whose home uses the header row and the source drawer. */
    fun isTvMode(): Boolean = activity is TvMainActivity

    fun isShowingHome(): Boolean = isVisible

    /** Truncates toward zero: 8 dp at density 2.0 gives 16 px. */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    fun isPremiumLocked(model: StreamingModel): Boolean =
        model.premium && !preferenceManager.hasStreamingAccess()

    fun isSelectedModel(model: StreamingModel): Boolean {
        val selected = selectedSourceFilter ?: return false
        return model.name.equals(selected, ignoreCase = true) || model.id.equals(selected, ignoreCase = true)
    }

    fun findSelectedModel(models: List<StreamingModel>): StreamingModel? =
        models.firstOrNull { it.name == selectedSourceFilter || it.id == selectedSourceFilter }
            ?: pickModel(selectedSourceFilter ?: preferenceManager.getLastSource(), models)

    /** The models of the selected content type; every model when no type is chosen. */
    fun filterByContentType(models: List<StreamingModel>): List<StreamingModel> {
        val type = selectedContentType ?: return models
        val filtered = models.filter { ContentType.fromKey(it.contentType) == type }
        if (!isTvMode()) {
            // The touch source tabs always follow the chosen type.
            renderSourceChips(filtered)
        }
        return filtered
    }

    /** Models the user can switch to: those not locked behind premium. */
    fun filterVisibleModels(models: List<StreamingModel>): List<StreamingModel> =
        models.filter { !isPremiumLocked(it) }

    /** The review dialog is offered only while home is on screen. */
    fun hasVisibleModels(): Boolean = isAdded && !isHidden

    fun openPlayer(video: Video) {
        startActivity(CoroutineUtils.buildPlayerIntent(requireContext(), video))
    }

    /**
     * Selects a source from the TV header or drawer. A source in maintenance is refused with a
     * notice; otherwise it is stored as the last source and loaded.
     */
    fun onSourceSelected(model: StreamingModel, showHint: Boolean): Boolean {
        if (model.isMaintenance()) {
            maintenanceMessage = maintenanceMessageFor(model)
            updateSourceDrawer()
            scheduleHideHint()
            return false
        }
        val changed = !isSelectedModel(model)
        selectedSourceFilter = model.name
        pendingSource = null
        maintenanceMessage = null
        preferenceManager.saveLastSource(model.name)
        viewModel.selectSource(model.name)
        updateDrawerHeader()
        updateSourceDrawer()
        if (showHint && changed) {
            binding?.hintBanner?.let {
                it.text = getString(R.string.home_source_selected, model.name)
                it.alpha = 1f
                it.visibility = View.VISIBLE
                mainHandler.postDelayed(TvTabRunnable(this, 4), 2500L)
            }
        }
        return true
    }

    /** A drawer row was clicked: touch selects it as a tab, TV as the header source. */
    fun selectStreaming(model: StreamingModel, closeDrawer: Boolean) {
        if (isTvMode()) {
            onSourceSelected(model, showHint = false)
        } else if (model.isMaintenance()) {
            setMaintenanceNotice(maintenanceMessageFor(model))
        } else {
            // Recorded first, so rebuilt tabs select this source rather than the previous one.
            selectedSourceFilter = model.name
            setMaintenanceNotice(null)
            val type = ContentType.fromKey(model.contentType)
            val index = visibleModels.indexOfFirst { it.id == model.id }
            if (type != null && type != selectedContentType) {
                selectedContentType = type
                filterByContentType(sourceModels)
                updateContentTypeTabs()
            } else if (index >= 0) {
                // The tab listener selects and loads the source.
                binding?.tabs?.getTabAt(index)?.select()
            } else {
                selectModel(model)
                viewModel.selectSource(model.name)
                updateSourceTabs()
            }
        }
        if (closeDrawer) setDrawerOpen(false, false)
    }

    /** Touch: records the source behind the selected tab. */
    fun selectModel(model: StreamingModel) {
        selectedSourceFilter = model.name
        preferenceManager.saveLastSource(model.name)
        updateSourceDrawerList()
    }

    /** No other active source of this type: fall back to any active source, else the drawer. */
    fun selectFallbackSource() {
        val fallback = sourceModels.firstOrNull { it.isActive() && !isSelectedModel(it) }
        if (fallback != null) {
            selectStreaming(fallback, closeDrawer = false)
        } else {
            setDrawerOpen(true, false)
        }
    }

    // --- Touch source and content-type tabs ---

    /** Applies a new model list to the touch tabs. */
    fun renderSourceTabs(models: List<StreamingModel>) {
        sourceModels = models
        contentTypes = filterContentTypes(models)
        selectedContentType = pickContentType(models, selectedSourceFilter ?: preferenceManager.getLastSource(), selectedContentType)
        renderContentTypeTabs()
        val visible = filterByContentType(models)
        if (selectedContentType == null) renderSourceChips(visible)
        updateSourceDrawerList()
    }

    /**
     * Rebuilds the source tabs for models and selects the stored source, or the first active one.
     * Called again on width changes so the tabs stay fixed while they fit.
     */
    fun renderSourceChips(models: List<StreamingModel>) {
        val binding = binding ?: return
        val tabs = binding.tabs
        val same = models.map { it.id } == visibleModels.map { it.id } && tabs.tabCount == models.size
        visibleModels = models
        allModels = models
        if (!same) {
            suppressSourceTabSelect = true
            tabs.removeAllTabs()
            for (model in models) {
                tabs.addTab(tabs.newTab().setText(model.name), false)
            }
            suppressSourceTabSelect = false
        }
        val width = tabs.width
        if (width > 0) {
            var needed = 0
            val strip = tabs.getChildAt(0) as? ViewGroup
            for (i in 0 until (strip?.childCount ?: 0)) needed += strip!!.getChildAt(i).measuredWidth
            tabs.tabMode = if (needed in 1..width) TabLayout.MODE_FIXED else TabLayout.MODE_SCROLLABLE
        }
        val current = findSelectedModel(models)
        val index = if (current != null) models.indexOf(current) else -1
        if (index >= 0 && tabs.selectedTabPosition != index) {
            val model = models[index]
            if (model.isActive()) {
                isSwitchingStreaming = true
                tabs.post(StreamingSelectRunnable(this, index, model, 0))
            }
        } else if (index < 0) {
            selectedSourceFilter = null
        }
        binding.tabs.visibility = if (models.isEmpty()) View.GONE else View.VISIBLE
        updateSourceTabs()
    }

    private fun renderContentTypeTabs() {
        val binding = binding ?: return
        val tabs = binding.contentTypeTabs
        suppressTabSelect = true
        tabs.removeAllTabs()
        for (type in contentTypes) {
            tabs.addTab(tabs.newTab().setText(type.label), type == selectedContentType)
        }
        suppressTabSelect = false
        tabs.visibility = if (contentTypes.size > 1) View.VISIBLE else View.GONE
        updateContentTypeTabs()
    }

    /** Redraws the content-type tabs so the selected one is marked, without reloading anything. */
    fun updateContentTypeTabs() {
        val tabs = binding?.contentTypeTabs ?: return
        val index = contentTypes.indexOf(selectedContentType)
        if (index >= 0 && tabs.selectedTabPosition != index) {
            suppressTabSelect = true
            tabs.getTabAt(index)?.select()
            suppressTabSelect = false
        }
    }

    /** Redraws the source tabs: maintenance sources dimmed, locked ones with a lock icon. */
    fun updateSourceTabs() {
        val binding = binding ?: return
        val strip = binding.tabs.getChildAt(0) as? ViewGroup ?: return
        visibleModels.forEachIndexed { index, model ->
            val tabView = strip.getChildAt(index) as? ViewGroup ?: return@forEachIndexed
            val label = (0 until tabView.childCount).map { tabView.getChildAt(it) }.firstOrNull { it is TextView } as? TextView
                ?: return@forEachIndexed
            val locked = isPremiumLocked(model)
            val state = when {
                model.isMaintenance() -> 2
                isSelectedModel(model) -> 1
                else -> 0
            }
            val signature = "${model.id}|$locked|$state"
            if (label.getTag(R.id.tag_source_premium_signature) != signature) {
                label.post(DelayedTagUpdater(this, label, signature, locked, state))
            }
        }
    }

    /** Lock icon on a source tab label, tinted by its state (0 normal, 1 selected, 2 maintenance). */
    fun applyPremiumIcon(view: TextView, locked: Boolean, state: Int) {
        val colorRes = when (state) {
            2 -> R.color.warning_accent
            1 -> R.color.text_high_emphasis
            else -> R.color.text_medium_emphasis
        }
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(if (locked) R.drawable.ic_lock else 0, 0, 0, 0)
        view.compoundDrawablePadding = if (locked) dp(4) else 0
        androidx.core.widget.TextViewCompat.setCompoundDrawableTintList(
            view,
            ColorStateList.valueOf(ContextCompat.getColor(view.context, colorRes)),
        )
        view.alpha = if (state == 2) 0.6f else 1f
    }

    /** D-pad on the touch layout's source tabs: down goes to the category chips. */
    fun setupChipFocus(tab: View, index: Int) {
        tab.isFocusable = true
        tab.isFocusableInTouchMode = false
        tab.setOnKeyListener(TvKeyListener(this, 1))
        tab.nextFocusDownId = R.id.rv_category_chips
        if (index == 0) tab.nextFocusLeftId = R.id.nav_home
    }

    /** Touch notice line; null hides it. */
    fun setMaintenanceNotice(message: String?) {
        maintenanceMessage = message
        val banner = binding?.hintBanner ?: return
        mainHandler.removeCallbacks(hideHintRunnable)
        if (message.isNullOrBlank()) {
            banner.visibility = View.GONE
            return
        }
        banner.animate().cancel()
        banner.alpha = 1f
        banner.text = message
        banner.visibility = View.VISIBLE
    }

    /** Clears the maintenance notice after 4 s. */
    fun scheduleHideHint() {
        mainHandler.removeCallbacks(hideHintRunnable)
        mainHandler.postDelayed(hideHintRunnable, 4000L)
    }

    /** While the error buttons show, the grid does not take focus. */
    fun updateFocusState(mainFocused: Boolean) {
        val binding = binding ?: return
        binding.videoRecycler.descendantFocusability =
            if (mainFocused) ViewGroup.FOCUS_AFTER_DESCENDANTS else ViewGroup.FOCUS_BLOCK_DESCENDANTS
        binding.retryButton.isFocusable = !mainFocused
        binding.switchSourceButton.isFocusable = !mainFocused
    }

    // --- Grid ---

    /** Columns: the TV span setting (one fewer for landscape covers), 3 on touch, 2 for landscape. */
    fun updateGridSpan() {
        val layoutManager = binding?.videoRecycler?.layoutManager as? GridLayoutManager ?: return
        val span = if (isTvMode()) {
            val base = preferenceManager.getTvGridSpan()
            if (isLandscapeLayout) maxOf(2, base - 2) else base
        } else {
            if (isLandscapeLayout) 2 else 3
        }
        if (layoutManager.spanCount != span) layoutManager.spanCount = span
    }

    /** The display mode changed: reapply the grid layout. */
    fun applyLayoutParams() {
        val binding = binding ?: return
        val padding = dp(if (isTvMode()) 16 else 8)
        binding.videoRecycler.setPadding(padding, binding.videoRecycler.paddingTop, padding, binding.videoRecycler.paddingBottom)
        updateGridSpan()
        binding.videoRecycler.adapter?.notifyDataSetChanged()
    }

    /** Keeps the selected category chip in view. */
    fun scrollToSelectedRow() {
        val binding = binding ?: return
        val adapter = categoryAdapter
        if (!isTvMode() && adapter != null && adapter.selectedIndex in 0 until adapter.itemCount) {
            binding.categoryChips.scrollToPosition(adapter.selectedIndex)
        }
        val tabs = binding.tabs
        val index = tabs.selectedTabPosition
        if (index >= 0) tabs.setScrollPosition(index, 0f, false)
    }

    /** Home was chosen again: back to the top, drawer closed. */
    fun onReselectTab() {
        val binding = binding ?: return
        setDrawerOpen(false, true)
        binding.videoRecycler.stopScroll()
        (binding.videoRecycler.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(0, 0)
        binding.appbar.setExpanded(true, false)
        lastFocusedPosition = -1
        if (isTvMode()) binding.videoRecycler.post(TvTabRunnable(this, 10))
    }

    /** Down from a category chip: the grid card nearest the chip. */
    fun focusGrid(source: View): Boolean {
        val binding = binding ?: return false
        if (binding.videoRecycler.visibility != View.VISIBLE || (binding.videoRecycler.adapter?.itemCount ?: 0) == 0) return false
        val offset = centerX(source)
        val target = findFocusableChildNear(binding.videoRecycler, offset, null)
        if (target != null && target.requestFocus()) return true
        binding.videoRecycler.post(FocusRunnable(this, offset, 0))
        return true
    }

    /** Up from a category chip: the source tab nearest the chip. */
    fun focusNearestChild(source: View): Boolean {
        val binding = binding ?: return false
        val strip = binding.tabs.getChildAt(0) as? ViewGroup ?: return false
        if (binding.tabs.visibility != View.VISIBLE) return false
        val offset = centerX(source)
        var best: View? = null
        var distance = Float.MAX_VALUE
        for (i in 0 until strip.childCount) {
            val child = strip.getChildAt(i)
            if (!child.isShown) continue
            val d = kotlin.math.abs(centerX(child) - offset)
            if (d < distance) {
                distance = d
                best = child
            }
        }
        return best?.requestFocus() == true
    }

    /** Down from the TV header: the first-row card nearest the source view. */
    fun focusTvGrid(source: View): Boolean {
        val binding = binding ?: return false
        val cards = tvVideoAdapter ?: return false
        if (cards.itemCount == 0) return false
        val offset = centerX(source)
        val target = findFirstRowCard(binding.videoRecycler, offset)
        if (target != null && target.requestFocus()) return true
        binding.videoRecycler.post(FocusRunnable(this, offset, 1))
        return true
    }

    /** The grid card nearest offset among the first row after the header. */
    fun findFocusableChildAt(offset: Float): View? {
        val binding = binding ?: return null
        return if (isTvMode()) findFirstRowCard(binding.videoRecycler, offset)
        else findFocusableChildNear(binding.videoRecycler, offset, null)
    }

    private fun findFirstRowCard(recyclerView: RecyclerView, offset: Float): View? {
        val span = (recyclerView.layoutManager as? GridLayoutManager)?.spanCount ?: 1
        var best: View? = null
        var distance = Float.MAX_VALUE
        for (i in 0 until recyclerView.childCount) {
            val child = recyclerView.getChildAt(i)
            val position = recyclerView.getChildAdapterPosition(child)
            if (position < 1 || position > span || !child.isShown || !child.isFocusable) continue
            val d = kotlin.math.abs(centerX(child) - offset)
            if (d < distance) {
                distance = d
                best = child
            }
        }
        return best
    }

    // --- TV header and source drawer ---

    /**
     * Rebuilds the TV header state from the current selection, then the drawer list. On touch only
     * the drawer list is rebuilt.
     */
    fun updateSourceDrawer() {
        val binding = binding ?: return
        if (isTvMode()) {
            val header = headerAdapter
            if (header != null) {
                val selected = findSelectedModel(allModels)
                val modernRow = preferenceManager.videoPrefs.getString("tv_source_row_mode", "classic") == "modern"
                val chips = allModels.map { HomeTvChipItem(it.name, it.isMaintenance(), isPremiumLocked(it)) }
                val typeItems = contentTypes.map { HomeTvContentTypeItem(it.key, it.label, contentTypeIcon(it)) }
                val state = HomeTvHeaderState(
                    bannerVideos,
                    typeItems,
                    selectedContentType?.key,
                    allModels,
                    if (modernRow) chips else emptyList(),
                    getString(R.string.home_source_count, allModels.size),
                    sourceDrawerShown,
                    preferenceManager.hasStreamingAccess(),
                    selected?.name ?: selectedSourceFilter,
                    maintenanceMessage,
                    categories,
                    pendingSource,
                )
                if (header.state != state) {
                    header.state = state
                    header.notifyItemChanged(0)
                }
            }
            val videos = viewModel.videoList.value?.filterIsInstance<Video>().orEmpty()
            tvVideoAdapter?.updateVideos(videos)
            if (binding.videoRecycler.adapter != loadingAdapter) binding.videoRecycler.adapter = loadingAdapter
        }
        updateSourceDrawerList()
        updateSourceCount()
    }

    private fun contentTypeIcon(type: ContentType): Int = when (type) {
        ContentType.SHORT_DRAMA -> R.drawable.ic_content_type_short_drama
        else -> R.drawable.ic_content_type_movie_series
    }

    /** Drawer list: the sources of the selected type, narrowed by the drawer search text. */
    fun updateSourceDrawerList() {
        val query = searchQuery.trim()
        val base = if (isTvMode()) allModels else sourceModels
        val models = base.filter {
            query.isEmpty() || it.name.contains(query, ignoreCase = true) ||
                (it.description ?: "").contains(query, ignoreCase = true)
        }
        contentTypeAdapter?.updateItems(
            selectedSourceFilter,
            models.map { HomeTvChipItem(it.name, it.isMaintenance(), isPremiumLocked(it)) },
        )
        drawerAdapter?.let { adapter ->
            adapter.items.clear()
            adapter.items.addAll(models)
            adapter.notifyDataSetChanged()
        }
    }

    fun updateSourceCount() {
        val binding = binding ?: return
        val count = if (isTvMode()) allModels.size else sourceModels.size
        binding.drawerCount.text = getString(R.string.home_source_count, count)
    }

    /** Drawer title: the selected content type, or "Sumber" when none. */
    fun updateDrawerHeader() {
        val binding = binding ?: return
        binding.drawerTitle.text = selectedContentType?.label ?: getString(R.string.home_source_drawer_title)
        updateSourceCount()
    }

    fun updateDrawerWidth() = updateDrawerSize()

    /** TV drawer: 40% of the screen, at least 360dp; touch: 85%, at most 420dp. */
    fun updateDrawerSize() {
        val binding = binding ?: return
        val screen = resources.displayMetrics.widthPixels
        val width = if (isTvMode()) maxOf((screen * 0.4f).toInt(), dp(360)).coerceAtMost(screen)
        else minOf((screen * 0.85f).toInt(), dp(420))
        val params = binding.sourceDrawer.layoutParams
        if (params.width != width) {
            params.width = width
            binding.sourceDrawer.layoutParams = params
        }
    }

    /** Loading and refreshing hide the drawer button, so sources are not switched mid-load. */
    fun updateDrawerVisibility() {
        val binding = binding ?: return
        val busy = viewModel.isLoading.value == true || viewModel.isRefreshing.value == true
        binding.drawerButton.isEnabled = !busy && sourceModels.isNotEmpty()
        binding.drawerButton.alpha = if (binding.drawerButton.isEnabled) 1f else 0.5f
    }

    /** Opens or closes the source drawer; immediate skips the animation. */
    fun setDrawerOpen(open: Boolean, immediate: Boolean) {
        val binding = binding ?: return
        if (open) {
            if (!sourceDrawerShown) {
                // Focus goes back here when the drawer closes (TvTabRunnable 15).
                lastFocusedView = binding.root.findFocus()
                HomeFragmentCallbacks(this, 18).invoke(binding.drawerButton)
            }
            return
        }
        if (!sourceDrawerShown && binding.sourceDrawer.visibility != View.VISIBLE) return
        sourceDrawerShown = false
        backCallback?.isEnabled = false
        mainHandler.removeCallbacks(drawerRunnable)
        val drawer = binding.sourceDrawer
        val scrim = binding.drawerScrim
        drawer.animate().cancel()
        scrim.animate().cancel()
        if (immediate) {
            scrim.visibility = View.GONE
            drawer.visibility = View.GONE
        } else {
            scrim.animate().alpha(0f).setDuration(140L).withEndAction(DispatchTask(this, 6, scrim)).start()
            drawer.animate().translationX(maxOf(drawer.width, dp(320)).toFloat()).setDuration(170L)
                .withEndAction(DispatchTask(this, 6, drawer)).start()
        }
        updateSourceDrawer()
        if (isTvMode()) binding.videoRecycler.post(TvTabRunnable(this, 15))
    }

    // --- New-source review dialog ---

    fun dismissDialog(force: Boolean) {
        val current = dialog ?: return
        if (force || current.isShowing) current.dismiss()
        dialog = null
        dialogSourceIds = null
    }

    fun bindSourceToggle(
        view: View,
        nameView: TextView,
        descriptionView: TextView?,
        statusView: TextView,
        switchView: SwitchCompat,
        enabled: Boolean,
    ) {
        val context = view.context
        view.isActivated = enabled
        switchView.isChecked = enabled
        statusView.isActivated = enabled
        statusView.text = context.getString(if (enabled) R.string.source_toggle_state_enabled else R.string.source_toggle_state_disabled)
        nameView.setTextColor(ContextCompat.getColor(context, if (enabled) R.color.text_high_emphasis else R.color.text_medium_emphasis))
        descriptionView?.setTextColor(ContextCompat.getColor(context, if (enabled) R.color.text_medium_emphasis else R.color.text_low_emphasis))
        statusView.setTextColor(ContextCompat.getColor(context, if (enabled) R.color.text_high_emphasis else R.color.text_medium_emphasis))
    }

    companion object {
        /** Closes the drawer with its animation (the state argument is the closed state, 2). */
        @JvmStatic
        fun setDrawerState(fragment: HomeFragment, state: Int) {
            fragment.setDrawerOpen(open = state != 2, immediate = false)
        }

        @JvmStatic
        fun maintenanceMessageFor(model: StreamingModel): String = "${model.name} sedang maintenance. Coba lagi nanti."

        @JvmStatic
        fun maintenanceMessage(model: StreamingModel): String = maintenanceMessageFor(model)

        @JvmStatic
        fun buildMaintenanceMessage(model: StreamingModel): String = maintenanceMessageFor(model)

        @JvmStatic
        fun closeDrawer(fragment: HomeFragment, state: Int) = setDrawerState(fragment, state)

        @JvmStatic
        fun handleTabAction(fragment: HomeFragment, state: Int) = setDrawerState(fragment, state)

        /** Matches name or id ignoring case; otherwise the first active model, else the first. */
        @JvmStatic
        fun pickModel(source: String?, models: List<StreamingModel>): StreamingModel? {
            if (!source.isNullOrBlank()) {
                models.firstOrNull { it.name.equals(source, ignoreCase = true) || it.id.equals(source, ignoreCase = true) }
                    ?.let { return it }
            }
            return models.firstOrNull { it.isActive() } ?: models.firstOrNull()
        }

        /** Position of the source by name or id ignoring case, -1 when absent. */
        @JvmStatic
        fun indexOfModel(source: String?, models: List<StreamingModel>): Int {
            if (source.isNullOrBlank()) return -1
            return models.indexOfFirst { it.name.equals(source, ignoreCase = true) || it.id.equals(source, ignoreCase = true) }
        }

        /** The content types the models offer, in ContentType order. */
        @JvmStatic
        fun filterContentTypes(models: List<StreamingModel>): List<ContentType> =
            ContentType.values().filter { type -> models.any { ContentType.fromKey(it.contentType) == type } }

        /**
         * Keeps the current type while models still offer it; otherwise the type of the source,
         * else the first offered type.
         */
        @JvmStatic
        fun pickContentType(models: List<StreamingModel>, source: String?, current: ContentType?): ContentType? {
            val offered = filterContentTypes(models)
            if (current != null && current in offered) return current
            val model = if (source.isNullOrBlank()) null
            else models.firstOrNull { it.name.equals(source, ignoreCase = true) || it.id.equals(source, ignoreCase = true) }
            val ofSource = ContentType.fromKey(model?.contentType)
            if (ofSource != null && ofSource in offered) return ofSource
            return offered.firstOrNull()
        }

        /** Screen x of the view's horizontal centre. */
        @JvmStatic
        fun centerX(view: View): Float = HomeHeaderViewHolder.centerX(view)

        @JvmStatic
        fun findFocusableChildNear(recyclerView: RecyclerView, centerX: Float, chipId: Int?): View? =
            HomeHeaderViewHolder.findClosestFocusable(recyclerView, centerX, chipId)

        /** Class and id name of a view, for focus logs. */
        @JvmStatic
        fun describeView(view: View): String {
            val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
            return view.javaClass.simpleName + (id?.let { "#$it" } ?: "")
        }
    }
}
