/*
 * Shows the downloads held in DownloadManager's LiveData in one of two views. One view lists
 * books, and once selectedBookId is set the other lists the episodes of that book. The device's UI
 * mode picks between two layouts. On a television the list sits in a ConcatAdapter behind a
 * summary row, and updateSummary rebuilds that row's header state from the current data, the
 * selection and the cached storage figures. On other devices renderDownloads writes the same
 * counts into separate header views and wires the header buttons itself. Both render paths group
 * items by bookId, diff the new rows into the inner adapter and swap adapters only when the view
 * changes, so onViewCreated must create the adapters and back handler before the observer is
 * registered.
 */
package app.tv.ui

import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.Observer
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import h6.DownloadManager
import app.dispatch.DispatchTask
import app.auth.LambdaAdapter
import app.ui.favorite.FocusScrollListener
import app.ui.favorite.ItemDiffCallback
import app.ui.favorite.KeyListener
import com.lordedex.app.R
import com.lordedex.app.auth.IssueFormatter
import com.lordedex.app.data.repository.DownloadItem
import com.lordedex.app.ui.widget.TvDownloadLinearLayoutManager
import com.google.android.material.appbar.AppBarLayout
import sorting.ComparatorFactory
import com.lordedex.app.auth.IssueFormatter as ValueMapper
import app.tv.ui.DownloadTvHeaderState as DownloadItemState

class DownloadFragment : Fragment() {
    /**
     * Null means the book list is shown. A book id switches both render paths to that book's
     * episodes, and they set it back to null once that book has no items left.
     */
    var selectedBookId: String? = null
    /**
     * Set from the configuration in onViewCreated. It picks the render path, layout manager and
     * adapters, and it gates onResume, updateSummary and scrollToLastPosition.
     */
    var isTvMode = false
    /**
     * Read only into the TV header state. cancelSelection and the empty branch of bindDownloadList
     * clear it.
     */
    var editMode = false
    /**
     * Used-space percentage from updateStorageInfo, 0 to 100. This field and the two texts below
     * keep these defaults until the first measurement.
     */
    var storagePercent = 0
    var storageInfoText = "Tersisa 0 GB dari 0 GB"
    var storagePercentText = "0%"
    /**
     * Exposed as a plain field. It is reset to -1 whenever the list's adapter is swapped or the
     * view is torn down, so no position from an earlier list is kept.
     */
    @JvmField
    var lastScrolledPosition = -1
    /**
     * Created only in TV mode, so on other devices this field and both ConcatAdapters stay null.
     * The same instance heads both concatenated lists, so its row is position 0 in either.
     */
    var summaryAdapter: DownloadAdapter? = null
    var groupAdapters: ConcatAdapter? = null
    var episodeAdapters: ConcatAdapter? = null
    /**
     * Last state applied to the app bar, so updateAppBarOnScroll calls setExpanded only when the
     * wanted state differs.
     */
    var appBarCollapsed = false
    /**
     * Registered on the list's view tree observer in TV mode. It is kept so that onDestroyView and
     * a later onViewCreated can remove exactly this instance.
     */
    var focusChangeListener: FocusScrollListener? = null

    /**
     * Assigned in onViewCreated. Any method that touches these adapters, updateSummary included,
     * throws UninitializedPropertyAccessException if it runs before that.
     */
    lateinit var groupAdapter: DownloadSeriesAdapter
    lateinit var episodeAdapter: DownloadListAdapter
    /**
     * Enabled only while an episode list is shown. While it is disabled the back dispatcher skips
     * it and Back goes to the next handler.
     */
    lateinit var backPressCallback: EditModeBackHandler

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_download, container, false)
    }

    /**
     * The focus listener is removed while the view and its observer still exist. The view-bound
     * references are cleared because the fragment can outlive its view, and onViewCreated rebuilds
     * them.
     */
    override fun onDestroyView() {
        val rootView = view
        val recyclerView = rootView?.findViewById<RecyclerView>(R.id.rv_downloads)
        val listener = focusChangeListener
        if (recyclerView != null && listener != null && recyclerView.viewTreeObserver.isAlive) {
            recyclerView.viewTreeObserver.removeOnGlobalFocusChangeListener(listener)
        }
        focusChangeListener = null
        lastScrolledPosition = -1
        summaryAdapter = null
        groupAdapters = null
        episodeAdapters = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // On TV the summary row is rebuilt on each resume from the current downloads and
        // selection.
        if (!isTvMode) {
            return
        }
        refreshDownloads(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val recyclerView = view.findViewById<RecyclerView>(R.id.rv_downloads)
        val uiMode = requireContext().resources.configuration.uiMode
        // Masking uiMode keeps only the device-type bits, so night-mode bits do not affect the
        // comparison.
        isTvMode = (uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION

        // updateAppBarOnScroll and scrollToLastPosition use the layout manager only when it is a
        // LinearLayoutManager, and return otherwise.
        recyclerView.layoutManager = if (isTvMode) TvDownloadLinearLayoutManager(RecyclerView.VERTICAL) else LinearLayoutManager(requireContext())
        // Clipping is turned off here and on the root, the list's parent and the app bar, so
        // children can draw beyond their parents' bounds.
        recyclerView.clipChildren = false
        recyclerView.clipToPadding = false
        if (isTvMode) {
            recyclerView.isNestedScrollingEnabled = false
            // Any listener still held is detached before the new one is added, so this fragment
            // registers at most one FocusScrollListener on the tree.
            focusChangeListener?.let { listener ->
                if (recyclerView.viewTreeObserver.isAlive) {
                    recyclerView.viewTreeObserver.removeOnGlobalFocusChangeListener(listener)
                }
            }
            lastScrolledPosition = -1
            focusChangeListener = FocusScrollListener(this, recyclerView, 2)
            recyclerView.viewTreeObserver.addOnGlobalFocusChangeListener(focusChangeListener)
        }
        (view as? ViewGroup)?.clipChildren = false
        (recyclerView.parent as? ViewGroup)?.clipChildren = false
        view.findViewById<View>(R.id.appBarLayout)?.let { appBarLayout ->
            (appBarLayout as? ViewGroup)?.clipChildren = false
        }

        // Both adapters are built once per view, before the back handler and the observer, because
        // rendering and updateSummary read them.
        groupAdapter = DownloadSeriesAdapter(
            DownloadActionCallback(this, 1),
            DownloadActionCallback(this, 2),
            DownloadActionCallback(this, 3)
        )
        episodeAdapter = DownloadListAdapter(
            DownloadActionCallback(this, 4),
            DownloadActionCallback(this, 0),
            ValueMapper(15),
            ValueMapper(16)
        )
        backPressCallback = EditModeBackHandler(this, view)
        // Registered with the view's lifecycle owner, so the callback is removed together with the
        // view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressCallback)

        // The summary adapter is built before updateStorageInfo and the observer run below. Both
        // can lead to updateSummary, which returns early while it is null.
        if (isTvMode) {
            summaryAdapter = DownloadAdapter(
                DownloadMenuAction(this, 0),
                DownloadMenuAction(this, 1),
                DownloadMenuAction(this, 2),
                DownloadMenuAction(this, 3),
                DownloadMenuAction(this, 4),
                DownloadMenuAction(this, 5),
                DownloadMenuAction(this, 6)
            )
            groupAdapters = ConcatAdapter(summaryAdapter!!, groupAdapter)
            episodeAdapters = ConcatAdapter(summaryAdapter!!, episodeAdapter)
        }

        // Observed with the view's lifecycle owner. Updates arrive only while the view is started,
        // stop when it is destroyed, and the latest value is delivered when observation becomes
        // active.
        DownloadManager.downloadsLiveData.observe(
            viewLifecycleOwner,
            LambdaAdapter(this, 3, view).let { render -> Observer<List<DownloadItem>> { render(it) } }
        )
        // Measures storage once per view creation. On TV this also refreshes the summary row.
        updateStorageInfo(view)
    }

    /**
     * Truncates toward zero. For example, 3 dp at density 1.5 gives 4.5 and returns 4, and 24 dp
     * at density 2.0 returns 48.
     */
    fun dpToPx(dp: Int): Int {
        val density = requireContext().resources.displayMetrics.density
        return (dp * density).toInt()
    }

    /**
     * Puts the header controls into selection mode. The parameter named view is the edit toggle,
     * and it now reads "Batal", the text other methods test to detect selection mode; the root
     * view is reached through this.view. Only the adapter of the list being shown, as chosen by
     * selectedBookId, enters selection mode.
     */
    fun showSelectionControls(view: TextView, list: TextView, incrementButton: TextView) {
        val uiMode = requireContext().resources.configuration.uiMode
        val isTvModeDevice = (uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION

        view.text = "Batal"
        view.setTextColor(Color.WHITE)
        view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        view.setBackgroundResource(R.drawable.selector_download_chip_bg)

        if (selectedBookId == null) groupAdapter.setSelectionMode(true) else episodeAdapter.setSelectionMode(true)

        this.view?.findViewById<View>(R.id.layoutControls)?.visibility = if (isTvModeDevice) View.VISIBLE else View.GONE
        this.view?.findViewById<View>(R.id.btnBackToSeries)?.visibility = View.GONE

        list.visibility = View.VISIBLE
        incrementButton.visibility = View.VISIBLE

        if (isTvModeDevice) {
            list.isFocusable = true
            list.isFocusableInTouchMode = true
            incrementButton.isFocusable = true
            incrementButton.isFocusableInTouchMode = true
            list.isEnabled = true
        } else {
            list.isFocusable = true
            list.isFocusableInTouchMode = false
            incrementButton.isFocusable = true
            incrementButton.isFocusableInTouchMode = false
        }

        // The selected ids are counted as a set, so a repeated id counts once. With ids [a, b, a]
        // the button reads "Hapus (2)".
        val count = if (selectedBookId == null) groupAdapter.selectedBookIds.toSet().size else episodeAdapter.selectedIds.toSet().size
        list.text = "Hapus ($count)"
        // The delete button is dimmed at zero. On TV it stays visible, enabled and focusable; on
        // other devices the branch below hides and disables it.
        list.alpha = if (count > 0) 1.0f else 0.5f

        if (!isTvModeDevice) {
            list.isEnabled = count > 0
            list.visibility = if (count > 0) View.VISIBLE else View.GONE
        }
    }

    /**
     * Acts only on TV, with a LinearLayoutManager and more than one row. When the adapter is one
     * of the concatenated lists, a count of 1 is the summary row alone.
     */
    fun scrollToLastPosition() {
        if (!isTvMode) return
        val recyclerView = view?.findViewById<RecyclerView>(R.id.rv_downloads) ?: return
        val count = recyclerView.adapter?.itemCount ?: 0
        if (count <= 1) return
        val manager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        // Posted, so the task runs after the pending layout pass.
        recyclerView.post(DispatchTask(this, 5, manager))
    }

    /**
     * Reverses showSelectionControls. The toggle returns to an empty label with a tinted delete
     * icon, so checks against "Batal" now fail, and the other two controls are hidden.
     * incrementButton may be null.
     */
    fun setupNormalControls(view: TextView, list: TextView, incrementButton: TextView?) {
        val context = requireContext()
        val color = ContextCompat.getColor(context, R.color.primary_accent)
        view.text = ""
        view.setTextColor(color)
        view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_delete, 0, 0, 0)
        TextViewCompat.setCompoundDrawableTintList(view, ColorStateList.valueOf(color))
        view.setBackgroundResource(R.drawable.selector_download_icon_button)

        if (selectedBookId == null) groupAdapter.setSelectionMode(false) else episodeAdapter.setSelectionMode(false)

        this.view?.findViewById<View>(R.id.layoutControls)?.visibility = View.VISIBLE
        this.view?.findViewById<View>(R.id.btnBackToSeries)?.visibility = View.GONE

        list.visibility = View.GONE
        incrementButton?.visibility = View.GONE
    }

    /**
     * Leaves selection mode and rebuilds the TV summary, but does not re-render the list itself.
     */
    fun cancelSelection() {
        editMode = false
        if (selectedBookId == null) groupAdapter.setSelectionMode(false) else episodeAdapter.setSelectionMode(false)
        refreshDownloads(this)
    }

    /**
     * Builds the TV summary header from the full download list, not only the book shown.
     * groupCount is the number of distinct bookIds, and readyCount is the number of items whose
     * status is exactly "Selesai". For bookIds [A, A, B] with one item "Selesai", the badges read
     * "2 koleksi" and "1 siap".
     */
    fun updateSummary(list: List<DownloadItem>) {
        if (!isTvMode) return
        val adapter = summaryAdapter ?: return
        val groupCount = list.groupingBy { it.bookId }.eachCount().size
        val readyCount = list.count { it.status == "Selesai" }
        val selectedCount = if (selectedBookId == null) groupAdapter.selectedBookIds.toSet().size else episodeAdapter.selectedIds.toSet().size

        val item = if (selectedBookId != null) {
            val bookId = selectedBookId
            val episodes = list.filter { it.bookId == bookId }.sortedWith(ComparatorFactory(10))
            // Takes the title of the first episode in sort order whose title does not start with
            // "Loading", ignoring case. A null title counts as not loading but yields a blank, so
            // the fallback "Detail Unduhan" is used. For titles ["LOADING…", "Ep 1"] it picks "Ep
            // 1".
            val detailTitle = episodes.firstOrNull { it.title.orEmpty().startsWith("Loading", ignoreCase = true).not() }?.title.orEmpty().ifBlank { "Detail Unduhan" }
            val detailReady = episodes.count { it.status == "Selesai" }
            // Poster fields come from the first sorted episode; with no episodes this is null and
            // the poster values are null.
            val detailInfo = episodes.firstOrNull()
            // In detail mode the header shows the back button and poster and hides the stat badges
            // and storage panel, while still carrying the storage texts and selection count.
            DownloadItemState(
                title = detailTitle,
                subtitle = "${episodes.size} episode / $detailReady siap diputar",
                collectionBadge = "$groupCount koleksi",
                readyBadge = "$readyCount siap",
                showStatBadges = false,
                showStoragePanel = false,
                showBackButton = true,
                storageInfo = storageInfoText,
                storagePercentage = storagePercentText,
                storageProgress = storagePercent,
                isEditMode = editMode,
                posterUrl = detailInfo?.posterUrl,
                localPosterPath = detailInfo?.localPosterPath,
                showPoster = true,
                selectedCount = selectedCount
            )
        } else {
            // The book-level state sets only the badges, the storage values and the selection
            // values. Every other field keeps its constructor default.
            DownloadItemState(
                collectionBadge = "$groupCount koleksi",
                readyBadge = "$readyCount siap",
                storageInfo = storageInfoText,
                storagePercentage = storagePercentText,
                storageProgress = storagePercent,
                isEditMode = editMode,
                selectedCount = selectedCount
            )
        }

        // The header row at position 0 is rebound only when the new state does not equal the
        // stored one, so repeated refreshes with equal state cause no rebind.
        if (adapter.headerState != item) {
            adapter.headerState = item
            adapter.notifyItemChanged(0)
        }
    }

    /**
     * Acts only on TV. Clearing appBarCollapsed keeps it in step with updateAppBarOnScroll, and
     * the app bar expands at once without animation.
     */
    fun expandAppBar() {
        val rootView = view ?: return
        val uiMode = requireContext().resources.configuration.uiMode
        if ((uiMode and Configuration.UI_MODE_TYPE_MASK) != Configuration.UI_MODE_TYPE_TELEVISION) return
        val appBarLayout = rootView.findViewById<AppBarLayout>(R.id.appBarLayout) ?: return
        appBarCollapsed = false
        appBarLayout.setExpanded(true, false)
    }

    /**
     * Collapses the TV app bar once the list has scrolled past its first row, or once that row's
     * top has moved above the list's top padding, and expands it otherwise. With paddingTop 24 and
     * the first row's top at 10 it collapses; at top 24 it expands. A hidden or empty list always
     * expands it.
     */
    fun updateAppBarOnScroll() {
        val rootView = view ?: return
        val uiMode = requireContext().resources.configuration.uiMode
        if ((uiMode and Configuration.UI_MODE_TYPE_MASK) != Configuration.UI_MODE_TYPE_TELEVISION) return

        val recyclerView = rootView.findViewById<RecyclerView>(R.id.rv_downloads)
        val appBarLayout: AppBarLayout? = rootView.findViewById(R.id.appBarLayout)
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return

        if (recyclerView.visibility != View.VISIBLE || layoutManager.itemCount == 0) {
            expandAppBar()
            return
        }

        // With no laid-out rows, findFirstVisibleItemPosition returns -1, which is clamped to 0.
        val firstVisible = layoutManager.findFirstVisibleItemPosition().coerceAtLeast(0)
        val firstView = layoutManager.findViewByPosition(firstVisible)
        val threshold = recyclerView.paddingTop
        var focused: View? = recyclerView.findFocus()
        if (focused != null) {
            while (focused != null && focused !== recyclerView) {
                val parent = focused.parent
                focused = if (parent is View) parent else null
            }
        }

        val shouldCollapse = firstVisible > 0 || (firstVisible == 0 && firstView != null && firstView.top < threshold)
        // setExpanded is called only on a change, so repeated scroll callbacks do not re-apply the
        // same state.
        if (shouldCollapse != appBarCollapsed) {
            appBarCollapsed = shouldCollapse
            appBarLayout?.setExpanded(!shouldCollapse, false)
        }
    }

    /**
     * On TV the count is shown in the summary row, so the header is rebuilt instead. On other
     * devices the delete button is updated directly.
     */
    fun updateDeleteButton(count: Int) {
        if (isTvMode) {
            refreshDownloads(this)
            return
        }
        val rootView = view ?: return
        val deleteButton = rootView.findViewById<TextView>(R.id.tvDeleteSelected) ?: return
        deleteButton.text = "Hapus ($count)"
        deleteButton.alpha = if (count > 0) 1.0f else 0.5f
        val editButton = rootView.findViewById<TextView>(R.id.tvEditMode)
        // The delete button shows only when the edit toggle reads "Batal", meaning selection mode
        // is on, and at least one item is selected.
        deleteButton.visibility = if (editButton?.text == "Batal" && count > 0) View.VISIBLE else View.GONE
        deleteButton.isEnabled = count > 0
    }

    /**
     * Reads the data partition with StatFs. With 64 GiB total and 16 GiB available, usedPercentage
     * is 48 / 64 × 100 = 75, the info text reads "Tersisa 16.0 GB dari 64 GB" and the percent text
     * reads "75%". String.format uses the default locale, so the decimal separator may be a comma.
     */
    fun updateStorageInfo(view: View) {
        try {
            val stat = StatFs(Environment.getDataDirectory().path)
            val blockSize = stat.blockSizeLong
            val totalSize = stat.blockCountLong * blockSize
            val freeSize = stat.availableBlocksLong * blockSize
            // A zero total makes 0.0 / 0.0 NaN, and NaN.toInt() is 0, so the percentage becomes 0
            // instead of throwing.
            val usedPercentage = ((totalSize - freeSize).toDouble() / totalSize.toDouble() * 100).toInt()
            val freeGb = String.format("%.1f", freeSize.toDouble() / 1073741824.0)
            val totalGb = String.format("%.0f", totalSize.toDouble() / 1073741824.0)
            storagePercent = usedPercentage
            storageInfoText = "Tersisa $freeGb GB dari $totalGb GB"
            storagePercentText = "$usedPercentage%"

            // On TV the cached texts reach the screen through the summary row. The phone widgets
            // below are looked up only on other devices, and any of them may be absent.
            if (isTvMode) {
                refreshDownloads(this)
                return
            }

            val progressBar: ProgressBar? = view.findViewById(R.id.pbStorage)
            val infoText: TextView? = view.findViewById(R.id.tvStorageInfo)
            val percentageText: TextView? = view.findViewById(R.id.tvStoragePercentage)
            if (progressBar != null) {
                // Animated progress needs API 24; older versions set the value directly.
                if (Build.VERSION.SDK_INT >= 24) {
                    progressBar.setProgress(usedPercentage, true)
                } else {
                    progressBar.progress = usedPercentage
                }
            }
            infoText?.text = storageInfoText
            percentageText?.text = storagePercentText
        } catch (exception: Exception) {
            // Any exception is printed and swallowed. If it comes from StatFs or the arithmetic,
            // the cached fields keep their previous values.
            exception.printStackTrace()
        }
    }

    /**
     * The TV render path. An empty list resets the mode, the selection and the scroll state,
     * detaches the adapter and shows the empty state. Otherwise it groups items by bookId into
     * book rows or, for a selected book, lists that book's episodes. It diffs the new rows into
     * the inner adapter and attaches the matching ConcatAdapter only when the list's adapter
     * differs.
     */
    fun bindDownloadList(
        recyclerView: RecyclerView,
        emptyState: View,
        emptyTitle: TextView,
        emptySubtitle: TextView,
        list: List<DownloadItem>
    ) {
        if (list.isEmpty()) {
            selectedBookId = null
            editMode = false
            lastScrolledPosition = -1
            groupAdapter.setSelectionMode(false)
            episodeAdapter.setSelectionMode(false)
            recyclerView.adapter = null
            recyclerView.visibility = View.GONE
            emptyState.visibility = View.VISIBLE
            backPressCallback.isEnabled = false
            emptyTitle.text = "Belum ada unduhan"
            emptySubtitle.text = "Simpan judul favorit Anda dan buka lagi kapan saja tanpa koneksi."
            return
        }

        recyclerView.visibility = View.VISIBLE
        emptyState.visibility = View.GONE

        if (selectedBookId == null) {
            // groupBy keeps each book's items in list order. The pairs are sorted, turned into a
            // map and then back into a list, which leaves one entry per bookId in sorted order.
            val sortedGroups = list.groupBy { it.bookId }.toList().sortedWith(ComparatorFactory(12)).toMap()
            val groups = sortedGroups.toList()
            // The diff is calculated while the adapter still holds its previous items; only then
            // are the new items assigned and the updates dispatched.
            val diffResult = DiffUtil.calculateDiff(ItemDiffCallback(groupAdapter, groups, 2))
            groupAdapter.items = groups
            diffResult.dispatchUpdatesTo(groupAdapter)
            // Reference comparison. The concatenated book list is attached only when another
            // adapter, or none, is set, and only then is the remembered position dropped and a
            // deferred refresh posted.
            val adapterChanged = recyclerView.adapter !== groupAdapters
            if (adapterChanged) {
                recyclerView.adapter = groupAdapters
                lastScrolledPosition = -1
            }
            backPressCallback.isEnabled = false
            updateSummary(list)
            if (adapterChanged) {
                // Posted after updateSummary, so it runs once the swapped adapter has been laid
                // out.
                recyclerView.post(DeferredRefresh(this, 2))
            }
            return
        }

        val filteredList = list.filter { it.bookId == selectedBookId }
        val sortedList = filteredList.sortedWith(ComparatorFactory(11))
        // If the selected book has no items left, the method falls back to the book view and calls
        // itself. The second call takes the book branch, because selectedBookId is now null and
        // the list is known to be non-empty.
        if (sortedList.isEmpty()) {
            selectedBookId = null
            editMode = false
            bindDownloadList(recyclerView, emptyState, emptyTitle, emptySubtitle, list)
            return
        }

        val diffResult = DiffUtil.calculateDiff(ItemDiffCallback(episodeAdapter, sortedList, 3))
        episodeAdapter.items = sortedList
        diffResult.dispatchUpdatesTo(episodeAdapter)
        val adapterChanged = recyclerView.adapter !== episodeAdapters
        if (adapterChanged) {
            recyclerView.adapter = episodeAdapters
            lastScrolledPosition = -1
        }
        // This fragment's back callback is active only while an episode list is shown.
        backPressCallback.isEnabled = true
        updateSummary(list)
        if (adapterChanged) {
            recyclerView.post(DeferredRefresh(this, 3))
        }
    }

    /**
     * Render entry point that reads the current LiveData value. On TV it hands off to
     * bindDownloadList. On other devices it fills the separate header views, counts and buttons
     * itself and uses the inner adapters directly, without the summary row.
     */
    fun renderDownloads() {
        val rootView = view ?: return
        val recyclerView = rootView.findViewById<RecyclerView>(R.id.rv_downloads)
        val emptyState = rootView.findViewById<View>(R.id.layoutEmptyState)
        val emptyTitle = rootView.findViewById<TextView>(R.id.tvEmptyTitle)
        val emptySubtitle = rootView.findViewById<TextView>(R.id.tvEmptySubtitle)
        // A LiveData that has no value yet is treated as an empty list.
        val list = DownloadManager.downloadsLiveData.value ?: emptyList()

        if (isTvMode) {
            bindDownloadList(recyclerView, emptyState, emptyTitle, emptySubtitle, list)
            return
        }

        val editButton = rootView.findViewById<TextView>(R.id.tvEditMode)
        val deleteButton = rootView.findViewById<TextView>(R.id.tvDeleteSelected)
        val selectAllButton = rootView.findViewById<TextView>(R.id.tvSelectAll)
        val selectionControls = rootView.findViewById<View>(R.id.layoutControls)
        val pauseAllButton = rootView.findViewById<View>(R.id.layoutBtnPauseAll)
        val playAllButton = rootView.findViewById<View>(R.id.layoutBtnResumeAll)
        val headerTitle = rootView.findViewById<TextView>(R.id.tvHeaderTitle)
        val headerSubtitle = rootView.findViewById<TextView>(R.id.tvHeaderSubtitle)
        val collectionBadge = rootView.findViewById<TextView>(R.id.tvCollectionBadge)
        val readyBadge = rootView.findViewById<TextView>(R.id.tvReadyBadge)
        val statsRow = rootView.findViewById<View>(R.id.layoutStatBadges)
        val storageCard = rootView.findViewById<View>(R.id.cardStoragePanel)
        val backToSeriesButton = rootView.findViewById<View>(R.id.btnBackToSeries)

        // Empty data shows the book-level header with zero badges and the empty state, hides the
        // edit and delete controls, and expands the app bar.
        if (list.isEmpty()) {
            selectedBookId = null
            recyclerView.visibility = View.GONE
            emptyState.visibility = View.VISIBLE
            editButton.visibility = View.GONE
            deleteButton.visibility = View.GONE
            selectionControls.visibility = View.GONE
            backPressCallback.isEnabled = false
            backToSeriesButton.visibility = View.GONE
            statsRow.visibility = View.VISIBLE
            storageCard.visibility = View.VISIBLE
            headerTitle.text = "Koleksi Unduhan"
            headerSubtitle.text = "Tidak ada file tersimpan"
            collectionBadge.text = "0 koleksi"
            readyBadge.text = "0 siap"
            emptyTitle.text = "Belum ada unduhan"
            emptySubtitle.text = "Simpan judul favorit Anda dan buka lagi kapan saja tanpa koneksi."
            expandAppBar()
            return
        }

        recyclerView.visibility = View.VISIBLE
        emptyState.visibility = View.GONE
        editButton.visibility = View.VISIBLE
        // The edit toggle's text doubles as the selection flag: while it reads "Batal" the control
        // row stays hidden.
        selectionControls.visibility = if (editButton.text == "Batal") View.GONE else View.VISIBLE
        val groupCount = list.groupingBy { it.bookId }.eachCount().size
        val readyCount = list.count { it.status == "Selesai" }
        collectionBadge.text = "$groupCount koleksi"
        readyBadge.text = "$readyCount siap"
        // Listeners are set again on every render. Each setter replaces the previous listener, so
        // handlers do not pile up.
        pauseAllButton.setOnClickListener(ClickDispatcher2(this, 0))
        pauseAllButton.setOnTouchListener(PressFeedbackTouchListener())
        playAllButton.setOnClickListener(ClickDispatcher2(this, 1))
        playAllButton.setOnTouchListener(PressFeedbackTouchListener())
        // One key listener instance is shared by all five header buttons.
        val selectionKeyListener = KeyListener(4, rootView)
        playAllButton.setOnKeyListener(selectionKeyListener)
        pauseAllButton.setOnKeyListener(selectionKeyListener)
        editButton.setOnKeyListener(selectionKeyListener)
        selectAllButton.setOnKeyListener(selectionKeyListener)
        deleteButton.setOnKeyListener(selectionKeyListener)

        if (selectedBookId == null) {
            headerTitle.text = "Koleksi Unduhan"
            headerSubtitle.text = "Kelola judul yang siap Anda tonton tanpa koneksi."
            backToSeriesButton.visibility = View.GONE
            statsRow.visibility = View.VISIBLE
            storageCard.visibility = View.VISIBLE

            val groupedByBook = list.groupBy { it.bookId }
            // Same grouping as the TV path, but here the adapter is set before diffing, and
            // DeferredRefresh is posted after every render rather than only when the adapter
            // changes.
            val groups = groupedByBook.toList().sortedWith(ComparatorFactory(14)).toMap()
            val mappedGroups = groups.toList()
            if (recyclerView.adapter != this.groupAdapter) {
                recyclerView.adapter = this.groupAdapter
            }
            val diffResult = DiffUtil.calculateDiff(ItemDiffCallback(this.groupAdapter, mappedGroups, 2))
            this.groupAdapter.items = mappedGroups
            diffResult.dispatchUpdatesTo(this.groupAdapter)
            backPressCallback.isEnabled = false
            recyclerView.post(DeferredRefresh(this, 0))

            // Click handlers are rebuilt per branch, so after a switch between book and episode
            // views the buttons carry the handlers of the branch rendered last.
            val groupEditClickListener = ActionClickListener2(editButton, this, deleteButton, selectAllButton, 1)
            editButton.setOnClickListener(groupEditClickListener)
            selectAllButton.setOnClickListener(ClickDispatcher2(this, 2))
            deleteButton.setOnClickListener(ActionClickListener2(this, editButton, deleteButton, selectAllButton, 2))
            return
        }

        val episodes = list.filter { it.bookId == selectedBookId }
        val sortedEpisodes = episodes.sortedWith(ComparatorFactory(13))
        // A book with no items left drops back to the book view and re-renders. The list is known
        // to be non-empty, so the recursion ends in the book branch.
        if (sortedEpisodes.isEmpty()) {
            selectedBookId = null
            renderDownloads()
            return
        }

        val detailTitle = sortedEpisodes.firstOrNull { it.title.orEmpty().startsWith("Loading", ignoreCase = true).not() }?.title.orEmpty().ifBlank { "Detail Unduhan" }
        val detailReady = sortedEpisodes.count { it.status == "Selesai" }
        headerTitle.text = detailTitle
        // For 5 episodes of which 3 are "Selesai", the subtitle reads "5 episode / 3 siap
        // diputar".
        headerSubtitle.text = "${sortedEpisodes.size} episode / $detailReady siap diputar"
        statsRow.visibility = View.GONE
        storageCard.visibility = View.GONE
        backToSeriesButton.visibility = View.GONE
        if (recyclerView.adapter != episodeAdapter) {
            recyclerView.adapter = episodeAdapter
        }
        val diffResult = DiffUtil.calculateDiff(ItemDiffCallback(episodeAdapter, sortedEpisodes, 3))
        episodeAdapter.items = sortedEpisodes
        diffResult.dispatchUpdatesTo(episodeAdapter)
        backPressCallback.isEnabled = true
        recyclerView.post(DeferredRefresh(this, 1))

        val episodeEditClickListener = ActionClickListener2(editButton, this, deleteButton, selectAllButton, 3)
        editButton.setOnClickListener(episodeEditClickListener)
        selectAllButton.setOnClickListener(ClickDispatcher2(this, 3))
        deleteButton.setOnClickListener(ActionClickListener2(this, editButton, deleteButton, selectAllButton, 0))
    }

    // Names the Java helpers call (DeferredRefresh, MultiChoiceClickListener, MultiSelectClickListener).
    /** After the phone lists are rebuilt: the header (app bar) is shown expanded again. */
    fun requestHeaderFocus() = expandAppBar()

    /** After the TV adapter was swapped: the summary is refreshed and focus goes to the first list row. */
    fun refreshDownloads() {
        // Rebuilds the TV summary first, then posts the scroll task. scrollToLastPosition returns
        // early off TV or when the list has no more than one row.
        refreshDownloads(this)
        scrollToLastPosition()
    }

    /** After the TV menu deleted the selection: selection mode ends and the summary is refreshed. */
    fun refreshList() = cancelSelection()

    /** After the selected items were deleted: the header buttons return to their normal state. */
    fun updateActionViews(actionButton: TextView, leftView: TextView, rightView: TextView) =
        setupNormalControls(actionButton, leftView, rightView)

    /**
     * A static entry point, so Java code can refresh the summary with only a fragment reference.
     * It reads the current LiveData value, treats no value as empty, and does nothing off TV
     * because updateSummary returns early.
     */
    companion object {
        @JvmStatic
        fun refreshDownloads(fragment: DownloadFragment) {
            fragment.updateSummary(DownloadManager.downloadsLiveData.value ?: emptyList())
        }
    }
}

/** Shrinks a pressed header button a little and leaves the touch to its click listener. */
private class PressFeedbackTouchListener : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // Both the press and the release or cancel animate over 80 ms, so a cancelled gesture
            // also restores full size.
            MotionEvent.ACTION_DOWN -> view.animate().scaleX(0.96f).scaleY(0.96f).setDuration(80L).start()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> view.animate().scaleX(1f).scaleY(1f).setDuration(80L).start()
        }
        // Returning false leaves the event unconsumed, so the view's own click handling still
        // runs.
        return false
    }
}
