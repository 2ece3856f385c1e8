/*
 * Shows watch-history videos as cards in a RecyclerView and tracks a multi-select mode. The
 * selection is a set of string keys built from each video's id and kategori, so it holds across
 * replacing items with new Video objects. Every change to the mode or the selection notifies the
 * affected rows with the "payload_selection" payload, which the three-argument onBindViewHolder
 * turns into a VideoViewHolder.bindSelection call instead of a full rebind, and then reports the
 * new count through onSelectionChanged.
 */
package app.history

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import coil.Coil
import coil.request.ImageRequest
import app.binding.CardItemBinding
import app.ui.favorite.FocusScaleListener
import app.ui.favorite.KeyListener
import com.lordedex.app.R
import com.lordedex.app.data.model.Video
import java.util.concurrent.TimeUnit

class HistoryAdapter(
    val onItemClick: (Video) -> Unit,
    val onSelectionChanged: (Int) -> Unit,
    val tvMode: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Rows to show; assigning it sends no notification, so the caller must.
     */
    var items: List<Video> = emptyList()
    val selectedKeys = mutableSetOf<String>()

    companion object {
        // Digits, optional spaces, then episode, episodes or ep as a whole word, in any case;
        // group 1 holds the number.
        val EPISODE_PATTERN = Regex("(\\d+)\\s*(episode|episodes|ep)\\b", RegexOption.IGNORE_CASE)

        // Id 42 with kategori "anime" gives "42_anime", so the same id under two kategori values
        // is selected separately.
        fun videoKey(video: Video): String {
            return "${video.id}_${video.kategori}"
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as VideoViewHolder
        val item = items[position]
        with(viewHolder.binding) {
            (headerBar as TextView).text = item.judul
            val cardCover = infoBox!!
            val landscape = item.coverIsLandscape
            val params = cardCover.layoutParams
            // Only ConstraintLayout params carry a dimension ratio; any other type leaves the size
            // alone. Layout is requested only when the ratio changes, so rebinding a card of the
            // same shape costs no layout pass.
            val layoutParams = if (params is ConstraintLayout.LayoutParams) params else null
            layoutParams?.let {
                val ratio = if (landscape) "16:9" else "3:4"
                if (it.dimensionRatio != ratio) {
                    it.dimensionRatio = ratio
                    cardCover.layoutParams = it
                    cardCover.requestLayout()
                }
            }
            val imgThumbnail = badgeView as ImageView
            val thumbUrl = item.urlThumbnail
            // Each bind queues a new Coil request for this URL into the card's ImageView, with
            // gray shown while loading and on failure.
            val imageLoader = Coil.imageLoader(imgThumbnail.context)
            imageLoader.enqueue(ImageRequest.Builder(imgThumbnail.context).apply {
                data(thumbUrl)
                target(imgThumbnail)
                crossfade(true)
                placeholder(android.R.color.darker_gray)
                error(android.R.color.darker_gray)
            }.build())
            val playCount = item.playCount
            val titleText = titleText!!
            // The badge shows only for non-empty playCount; a match shortens it, e.g. "12
            // Episodes" becomes "12 Ep", while text without a match, such as "Movie", is shown
            // trimmed.
            if (!playCount.isNullOrEmpty()) {
                titleText.visibility = View.VISIBLE
                var displayText = (item.playCount ?: "").trim()
                val matchResult = EPISODE_PATTERN.find(displayText)
                matchResult?.let {
                    val epNumTxt = it.groupValues.getOrNull(1)?.trim()?.takeIf { e -> e.isNotEmpty() }
                    if (epNumTxt != null) {
                        displayText = "${epNumTxt} Ep"
                    }
                }
                titleText.text = displayText
            } else {
                titleText.visibility = View.GONE
            }
            subtitleText!!.apply {
                // 125000 ms gives 2 minutes and 125 − 120 = 5 seconds, "02:05", shown as "Ep 3 /
                // 02:05" when lastEpisode is 3, else "Lanjut / 02:05". Minutes do not roll into
                // hours: 3900000 ms shows "65:00".
                if (item.lastPosition > 0) {
                    visibility = View.VISIBLE
                    val minutes = TimeUnit.MILLISECONDS.toMinutes(item.lastPosition)
                    val seconds = TimeUnit.MILLISECONDS.toSeconds(
                        item.lastPosition
                    ) - 60 * minutes
                    val timeStr = String.format("%02d:%02d", minutes, seconds)
                    text = if (item.lastEpisode > 0) "Ep ${item.lastEpisode} / $timeStr" else "Lanjut / $timeStr"
                } else {
                    visibility = View.GONE
                }
            }
            val thumbLayout = thumbnailBox!!
            // In TV mode the card takes focus from keys but not from touch and gets the
            // focus-scale and key listeners; otherwise both listeners are cleared.
            if (viewHolder.adapter.tvMode) {
                thumbLayout.isFocusable = true
                thumbLayout.isFocusableInTouchMode = false
                thumbLayout.onFocusChangeListener = FocusScaleListener(1)
                thumbLayout.setOnKeyListener(KeyListener(2, viewHolder))
            } else {
                thumbLayout.isFocusable = false
                thumbLayout.onFocusChangeListener = null
                thumbLayout.setOnKeyListener(null)
            }
            viewHolder.bindSelection(item)
            thumbLayout.layoutParams.width =
                -1
            thumbLayout.layoutParams = thumbLayout.layoutParams
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        val viewHolder = holder as VideoViewHolder
        // If any pending payload is "payload_selection", only the selection state is redrawn and
        // the thumbnail is not reloaded; an empty payload list means a full change and falls
        // through to the complete bind.
        if (payloads.contains("payload_selection")) {
            viewHolder.bindSelection(items[position])
        } else {
            onBindViewHolder(viewHolder, position)
        }
    }

    /**
     * Each required child is looked up in turn, and the first one missing ends the method with a
     * NullPointerException naming that id, checked from card_thumbnail onward. Otherwise the root,
     * which must be a ConstraintLayout, and the eight children go into a CardItemBinding.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_history, parent, false)
        val cardThumbnail = ViewBindings.findChildViewById<CardView>(view, R.id.card_thumbnail)
        if (cardThumbnail != null) {
            val imgCheck = ViewBindings.findChildViewById<ImageView>(view, R.id.img_check)
            if (imgCheck != null) {
                val imgThumbnail = ViewBindings.findChildViewById<ImageView>(view, R.id.img_thumbnail)
                if (imgThumbnail != null) {
                    val tvDuration = ViewBindings.findChildViewById<TextView>(view, R.id.tv_duration)
                    if (tvDuration != null) {
                        val tvProgress = ViewBindings.findChildViewById<TextView>(view, R.id.tv_progress)
                        if (tvProgress != null) {
                            val tvSource = ViewBindings.findChildViewById<TextView>(view, R.id.tv_source)
                            if (tvSource != null) {
                                val tvTitle = ViewBindings.findChildViewById<TextView>(view, R.id.tv_title)
                                if (tvTitle != null) {
                                    val viewOverlay =
                                        ViewBindings.findChildViewById<View>(view, R.id.view_overlay)
                                    if (viewOverlay != null) {
                                        return VideoViewHolder(
                                            this,
                                            CardItemBinding(
                                                view as ConstraintLayout,
                                                cardThumbnail,
                                                imgCheck,
                                                imgThumbnail,
                                                tvDuration,
                                                tvProgress,
                                                tvSource,
                                                tvTitle,
                                                viewOverlay
                                            )
                                        )
                                    }
                                    throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.view_overlay)))
                                }
                                throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.tv_title)))
                            }
                            throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.tv_source)))
                        }
                        throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.tv_progress)))
                    }
                    throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.tv_duration)))
                }
                throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.img_thumbnail)))
            }
            throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.img_check)))
        }
        throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.card_thumbnail)))
    }

    var selectionMode = false

    // HistoryFragment's names for the selection mode
    fun isSelectionMode() = selectionMode

    /**
     * The property selectionMode already produces a JVM setSelectionMode(boolean), so this
     * function needs another JVM name to avoid a clash; it has the same early return on an
     * unchanged value.
     */
    @JvmName("applySelectionMode")
    fun setSelectionMode(isEnabled: Boolean) = changeSelectionMode(isEnabled)

    /**
     * Follows items order, not selection order; keys whose videos are no longer in items are left
     * out here but still count in selectedKeys.size.
     */
    fun getSelectedVideos(): ArrayList<Video> {
        val list = ArrayList<Video>()
        for (item in items) {
            if (selectedKeys.contains(videoKey(item))) {
                list.add(item)
            }
        }
        return list
    }

    /**
     * Does nothing outside selection mode. Equal keys collapse, so 5 items holding one duplicated
     * id and kategori pair report 4.
     */
    fun selectAll() {
        if (!selectionMode) return
        selectedKeys.clear()
        for (item in items) {
            selectedKeys.add(videoKey(item))
        }
        notifyItemRangeChanged(0, items.size, "payload_selection")
        onSelectionChanged.invoke(selectedKeys.size)
    }

    /**
     * An unchanged value returns before any redraw or callback. Leaving the mode clears the
     * selection, while entering it keeps existing keys. Every row is redrawn because each card
     * shows or hides its marks.
     */
    fun changeSelectionMode(isEnabled: Boolean) {
        if (selectionMode == isEnabled) return
        selectionMode = isEnabled
        if (!isEnabled) {
            selectedKeys.clear()
        }
        notifyItemRangeChanged(0, items.size, "payload_selection")
        onSelectionChanged.invoke(selectedKeys.size)
    }

    /**
     * If the video is not in items, its key is still toggled and counted, but no row is redrawn.
     */
    fun toggleSelection(video: Video) {
        val key = videoKey(video)
        if (selectedKeys.contains(key)) {
            selectedKeys.remove(key)
        } else {
            selectedKeys.add(key)
        }
        val index = items.indexOfFirst {
            videoKey(it) == key
        }
        if (index != -1) {
            notifyItemRangeChanged(index, 1, "payload_selection")
        }
        onSelectionChanged.invoke(selectedKeys.size)
    }
}
