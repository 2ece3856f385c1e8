/*
 * Shows the stored favorites in a grid and switches between a phone layout and a TV layout based
 * on the `displayMode` preference. `onCreateView` binds the views, and `onViewCreated` builds the
 * adapter, layout manager and click, focus and key listeners before calling `updateContent`.
 * `updateContent` loads the list from `FavoritesStore` and diffs it into the adapter. In TV mode,
 * `updateAppBarExpanded` collapses the app bar while the grid is scrolled or focused, and
 * `appBarLifted` caches the last state so `setExpanded` runs only on a change. Listeners added in
 * `onViewCreated` are removed in `onDestroyView` before `binding` is cleared.
 */
package app.ui.favorite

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

import com.lordedex.app.R
import com.lordedex.app.ui.widget.TvGridLayoutManager
import com.google.android.material.appbar.AppBarLayout

import app.binding.AppBarListBinding
import app.download.FavoritesStore
import app.playback.AppPreferences
import app.playback.PreferenceChangeListener

import app.ui.favorite.ActionClickListener as FavoriteClickListener
import app.ui.favorite.DeferredFragmentAction as FavoriteRunnable
import app.ui.favorite.VideoClickHandler as FavoriteItemCallback

class FavoriteFragment : Fragment() {

    /**
     * Set in `onCreateView` and cleared in `onDestroyView`. `updateSpanCount` and
     * `updateAppBarExpanded` return early when it is null.
     */
    var binding: AppBarListBinding? = null
    lateinit var adapter: VideoAdapter
    lateinit var repository: FavoritesStore
    /**
     * Kept so the same instance can be removed from the list's `ViewTreeObserver` before a
     * replacement is added or when the view is destroyed.
     */
    var focusListener: FocusScrollListener? = null
    /**
     * The lifted state last applied to the app bar. It is reset to false every time the app bar is
     * forced open, so the next comparison starts from the expanded state.
     */
    var appBarLifted = false
    @JvmField
    var focusInsideList = false
    /**
     * While true, each non-empty `updateContent` in TV mode posts `FavoriteRunnable(this, 0)` to
     * the list.
     */
    var pendingInitialScroll = true
    @JvmField
    var lastFocusedPosition = -1
    lateinit var preferenceManager: AppPreferences

    /**
     * Registered in `onViewCreated` and unregistered in `onDestroyView`.
     */
    val preferenceListener = PreferenceChangeListener(1, this)

    /**
     * Each required child is looked up in turn, and `id` is updated before every lookup. The first
     * view that is missing is therefore the one named in the exception: if `tvBack` is absent,
     * `id` still holds `R.id.tvBack` when the throw is reached. `tvHeaderTitle` is required but
     * not passed to the binding.
     */
    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_favorite, group, false)
        var id = R.id.appBarLayout
        val appBar = ViewBindings.findChildViewById<View>(view, R.id.appBarLayout) as AppBarLayout?
        if (appBar != null) {
            id = R.id.layoutEmptyState
            val emptyState = ViewBindings.findChildViewById<View>(view, R.id.layoutEmptyState) as LinearLayout?
            if (emptyState != null) {
                id = R.id.rv_favorites
                val favoritesList = ViewBindings.findChildViewById<View>(view, R.id.rv_favorites) as RecyclerView?
                if (favoritesList != null) {
                    id = R.id.tvBack
                    val back = ViewBindings.findChildViewById<View>(view, R.id.tvBack) as ImageView?
                    if (back != null) {
                        id = R.id.tvDeleteSelected
                        val deleteSelected = ViewBindings.findChildViewById<View>(view, R.id.tvDeleteSelected) as TextView?
                        if (deleteSelected != null) {
                            id = R.id.tvEditMode
                            val editMode = ViewBindings.findChildViewById<View>(view, R.id.tvEditMode) as TextView?
                            if (editMode != null) {
                                id = R.id.tvHeaderTitle
                                if ((ViewBindings.findChildViewById<View>(view, R.id.tvHeaderTitle) as TextView?) != null) {
                                    id = R.id.tvSelectAll
                                    val selectAll = ViewBindings.findChildViewById<View>(view, R.id.tvSelectAll) as TextView?
                                    if (selectAll != null) {
                                        id = R.id.tvSubtitle
                                        val subtitle = ViewBindings.findChildViewById<View>(view, R.id.tvSubtitle) as TextView?
                                        if (subtitle != null) {
                                            // The layout root must be a `CoordinatorLayout`, or
                                            // this cast throws.
                                            val root = view as CoordinatorLayout
                                            binding = AppBarListBinding(root, appBar, emptyState, favoritesList,
                                                back, deleteSelected, editMode, selectAll, subtitle)
                                            return root
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when one of the lookups above returned null.
        val resourceName = view.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The listener is removed while `binding` still reaches the list, and only if the observer
        // is alive. A dead observer would throw on removal.
        focusListener?.let {
            val b = binding
            if (b != null && b.itemList.viewTreeObserver.isAlive) b.itemList.viewTreeObserver.removeOnGlobalFocusChangeListener(it)
        }
        focusListener = null
        lastFocusedPosition = -1
        preferenceManager.unregisterListener(preferenceListener)
        binding = null
    }

    /**
     * Re-syncs the span count and app bar when the fragment is shown again, because preferences
     * may have changed while it was hidden. Content is not reloaded here.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            updateSpanCount()
            updateAppBarExpanded(false)
        }
    }

    /**
     * Reloads favorites on every resume so that changes made elsewhere appear.
     */
    override fun onResume() {
        super.onResume()
        updateSpanCount()
        updateContent()
    }

    /**
     * Preferences and the repository must be set first, because the adapter setup,
     * `updateEditChip` and `updateContent` all read them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val context = S()
        preferenceManager = AppPreferences(context)
        preferenceManager.registerListener(preferenceListener)
        repository = FavoritesStore(S())
        // Only the exact value "tv" selects TV mode. Any other value takes the phone path.
        val isTvMode = preferenceManager.displayMode == "tv"

        adapter = VideoAdapter(FavoriteItemCallback(this, 0), FavoriteItemCallback(this, 1), isTvMode)
        // Phone mode is fixed at three columns. TV mode takes its column count from `tvGridSpan`.
        val spanCount = if (isTvMode) preferenceManager.tvGridSpan else 3
        // The context lookup still runs in phone mode, where the layout manager doesn't take it.
        val layoutManager: GridLayoutManager = if (isTvMode) TvGridLayoutManager(requireContext(), spanCount) else GridLayoutManager(requireContext(), spanCount)
        binding!!.itemList.setLayoutManager(layoutManager)
        binding!!.itemList.setAdapter(adapter)
        val isTvModeNow = preferenceManager.displayMode == "tv"
        // The integer tag given to each `FavoriteClickListener` selects which action that view
        // triggers.
        binding!!.subtitleText.setOnClickListener(FavoriteClickListener(this, 0))
        binding!!.metaText.setOnClickListener(FavoriteClickListener(this, 1))
        binding!!.titleText.setOnClickListener(FavoriteClickListener(this, 2))
        // Needs `adapter` to be assigned already, because it reads `selectAllActive`.
        updateEditChip()

        if (isTvModeNow) {
            binding!!.heroImage.setOnClickListener(FavoriteClickListener(this, 3))
            // One `FocusScaleListener` and one `KeyListener` are shared by all four header views.
            val focusListener = FocusScaleListener(0)
            val keyListener = KeyListener(1, this)
            binding!!.subtitleText.apply { setFocusable(true); setFocusableInTouchMode(true); setOnFocusChangeListener(focusListener); setOnKeyListener(keyListener) }
            binding!!.heroImage.apply { setFocusable(true); setFocusableInTouchMode(true); setOnFocusChangeListener(focusListener); setOnKeyListener(keyListener) }
            binding!!.metaText.apply { setFocusable(true); setFocusableInTouchMode(true); setOnFocusChangeListener(focusListener); setOnKeyListener(keyListener) }
            binding!!.titleText.apply { setFocusable(true); setFocusableInTouchMode(true); setOnFocusChangeListener(focusListener); setOnKeyListener(keyListener) }
            updateAppBarExpanded(false)
        }

        // Any earlier focus listener is removed first so the observer never holds two. Turning off
        // clipping lets item drawing extend into the padding and past child bounds.
        if (preferenceManager.displayMode == "tv") {
            val list = binding!!.itemList
            focusListener?.let { if (list.viewTreeObserver.isAlive) list.viewTreeObserver.removeOnGlobalFocusChangeListener(it) }
            lastFocusedPosition = -1
            val listener = FocusScrollListener(this, list, 0)
            focusListener = listener
            list.viewTreeObserver.addOnGlobalFocusChangeListener(listener)
            binding!!.itemList.setClipToPadding(false)
            binding!!.itemList.setClipChildren(false)
        }

        // Runs last, after the adapter and layout manager are attached to the list.
        updateContent()
    }

    /**
     * Only TV mode changes the span. The first visible position is captured before the change and
     * scrolled to afterwards with offset 0. For example, going from 4 to 5 columns with item 8
     * first keeps item 8 at the top row.
     */
    fun updateSpanCount() {
        if (binding == null) return
        if (preferenceManager.displayMode == "tv") {
            val lm = binding!!.itemList.layoutManager as? GridLayoutManager ?: return
            val newSpan = preferenceManager.tvGridSpan
            if (lm.spanCount != newSpan) {
                val firstVisible = lm.findFirstVisibleItemPosition().coerceAtLeast(0)
                lm.spanCount = newSpan
                lm.scrollToPositionWithOffset(firstVisible, 0)
                binding!!.itemList.invalidateItemDecorations()
                binding!!.itemList.requestLayout()
            }
        }
    }

    /**
     * Truncates toward zero. For example, 10 dp at density 2.625 gives 26.
     */
    fun dpToPx(dp: Int): Int = (dp * p().displayMetrics.density).toInt()

    /**
     * An empty result hides the grid, shows `headerRow` and snaps the app bar open without
     * animation.
     */
    fun updateContent() {
        val videos = repository.getFavorites()
        if (videos.isEmpty()) {
            binding!!.itemList.setVisibility(View.GONE)
            binding!!.headerRow.setVisibility(View.VISIBLE)
            binding!!.subtitleText.setVisibility(View.GONE)
            if (binding != null) {
                focusInsideList = false; appBarLifted = false
                binding!!.appBar.setExpanded(true, false)
            }
        } else {
            binding!!.itemList.setVisibility(View.VISIBLE)
            binding!!.headerRow.setVisibility(View.GONE)
            binding!!.subtitleText.setVisibility(View.VISIBLE)
            // The diff is calculated before `adapter.items` is replaced, and the updates are
            // dispatched afterwards, so the adapter's notifications line up with its new contents.
            val result = DiffUtil.calculateDiff(ItemDiffCallback(adapter, videos, 0))
            adapter.items = videos
            result.dispatchUpdatesTo(adapter)
            updateAppBarExpanded(false)
            if (pendingInitialScroll) {
                if (preferenceManager.displayMode == "tv") {
                    binding!!.itemList.post(FavoriteRunnable(this, 0))
                }
            }
        }
        // The footer shows the count through a format string and is hidden when the list is empty.
        if (videos.isEmpty()) { binding!!.footerText.text = ""; binding!!.footerText.setVisibility(View.GONE) }
        else { binding!!.footerText.text = r(R.string.favorite_count_format, videos.size); binding!!.footerText.setVisibility(View.VISIBLE) }
    }

    /**
     * Turns off select-all, refreshes the chip, hides `titleText` and `metaText`, and moves focus
     * back to `subtitleText`.
     */
    fun exitEditMode() {
        adapter.setSelectAllEnabled(false)
        updateEditChip()
        binding!!.titleText.setVisibility(View.GONE)
        binding!!.metaText.setVisibility(View.GONE)
        binding!!.subtitleText.requestFocus()
    }

    /**
     * The chip shows only an icon, with its text cleared. The content description reads cancel
     * while select-all is active and edit otherwise.
     */
    fun updateEditChip() {
        with(binding!!.subtitleText) {
            isSelected = adapter.selectAllActive; text = ""; contentDescription = q(if (adapter.selectAllActive) R.string.favorite_cancel else R.string.favorite_edit); setTextColor(Color.WHITE); setBackgroundResource(R.drawable.selector_favorite_manage_chip); setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_delete, 0, 0, 0)
        }
    }

    /**
     * Applies in TV mode only. A hidden or empty grid forces the app bar open. Otherwise the app
     * bar lifts when focus is in the list and `focusInsideList` is set, when the first visible
     * position is above 0, or when item 0's top sits above the list's top padding. For example,
     * with padding 24, top 10 lifts and top 24 does not.
     */
    fun updateAppBarExpanded(animated: Boolean = false) {
        if (binding == null) return
        if (preferenceManager.displayMode != "tv") return
        val lm = binding!!.itemList.layoutManager as? GridLayoutManager ?: return
        if (binding!!.itemList.visibility != View.VISIBLE || lm.itemCount == 0) {
            if (binding != null) { focusInsideList = false; appBarLifted = false; binding!!.appBar.setExpanded(true, false) }
            return
        }
        // `findFirstVisibleItemPosition` returns -1 when nothing is laid out, so the value is
        // clamped to 0.
        val first = lm.findFirstVisibleItemPosition().coerceAtLeast(0)
        val part = lm.findViewByPosition(first)
        val paddingTop = binding!!.itemList.paddingTop
        // Walk up from the focused view to see whether focus lies within the list.
        val list = binding!!.itemList
        var focused: View? = list.findFocus()
        var listHasFocus = false
        // `listHasFocus` becomes true only when the focused view's parent chain reaches the list
        // itself.
        while (focused != null) {
            if (focused == list) {
                listHasFocus = true
                break
            }
            focused = focused.parent as? View
        }
        val shouldLift = (focusInsideList && listHasFocus) || first > 0 || (first == 0 && part != null && part.top < paddingTop)
        if (shouldLift != appBarLifted) {
            appBarLifted = shouldLift
            // Expanded is the inverse of lifted.
            binding!!.appBar.setExpanded(!shouldLift, animated)
        }
    }

    /**
     * The label always shows the count and is dimmed at zero. TV mode keeps it enabled even at
     * zero, while phone mode disables it until something is selected.
     */
    fun updateDeleteButton(count: Int) {
        val isTv = preferenceManager.displayMode == "tv"
        binding!!.titleText.text = "Hapus ($count)"
        binding!!.titleText.alpha = if (count > 0) 1f else 0.5f
        if (isTv) binding!!.titleText.isEnabled = true
        else binding!!.titleText.isEnabled = count > 0
    }
}
