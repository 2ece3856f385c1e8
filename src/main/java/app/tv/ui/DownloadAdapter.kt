/*
 * Drives either a one-item download screen header or a list of category chips, chosen by which
 * constructor built it. Each header bind copies every value from headerState into the views, loads
 * the poster from a local file or a URL through Coil, and rewires left and right focus so D-pad
 * moves skip buttons that are hidden. Chip mode keeps a list of HomeTvChipItem and the selected
 * label. setItems and selectItem change the selection, restyling bound chips in place through
 * updateChipSelection while a RecyclerView is attached, and falling back to notifyItemChanged
 * otherwise. Chip key presses go to DpadKeyListener kind 2, which calls the focus callbacks stored
 * here.
 */
package app.tv.ui

import android.content.res.ColorStateList
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import app.binding.DownloadHeaderBinding
import app.ui.listeners.ClickHandler
import app.ui.listeners2.TaggedFocusChangeListener
import coil.Coil
import coil.request.ImageRequest
import com.lordedex.app.R
import com.google.android.material.card.MaterialCardView
import java.io.File
import app.tv.ui.DownloadMenuAction as DownloadHeaderAction
import app.tv.ui.DownloadHeaderHolder as SectionViewHolder

// kind 0 is the download header, kind 1 the chip row. The header mode keeps its
// callbacks in the same fields the chip mode uses for its items and callbacks.
class DownloadAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Fixed by the constructor, and every override branches on it; setItems, selectItem and
     * updateChipSelection do not check it and cast items to a list, so they are for chip mode
     * only.
     */
    val kind: Int
    /**
     * Chip mode: the List<HomeTvChipItem> on screen, replaced only by setItems. Header mode: the
     * first header action, never read as a list because getItemCount returns 1 before touching it.
     */
    var items: Any?
    var selectedTitle: Any?
    val onItemFocus: Function<*>
    val onItemFocusLoss: Function0<*>
    /**
     * DpadKeyListener kind 2 casts these three to (View) -> Boolean and calls them on D-pad up,
     * down, and left on the first chip; a true result consumes the key.
     */
    val onUpFocus: Function<*>
    val onDownFocus: Function<*>
    val onEndFocus: Function<*>
    /**
     * Set only in chip mode while attached; selectItem uses it to restyle chips on screen instead
     * of rebinding them.
     */
    var recyclerView: RecyclerView? = null
    /**
     * Created only by the header constructor, so reading it in chip mode throws
     * UninitializedPropertyAccessException. Changes to its fields show only when position 0 is
     * bound again.
     */
    lateinit var headerState: DownloadTvHeaderState

    // Header mode: the six header buttons' actions in button order (back, resume all, pause all,
    // edit, select all, delete), read by ClickDispatcher.
    @JvmField val firstHeaderAction: Any?
    @JvmField val secondHeaderAction: Any?
    @JvmField val thirdHeaderAction: Any?
    @JvmField val fourthHeaderAction: Any?
    @JvmField val fifthHeaderAction: Any?
    @JvmField val sixthHeaderAction: Any?

    constructor(getCurrentValue: Function1<*, *>, onSelected: Function0<*>, onLoadMore: (View) -> Any?, onLoadNext: (View) -> Any?, showLoadMoreVisibility: (View) -> Any?) : super() {
        // Chip mode starts with an empty list and no selection; the five callbacks go into the
        // focus fields, and every header action stays null.
        this.kind = 1
        this.items = emptyList<HomeTvChipItem>()
        this.selectedTitle = null
        this.onItemFocus = getCurrentValue
        this.onItemFocusLoss = onSelected
        this.onUpFocus = onLoadMore
        this.onDownFocus = onLoadNext
        this.onEndFocus = showLoadMoreVisibility
        this.firstHeaderAction = null
        this.secondHeaderAction = null
        this.thirdHeaderAction = null
        this.fourthHeaderAction = null
        this.fifthHeaderAction = null
        this.sixthHeaderAction = null
    }

    constructor(items: DownloadHeaderAction, selectedTitle: DownloadHeaderAction, onItemFocus: DownloadHeaderAction, onItemFocusLoss: DownloadHeaderAction, onUpFocus: DownloadHeaderAction, onDownFocus: DownloadHeaderAction, onEndFocus: DownloadHeaderAction) : super() {
        // Header mode: the seven actions fill the shared fields, and all but onEndFocus are also
        // copied in order into the six header action fields; headerState starts fresh.
        this.kind = 0
        this.items = items
        this.selectedTitle = selectedTitle
        this.onItemFocus = onItemFocus
        this.onItemFocusLoss = onItemFocusLoss
        this.onUpFocus = onUpFocus
        this.onDownFocus = onDownFocus
        this.onEndFocus = onEndFocus
        this.headerState = DownloadTvHeaderState()
        this.firstHeaderAction = items
        this.secondHeaderAction = selectedTitle
        this.thirdHeaderAction = onItemFocus
        this.fourthHeaderAction = onItemFocusLoss
        this.fifthHeaderAction = onUpFocus
        this.sixthHeaderAction = onDownFocus
    }

    override fun getItemCount(): Int {
        when (kind) {
            // The header is always a single item, whatever its state.
            0 -> return 1
            else -> return (items as List<*>).size
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        when (kind) {
            // Only chip mode keeps the attached view, for selectItem.
            1 -> this.recyclerView = recyclerView
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (kind) {
            0 -> {
                // Header branch: each bind rewrites every header view from headerState, so a stale
                // value lasts only until the next bind.
                val binding = (holder as SectionViewHolder).binding
                val headerState = headerState
                val selectedCount = headerState.selectedCount
                val storageProgress = headerState.storageProgress
                val posterUrl = headerState.posterUrl
                val showBackButton = headerState.showBackButton
                val showPoster = headerState.showPoster
                val isEditMode = headerState.isEditMode
                val btnBack = binding.btnBackToSeries
                val btnPauseAll = binding.layoutBtnPauseAll
                val btnResumeAll = binding.layoutBtnResumeAll
                val btnSelectAll = binding.tvSelectAll
                val btnDeleteSelected = binding.tvDeleteSelected
                val btnEditModeToggle = binding.tvEditMode
                val ivHeaderPoster = binding.ivHeaderPoster

                binding.tvHeaderTitle.text = headerState.title
                binding.tvHeaderSubtitle.text = headerState.subtitle
                binding.tvCollectionBadge.text = headerState.collectionBadge
                binding.tvReadyBadge.text = headerState.readyBadge
                // GONE rather than INVISIBLE, so hidden parts take no layout space.
                binding.layoutStatBadges.visibility = if (headerState.showStatBadges) View.VISIBLE else View.GONE
                binding.cardHeaderPoster.visibility = if (showPoster) View.VISIBLE else View.GONE
                binding.cardStoragePanel.visibility = if (headerState.showStoragePanel) View.VISIBLE else View.GONE
                btnBack.visibility = if (showBackButton) View.VISIBLE else View.GONE
                binding.tvStorageInfo.text = headerState.storageInfo
                binding.tvStoragePercentage.text = headerState.storagePercentage

                if (showPoster) {
                    val localPath = headerState.localPosterPath?.replace("file://", "")
                    // A null or blank local path falls back to posterUrl.
                    if (localPath.isNullOrBlank()) {
                        if (posterUrl.isNullOrBlank()) {
                            // With neither source, the poster is a plain gray fill.
                            ivHeaderPoster.setImageResource(android.R.color.darker_gray)
                        } else {
                            // Coil loads asynchronously into the view; placeholder and error are
                            // both gray, so a failed load looks the same as a missing poster.
                            val imageLoader = Coil.imageLoader(ivHeaderPoster.context)
                            val request = ImageRequest.Builder(ivHeaderPoster.context)
                                .data(posterUrl)
                                .target(ivHeaderPoster)
                                .crossfade(true)
                                .placeholder(android.R.color.darker_gray)
                                .error(android.R.color.darker_gray)
                                .build()
                            imageLoader.enqueue(request)
                        }
                    } else {
                        val file = File(localPath)
                        val imageLoader = Coil.imageLoader(ivHeaderPoster.context)
                        val request = ImageRequest.Builder(ivHeaderPoster.context)
                            .data(file)
                            .target(ivHeaderPoster)
                            .crossfade(true)
                            .placeholder(android.R.color.darker_gray)
                            .error(android.R.color.darker_gray)
                            .build()
                        imageLoader.enqueue(request)
                    }
                } else {
                    // A hidden poster is also reset to gray.
                    ivHeaderPoster.setImageResource(android.R.color.darker_gray)
                }

                // The animated setProgress(int, boolean) exists only from API 24; older devices
                // jump to the value.
                if (Build.VERSION.SDK_INT >= 24) {
                    binding.pbStorage.setProgress(storageProgress, true)
                } else {
                    binding.pbStorage.setProgress(storageProgress)
                }
                // Select-all and delete are shown only in edit mode.
                btnSelectAll.visibility = if (isEditMode) View.VISIBLE else View.GONE
                btnDeleteSelected.visibility = if (isEditMode) View.VISIBLE else View.GONE
                // E.g. selectedCount 3 gives "Hapus (3)" at full opacity; 0 gives "Hapus (0)" at
                // half opacity. Only transparency changes; the button is not disabled here.
                btnDeleteSelected.text = "Hapus (" + selectedCount + ")"
                btnDeleteSelected.alpha = if (selectedCount > 0) 1.0f else 0.5f
                // In edit mode the toggle is a white text button reading "Batal" with no icon;
                // outside it, the text is empty and only the delete icon shows, tinted with the
                // accent color.
                if (isEditMode) {
                    btnEditModeToggle.text = "Batal"
                    btnEditModeToggle.setTextColor(android.graphics.Color.WHITE)
                    btnEditModeToggle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    btnEditModeToggle.setBackgroundResource(R.drawable.selector_download_chip_bg)
                } else {
                    val colorAccent = ContextCompat.getColor(binding.root.context, R.color.primary_accent)
                    btnEditModeToggle.text = ""
                    btnEditModeToggle.setTextColor(colorAccent)
                    btnEditModeToggle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_delete, 0, 0, 0)
                    TextViewCompat.setCompoundDrawableTintList(btnEditModeToggle, ColorStateList.valueOf(colorAccent))
                    btnEditModeToggle.setBackgroundResource(R.drawable.selector_download_icon_button)
                }
                // Focus neighbors that depend on what is visible. Without the back button, left
                // from resume-all points at itself, so focus stays put. Pause-all's right neighbor
                // is select-all in edit mode, otherwise the toggle; the toggle's left neighbor is
                // delete in edit mode, otherwise pause-all. So outside edit mode the chain runs
                // back, resume, pause, toggle.
                val id = if (showBackButton) btnBack.id else btnResumeAll.id
                val id2 = if (isEditMode) btnSelectAll.id else btnEditModeToggle.id
                val id3 = if (isEditMode) btnDeleteSelected.id else btnPauseAll.id
                // These links are fixed; the links to select-all and delete only matter in edit
                // mode, when those buttons are visible.
                btnBack.nextFocusRightId = btnResumeAll.id
                btnResumeAll.nextFocusLeftId = id
                btnResumeAll.nextFocusRightId = btnPauseAll.id
                btnPauseAll.nextFocusLeftId = btnResumeAll.id
                btnPauseAll.nextFocusRightId = id2
                btnSelectAll.nextFocusLeftId = btnPauseAll.id
                btnSelectAll.nextFocusRightId = btnDeleteSelected.id
                btnDeleteSelected.nextFocusLeftId = btnSelectAll.id
                btnDeleteSelected.nextFocusRightId = btnEditModeToggle.id
                btnEditModeToggle.nextFocusLeftId = id3
            }
            else -> {
                // Chip branch: the holder's adapter is this adapter, so selection is read from the
                // current selectedTitle.
                val holder2 = holder as CategoryChipHolder2
                val item = (items as List<*>)[position] as HomeTvChipItem
                val label = item.label
                val currentAdapter = holder2.adapter
                // Selection is matched by label, so two chips with the same label would both show
                // as selected.
                val isSelected = label == currentAdapter.selectedTitle as String?
                val chip = holder2.chip
                chip.text = label
                chip.isSelected = isSelected
                // Focusable for the D-pad but not in touch mode, so a tap clicks at once instead
                // of first taking focus.
                chip.isFocusable = true
                chip.isFocusableInTouchMode = false
                // -1 is View.NO_ID, leaving left moves to the default focus search and to
                // DpadKeyListener.
                chip.nextFocusLeftId = -1
                // The last chip names itself as its right neighbor, so D-pad right stays on it;
                // the others use the default search.
                chip.nextFocusRightId = if (position == (currentAdapter.items as List<*>).lastIndex) chip.id else -1
                ChipStyler.applyChipState(chip, item, isSelected)
                // New listeners are made on every bind, so the key listener's index is the
                // position at bind time.
                chip.setOnFocusChangeListener(TaggedFocusChangeListener(5, currentAdapter))
                chip.setOnClickListener(ClickHandler(currentAdapter, item, label, holder2, 1))
                // Kind 2 selects the DownloadAdapter branch of DpadKeyListener.
                chip.setOnKeyListener(DpadKeyListener(currentAdapter, position, 2))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (kind) {
            0 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_download_header_tv, parent, false)
                // Each required view is looked up in turn; the first one missing ends creation
                // with a NullPointerException that names its resource. The root view must be a
                // LinearLayout for the cast in the binding call.
                val btnBack = view.findViewById<TextView>(R.id.btnBackToSeries)
                if (btnBack != null) {
                    val cardPoster = view.findViewById<MaterialCardView>(R.id.cardHeaderPoster)
                    if (cardPoster != null) {
                        val cardStorage = view.findViewById<MaterialCardView>(R.id.cardStoragePanel)
                        if (cardStorage != null) {
                            val ivPoster = view.findViewById<ImageView>(R.id.ivHeaderPoster)
                            if (ivPoster != null) {
                                val layoutPauseAll = view.findViewById<LinearLayout>(R.id.layoutBtnPauseAll)
                                if (layoutPauseAll != null) {
                                    val layoutResumeAll = view.findViewById<LinearLayout>(R.id.layoutBtnResumeAll)
                                    if (layoutResumeAll != null) {
                                        val layoutControls = view.findViewById<LinearLayout>(R.id.layoutControls)
                                        if (layoutControls != null) {
                                            val layoutBadges = view.findViewById<LinearLayout>(R.id.layoutStatBadges)
                                            if (layoutBadges != null) {
                                                val pbStorage = view.findViewById<ProgressBar>(R.id.pbStorage)
                                                if (pbStorage != null) {
                                                    val tvCollectionBadge = view.findViewById<TextView>(R.id.tvCollectionBadge)
                                                    if (tvCollectionBadge != null) {
                                                        val tvDeleteSelected = view.findViewById<TextView>(R.id.tvDeleteSelected)
                                                        if (tvDeleteSelected != null) {
                                                            val tvEditMode = view.findViewById<TextView>(R.id.tvEditMode)
                                                            if (tvEditMode != null) {
                                                                val tvHeaderSubtitle = view.findViewById<TextView>(R.id.tvHeaderSubtitle)
                                                                if (tvHeaderSubtitle != null) {
                                                                    val tvHeaderTitle = view.findViewById<TextView>(R.id.tvHeaderTitle)
                                                                    if (tvHeaderTitle != null) {
                                                                        val tvReadyBadge = view.findViewById<TextView>(R.id.tvReadyBadge)
                                                                        if (tvReadyBadge != null) {
                                                                            val tvSelectAll = view.findViewById<TextView>(R.id.tvSelectAll)
                                                                            if (tvSelectAll != null) {
                                                                                val tvStorageInfo = view.findViewById<TextView>(R.id.tvStorageInfo)
                                                                                if (tvStorageInfo != null) {
                                                                                    val tvStoragePercentage = view.findViewById<TextView>(R.id.tvStoragePercentage)
                                                                                    if (tvStoragePercentage != null) {
                                                                                        val binding = DownloadHeaderBinding(view as LinearLayout, btnBack, cardPoster, cardStorage, ivPoster, layoutPauseAll, layoutResumeAll, layoutControls, layoutBadges, pbStorage, tvCollectionBadge, tvDeleteSelected, tvEditMode, tvHeaderSubtitle, tvHeaderTitle, tvReadyBadge, tvSelectAll, tvStorageInfo, tvStoragePercentage)
                                                                                        // The holder keeps this adapter and the binding,
                                                                                        // which onBindViewHolder reads back.
                                                                                        return SectionViewHolder(this, binding)
                                                                                    }
                                                                                    throw NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.tvStoragePercentage))
                                                                                }
                                                                                throw NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.tvStorageInfo))
                                                                            }
                                                                            throw NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.tvSelectAll))
                                                                        }
                                                                        throw NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.tvReadyBadge))
                                                                    }
                                                                    throw NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.tvHeaderTitle))
                                                                }
                                                                throw NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.tvHeaderSubtitle))
                                                            }
                                                            throw NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.tvEditMode))
                                                        }
                                                        throw NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.tvDeleteSelected))
                                                    }
                                                    throw NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.tvCollectionBadge))
                                                }
                                                throw NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.pbStorage))
                                            }
                                            throw NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.layoutStatBadges))
                                        }
                                        throw NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.layoutControls))
                                    }
                                    throw NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.layoutBtnResumeAll))
                                }
                                throw NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.layoutBtnPauseAll))
                            }
                            throw NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.ivHeaderPoster))
                        }
                        throw NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.cardStoragePanel))
                    }
                    throw NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.cardHeaderPoster))
                }
                throw NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.btnBackToSeries))
            }
            else -> {
                // Chip mode inflates one chip per item.
                val view2 = LayoutInflater.from(parent.context).inflate(R.layout.item_home_tv_chip, parent, false)
                return CategoryChipHolder2(this, view2)
            }
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        when (kind) {
            1 -> {
                // Cleared only when it is the tracked view, so detaching from a different
                // RecyclerView leaves the reference alone.
                if (this.recyclerView == recyclerView) {
                    this.recyclerView = null
                }
            }
        }
    }

    /**
     * Restyles one chip as selected or not without a full rebind, using the holder the
     * RecyclerView currently has at that position.
     */
    fun updateChipSelection(recyclerView: RecyclerView, position: Int, selected: Boolean) {
        // A negative position is the not-found result of indexOfFirst in selectItem, so there is
        // nothing to update.
        if (position < 0) return

        val holder = recyclerView.findViewHolderForAdapterPosition(position)
        val chip = holder?.itemView?.findViewById<TextView>(R.id.tv_category_chip)
        // No holder means the chip is not laid out; notifyItemChanged makes its next bind read
        // selectedTitle, which selectItem has already updated.
        if (chip == null) {
            notifyItemChanged(position)
            return
        }

        // getOrNull skips the restyle when the position is past the end of the list.
        chip.isSelected = selected
        (
            (items as List<*>).getOrNull(position) as HomeTvChipItem?
        )?.let { item ->
            ChipStyler.applyChipState(chip, item, selected)
        }
    }

    /**
     * Three cases: same list and same title do nothing; same list with a new title goes to
     * selectItem for a partial update; a new list replaces everything and rebinds all chips. E.g.
     * items [A, B] with A selected and setItems("B", [A, B]) finds B at 1 and restyles only chips
     * 0 and 1.
     */
    fun setItems(selectedTitle: String?, newItems: List<HomeTvChipItem>) {
        if (this.items == newItems && this.selectedTitle == selectedTitle) return

        if (this.items == newItems) {
            @Suppress("UNCHECKED_CAST")
            val position = (this.items as List<HomeTvChipItem>).indexOfFirst { it.label == selectedTitle }
            selectItem(position, selectedTitle)
            return
        }

        // A changed list always rebinds every chip, even if only the title would have changed.
        this.items = newItems
        this.selectedTitle = selectedTitle
        notifyDataSetChanged()
    }

    /**
     * Moves the selection from the current label to selectedTitle, using position when it is 0 or
     * more and otherwise finding the chip by label. E.g. items [A, B, C] with A selected and
     * selectItem(-1, "C") clears chip 0 and selects chip 2. A title not in the list only clears
     * the old chip.
     */
    fun selectItem(position: Int, selectedTitle: String?) {
        val previousTitle = this.selectedTitle as String?
        if (previousTitle == selectedTitle) return

        val recyclerView = this.recyclerView
        @Suppress("UNCHECKED_CAST")
        val chipItems = items as List<HomeTvChipItem>
        val previousPosition = chipItems.indexOfFirst { it.label == previousTitle }
        val nextPosition = position.takeIf { it >= 0 } ?: chipItems.indexOfFirst { it.label == selectedTitle }

        // Stored before any update, because the fallback notifyItemChanged calls rebind chips from
        // selectedTitle.
        this.selectedTitle = selectedTitle

        if (recyclerView == null) {
            if (previousPosition >= 0) notifyItemChanged(previousPosition)
            // The inequality check keeps the same position from being notified twice.
            if (nextPosition >= 0 && nextPosition != previousPosition) notifyItemChanged(nextPosition)
        } else {
            updateChipSelection(recyclerView, previousPosition, false)
            updateChipSelection(recyclerView, nextPosition, true)
        }
    }
}
