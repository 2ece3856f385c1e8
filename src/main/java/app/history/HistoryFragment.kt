/*
 * Shows the entries from HistoryStore in a grid, with an edit mode for selecting and deleting
 * them, and adds focus handling and a collapsing app bar when the display mode is "tv".
 * onCreateView builds the binding, and onViewCreated then creates the preferences, store, adapter
 * and layout manager and wires the buttons. refreshContent reads the store and switches between
 * the list and the empty state. The preference listener, onResume and onHiddenChanged reapply the
 * TV column count. The binding is null outside the view's lifetime, so the methods that use
 * binding!! must run only between onCreateView and onDestroyView.
 */
package app.history

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import app.binding.AppBarListBinding
import app.download.HistoryStore
import app.playback.AppPreferences
import app.playback.PreferenceChangeListener
import app.ui.favorite.FocusScaleListener
import app.ui.favorite.FocusScrollListener
import app.ui.favorite.ItemDiffCallback
import app.ui.favorite.KeyListener
import com.lordedex.app.R
import com.lordedex.app.ui.widget.TvGridLayoutManager
import com.google.android.material.appbar.AppBarLayout

class HistoryFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; it is non-null only while the view exists.
     */
    var binding: AppBarListBinding? = null
    lateinit var repository: HistoryStore
    lateinit var adapter: HistoryAdapter
    lateinit var preferenceManager: AppPreferences
    /**
     * Kept so the same instance can be removed from the list's ViewTreeObserver, both on teardown
     * and before a new one is added.
     */
    private var focusListener: FocusScrollListener? = null
    /**
     * Tracks the last state sent to the app bar, so setExpanded is called only when the wanted
     * state changes.
     */
    private var appBarRaised = false
    @JvmField
    var keepAppBarCollapsed = false
    var firstLoad = true
    @JvmField
    var lastFocusedPosition = -1

    /**
     * Reacts only to the display-mode and TV span keys. The work is posted to the UI thread and is
     * skipped if the fragment has no activity.
     */
    private val preferenceListener = PreferenceChangeListener { key, _ ->
        if (key == "display_mode" || key == AppPreferences.KEY_TV_GRID_SPAN) {
            activity?.runOnUiThread {
                applyColumnCount()
                if (preferenceManager.getDisplayMode() == "tv") {
                    updateAppBar(false)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_history, container, false)
        // ID of the view being looked up, reported if it is missing
        var missingId = R.id.appBarLayout
        // Each lookup records its ID before it runs, so a null result leaves run and reaches the
        // throw with the ID of the missing view; if every view is found, the function returns from
        // inside the block.
        run {
            val appBar = ViewBindings.findChildViewById<AppBarLayout>(view, R.id.appBarLayout) ?: return@run
            missingId = R.id.layoutEmptyState
            val emptyLayout = ViewBindings.findChildViewById<LinearLayout>(view, R.id.layoutEmptyState) ?: return@run
            missingId = R.id.rv_history
            val historyList = ViewBindings.findChildViewById<RecyclerView>(view, R.id.rv_history) ?: return@run
            missingId = R.id.tvBack
            val backButton = ViewBindings.findChildViewById<ImageView>(view, R.id.tvBack) ?: return@run
            missingId = R.id.tvDeleteSelected
            val deleteButton = ViewBindings.findChildViewById<TextView>(view, R.id.tvDeleteSelected) ?: return@run
            missingId = R.id.tvEditMode
            val editButton = ViewBindings.findChildViewById<TextView>(view, R.id.tvEditMode) ?: return@run
            missingId = R.id.tvHeaderTitle
            // The header title is checked to exist, but it is not passed into the binding.
            if (ViewBindings.findChildViewById<TextView>(view, R.id.tvHeaderTitle) == null) return@run
            missingId = R.id.tvSelectAll
            val selectAllButton = ViewBindings.findChildViewById<TextView>(view, R.id.tvSelectAll) ?: return@run
            missingId = R.id.tvSubtitle
            val subtitle = ViewBindings.findChildViewById<TextView>(view, R.id.tvSubtitle) ?: return@run
            val root = view as CoordinatorLayout
            binding = AppBarListBinding(
                root,
                appBar,
                emptyLayout,
                historyList,
                backButton,
                deleteButton,
                editButton,
                selectAllButton,
                subtitle
            )
            return root
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        val currentFocusListener = focusListener
        // The observer may already be dead during teardown, and removing a listener from a dead
        // observer throws, so it is checked first.
        if (currentFocusListener != null && binding?.itemList?.viewTreeObserver?.isAlive == true) {
            binding!!.itemList.viewTreeObserver.removeOnGlobalFocusChangeListener(currentFocusListener)
        }
        focusListener = null
        lastFocusedPosition = -1
        // Unregistering stops later preference changes from reaching methods that would read the
        // now-null binding.
        preferenceManager.unregisterListener(preferenceListener)
        binding = null
    }

    /**
     * Only the transition to visible matters, because span or mode changes may have happened while
     * the fragment was hidden.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            applyColumnCount()
            updateAppBar(false)
        }
    }

    override fun onResume() {
        super.onResume()
        applyColumnCount()
        // On the first start this runs after the refresh at the end of onViewCreated, so the store
        // is read twice.
        refreshContent()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        preferenceManager = AppPreferences(requireContext())
        preferenceManager.registerListener(preferenceListener)
        repository = HistoryStore(requireContext())
        val isTvMode = preferenceManager.getDisplayMode() == "tv"
        adapter = HistoryAdapter(
            TvVideoClickHandler(this, 0),
            { selectedCount ->
                updateDeleteButton(selectedCount)
            },
            isTvMode
        )

        // TV uses the span from the preferences, and every other mode uses a fixed 3 columns.
        val spanCount = if (isTvMode) preferenceManager.getTvGridSpan() else 3
        val layoutManager = if (isTvMode) {
            TvGridLayoutManager(requireContext(), spanCount)
        } else {
            GridLayoutManager(requireContext(), spanCount)
        }
        binding!!.itemList.layoutManager = layoutManager
        binding!!.itemList.adapter = adapter
        val showTvControls = preferenceManager.getDisplayMode() == "tv"
        binding!!.tvEditMode.setOnClickListener {
            if (adapter.isSelectionMode()) {
                exitEditMode()
            } else {
                adapter.setSelectionMode(true)
                updateEditChip()
                binding!!.tvSelectAll.visibility = View.VISIBLE
                binding!!.tvDeleteSelected.visibility = View.VISIBLE
            }
        }
        binding!!.tvSelectAll.setOnClickListener { adapter.selectAll() }
        // Delete asks for confirmation first; confirming removes the selection from the store.
        binding!!.tvDeleteSelected.setOnClickListener(TvHistoryActionClickListener(this, 2))
        updateEditChip()

        if (showTvControls) {
            binding!!.heroImage.setOnClickListener(TvHistoryActionClickListener(this, 3))
            val focusScale = FocusScaleListener()
            val keyListener = KeyListener(this)
            // Each control is made focusable so a D-pad can reach it, shares one scale-on-focus
            // listener and one key handler.
            listOf(binding!!.tvEditMode, binding!!.heroImage, binding!!.tvSelectAll, binding!!.tvDeleteSelected).forEach { button ->
                button.isFocusable = true
                button.isFocusableInTouchMode = true
                button.onFocusChangeListener = focusScale
                button.setOnKeyListener(keyListener)
            }
            updateAppBar(false)
        }

        if (preferenceManager.getDisplayMode() == "tv") {
            binding!!.itemList.apply {
                // Any earlier listener is removed first, so re-creating the view never leaves two
                // focus listeners on the observer.
                focusListener?.let {
                    if (viewTreeObserver.isAlive) viewTreeObserver.removeOnGlobalFocusChangeListener(it)
                }
                lastFocusedPosition = -1
                focusListener = FocusScrollListener(this@HistoryFragment, this).also { listener ->
                    viewTreeObserver.addOnGlobalFocusChangeListener(listener)
                }
                // Turning off clipping lets items that are scaled on focus draw past the list's
                // padding and their parent's bounds.
                clipToPadding = false
                clipChildren = false
            }
        }

        refreshContent()
    }

    /* 方法名：applyColumnCount
       作用：TV 模式下列数偏好变化时更新网格列数，并保持首个可见项的位置。 */
    fun applyColumnCount() {
        val bindingRef = binding ?: return
        if (preferenceManager.getDisplayMode() != "tv") return
        val layoutManager = bindingRef.itemList.layoutManager as? GridLayoutManager ?: return
        val newSpan = preferenceManager.getTvGridSpan()
        if (layoutManager.spanCount != newSpan) {
            // findFirstVisibleItemPosition returns -1 when nothing is laid out, so it is clamped
            // to 0. For example, going from 4 to 5 columns while item 12 is first keeps item 12 at
            // the top.
            val firstVisible = layoutManager.findFirstVisibleItemPosition().coerceAtLeast(0)
            layoutManager.spanCount = newSpan
            layoutManager.scrollToPositionWithOffset(firstVisible, 0)
            bindingRef.itemList.invalidateItemDecorations()
            bindingRef.itemList.requestLayout()
        }
    }

    /* 方法名：dpToPx
       作用：把 dp 数值换算为像素。
       参数：dp 要换算的 dp 值。
       返回值：换算后的像素值。 */
    fun dpToPx(dp: Int): Int {
        // The result is truncated, not rounded: 10 dp at a density of 2.75 gives 27 px.
        return (dp * resources.displayMetrics.density).toInt()
    }

    /* 方法名：refreshContent
       作用：重新读取历史记录，刷新列表、空状态和记录数量显示。 */
    fun refreshContent() {
        val entries = repository.getHistory()
        val bindingRef = binding!!
        if (entries.isEmpty()) {
            bindingRef.itemList.visibility = View.GONE
            bindingRef.headerRow.visibility = View.VISIBLE
            bindingRef.tvEditMode.visibility = View.GONE
            // An empty history resets the collapse flags and expands the bar at once without
            // animation, matching the empty-list branch of updateAppBar.
            binding?.run {
                keepAppBarCollapsed = false
                appBarRaised = false
                appBar.setExpanded(true, false)
            }
        } else {
            bindingRef.itemList.visibility = View.VISIBLE
            bindingRef.headerRow.visibility = View.GONE
            bindingRef.tvEditMode.visibility = View.VISIBLE
            // The diff is computed against the adapter's current items before they are replaced,
            // then dispatched, so only the changed rows are animated.
            val diffResult = DiffUtil.calculateDiff(ItemDiffCallback(adapter, entries))
            adapter.items = entries
            diffResult.dispatchUpdatesTo(adapter)
            updateAppBar(false)
            if (firstLoad) {
                if (preferenceManager.getDisplayMode() == "tv") {
                    // Posted so that the view holders exist after layout. firstLoad clears only
                    // here, so focus is restored once, and only in TV mode.
                    bindingRef.itemList.post {
                        firstLoad = false
                        if (bindingRef.itemList.layoutManager !is GridLayoutManager) return@post
                        // With 5 items, a saved position of 7 falls back to 0, while 3 is kept.
                        // The saved value is then reset.
                        val lastPos = lastFocusedPosition.takeIf { it in 0 until adapter.itemCount } ?: 0
                        lastFocusedPosition = -1
                        val holder = bindingRef.itemList.findViewHolderForLayoutPosition(lastPos)
                        holder?.itemView?.requestFocus()
                    }
                }
            }
        }

        if (entries.isEmpty()) {
            bindingRef.footerText.text = ""
            bindingRef.footerText.visibility = View.GONE
        } else {
            bindingRef.footerText.text = getString(R.string.history_count_format, entries.size)
            bindingRef.footerText.visibility = View.VISIBLE
        }
    }

    fun exitEditMode() {
        adapter.setSelectionMode(false)
        updateEditChip()
        binding!!.tvSelectAll.visibility = View.GONE
        binding!!.tvDeleteSelected.visibility = View.GONE
        if (preferenceManager.getDisplayMode() == "tv") {
            // Focus returns to the edit chip because the select-all and delete buttons it may have
            // been on are now hidden.
            binding!!.tvEditMode.requestFocus()
        }
    }

    fun updateEditChip() {
        binding!!.tvEditMode.apply {
            isSelected = adapter.isSelectionMode()
            // The chip shows only an icon; its state is given by isSelected and the content
            // description.
            text = ""
            contentDescription = getString(if (adapter.isSelectionMode()) R.string.history_cancel else R.string.history_edit)
            setTextColor(Color.WHITE)
            setBackgroundResource(R.drawable.selector_history_manage_chip)
            setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_delete, 0, 0, 0)
        }
    }

    /* 方法名：updateAppBar
       作用：TV 模式下根据列表滚动与焦点位置展开或收起顶部栏。
       参数：animate 是否播放动画。 */
    fun updateAppBar(animate: Boolean) {
        binding ?: return
        if (preferenceManager.getDisplayMode() != "tv") return
        val layoutManager = binding?.itemList?.layoutManager as? GridLayoutManager ?: return
        // A hidden or empty list always expands the bar without animation and clears both flags.
        if (binding?.itemList?.visibility != View.VISIBLE || layoutManager.itemCount == 0) {
            keepAppBarCollapsed = false
            appBarRaised = false
            binding?.appBar?.setExpanded(true, false)
            return
        }

        val firstVisible = layoutManager.findFirstVisibleItemPosition().coerceAtLeast(0)
        val firstView = layoutManager.findViewByPosition(firstVisible)
        val listTop = binding!!.itemList.paddingTop
        // Walks up from the focused view to see whether it sits inside the list, since findFocus
        // can return a view nested deep in an item.
        val hasNestedFocus = binding!!.itemList.findFocus()?.let { focused ->
            var parent: View? = focused
            while (parent != null) {
                if (parent === binding!!.itemList) return@let true
                parent = parent.parent as? View
            }
            false
        } ?: false
        // The bar collapses when the first visible item is past 0, or when item 0 has scrolled
        // above the top padding (for example, top 4 px against padding 16 px), or when
        // keepAppBarCollapsed holds and the list has focus.
        val shouldRaise = (keepAppBarCollapsed && hasNestedFocus) ||
            firstVisible > 0 ||
            (firstVisible == 0 && firstView != null && firstView.top < listTop)
        if (shouldRaise != appBarRaised) {
            appBarRaised = shouldRaise
            // Expanded is the opposite of raised.
            binding!!.appBar.setExpanded(!shouldRaise, animate)
        }
    }

    /**
     * Gives other classes access to the private delete-button update.
     */
    fun updateSelectionCount(count: Int) = updateDeleteButton(count)

    private fun updateDeleteButton(count: Int) {
        val isTvMode = preferenceManager.getDisplayMode() == "tv"
        binding!!.tvDeleteSelected.text = "Hapus (" + count + ")"
        // With no selection the button is dimmed to half opacity instead of being hidden.
        binding!!.tvDeleteSelected.alpha = if (count > 0) 1.0f else 0.5f
        // On TV the button stays enabled so it can keep receiving focus
        if (isTvMode) {
            binding!!.tvDeleteSelected.isEnabled = true
            return
        }
        binding!!.tvDeleteSelected.isEnabled = count > 0
    }
}
