/*
 * Routes many of HomeFragment's callbacks through one function object. Each HomeFragmentCallbacks
 * instance is built with a fixed caseIndex, and invoke casts its single argument to what that
 * index expects (a View, String, Video, StreamingModel, CategoryItem, list or Boolean) and then
 * acts on the fragment's binding, adapters and view model. The indices cover focus moves, category
 * and source selection, opening the player, opening and closing the source drawer, and handlers
 * for the video list, error message, category list, new sources, loading and refreshing state. The
 * branches share state through fields on the fragment, such as allModels, selectedSourceFilter,
 * pendingSource and maintenanceMessage, so what one branch writes is what a later branch reads.
 * Branches that use fragment.binding!! must only run while the fragment's view exists, and work
 * that needs laid-out views is posted onto a view rather than run at once.
 */
package app.tv.ui

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.GridLayoutManager
import app.auth.DialogActionClickListener
import auth2.DialogDismissListener
import com.lordedex.app.R
import com.lordedex.app.data.model.StreamingModel
import com.lordedex.app.data.model.Video
import com.lordedex.app.data.model.isActive
import com.lordedex.app.data.model.isMaintenance
import app.dispatch.DispatchTask
import subtitles.SubtitlePositionTask

/**
 * One instance per callback role: the caseIndex chosen at construction picks the branch that
 * invoke runs every time. This file itself creates instances with indices 13, 23, 24 and 25 and
 * passes them to adapters.
 */
class HomeFragmentCallbacks(
    val fragment: HomeFragment,
    val caseIndex: Int,
) : (Any?) -> Any? {
    /**
     * Needed for the List<Video>, List<String> and List<StreamingModel> casts, which cannot be
     * checked at runtime; a list with the wrong element type only fails later, when an element is
     * used.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): Any? {
        // Branch order matters: the out-of-range test comes first, and index 0 is not matched by
        // any numbered branch, so it is the one in-range index that reaches the final else.
        return when (caseIndex) {
            // Index 25 and any index outside the handled range
            !in 0..24 -> {
                val sourceView = value as View
                fragment.focusNearestChild(sourceView)
            }
            // Indices 24 and 8 behave the same; 24 is the one handed to CategoryChipAdapter below,
            // next to 23 for selecting a category and 25 for focusing the nearest child.
            24 -> {
                val sourceView = value as View
                fragment.focusGrid(sourceView)
            }
            23 -> {
                fragment.viewModel.selectCategory(value as String)
            }
            22 -> {
                fragment.openPlayer(value as Video)
            }
            21 -> {
                val sourceView = value as View
                // A return here leaves invoke itself, so the caller gets false when the view
                // binding is already gone.
                val binding = fragment.binding ?: return false
                val adapter = fragment.headerAdapter
                // The header is refocused and re-bound before the layout-manager check below, so
                // it is updated even when that check returns false.
                val boundHolder = adapter?.boundHolder
                if (boundHolder != null) {
                    boundHolder.setFocusEnabled(true)
                    boundHolder.bindState(adapter.state)
                    boundHolder.scheduleAutoScroll()
                }
                val layoutManager = binding.videoRecycler.getLayoutManager() as? GridLayoutManager ?: return false
                // The source view's horizontal center is captured before the list scrolls, so
                // SubtitlePositionTask gets the position the user moved from rather than one
                // changed by the scroll.
                val sourceCenterX = HomeFragment.centerX(sourceView)
                binding.videoRecycler.stopScroll()
                // Scrolling stops first so the jump to the first row is not overridden by a
                // running fling; posting the task lets it run after the RecyclerView has laid out
                // the new position.
                layoutManager.scrollToPositionWithOffset(0, 0)
                binding.videoRecycler.post(SubtitlePositionTask(layoutManager, fragment, sourceCenterX))
                return true
            }
            20 -> {
                val sourceView = value as View
                // Both the sidebar and the home nav item are looked up from the source view's
                // root, so this works from any view in the same window.
                val sidebar =
                    sourceView.getRootView()
                        .findViewById<ViewGroup>(R.id.sidebar)
                sidebar?.setDescendantFocusability(262144)
                val homeNav = sourceView.getRootView().findViewById<View>(R.id.nav_home)
                // Evaluates to false when the root has no nav_home view.
                homeNav?.requestFocus() ?: false
            }
            19 -> {
                val sourceView = value as View
                fragment.focusTvGrid(sourceView)
            }
            18 -> {
                // Toggles the source drawer; with no models nothing happens and the branch returns
                // Unit.
                if (fragment.allModels.isNotEmpty()) {
                    if (fragment.sourceDrawerShown) {
                        // When the drawer is already open this makes the same call as index 11.
                        HomeFragment.setDrawerState(fragment, 2)
                    } else {
                        val drawer = fragment.binding!!.sourceDrawer
                        val scrim = fragment.binding!!.drawerScrim
                        fragment.updateDrawerSize()
                        fragment.updateDrawerHeader()
                        // The shown flag is set before updateSourceDrawer so the drawer content is
                        // built for the open state, and the back callback is enabled together with
                        // it.
                        fragment.sourceDrawerShown = true
                        fragment.backCallback?.isEnabled = true
                        fragment.updateSourceDrawer()
                        scrim.visibility = 0
                        // The scrim starts fully transparent and fades to 0.52 alpha over 160 ms,
                        // so it never appears at full strength.
                        scrim.alpha = 0.0f
                        scrim.animate().alpha(0.52f).setDuration(160L).start()
                        drawer.visibility = 0
                        // Any animation still running on the drawer is cancelled before the posted
                        // DispatchTask starts its own work once the drawer has been laid out.
                        drawer.animate().cancel()
                        drawer.post(DispatchTask(fragment, 8, drawer))
                    }
                }
                Unit
            }
            17 -> {
                val selectedSource = value as String
                // The check uses the currently selected source filter, not the string passed in,
                // so no category switch happens while that source is under maintenance.
                val currentModel =
                    fragment.allModels.firstOrNull {
                        it.name == fragment.selectedSourceFilter
                    }
                // On maintenance the message is written into the drawer and the hint is scheduled
                // to hide; the caller gets false and pendingSource keeps its old value.
                if (currentModel != null && isMaintenance(currentModel)) {
                    fragment.maintenanceMessage =
                        HomeFragment.maintenanceMessageFor(currentModel)
                    fragment.updateSourceDrawer()
                    fragment.scheduleHideHint()
                    false
                } else {
                    // pendingSource is set before the view model is asked, so later drawer updates
                    // can see which category is being loaded.
                    fragment.pendingSource = selectedSource
                    fragment.viewModel.selectCategory(selectedSource)
                    true
                }
            }
            16 -> {
                val model = value as StreamingModel
                fragment.onSourceSelected(model, showHint = false)
            }
            15 -> {
                val contentTypeName = value as String
                // An unknown content type name yields null and the branch returns false.
                ContentType.fromValue(contentTypeName)
                    ?.let { selected ->
                        if (selected != fragment.selectedContentType) {
                            fragment.selectedContentType = selected
                            // The model list is rebuilt from sourceModels, not from the current
                            // allModels, so switching back to an earlier type restores models that
                            // an earlier filter removed.
                            val filteredModels = fragment.filterByContentType(fragment.sourceModels)
                            fragment.allModels = filteredModels
                            // The current filter is preferred and the saved last source is the
                            // fallback; nextSource may be null when the filtered list gives no
                            // match, which clears the selected filter.
                            val nextSource =
                                HomeFragment.pickModel(
                                    fragment.selectedSourceFilter ?: fragment.preferenceManager.lastSource,
                                    filteredModels,
                                )
                            fragment.selectedSourceFilter = nextSource?.name
                            // A pending category or maintenance notice belongs to the old content
                            // type, so both are cleared before the drawer is redrawn.
                            fragment.pendingSource = null
                            fragment.maintenanceMessage = null
                            fragment.updateDrawerHeader()
                            fragment.updateSourceDrawer()
                            // The new source is loaded only when it is active; an inactive match
                            // stays selected in the drawer without loading.
                            if (nextSource != null && isActive(nextSource)) {
                                fragment.onSourceSelected(nextSource, showHint = false)
                            }
                        }
                        true
                    } ?: false
            }
            // Indices 14, 13, 12 and 6 all open the player with the given video; 13 is the one
            // passed to VideoAdapter below.
            14 -> {
                fragment.openPlayer(value as Video)
            }
            13 -> {
                fragment.openPlayer(value as Video)
            }
            12 -> {
                fragment.openPlayer(value as Video)
            }
            11 -> {
                // Index 11 only calls setDrawerState with state 2 and always reports true.
                HomeFragment.setDrawerState(fragment, 2)
                true
            }
            10 -> {
                val category = value as CategoryItem
                // Category names are matched to model names ignoring case, so a chip named "abc"
                // selects a model named "ABC"; with no match the result is false.
                fragment.allModels
                    .firstOrNull {
                        it.name.equals(category.name, ignoreCase = true)
                    }?.let { fragment.onSourceSelected(it, showHint = true) }
                    ?: false
            }
            // Indices 9, 8, 7 and 6 repeat the behavior of 25, 24, 23 and 22.
            9 -> {
                val sourceView = value as View
                fragment.focusNearestChild(sourceView)
            }
            8 -> {
                val sourceView = value as View
                fragment.focusGrid(sourceView)
            }
            7 -> {
                fragment.viewModel.selectCategory(value as String)
            }
            6 -> {
                fragment.openPlayer(value as Video)
            }
            5 -> {
                val videos = value as List<Video>
                Log.d(
                    "HomeFragment",
                    "videoList observer triggered with ${videos.size} videos",
                )
                // Two different TV checks are used in this branch: tvMode reads the display-mode
                // preference, while isTvMode() decides adapter setup and layout, and the two are
                // used in different steps.
                val tvMode = fragment.preferenceManager.displayMode == "tv"
                val hasLandscapeCover = videos.any { it.coverIsLandscape }
                // The grid span is recomputed only when the landscape state flips; for example a
                // list whose only landscape cover is removed switches back to the non-landscape
                // span once.
                if (fragment.isLandscapeLayout != hasLandscapeCover) {
                    fragment.isLandscapeLayout = hasLandscapeCover
                    fragment.updateGridSpan()
                }
                if (tvMode) {
                    // Under the TV display preference the item animator is removed, so list
                    // updates are not animated.
                    fragment.binding!!.videoRecycler.setItemAnimator(null)
                }
                // A VideoAdapter is only created outside isTvMode(); in that mode, if none exists,
                // updateVideos below does nothing because of the safe call.
                if (fragment.videoAdapter == null && !fragment.isTvMode()) {
                    Log.d("HomeFragment", "Initializing new VideoAdapter")
                    // The adapter gets its own ArrayList copy, so later changes to the handler's
                    // list do not alter the adapter's data directly.
                    fragment.videoAdapter =
                        VideoAdapter(
                            ArrayList(videos),
                            tvMode,
                            null,
                            HomeFragmentCallbacks(fragment, 13),
                        )
                    fragment.binding!!.videoRecycler.setAdapter(fragment.videoAdapter)
                } else {
                    Log.d("HomeFragment", "Calling videoAdapter?.updateVideos()")
                    fragment.videoAdapter?.updateVideos(videos)
                }
                // In isTvMode() the recycler is switched to loadingAdapter, and the drawer refresh
                // carries the update.
                if (fragment.isTvMode()) {
                    if (fragment.binding!!.videoRecycler.getAdapter() !=
                        fragment.loadingAdapter
                    ) {
                        fragment.binding!!.videoRecycler.setAdapter(fragment.loadingAdapter)
                    }
                    fragment.updateSourceDrawer()
                    if (fragment.binding!!
                            .videoRecycler
                            .getVisibility() != View.VISIBLE
                    ) {
                        fragment.binding!!
                            .videoRecycler
                            .setVisibility(View.VISIBLE)
                    }
                    // The error layout is hidden only once videos exist; an empty list in TV mode
                    // leaves any error showing while the recycler stays visible.
                    if (videos.isNotEmpty() &&
                        fragment.binding!!
                            .errorLayout
                            .getVisibility() != View.GONE
                    ) {
                        fragment.binding!!
                            .errorLayout
                            .setVisibility(View.GONE)
                    }
                    // TvTabRunnable 13 is posted so it runs after the recycler has processed the
                    // adapter and visibility changes above.
                    fragment.binding!!
                        .videoRecycler
                        .post(TvTabRunnable(fragment, 13))
                } else {
                    // Outside TV mode visibility follows the list: videos make the recycler
                    // visible and hide the error, and each view is set only when its state
                    // differs.
                    if (videos.isNotEmpty()) {
                        if (fragment.binding!!
                                .videoRecycler
                                .getVisibility() != View.VISIBLE
                        ) {
                            fragment.binding!!
                                .videoRecycler
                                .setVisibility(View.VISIBLE)
                        }
                        if (fragment.binding!!
                                .errorLayout
                                .getVisibility() != View.GONE
                        ) {
                            fragment.binding!!
                                .errorLayout
                                .setVisibility(View.GONE)
                        }
                    } else if (fragment.binding!!
                            .videoRecycler
                            .getVisibility() != View.GONE
                    ) {
                        // An empty list hides the recycler but leaves the error layout as it is,
                        // so an error shown by index 4 stays visible.
                        fragment.binding!!
                            .videoRecycler
                            .setVisibility(View.GONE)
                    }
                    // This post depends on the display-mode preference, not on isTvMode().
                    if (tvMode) {
                        fragment.binding!!
                            .videoRecycler
                            .post(TvTabRunnable(fragment, 14))
                    }
                }
                Unit
            }
            4 -> {
                val message = value as String?
                val tvMode = fragment.isTvMode()
                // In TV mode a maintenance message is routed into the source drawer, and no message
                // hides the error layout; any other message takes the error layout below, as on touch.
                if (tvMode && (message == null || message.contains("maintenance", ignoreCase = true))) {
                    // Any maintenance text or a null message in TV mode keeps the recycler
                    // visible; only a non-null message also clears main focus and updates the
                    // drawer.
                    fragment.binding!!.errorLayout.visibility = View.GONE
                    fragment.binding!!.videoRecycler.visibility = View.VISIBLE
                    if (message != null) {
                        fragment.updateFocusState(mainFocused = false)
                        fragment.maintenanceMessage = message
                        fragment.updateSourceDrawer()
                        fragment.scheduleHideHint()
                        // TvTabRunnable 10 runs after the drawer update, on the next pass of the
                        // recycler's message queue.
                        fragment.binding!!
                            .videoRecycler
                            .post(TvTabRunnable(fragment, 10))
                    }
                } else {
                    // Outside the TV path only the two phrases "sedang maintenance" and "under
                    // maintenance" count as maintenance, unlike the looser "maintenance" test
                    // above.
                    if ((
                            message != null &&
                                message.contains("sedang maintenance", ignoreCase = true)
                        ) ||
                        (
                            message != null &&
                                message.contains("under maintenance", ignoreCase = true)
                            )
                    ) {
                        fragment.binding!!.errorLayout.visibility = View.GONE
                        fragment.binding!!.switchSourceButton.visibility = View.GONE
                        fragment.binding!!.videoRecycler.visibility = View.VISIBLE
                        fragment.updateFocusState(mainFocused = false)
                        // The notice replaces the error layout here; the switch button is hidden
                        // because the tab logic below picks the next source.
                        fragment.setMaintenanceNotice(message)
                        // With no visible models only the tabs are rebuilt.
                        if (fragment.visibleModels.isEmpty()) {
                            fragment.updateSourceTabs()
                        } else {
                            val selectedTab = fragment.binding!!.sourceTabs.selectedTabPosition
                            // The target tab is the selected source name, or else the saved last
                            // source; indexOfModel's result is checked for being negative below,
                            // and getOrNull guards the lookup.
                            val nextIndex =
                                HomeFragment.indexOfModel(
                                    fragment.selectedSourceName ?: fragment.preferenceManager.lastSource,
                                    fragment.visibleModels,
                                )
                            val nextModel = fragment.visibleModels.getOrNull(nextIndex)
                            // The switch is posted only when the index is valid, differs from the
                            // selected tab and points to an active model; every other case just
                            // rebuilds the tabs.
                            if (nextIndex >= 0 && nextIndex != selectedTab && nextModel != null && isActive(nextModel)) {
                                // switching is set before the post, so code running before
                                // StreamingSelectRunnable can see that a tab change is under way.
                                fragment.switching = true
                                fragment.binding!!
                                    .sourceTabs
                                    .post(StreamingSelectRunnable(fragment, nextIndex, nextModel, 0))
                            } else {
                                fragment.updateSourceTabs()
                            }
                        }
                    } else if (message != null) {
                        val sourceReady = fragment.viewModel.isLoadingMore.value == true
                        val hasModels = fragment.viewModel.videoList.value?.isNotEmpty() == true
                        // When isLoadingMore is true and videos are already listed, the error
                        // shows above the existing videos instead of replacing them, and retry
                        // uses TabClickListener 3.
                        if (sourceReady && hasModels) {
                            fragment.binding!!.errorLayout.visibility = View.VISIBLE
                            fragment.binding!!.videoRecycler.visibility = View.VISIBLE
                            fragment.updateFocusState(mainFocused = false)
                            fragment.binding!!.errorText.text = message
                            fragment.binding!!.switchSourceButton.visibility = View.GONE
                            fragment.binding!!.retryButton.setOnClickListener(TabClickListener(fragment, 3))
                        } else {
                            fragment.binding!!.errorLayout.visibility = View.VISIBLE
                            fragment.binding!!.videoRecycler.visibility = View.GONE
                            fragment.updateFocusState(mainFocused = false)
                            fragment.binding!!.errorText.text = message
                            // Otherwise the error replaces the list, and the switch button appears
                            // only when some other active source exists.
                            val selectedTab = fragment.binding!!.sourceTabs.selectedTabPosition
                            // Each model passed by filterVisibleModels is located in visibleModels
                            // by id and compared with the selected tab position; for example with
                            // tab 1 selected and an active model at index 0, the button is shown.
                            val hasAlternative =
                                fragment
                                    .filterVisibleModels(fragment.visibleModels)
                                    .any { model ->
                                        val index =
                                            fragment.visibleModels.indexOfFirst { it.id == model.id }
                                        index != selectedTab && isActive(model)
                                    }
                            fragment.binding!!.switchSourceButton.visibility = if (hasAlternative) View.VISIBLE else View.GONE
                            fragment.binding!!.switchSourceButton.setOnClickListener(TabClickListener(fragment, 4))
                            // Retry takes focus at once, TvTabRunnable 12 is posted for after
                            // layout, and then the click listener is set to TabClickListener 5.
                            fragment.binding!!.retryButton.requestFocus()
                            fragment.binding!!
                                .errorLayout
                                .post(TvTabRunnable(fragment, 12))
                            fragment.binding!!.retryButton.setOnClickListener(TabClickListener(fragment, 5))
                        }
                    } else {
                        // A null message clears the error state entirely.
                        fragment.binding!!.errorLayout.visibility = View.GONE
                        fragment.binding!!.switchSourceButton.visibility = View.GONE
                        fragment.binding!!.videoRecycler.visibility = View.VISIBLE
                    }
                }
                Unit
            }
            3 -> {
                val categoryList = value as List<String>
                if (fragment.isTvMode()) {
                    fragment.categories = categoryList
                    // In isTvMode() categories feed the drawer instead of chips; pendingSource is
                    // kept only if it is non-blank and still listed, otherwise it becomes the
                    // first category, or null when the list is empty.
                    if (fragment.pendingSource == null ||
                        fragment.pendingSource.isNullOrBlank() ||
                        !fragment.categories.contains(
                            fragment.pendingSource,
                        )
                    ) {
                        fragment.pendingSource = fragment.categories.firstOrNull()
                    }
                    fragment.updateSourceDrawer()
                    return Unit
                }
                // An existing adapter is reused only while it is still attached to the recycler;
                // otherwise a new one is built below.
                val currentAdapter = fragment.categoryAdapter
                if (currentAdapter != null &&
                    fragment.binding!!
                        .categoryRecycler
                        .getAdapter() != null
                ) {
                    // Equal lists cause no update, which avoids a full rebind for repeated values.
                    if (currentAdapter.categories != categoryList) {
                        // Keep the previously selected category selected if it is still present
                        val previousCategory = currentAdapter.categories.getOrNull(currentAdapter.selectedIndex)
                        currentAdapter.categories = categoryList
                        // For example, with old list [A, B, C] and C selected, the new list [C, D]
                        // selects index 0; with [X, Y], C is not found and selection falls back to
                        // 0.
                        currentAdapter.selectedIndex =
                            if (previousCategory != null) {
                                categoryList.indexOf(previousCategory).takeIf { it >= 0 } ?: 0
                            } else {
                                0
                            }
                        currentAdapter.notifyDataSetChanged()
                    }
                    return Unit
                }
                // The chip adapter's TV flag comes from the display-mode preference, not from
                // isTvMode().
                val isTv = fragment.preferenceManager.displayMode == "tv"
                fragment.categoryAdapter =
                    CategoryChipAdapter(
                        categoryList,
                        isTv,
                        HomeFragmentCallbacks(fragment, 23),
                        HomeFragmentCallbacks(fragment, 24),
                        HomeFragmentCallbacks(fragment, 25),
                    )
                fragment.binding!!
                    .categoryRecycler
                    .setAdapter(fragment.categoryAdapter)
                Unit
            }
            2 -> {
                val sourceModels = value as List<StreamingModel>
                // An empty source list force-dismisses any open dialog.
                if (sourceModels.isEmpty()) {
                    fragment.dismissDialog(force = true)
                } else if (fragment.hasVisibleModels() && sourceModels.isNotEmpty()) {
                    // The key ignores order, case and surrounding spaces: ids [" B ", "a"] give
                    // "a|b", the same as ["A", "b"].
                    val normalizedHash =
                        sourceModels
                            .map { it.id.trim().lowercase() }
                            .sorted()
                            .joinToString("|")
                    // A new dialog is built only for a set not already recorded in lastSourceIds,
                    // and not while a dialog for the same set is showing; otherwise this branch
                    // leaves any current dialog untouched.
                    if (normalizedHash != fragment.lastSourceIds &&
                        (
                            fragment.dialog?.isShowing != true ||
                                fragment.dialogSourceIds != normalizedHash
                            )
                    ) {
                        // Any older dialog is dismissed without force before the new one replaces
                        // it.
                        fragment.dismissDialog(force = false)
                        val dialog = Dialog(fragment.requireContext())
                        dialog.requestWindowFeature(1)
                        dialog.setContentView(R.layout.dialog_new_source_review)
                        dialog.window?.setBackgroundDrawable(ColorDrawable(0))
                        dialog.setCancelable(true)
                        // Touching outside the dialog cancels it only outside TV mode; back still
                        // cancels on both.
                        dialog.setCanceledOnTouchOutside(!fragment.isTvMode())
                        // On TV the width is 60% of the screen with a floor of dp(560); for
                        // example 1920 px gives 1152 px unless dp(560) is larger. On touch it is
                        // 90%, so 1080 px gives 972 px.
                        val dialogWidth =
                            if (fragment.isTvMode()) {
                                maxOf(
                                    (
                                        fragment.getResources().getDisplayMetrics().widthPixels.toFloat() *
                                            0.6f
                                        ).toInt(),
                                    fragment.dp(560),
                                )
                            } else {
                                (
                                    fragment.getResources().getDisplayMetrics().widthPixels.toFloat() *
                                        0.9f
                                ).toInt()
                            }
                        dialog.window?.setLayout(dialogWidth, -2)
                        val sourceContainer =
                            dialog.findViewById<ViewGroup>(R.id.layoutSourceContainer)
                        val buttonLater = dialog.findViewById<TextView>(R.id.btnLater)
                        val buttonSelect = dialog.findViewById<TextView>(R.id.btnSave)
                        // Every source starts unselected; the map is shared with each row's
                        // ClickHandler and with the Select button's listener.
                        val selectedState =
                            sourceModels
                                .associate { it.id to false }
                                .toMutableMap()
                        val switches = mutableListOf<View>()
                        (sourceContainer as? GridLayout)?.apply {
                            // Rows are laid out in two columns when the container is a GridLayout.
                            columnCount = 2
                            rowCount = Int.MIN_VALUE
                        }
                        sourceModels.forEach { source ->
                            val view =
                                LayoutInflater.from(fragment.requireContext()).inflate(
                                    R.layout.item_onboarding_source_toggle,
                                    sourceContainer,
                                    false,
                                )
                            val grid = sourceContainer as? GridLayout
                            // Generated ids give each row an id that the focus links below can
                            // point to.
                            view.id = View.generateViewId()
                            val nameView = view.findViewById<TextView>(R.id.tv_source_name)
                            val descriptionView = view.findViewById<TextView>(R.id.tv_source_description)
                            val statusView = view.findViewById<TextView>(R.id.tv_source_status)
                            val switchView = view.findViewById<SwitchCompat>(R.id.switch_enabled)
                            if (grid != null) {
                                val margin = fragment.dp(4)
                                // Width 0 with a column weight of 1 makes the two columns share
                                // the row width equally.
                                view.layoutParams =
                                    GridLayout.LayoutParams().apply {
                                        width = 0
                                        height = -2
                                        columnSpec = GridLayout.spec(Int.MIN_VALUE, 1f)
                                        rowSpec = GridLayout.spec(Int.MIN_VALUE)
                                        setMargins(margin, margin, margin, margin)
                                    }
                            }
                            nameView.text = source.name
                            // A null or blank description becomes empty and hides its view.
                            val descriptionText =
                                source.description?.trim().orEmpty()
                            descriptionView?.text = descriptionText
                            descriptionView?.visibility =
                                if (descriptionText.isBlank()) {
                                    View.GONE
                                } else {
                                    View.VISIBLE
                                }
                            // Each toggle starts in the disabled look, matching its false entry in
                            // selectedState.
                            fragment.bindSourceToggle(
                                view = view,
                                nameView = nameView,
                                descriptionView = descriptionView,
                                statusView = statusView,
                                switchView = switchView,
                                enabled = false,
                            )
                            view.setOnClickListener(
                                ClickHandler(
                                    selectedState,
                                    source,
                                    fragment,
                                    view,
                                    nameView,
                                    descriptionView,
                                    statusView,
                                    switchView,
                                    0,
                                ),
                            )
                            if (fragment.isTvMode()) {
                                view.isFocusableInTouchMode = true
                            }
                            sourceContainer.addView(view)
                            switches.add(view)
                        }
                        if (fragment.isTvMode()) {
                            // Focus links form a grid; edges point back to the row itself, so
                            // focus cannot leave the dialog sideways. For example with 5 rows and
                            // 2 columns, row 3 goes left to 2, up to 1 and down to the Select
                            // button, while row 4 goes up to 2 and has no right or left neighbor.
                            val columns = (sourceContainer as? GridLayout)?.columnCount ?: 1
                            switches.forEachIndexed { index, view ->
                                val hasRight =
                                    index % columns < columns - 1 &&
                                        index + 1 < switches.size
                                view.setNextFocusLeftId(
                                    if (index % columns > 0) {
                                        switches[index - 1].id
                                    } else {
                                        view.id
                                    },
                                )
                                view.setNextFocusRightId(
                                    if (hasRight) switches[index + 1].id else view.id,
                                )
                                view.setNextFocusUpId(
                                    if (index - columns >= 0) {
                                        switches[index - columns].id
                                    } else {
                                        view.id
                                    },
                                )
                                view.setNextFocusDownId(
                                    if (index + columns < switches.size) {
                                        switches[index + columns].id
                                    } else {
                                        buttonSelect.id
                                    },
                                )
                            }
                            // Later and Select link to each other, and up from either goes to the
                            // last row, or stays on the button when there are no rows.
                            buttonLater.setNextFocusLeftId(buttonLater.id)
                            buttonLater.setNextFocusRightId(buttonSelect.id)
                            buttonLater.setNextFocusUpId(
                                switches.lastOrNull()?.id ?: buttonLater.id,
                            )
                            buttonSelect.setNextFocusLeftId(
                                buttonLater.id,
                            )
                            buttonSelect.setNextFocusRightId(buttonSelect.id)
                            buttonSelect.setNextFocusUpId(switches.lastOrNull()?.id ?: buttonSelect.id)
                        }
                        // Later gets the set's key and Select gets the selection map, which hold
                        // the user's answer until the button is pressed.
                        buttonLater.setOnClickListener(
                            DialogActionClickListener(
                                fragment,
                                normalizedHash,
                                dialog,
                                8,
                            ),
                        )
                        buttonSelect.setOnClickListener(
                            DialogActionClickListener(
                                fragment,
                                selectedState,
                                dialog,
                                9,
                            ),
                        )
                        // Cancelling, by back or an outside touch, is handed the same key as the
                        // Later button.
                        dialog.setOnCancelListener(CancelSelectionListener(fragment, normalizedHash))
                        dialog.setOnDismissListener(
                            DialogDismissListener(
                                fragment,
                                dialog,
                                1,
                            ),
                        )
                        // The dialog and its key are recorded before show, so a repeat of the same
                        // source set is skipped by the check above.
                        fragment.dialog = dialog
                        fragment.dialogSourceIds = normalizedHash
                        dialog.show()
                        // DispatchTask 7 is posted on the decor view so it runs after the shown
                        // dialog is laid out, with the rows and the Select button.
                        dialog.window?.decorView?.post(DispatchTask(switches, 7, buttonSelect))
                    }
                } else {
                    // Without visible models any dialog is dismissed without force, since the
                    // empty list was handled above.
                    fragment.dismissDialog(force = sourceModels.isEmpty())
                }
                Unit
            }
            1 -> {
                // The indicator shows only while loading and not refreshing; isRefreshing being
                // null counts as not refreshing.
                val isLoading = value as Boolean
                val shouldShow =
                    isLoading && fragment.viewModel.isRefreshing.value != true
                // The indicator is hidden through alpha rather than visibility, so it stays in the
                // layout.
                fragment.binding!!.loadingIndicator.alpha = if (shouldShow) 1.0f else 0.0f
                fragment.updateDrawerVisibility()
                Unit
            }
            else -> {
                // Only the end of a refresh is pushed to the swipe layout; a true value leaves it
                // unchanged.
                val isRefreshing = value as Boolean
                if (!isRefreshing) {
                    fragment.binding!!
                        .swipeRefresh
                        .isRefreshing = false
                }
                fragment.updateDrawerVisibility()
                Unit
            }
        }
    }
}
