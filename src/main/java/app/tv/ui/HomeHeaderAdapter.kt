/*
 * Adapter for the single header row of the TV home list. It builds the header view, hands its
 * HomeTvHeaderState to HomeHeaderViewHolder on each bind, and tracks the holder attached to the
 * window so scrollToSelectedSource can reach it. Attaching registers the holder's global focus
 * listener once and starts the banner timer; detaching and recycling call release to undo both.
 * The provider callbacks are passed through to the holder's rows and to the rail card's key
 * handling.
 */
package app.tv.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import app.binding.CardItemBinding
import com.lordedex.app.R

class HomeHeaderAdapter(
    val bannerProvider: HomeFragmentCallbacks,
    val contentTypeProvider: HomeFragmentCallbacks,
    val categoryProvider: HomeFragmentCallbacks,
    val sourceProvider: HomeFragmentCallbacks,
    val noticeProvider: HomeFragmentCallbacks,
    val railProvider: HomeFragmentCallbacks,
    val focusProvider: HomeFragmentCallbacks
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Starts with every list empty and every optional value null, so a bind before the first real
     * state gives a header with its sections hidden.
     */
    var state = HomeTvHeaderState(
        emptyList(),
        emptyList(),
        null,
        emptyList(),
        emptyList(),
        null,
        false,
        false,
        null,
        null,
        emptyList(),
        null
    )

    /**
     * Holder attached to the window, or null when none is. It is set on attach and cleared on
     * detach only if it is still the same holder.
     */
    @JvmField
    var boundHolder: HomeHeaderViewHolder? = null

    init {
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_home_header_tv, parent, false)

        // A required view missing from the layout throws with its resource name here, rather than
        // failing later on a null.
        fun missing(id: Int): Nothing {
            throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(id)}")
        }

        val thumbnailBox = ViewBindings.findChildViewById<View>(view, R.id.card_home_tv_source_rail) as FrameLayout? ?: missing(R.id.card_home_tv_source_rail)
        val infoBox = ViewBindings.findChildViewById<View>(view, R.id.layout_home_tv_content_type_shell) as LinearLayout? ?: missing(R.id.layout_home_tv_content_type_shell)
        val posterView = ViewBindings.findChildViewById<View>(view, R.id.rv_home_tv_banner) as RecyclerView? ?: missing(R.id.rv_home_tv_banner)
        val progressView = ViewBindings.findChildViewById<View>(view, R.id.rv_home_tv_categories) as RecyclerView? ?: missing(R.id.rv_home_tv_categories)
        val menuButton = ViewBindings.findChildViewById<View>(view, R.id.rv_home_tv_content_types) as RecyclerView? ?: missing(R.id.rv_home_tv_content_types)
        val badgeView = ViewBindings.findChildViewById<View>(view, R.id.rv_home_tv_sources) as RecyclerView? ?: missing(R.id.rv_home_tv_sources)
        val titleText = ViewBindings.findChildViewById<View>(view, R.id.tv_home_tv_source_notice) as TextView? ?: missing(R.id.tv_home_tv_source_notice)
        val subtitleText = ViewBindings.findChildViewById<View>(view, R.id.tv_home_tv_source_rail_count) as TextView? ?: missing(R.id.tv_home_tv_source_rail_count)

        // The rail label is only checked for presence; it is not kept in the binding.
        ViewBindings.findChildViewById<View>(view, R.id.tv_home_tv_source_rail_label) as TextView? ?: missing(R.id.tv_home_tv_source_rail_label)

        val binding = CardItemBinding(
            view as LinearLayout,
            thumbnailBox,
            infoBox,
            posterView,
            progressView,
            menuButton,
            badgeView,
            titleText,
            subtitleText
        )
        return HomeHeaderViewHolder(this, binding)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as HomeHeaderViewHolder).bindState(state)
    }

    override fun getItemCount(): Int = 1

    override fun getItemId(position: Int): Long = Long.MIN_VALUE

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        holder as HomeHeaderViewHolder
        boundHolder = holder
        // The flag stops a second registration when the same holder is attached again. It is set
        // only if the observer was alive, so a dead observer leaves it false and the next attach
        // tries again.
        if (!holder.focusListenerAttached) {
            val headerBar = holder.binding.headerBar as LinearLayout
            val observer = headerBar.viewTreeObserver
            if (observer.isAlive) {
                observer.addOnGlobalFocusChangeListener(holder.globalFocusListener)
                holder.focusListenerAttached = true
            }
        }
        holder.scheduleAutoScroll()
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        holder as HomeHeaderViewHolder
        holder.release()
        // Identity check: detaching an older holder must not clear a newer one that is already
        // attached.
        if (boundHolder === holder) boundHolder = null
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        (holder as HomeHeaderViewHolder).release()
    }

    /** Down from the source-rail card: the grid below takes focus. */
    fun onRailFocusDown(view: View): Boolean = railProvider(view) == true

    /** Left from the source-rail card: the TV sidebar takes focus. */
    fun onFocusLeft(view: View): Boolean = focusProvider(view) == true

    /**
     * Scrolls the source chip row to the chip whose label equals the selected source, then focuses
     * that chip. A blank or unmatched selection falls back to chip 0. Example: labels [A, B, C]
     * with selection C give index 2. Does nothing when no holder is attached or there are no
     * source row items.
     */
    fun scrollToSelectedSource() {
        val holder = boundHolder ?: return
        val binding = holder.binding
        val adapter = holder.sourceRowAdapter
        val selectedSource = state.selectedSource
        val index = if (selectedSource.isNullOrBlank()) -1
        else (adapter.items as List<HomeTvChipItem>).indexOfFirst { it.label == selectedSource }
        val target = index.coerceAtLeast(0)
        if (target >= 0 && state.sourceRowItems.isNotEmpty()) {
            val rv = binding.menuButton as RecyclerView
            rv.scrollToPosition(target)
            // The focus request is posted so it runs after the scroll has laid out the target
            // chip.
            rv.post(ChipFocusRequest(holder, target, 0))
        }
    }
}
