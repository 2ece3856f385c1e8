/*
 * Shows one row per downloaded series and lets the user switch into a multi-select mode. Each
 * entry of items pairs a key with that series' downloaded episodes. onBindViewHolder derives the
 * title, the episode counts and the poster from the episode list. It then wires the row's click,
 * checkbox and delete views to listener objects that carry the holder's adapter and the bind-time
 * position. Selection state lives in selectedBookIds: toggleSelection, setSelectionMode and
 * selectAll change it, refresh the affected rows and report the new count through
 * onSelectionChanged. On a television, the first row consumes D-pad up presses.
 */
package app.tv.ui

import android.content.res.Configuration
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import app.auth.ClickActionListener
import app.binding.ItemDownloadSeriesBinding
import coil.Coil
import coil.request.ImageRequest
import com.lordedex.app.R
import com.lordedex.app.data.repository.DownloadItem
import com.google.android.material.card.MaterialCardView
import java.io.File
import app.tv.ui.SourceDrawerViewHolder as SeriesViewHolder
import app.tv.ui.SourceRowClickListener as SeriesItemClickListener
import app.tv.ui.ItemClickListener as SelectionCheckListener

/**
 * onSelectionChanged receives the number of selected entries after every toggle, mode change and
 * selectAll, so a caller can keep a counter in step.
 */
class DownloadSeriesAdapter(
    @JvmField val onSeriesClick: (String) -> Any?,
    @JvmField val onSeriesDelete: (String) -> Any?,
    @JvmField val onSelectionChanged: (Int) -> Any?
) : RecyclerView.Adapter<SeriesViewHolder>() {

    /**
     * Each pair is a key and the episodes of one series; assigning a new list does not notify the
     * RecyclerView, so the caller must do that after setting it.
     */
    var items: List<Pair<String, List<DownloadItem>>> = emptyList()
    @JvmField
    var selectionMode = false
    /**
     * Insertion-ordered set of selected ids; bind marks a row checked when its first episode's
     * bookId is in it.
     */
    val selectedBookIds = LinkedHashSet<String>()

    companion object {
        @JvmStatic
        fun toggleSelection(adapter: DownloadSeriesAdapter, bookId: String, position: Int) {
            val selected = adapter.selectedBookIds
            if (selected.contains(bookId)) {
                selected.remove(bookId)
            } else {
                selected.add(bookId)
            }
            adapter.notifyItemChanged(position)
            adapter.onSelectionChanged.invoke(selected.size)
        }
    }

    /**
     * Any call, even one that repeats the current mode, empties the selection, rebinds every row
     * so checkboxes and delete buttons swap visibility, then reports 0.
     */
    fun setSelectionMode(enabled: Boolean) {
        selectionMode = enabled
        selectedBookIds.clear()
        notifyDataSetChanged()
        onSelectionChanged.invoke(0)
    }

    /**
     * Does nothing outside selection mode. Inside it, the set is rebuilt from the pair keys of
     * items in list order; bind checks each row against its first episode's bookId, so a row
     * appears checked when that value equals its key.
     */
    fun selectAll() {
        if (selectionMode) {
            selectedBookIds.clear()
            selectedBookIds.addAll(items.map { it.first })
            notifyDataSetChanged()
            onSelectionChanged.invoke(selectedBookIds.size)
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeriesViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_download_series, parent, false)
        // missingId is set to each id just before that id is looked up, so when a lookup returns
        // null the nested checks fall through with missingId naming the first absent view for the
        // exception below. The root is cast to MaterialCardView, so a layout with another root
        // type fails with a cast error instead.
        var missingId = R.id.btnDeleteSeries
        val btnDeleteSeries = ViewBindings.findChildViewById<View>(view, R.id.btnDeleteSeries) as ImageView?
        if (btnDeleteSeries != null) {
            missingId = R.id.cbSelect
            val cbSelect = ViewBindings.findChildViewById<View>(view, R.id.cbSelect) as CheckBox?
            if (cbSelect != null) {
                missingId = R.id.contentLayout
                val contentLayout = ViewBindings.findChildViewById<View>(view, R.id.contentLayout) as LinearLayout?
                if (contentLayout != null) {
                    missingId = R.id.ivPoster
                    val ivPoster = ViewBindings.findChildViewById<View>(view, R.id.ivPoster) as ImageView?
                    if (ivPoster != null) {
                        missingId = R.id.tvEpisodeCount
                        val tvEpisodeCount = ViewBindings.findChildViewById<View>(view, R.id.tvEpisodeCount) as TextView?
                        if (tvEpisodeCount != null) {
                            missingId = R.id.tvSeriesTitle
                            val tvSeriesTitle = ViewBindings.findChildViewById<View>(view, R.id.tvSeriesTitle) as TextView?
                            if (tvSeriesTitle != null) {
                                val binding = ItemDownloadSeriesBinding(
                                    view as MaterialCardView, btnDeleteSeries, cbSelect, contentLayout,
                                    ivPoster, tvEpisodeCount, tvSeriesTitle
                                )
                                return SeriesViewHolder(this, binding)
                            }
                        }
                    }
                }
            }
        }
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun onBindViewHolder(holder: SeriesViewHolder, position: Int) {
        // holder.presenter is the adapter the holder was created with; selection state is read
        // from it.
        val (bookIdKey, seriesItems) = items[position]
        val adapter = holder.presenter
        val binding = holder.binding

        // Find a valid title if the first one is "Loading..."
        val confirmedTitle = seriesItems.find { !it.title.contains("Loading", ignoreCase = true) }?.title
            ?: seriesItems.firstOrNull()?.title
            ?: "Unknown Series"

        val tvSeriesTitle = binding.tvSeriesTitle as TextView
        val ivPoster = binding.ivPoster as ImageView
        val cbSelect = binding.cbSelect as CheckBox
        val contentLayout: View = binding.contentLayout as LinearLayout
        val ivMenuDelete = binding.btnDeleteSeries as ImageView

        // Title example: episodes titled "Loading..." and "Show X" give "Show X"; if every title
        // contains "Loading" the first one is kept, and an empty episode list gives "Unknown
        // Series".
        tvSeriesTitle.text = confirmedTitle

        // Completed needs a status exactly equal to "Selesai", while failure only needs "Gagal"
        // somewhere in the status, so the two counts follow different matching rules.
        val completedCount = seriesItems.count { it.status == "Selesai" }
        val failedCount = seriesItems.count { it.status.contains("Gagal") }

        // For 5 episodes with 3 completed and 1 failed this yields "5 episode / 3 selesai / 1
        // gagal"; a zero count drops its part, leaving "5 episode".
        val statusText = buildString {
            append("${seriesItems.size} episode")
            if (completedCount > 0) append(" / $completedCount selesai")
            if (failedCount > 0) append(" / $failedCount gagal")
        }
        binding.tvEpisodeCount.text = statusText

        // Load Poster
        val firstItem = seriesItems.firstOrNull()
        // Only the first episode supplies the poster and the bookId used for the checkbox state
        // and the click listeners; with no episodes both are null.
        val bookId = firstItem?.bookId
        val posterUrl = firstItem?.posterUrl

        val localPosterPath = firstItem?.localPosterPath

        if (!localPosterPath.isNullOrEmpty()) {
            val cleanPath = localPosterPath.replace("file://", "")
            val file = File(cleanPath)
            val imageLoader = Coil.imageLoader(ivPoster.context)
            val request = ImageRequest.Builder(ivPoster.context)
                .data(file)
                .target(ivPoster)
                .crossfade(true)
                .placeholder(android.R.color.darker_gray)
                .error(android.R.color.darker_gray)
                .build()
            imageLoader.enqueue(request)
        } else if (posterUrl != null && posterUrl.isNotEmpty()) {
            val imageLoader = Coil.imageLoader(ivPoster.context)
            val request = ImageRequest.Builder(ivPoster.context)
                .data(posterUrl)
                .target(ivPoster)
                .crossfade(true)
                .placeholder(android.R.color.darker_gray)
                .error(android.R.color.darker_gray)
                .build()
            imageLoader.enqueue(request)
        } else {
            ivPoster.setImageResource(android.R.color.darker_gray)
        }

        if (adapter.selectionMode) {
            cbSelect.visibility = View.VISIBLE
            ivMenuDelete.visibility = View.GONE
            // The checked state is set on every bind because row views are recycled; a null bookId
            // is never in the set, so its box shows unchecked.
            cbSelect.isChecked = bookId in adapter.selectedBookIds
        } else {
            cbSelect.visibility = View.GONE
            ivMenuDelete.visibility = View.VISIBLE
            // Clearing the check outside selection mode stops a recycled view from carrying a tick
            // into the next mode switch.
            cbSelect.isChecked = false
        }

        contentLayout.setOnClickListener(SeriesItemClickListener(adapter, bookId, position, bookIdKey))

        // TV Focus handling
        val isTvMode = ((binding.root as MaterialCardView).resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION

        // Keeps D-pad up presses on the first row
        val keyListener = View.OnKeyListener { _, keyCode, event ->
            keyCode == KeyEvent.KEYCODE_DPAD_UP && event.action == KeyEvent.ACTION_DOWN
        }

        // isTvMode tests the UI mode type bits of the card's configuration. Listeners are set or
        // cleared on every bind because recycled views move between positions; a view that was row
        // 0 would otherwise keep swallowing D-pad up after moving lower. Only the key-down event
        // is consumed, so focus cannot leave the list upward while key-up still passes.
        if (isTvMode) {
            contentLayout.onFocusChangeListener = null
            ivMenuDelete.onFocusChangeListener = null

            if (position == 0) {
                contentLayout.setOnKeyListener(keyListener)
                ivMenuDelete.setOnKeyListener(keyListener)
            } else {
                contentLayout.setOnKeyListener(null)
                ivMenuDelete.setOnKeyListener(null)
            }
        } else {
            contentLayout.onFocusChangeListener = null
            ivMenuDelete.onFocusChangeListener = null
            contentLayout.setOnKeyListener(null)
            ivMenuDelete.setOnKeyListener(null)
        }

        // Both listeners capture position and bookId as they are at bind time, so a row moved
        // without being rebound keeps its old values.
        cbSelect.setOnClickListener(SelectionCheckListener(bookId, adapter, position, 0))
        ivMenuDelete.setOnClickListener(ClickActionListener(adapter, 5, bookId))
    }
}
