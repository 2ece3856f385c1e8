/*
 * Binds a list of Video objects to cards, filling title, source, play count, episode and status
 * labels, a watch-progress label and a Coil-loaded thumbnail. Focus and key handling are added
 * only in TV mode. Item ids come from each video's id hash, so RecyclerView can keep a view tied
 * to the same video across updates. updateVideos chooses how to notify: it ignores a list equal
 * field by field, announces pure appends as an inserted range, and otherwise rebinds everything,
 * which keeps D-pad focus steady where possible. Bind reads the shaping flags back through
 * holder.videoAdapter.
 */
package app.tv.ui

import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import coil.Coil
import coil.request.ImageRequest
import app.auth.ClickActionListener
import app.auth.UrlEncoder
import app.binding.ItemVideoBinding
import app.dispatch.DispatchTask
import app.ui.favorite.FocusScaleListener
import com.lordedex.app.R
import com.lordedex.app.data.model.Video
import com.google.android.material.card.MaterialCardView
import java.util.concurrent.TimeUnit

/**
 * isTvMode is fixed for the adapter's life, so a card view never switches between the TV and touch
 * binding paths. The initial videos list is kept as passed; only updateVideos replaces it with a
 * copy.
 */
class VideoAdapter(
    var videos: ArrayList<Video>,
    val isTvMode: Boolean,
    val onVideoLongClick: ((Video) -> Any?)? = null,
    val onVideoClick: (Video) -> Any?,
    val showCategory: Boolean = false,
    val showPlayCount: Boolean = true,
    val showProgress: Boolean = true,
    val filterChipGroupId: Int? = null
) : RecyclerView.Adapter<VideoCardViewHolder>() {

    /**
     * Holds the RecyclerView while attached and is null otherwise.
     */
    var recyclerView: RecyclerView? = null

    /** Up from the first row; true when the callback moved focus itself. */
    var onFocusUpFromFirstRow: ((View) -> Any?)? = null

    companion object {
        @JvmStatic
        fun Video.isSameVideo(other: Video): Boolean {
            return this.id == other.id &&
                   this.judul == other.judul &&
                   this.urlThumbnail == other.urlThumbnail &&
                   this.playCount == other.playCount &&
                   this.episodeCount == other.episodeCount &&
                   this.seriesStatus == other.seriesStatus &&
                   this.source == other.source &&
                   this.lastEpisode == other.lastEpisode &&
                   this.lastPosition == other.lastPosition &&
                   this.coverIsLandscape == other.coverIsLandscape
        }
    }

    init {
        // Set in init because RecyclerView refuses to change the stable-id setting once an
        // observer is registered.
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long {
        // Out-of-range positions return NO_ID instead of throwing. Ids are the id's hashCode
        // widened to Long, so two different ids with equal hash codes share an item id.
        if (position !in videos.indices) return RecyclerView.NO_ID
        return videos[position].id.hashCode().toLong()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoCardViewHolder {
        // Inflating with the parent but without attaching gives the root layout params from the
        // parent, which the width override below relies on.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_video, parent, false)
        // missingId is advanced before each lookup, so when any required child is absent the chain
        // falls through and the exception names the first missing id.
        var missingId = R.id.card_thumbnail
        val cardThumbnail = a_2.y(view, R.id.card_thumbnail) as MaterialCardView?
        if (cardThumbnail != null) {
            missingId = R.id.img_thumbnail
            val imgThumbnail = a_2.y(view, R.id.img_thumbnail) as ImageView?
            if (imgThumbnail != null) {
                missingId = R.id.layout_meta_row
                val layoutMetaRow = a_2.y(view, R.id.layout_meta_row) as LinearLayout?
                if (layoutMetaRow != null) {
                    missingId = R.id.tv_duration
                    val tvDuration = a_2.y(view, R.id.tv_duration) as TextView?
                    if (tvDuration != null) {
                        missingId = R.id.tv_episode_meta
                        val tvEpisodeMeta = a_2.y(view, R.id.tv_episode_meta) as TextView?
                        if (tvEpisodeMeta != null) {
                            missingId = R.id.tv_progress
                            val tvProgress = a_2.y(view, R.id.tv_progress) as TextView?
                            if (tvProgress != null) {
                                missingId = R.id.tv_source
                                val tvSource = a_2.y(view, R.id.tv_source) as TextView?
                                if (tvSource != null) {
                                    missingId = R.id.tv_status_meta
                                    val tvStatusMeta = a_2.y(view, R.id.tv_status_meta) as TextView?
                                    if (tvStatusMeta != null) {
                                        missingId = R.id.tv_title
                                        val tvTitle = a_2.y(view, R.id.tv_title) as TextView?
                                        if (tvTitle != null) {
                                            val rootLayout = view as ConstraintLayout
                                            val binding = ItemVideoBinding(
                                                rootLayout, cardThumbnail, imgThumbnail, layoutMetaRow,
                                                tvDuration, tvEpisodeMeta, tvProgress, tvSource, tvStatusMeta, tvTitle
                                            )
                                            // Width is forced to MATCH_PARENT whatever the layout
                                            // declares, so each card fills the span the layout
                                            // manager gives it.
                                            val layoutParams = rootLayout.layoutParams
                                            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                                            rootLayout.layoutParams = layoutParams
                                            return VideoCardViewHolder(this, binding)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun onBindViewHolder(holder: VideoCardViewHolder, position: Int) {
        val video = videos[position]
        // holder.bind runs before the fields below are set, so these assignments win over any it
        // made to the same views.
        holder.bind(video)
        val binding = holder.binding
        val tvTitle = binding.tvTitle as TextView
        val tvProgress = binding.tvProgress as TextView
        val tvEpisodeMeta = binding.tvEpisodeMeta as TextView
        val tvSource = binding.tvSource as TextView
        val tvDuration = binding.tvDuration
        val tvStatusMeta = binding.tvStatusMeta as TextView
        val root: View = binding.rootLayout as ConstraintLayout
        tvTitle.text = video.judul
        val videoAdapter = holder.videoAdapter
        val isTv = videoAdapter.isTvMode

        // Source label, falling back to the category; blank and "Legacy" values are hidden
        val sourceLabel: String? = if (videoAdapter.showCategory) {
            // Example: source " Legacy " and kategori " Drama " show "Drama"; if both are blank or
            // "Legacy", or showCategory is false, the label is hidden.
            video.source?.trim()?.takeUnless { it.isEmpty() || it.equals("Legacy", ignoreCase = true) }
                ?: video.kategori.trim().takeUnless { it.isEmpty() || it.equals("Legacy", ignoreCase = true) }
        } else {
            null
        }
        if (sourceLabel != null) {
            tvSource.visibility = View.VISIBLE
            tvSource.text = sourceLabel
        } else {
            tvSource.visibility = View.GONE
        }

        if (videoAdapter.showPlayCount) {
            // The play count goes into tvDuration; a missing, blank or "N/A" value hides the view.
            val playCount = video.playCount?.trim()?.takeUnless { it.isEmpty() || it.equals("N/A", ignoreCase = true) }
            if (playCount != null) {
                tvDuration.visibility = View.VISIBLE
                tvDuration.text = playCount
            } else {
                tvDuration.visibility = View.GONE
            }
        } else {
            tvDuration.visibility = View.GONE
        }

        // Zero or negative episode counts produce no text, so 12 shows "12 Ep" but 0 hides the
        // label.
        val episodeText = video.episodeCount?.takeIf { it > 0 }?.let { "$it Ep" }
        val statusText = video.seriesStatus?.trim()?.takeIf { it.isNotEmpty() }

        if (episodeText != null) {
            tvEpisodeMeta.visibility = View.VISIBLE
            tvEpisodeMeta.text = episodeText
        } else {
            tvEpisodeMeta.visibility = View.GONE
        }
        if (statusText != null) {
            tvStatusMeta.visibility = View.VISIBLE
            tvStatusMeta.text = statusText
            tvStatusMeta.maxLines = 2
            tvStatusMeta.ellipsize = TextUtils.TruncateAt.END
        } else {
            tvStatusMeta.visibility = View.GONE
        }
        // On TV the meta row depends only on the episode label, so status "Ongoing" with 0
        // episodes hides the row there. On touch devices either label keeps the row visible.
        val hideMetaRow = if (isTv) episodeText == null else episodeText == null && statusText == null
        (binding.layoutMetaRow as LinearLayout).visibility = if (hideMetaRow) View.GONE else View.VISIBLE

        val imgThumbnail = binding.imgThumbnail as ImageView
        // The thumbnail URL is passed through encode before Coil loads it into imgThumbnail.
        val thumbnailUrl = UrlEncoder.encode(video.urlThumbnail)
        val imageLoader = Coil.imageLoader(imgThumbnail.context)
        val request = ImageRequest.Builder(imgThumbnail.context)
        request.data(thumbnailUrl)
        request.target(imgThumbnail)
        imageLoader.enqueue(request.build())

        // Posted to the card's message queue, so the task runs after this bind returns; it is
        // queued only for touch cards that show a status.
        if (!isTv && statusText != null) {
            (binding.cardThumbnail as MaterialCardView).post(DispatchTask(holder, 12, videoAdapter))
        }

        if (videoAdapter.showProgress && video.lastPosition > 0L) {
            tvProgress.visibility = View.VISIBLE
            val unit = TimeUnit.MILLISECONDS
            // Minutes are total minutes, not capped at 60: lastPosition 3,725,000 ms gives 62
            // minutes and 5 seconds, shown as "Ep 3 62:05" when lastEpisode is 3.
            val minutes = unit.toMinutes(video.lastPosition)
            val seconds = unit.toSeconds(video.lastPosition) % 60
            val time = String.format("%02d:%02d", minutes, seconds)
            tvProgress.text = "Ep ${video.lastEpisode} $time"
        } else {
            tvProgress.visibility = View.GONE
        }

        root.setOnClickListener(ClickActionListener(videoAdapter, 10, video))
        // TV cards take focus from the D-pad but not from touch, use FocusScaleListener(4) for
        // focus changes and route keys to CardKeyListener. Touch cards are made unfocusable; they
        // never get those listeners because isTvMode does not change.
        if (isTv) {
            root.isFocusable = true
            root.isFocusableInTouchMode = false
            root.onFocusChangeListener = FocusScaleListener(4)
            root.setOnKeyListener(CardKeyListener(holder, 2, videoAdapter))
            return
        }
        root.isFocusable = false
        root.isFocusableInTouchMode = false
    }

    override fun onBindViewHolder(holder: VideoCardViewHolder, position: Int, payloads: MutableList<Any>) {
        // A "payload_tv_profile" payload reruns only holder.bind and leaves the labels, thumbnail
        // and listeners alone; an empty list or any other payload does the full bind.
        if (payloads.contains("payload_tv_profile")) {
            holder.bind(videos[position])
        } else {
            onBindViewHolder(holder, position)
        }
    }

    override fun getItemCount() = videos.size

    fun updateVideos(newVideos: List<Video>) {
        Log.d("VideoAdapter", "updateVideos called. oldSize: ${videos.size}, newSize: ${newVideos.size}")
        
        // When the current list is empty, this just copies the new list and rebinds everything,
        // even when the new list is also empty.
        if (videos.isEmpty()) {
            Log.d("VideoAdapter", "videos is empty, performing initial load")
            videos = ArrayList(newVideos)
            notifyDataSetChanged()
            return
        }

        // Optimasi: Jika ukuran sama, cek apakah data identik. Jika identik, abaikan update untuk menjaga posisi fokus.
        if (newVideos.size == videos.size) {
            // Same size with every pair equal under isSameVideo means nothing to redraw, so
            // returning without any notify keeps the focused card where it is.
            var identical = true
            for (i in videos.indices) {
                if (!videos[i].isSameVideo(newVideos[i])) {
                    identical = false
                    break
                }
            }
            if (identical) {
                Log.d("VideoAdapter", "Lists are identical (size ${videos.size}). Ignoring update to save focus.")
                return
            }
        }

        // Cek apakah ini adalah append (data baru ditambahkan di akhir list yang lama)
        var isAppend = true
        // An append needs a longer list whose first old-size entries match the current ones in
        // order; a shorter or equal-size list is never an append.
        if (newVideos.size > videos.size) {
            for (i in videos.indices) {
                if (!videos[i].isSameVideo(newVideos[i])) {
                    isAppend = false
                    Log.d("VideoAdapter", "Mismatch found at index $i. oldId: ${videos[i].id}, newId: ${newVideos[i].id}")
                    break
                }
            }
        } else {
            isAppend = false
        }

        if (isAppend) {
            // Example: 20 current videos and 30 new ones with the first 20 unchanged insert 10
            // items starting at position 20, leaving existing views and focus alone.
            val insertedCount = newVideos.size - videos.size
            Log.d("VideoAdapter", "Append detected. Inserting $insertedCount items.")
            videos = ArrayList(newVideos)
            notifyItemRangeInserted(videos.size - insertedCount, insertedCount)
        } else {
            Log.d("VideoAdapter", "Fallback to notifyDataSetChanged(). isAppend was false or data completely changed.")
            // Any other change, including removals, reorders or an edited item, replaces the list
            // with a copy and rebinds all rows.
            videos = ArrayList(newVideos)
            notifyDataSetChanged()
        }
    }
}

// First-commit names of the view lookup, URL encoding and image request calls above.
private object a_2 {
    /**
     * Returns the descendant of view with the given id, or null when there is none, for the
     * required-view checks in onCreateViewHolder.
     */
    fun y(view: View, id: Int): View? = ViewBindings.findChildViewById(view, id)
}
/**
 * Passes the URL, null included, to encodeUrl and returns its result.
 */
private fun UrlEncoder.encode(url: String?): String = encodeUrl(url)
