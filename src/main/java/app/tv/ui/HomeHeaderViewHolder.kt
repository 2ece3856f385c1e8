/*
 * Drives the TV home header row: a paged banner list, three horizontal chip rows for content
 * types, sources and categories, a source-rail card, a notice line and a count. bindState pushes
 * HomeTvHeaderState from HomeHeaderAdapter into the row adapters and visibilities, then restarts
 * the banner timer. The auto-scroll runnable is posted on a main-thread handler 4000 ms after each
 * schedule, and only while canAutoScroll holds. A changed banner list fades the rail out before
 * swapping it. The focus helpers move D-pad focus between rows by choosing the child whose
 * on-screen horizontal center is nearest the one that had focus, and release must run on detach
 * and recycle to stop the timer and animation and drop the focus listener.
 */
package app.tv.ui

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.leanback.widget.K2Layout
import androidx.leanback.widget.f1
import androidx.leanback.widget.x
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import app.auth.ClickActionListener
import app.auth.LambdaAdapter
import app.binding.CardItemBinding
import app.dispatch.DispatchTask
import app.focus.SubtitlePositionTask
import app.ui.favorite.VideoAdapter
import com.lordedex.app.R
import com.lordedex.app.data.model.Video
import com.lordedex.app.data.model.isMaintenance

class HomeHeaderViewHolder(
    val adapter: HomeHeaderAdapter,
    @JvmField val binding: CardItemBinding
) : RecyclerView.ViewHolder(binding.headerBar!!) {

    /**
     * Main-looper handler. The auto-scroll post and every removeCallbacks of it go through this
     * one instance, so a removal reaches the pending post.
     */
    val handler = Handler(Looper.getMainLooper())

    val bannerAdapter = VideoAdapter(
        emptyList(),
        true,
        AnchorPredicate(this, 6),
        adapter.bannerProvider
    )

    val contentTypeChipAdapter = ContentTypeChipAdapter(
        FilterPredicate(adapter, 0),
        CollapseAction(this, 0),
        AnchorPredicate(this, 0),
        AnchorPredicate(this, 1)
    )

    val sourceRowAdapter = DownloadAdapter(
        getCurrentValue = FilterPredicate(adapter, 1),
        onSelected = CollapseAction(this, 1),
        onLoadMore = AnchorPredicate(this, 2),
        onLoadNext = LambdaAdapter(this, 4, adapter),
        showLoadMoreVisibility = AnchorPredicate(this, 3)
    )

    val categoryRowAdapter = DownloadAdapter(
        getCurrentValue = FilterPredicate(adapter, 2),
        onSelected = CollapseAction(this, 2),
        onLoadMore = AnchorPredicate(this, 4),
        onLoadNext = adapter.railProvider,
        showLoadMoreVisibility = AnchorPredicate(this, 5)
    )

    val autoScrollRunnable = androidx.leanback.widget.k_2(27, this)

    /**
     * Banner list last given to the rail. bind compares the new state against it to skip unchanged
     * lists, and it is replaced before the fade, so the timer and scrollToIndex already use the
     * new list.
     */
    var items = emptyList<Video>()

    /**
     * True while the fade-out animation runs. It blocks auto-scroll and a second fade, and release
     * uses it to push items into the adapter if the fade was cut short.
     */
    var hiding = false

    /**
     * Whether globalFocusListener is registered on the header's tree observer; the adapter sets it
     * on attach and release clears it.
     */
    var focusListenerAttached = false

    val globalFocusListener = FocusTrackerListener(1, this)

    /**
     * All four lists use a horizontal LinearLayoutManager with fixed size and no child or padding
     * clipping, so item views may draw outside their list's bounds.
     */
    init {
        val b = binding
        val recyclerView = b.posterView as RecyclerView
        recyclerView.setAdapter(bannerAdapter)
        recyclerView.getContext()
        recyclerView.setLayoutManager(LinearLayoutManager(0))
        recyclerView.setHasFixedSize(true)
        recyclerView.setClipChildren(false)
        recyclerView.setClipToPadding(false)
        // PagerSnapHelper.attachToRecyclerView throws if a fling listener is already set, so the
        // listener is cleared first. The helper then snaps each fling to a single banner.
        recyclerView.setOnFlingListener(null)
        PagerSnapHelper().attachToRecyclerView(recyclerView)
        this.setFocusEnabled(true)
        val recyclerView2 = b.progressView as RecyclerView
        recyclerView2.setAdapter(contentTypeChipAdapter)
        recyclerView2.getContext()
        recyclerView2.setLayoutManager(LinearLayoutManager(0))
        recyclerView2.setHasFixedSize(true)
        recyclerView2.setClipChildren(false)
        recyclerView2.setClipToPadding(false)
        // The chip rows have no item animator, so the rebinding on each bind swaps chips without
        // animation.
        recyclerView2.setItemAnimator(null as RecyclerView.ItemAnimator?)
        val recyclerView3 = b.menuButton as RecyclerView
        recyclerView3.setAdapter(sourceRowAdapter)
        recyclerView3.getContext()
        recyclerView3.setLayoutManager(LinearLayoutManager(0))
        recyclerView3.setHasFixedSize(true)
        recyclerView3.setClipChildren(false)
        recyclerView3.setClipToPadding(false)
        recyclerView3.setItemAnimator(null as RecyclerView.ItemAnimator?)
        val recyclerView4 = b.badgeView as RecyclerView
        recyclerView4.setAdapter(categoryRowAdapter)
        recyclerView4.getContext()
        recyclerView4.setLayoutManager(LinearLayoutManager(0))
        recyclerView4.setHasFixedSize(true)
        recyclerView4.setClipChildren(false)
        recyclerView4.setClipToPadding(false)
        recyclerView4.setItemAnimator(null as RecyclerView.ItemAnimator?)
        val targetView = b.thumbnailBox as FrameLayout
        // The source-rail card takes D-pad focus but not touch-mode focus. Its click, focus and
        // key listeners all report to the header adapter.
        targetView.setFocusable(true)
        targetView.setFocusableInTouchMode(false)
        val headerAdapter = adapter
        val clickListener = ClickActionListener(headerAdapter, 8, targetView)
        targetView.setOnClickListener(clickListener)
        targetView.setOnFocusChangeListener(ViewFocusListener(targetView, headerAdapter, this, 1))
        targetView.setOnKeyListener(FocusKeyListener(headerAdapter, 1, this))
    }

    fun bindState(state: HomeTvHeaderState) {
        val focusedChild = this.binding.headerBar!!.findFocus()
        // Banner focus stays off while focus sits in a chip row or on the rail card. It is turned
        // on when focus is elsewhere in the header or absent.
        val shouldEnableFocus = !(focusedChild != null && (isDescendantOf(focusedChild, this.binding.progressView as RecyclerView) || isDescendantOf(focusedChild, this.binding.menuButton as RecyclerView) || isDescendantOf(focusedChild, this.binding.badgeView as RecyclerView) || isDescendantOf(focusedChild, this.binding.thumbnailBox as FrameLayout)))
        setFocusEnabled(shouldEnableFocus)
        this.bind(state)
        scheduleAutoScroll()
    }

    private fun bind(state: HomeTvHeaderState) {
        val sourceNoticeMessage = state.sourceNoticeMessage
        val sources = state.sources
        val categories = state.categories
        val sourceRowItems = state.sourceRowItems
        val contentTypes = state.contentTypes
        val selectedSource = state.selectedSource
        val hasNotice = !sourceNoticeMessage.isNullOrBlank()
        val selectedCategory = state.selectedContentType
        // Content-type chips are rebuilt only when the list or the selected id differs, so an
        // unchanged bind does not rebind that row.
        if (contentTypeChipAdapter.items != contentTypes || contentTypeChipAdapter.selectedId != selectedCategory) {
            contentTypeChipAdapter.items = contentTypes
            contentTypeChipAdapter.selectedId = selectedCategory
            contentTypeChipAdapter.notifyDataSetChanged()
        }
        sourceRowAdapter.setItems(selectedSource, sourceRowItems)
        // Every category chip carries the maintenance flag of the currently selected source
        val sourceCategoryItems = categories.map { category ->
            val source = sources.firstOrNull {
                // A source matches when its name or its id equals the selection, ignoring case.
                // With no match, every category chip's maintenance flag is false.
                it.name.equals(selectedSource, ignoreCase = true) || it.id.equals(selectedSource, ignoreCase = true)
            }
            HomeTvChipItem(category, isMaintenance = source != null && isMaintenance(source), false)
        }
        categoryRowAdapter.setItems(state.selectedCategory, sourceCategoryItems)
        val infoBox = this.binding.infoBox as LinearLayout
        val recyclerView = this.binding.posterView as RecyclerView
        val frameLayout = this.binding.thumbnailBox as FrameLayout
        val textView = this.binding.titleText as TextView
        val textView2 = this.binding.subtitleText as TextView
        val menuButton = this.binding.menuButton as RecyclerView
        val recyclerView2 = this.binding.badgeView as RecyclerView
        // The content-type shell shows only for two or more types; a single type hides it.
        val showInfoBox = contentTypes.size > 1
        infoBox.setVisibility(if (showInfoBox) View.VISIBLE else View.GONE)
        menuButton.setVisibility(if (sourceRowItems.isNotEmpty()) View.VISIBLE else View.GONE)
        textView.setVisibility(if (hasNotice) View.VISIBLE else View.GONE)
        textView.setText(sourceNoticeMessage ?: "")
        recyclerView2.setVisibility(if (categories.isNotEmpty()) View.VISIBLE else View.GONE)
        textView2.setText(state.sourceRailCount ?: "")
        frameLayout.setSelected(state.sourceRailSelected)
        frameLayout.setVisibility(if (sources.isNotEmpty()) View.VISIBLE else View.GONE)
        // A shown notice is moved to the front of its parent's children so it draws over its
        // siblings.
        if (hasNotice) {
            textView.bringToFront()
        }
        this.binding.headerBar!!.requestLayout()
        val banners = state.banners
        recyclerView.setVisibility(if (banners.isNotEmpty()) View.VISIBLE else View.GONE)
        // With no banners, the adapter is emptied and the timer cancelled directly, with no fade.
        if (banners.isEmpty()) {
            items = emptyList()
            bannerAdapter.setVideos(items)
            handler.removeCallbacks(autoScrollRunnable)
            return
        }
        val currentItems = items
        // An equal list only restarts the timer and leaves the scroll position and adapter
        // untouched.
        if (currentItems == banners) {
            scheduleAutoScroll()
            return
        }
        // Keep the banner that is currently shown selected when the list changes
        val currentVideo = currentItems.getOrNull(getCurrentPosition())
        val currentItemId = currentVideo?.id
        // Example: the rail shows id B at position 1 of [A, B]. A new list [C, B, D] gives target
        // 1, while a list without B gives 0.
        val targetPosition = banners.indexOfFirst { it.id == currentItemId }.let { if (it < 0) 0 else it }
        items = banners
        val isVisible = recyclerView.visibility == View.VISIBLE
        // The fade runs only when old banners were on screen and laid out; otherwise the list is
        // swapped and positioned at once.
        if (!currentItems.isEmpty() && recyclerView.isLaidOut && isVisible) {
            fadeOutThen(SetItemsAction(this, banners, targetPosition))
        } else {
            bannerAdapter.setVideos(banners)
            scrollToIndex(targetPosition)
            scheduleAutoScroll()
        }
    }

    /**
     * Cancels the timer and any fade, restores full alpha, pushes the pending list if a fade was
     * cut short, and drops the focus listener. A dead observer leaves the listener flag set.
     */
    fun release() {
        handler.removeCallbacks(autoScrollRunnable)
        val recyclerView = this.binding.posterView as RecyclerView
        val linearLayout = this.binding.headerBar as LinearLayout
        recyclerView.animate().cancel()
        recyclerView.setAlpha(1f)
        if (hiding) {
            hiding = false
            bannerAdapter.setVideos(items)
        }
        if (focusListenerAttached) {
            val viewTreeObserver = linearLayout.getViewTreeObserver()
            if (viewTreeObserver.isAlive) {
                viewTreeObserver.removeOnGlobalFocusChangeListener(globalFocusListener)
                focusListenerAttached = false
            }
        }
    }

    /**
     * Auto-scroll needs two or more banners, an attached header, a shown rail, no fade in progress
     * and focus outside the banner list, so a banner the user has focused does not move. Example:
     * a single banner gives false at once.
     */
    fun canAutoScroll(): Boolean {
        if (items.size <= 1) {
            return false
        }
        val linearLayout = this.binding.headerBar as LinearLayout
        val recyclerView = this.binding.posterView as RecyclerView
        if (!linearLayout.isAttachedToWindow || !recyclerView.isShown() || hiding) {
            return false
        }
        val rootView = linearLayout.getRootView()
        val focusedChild = rootView.findFocus()
        return if (focusedChild == null || !isDescendantOf(focusedChild, recyclerView)) true else false
    }

    /** The banner rail faded back in: the auto-scroll timer starts again. */
    fun onRevealFinished() = scheduleAutoScroll()

    /** Shows the banner at index, clamped as scrollToIndex does. */
    fun selectPosition(index: Int) = scrollToIndex(index)

    fun scheduleAutoScroll() {
        // Removing the pending post first leaves at most one in the queue, and each call restarts
        // the 4000 ms wait from now.
        handler.removeCallbacks(autoScrollRunnable)
        if (!canAutoScroll()) {
            return
        }
        handler.postDelayed(autoScrollRunnable, 4000L)
    }

    /**
     * Turns D-pad focus of the banner list and its item views on or off. Children stay out of
     * touch-mode focus either way.
     */
    fun setFocusEnabled(enabled: Boolean) {
        val selectAllCheckbox = bannerAdapter
        // The adapter's flag and its list's children are touched only on a real change, while the
        // banner list itself is updated on every call.
        if (selectAllCheckbox.selectAllActive != enabled) {
            selectAllCheckbox.selectAllActive = enabled
            val checkboxContainer = selectAllCheckbox.selectedKeys
            if (checkboxContainer is ViewGroup) {
                val count = checkboxContainer.getChildCount()
                for (i in 0 until count) {
                    val child = checkboxContainer.getChildAt(i)
                    if (child != null) {
                        child.setFocusable(enabled)
                    }
                    val child2 = checkboxContainer.getChildAt(i)
                    if (child2 != null) {
                        child2.setFocusableInTouchMode(false)
                    }
                }
            }
        }
        val recyclerView = binding.posterView as RecyclerView
        // FOCUS_AFTER_DESCENDANTS when enabled, FOCUS_BLOCK_DESCENDANTS otherwise
        val descendantFocusability = if (enabled) 262144 else 393216
        recyclerView.setDescendantFocusability(descendantFocusability)
        recyclerView.setFocusable(enabled)
        recyclerView.setFocusableInTouchMode(false)
        val count = recyclerView.getChildCount()
        for (i in 0 until count) {
            val child = recyclerView.getChildAt(i)
            if (child != null) {
                child.setFocusable(enabled)
            }
            val child2 = recyclerView.getChildAt(i)
            if (child2 != null) {
                child2.setFocusableInTouchMode(false)
            }
        }
    }

    /**
     * Runs action after fading the banners to alpha 0 over 160 ms, with the timer cancelled
     * meanwhile. When a fade is already running or the list is not laid out, the current animation
     * is cancelled and action runs at once at full alpha, then the timer restarts.
     */
    fun fadeOutThen(action: Function0<*>) {
        handler.removeCallbacks(autoScrollRunnable)
        val recyclerView = this.binding.posterView as RecyclerView
        if (!hiding && recyclerView.isLaidOut()) {
            hiding = true
            recyclerView.animate().cancel()
            recyclerView.animate().alpha(0f).setDuration(160L).withEndAction(DispatchTask(action, 9, this)).start()
        } else {
            recyclerView.animate().cancel()
            hiding = false
            recyclerView.setAlpha(1f)
            action.invoke()
            scheduleAutoScroll()
        }
    }

    /**
     * Clamps index into the banner range and aligns that banner to the start edge. Example: 5
     * banners and index 7 give 4; no banners give 0.
     */
    fun scrollToIndex(index: Int) {
        val layoutManager = (binding.posterView as RecyclerView).layoutManager
        val linearLayoutManager = layoutManager as? LinearLayoutManager ?: return
        val maxItemCount = items.lastIndex
        val maxIndex = if (maxItemCount < 0) 0 else maxItemCount
        val targetIndex = index.coerceIn(0, maxIndex)
        linearLayoutManager.scrollToPositionWithOffset(targetIndex, 0)
    }

    /**
     * Uses the first lookup's position when it yields one, else findFirstVisibleItemPosition, else
     * 0. Without a LinearLayoutManager the result is 0.
     */
    fun getCurrentPosition(): Int {
        val bannerRecyclerView = binding.posterView as RecyclerView
        val layoutManager = bannerRecyclerView.layoutManager
        val linearLayoutManager = layoutManager as? LinearLayoutManager ?: return 0
        val visibleChild = linearLayoutManager.f1(0, linearLayoutManager.childCount, true, false)
        val visiblePosition = visibleChild?.let { K2Layout.positionOf(it) } ?: -1
        if (visiblePosition != -1) {
            return visiblePosition
        }
        val firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition()
        return if (firstVisiblePosition != -1) firstVisiblePosition else 0
    }

    /**
     * Enables banner focus, rebinds from the adapter's state, restarts the timer and then focuses
     * the banner centered nearest focusedChild. Returns false when no banner qualifies or the
     * chosen one refuses focus.
     */
    fun restoreFocus(focusedChild: View): Boolean {
        this.setFocusEnabled(true)
        this.setFocusEnabled(true)
        this.bind(adapter.state)
        scheduleAutoScroll()
        val recyclerView = this.binding.posterView as RecyclerView
        val targetCenterX = centerX(focusedChild)
        val closestChild = findClosestFocusable(recyclerView, targetCenterX, null)
        return closestChild != null && closestChild.requestFocus()
    }

    /**
     * Focuses the content-type chip whose value equals the selected type, falling back to chip 0
     * when the selection is blank or unmatched. Returns false only when the state has no content
     * types.
     */
    fun focusSelectedCategory(): Boolean {
        val headerAdapter = adapter
        val selectedContentType = headerAdapter.state.selectedContentType
        val index = if (selectedContentType == null || selectedContentType.isBlank()) {
            -1
        } else {
            contentTypeChipAdapter.items.indexOfFirst { it.value == selectedContentType }
        }
        val positiveIndex = if (index < 0) 0 else index
        if (positiveIndex < 0 || headerAdapter.state.contentTypes.isEmpty()) {
            return false
        }
        val sourceRecyclerView = binding.progressView as RecyclerView
        sourceRecyclerView.scrollToPosition(positiveIndex)
        // Posted so the focus request runs after the scroll lays the chip out.
        sourceRecyclerView.post(ChipFocusRequest(this, positiveIndex, 1))
        return true
    }

    /**
     * Moves focus into the source row by horizontal position. A hidden or empty row passes focus
     * to the category row, then to the rail card. Otherwise it returns true even when the first
     * attempt fails, because a retry is posted.
     */
    fun focusSourceOrFallback(focusedChild: View): Boolean {
        val sourceRecyclerView = binding.menuButton as RecyclerView
        if (sourceRecyclerView.visibility != View.VISIBLE || adapter.state.sourceRowItems.isEmpty()) {
            return requestCategoryFocus(focusedChild) || (binding.thumbnailBox as FrameLayout).requestFocus()
        }
        val targetCenterX = centerX(focusedChild)
        val closestChild = findClosestFocusable(sourceRecyclerView, targetCenterX, R.id.tv_category_chip)
        if (closestChild == null || !closestChild.requestFocus()) {
            // The chips may not be laid out yet; retry once the list has settled
            sourceRecyclerView.post(SubtitlePositionTask(this, targetCenterX, 2))
        }
        return true
    }

    fun requestCategoryFocus(focusedChild: View): Boolean {
        val categoryRecyclerView = binding.badgeView as RecyclerView
        if (categoryRecyclerView.visibility != View.VISIBLE) {
            // A hidden category row gives false, so focusSourceOrFallback goes on to the rail
            // card.
            return false
        }
        val targetCenterX = centerX(focusedChild)
        val closestChild = findClosestFocusable(categoryRecyclerView, targetCenterX, R.id.tv_category_chip)
        return closestChild != null && closestChild.requestFocus()
    }

    companion object {
        // Returns the shown, focusable child whose horizontal center is nearest to targetCenterX.
        // When chipTag is given, the view with that id inside a child is used instead of the child, if present.
        fun findClosestFocusable(recyclerView: RecyclerView, targetCenterX: Float, chipTag: Int?): View? {
            val count = recyclerView.getChildCount()
            var closestView: View? = null
            var minimumDistance = Float.MAX_VALUE
            for (i in 0 until count) {
                var child = recyclerView.getChildAt(i) ?: continue
                if (chipTag != null) {
                    val chip = child.findViewById<View>(chipTag)
                    if (chip != null) {
                        child = chip
                    }
                }
                if (!child.isShown() || !child.isFocusable()) {
                    continue
                }
                val distance = kotlin.math.abs(centerX(child) - targetCenterX)
                if (distance < minimumDistance) {
                    minimumDistance = distance
                    closestView = child
                }
            }
            return closestView
        }

        /**
         * The center is in screen coordinates, so views in different rows compare on one
         * horizontal axis. Example: a left edge of 200 and a width of 100 give 250.
         */
        fun centerX(view: View): Float {
            val loc = IntArray(2)
            view.getLocationOnScreen(loc)
            return loc[0].toFloat() + view.width / 2f
        }

        /**
         * Walks up the parent chain and counts the view itself as its own descendant. It stops at
         * the first parent that is not a View and returns false.
         */
        fun isDescendantOf(descendant: View, ancestor: View): Boolean {
            var current: View? = descendant
            while (current != null) {
                if (current == ancestor) {
                    return true
                }
                val parent = current.parent
                current = parent as? View
            }
            return false
        }
    }
}

// First-commit name of the adapter call above.
private val app.ui.favorite.VideoAdapter.selectedKeys: RecyclerView? get() = attachedRecyclerView
// LinearLayoutManager's constructor by orientation (its context argument is unused).
private fun LinearLayoutManager(orientation: Int) = LinearLayoutManager(null, orientation, false)
