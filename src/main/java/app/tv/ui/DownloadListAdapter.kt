/*
 * Shows DownloadItem rows in a RecyclerView and keeps the selection in selectedIds, which holds
 * item ids rather than positions. The host assigns items and switches modes with setSelectionMode;
 * selectAll and toggleSelection change selectedIds, redraw rows and report the new count through
 * onCountChanged. onCreateViewHolder looks up each child view of the inflated row and packs them
 * into a DownloadItemBinding. onBindViewHolder then fills that binding from the item, chooses the
 * thumbnail source and the button set from progress and status, and attaches click and D-pad key
 * listeners.
 */
package app.tv.ui

import android.graphics.Color
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import coil.Coil
import coil.request.ImageRequest
import com.lordedex.app.R
import com.lordedex.app.data.repository.DownloadItem
import com.google.android.material.card.MaterialCardView
import viewbinding.DownloadItemBinding
import java.io.File

/**
 * Binds download rows in two modes: normal mode shows per-state controls, and selection mode shows
 * checkboxes. The row controls go through DownloadActionClickListener: onPrimaryAction pauses an
 * unfinished item, onSecondaryAction resumes or retries it, and onItemClick asks to delete it.
 */
class DownloadListAdapter(
    @JvmField val onItemClick: (DownloadItem) -> Any?,
    @JvmField val onCountChanged: (Int) -> Any?,
    @JvmField val onPrimaryAction: (DownloadItem) -> Any?,
    @JvmField val onSecondaryAction: (DownloadItem) -> Any?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * A public field: assigning it directly neither clears selectedIds nor rebinds rows, while
     * setSelectionMode does both.
     */
    @JvmField
    var selectionMode = false
    /**
     * Plain property with no setter hook, so assigning a new list notifies nothing; the caller has
     * to notify the adapter afterwards, and ids no longer in the list stay in selectedIds.
     */
    var items: List<DownloadItem> = emptyList()
    /**
     * Holds each selected id once, in the order selected, and its size is the count sent to
     * onCountChanged; because ids are stored, a selection stays with its item rather than with a
     * row index.
     */
    val selectedIds = LinkedHashSet<String>()

    /**
     * Ignored outside selection mode. The set is rebuilt from every item id, so duplicate ids
     * collapse: items with ids a, a, b report a count of 2, and an empty list reports 0.
     */
    fun selectAll() {
        if (!selectionMode) return
        selectedIds.clear()
        selectedIds.addAll(items.map { it.id })
        // Refresh every row
        notifyDataSetChanged()
        onCountChanged(selectedIds.size)
    }

    /**
     * Every mode change drops the previous selection and reports 0, so a selection never carries
     * across modes; all rows are rebound because checkbox and button visibility depend on the
     * mode.
     */
    fun setSelectionMode(enabled: Boolean) {
        selectionMode = enabled
        selectedIds.clear()
        // Refresh every row
        notifyDataSetChanged()
        onCountChanged(0)
    }

    /**
     * Flips membership of itemId, then rebinds only the row at position, which must be the item's
     * current adapter position or a different row is redrawn. selectionMode is not checked here,
     * so a call outside selection mode still changes selectedIds and the count.
     */
    fun toggleSelection(itemId: String, position: Int) {
        if (selectedIds.contains(itemId)) {
            selectedIds.remove(itemId)
        } else {
            selectedIds.add(itemId)
        }
        // Refresh the toggled row
        notifyItemChanged(position)
        onCountChanged(selectedIds.size)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Every holder created by onCreateViewHolder is a DownloadRowViewHolder, which is what
        // this cast depends on.
        val downloadHolder = holder as DownloadRowViewHolder
        val item = items[position]
        val binding = downloadHolder.binding
        val tvTitle = binding.tvTitle as TextView
        val tvQuality = binding.tvQuality as TextView
        val progressBar = binding.progressBar as ProgressBar
        val ivThumbnail = binding.ivEpisodeThumbnail as ImageView
        val selectCheckBox = binding.cbSelectEpisode as CheckBox
        val contentLayout: View = binding.contentLayout as LinearLayout
        val tvStatus = binding.tvStatus as TextView
        val btnDelete = binding.btnDelete as ImageView
        val btnAction = binding.btnAction as ImageView
        val btnControl = binding.btnControl as ImageView
        tvTitle.text = item.title
        val tvEpisode = binding.tvEpisode as TextView
        // A blank episode label falls back to "Episode " plus chapterNum; for example, chapterNum
        // 3 gives "Episode 3".
        var episode = item.episode
        if (episode.isBlank()) {
            episode = "Episode " + item.chapterNum
        }
        tvEpisode.text = episode
        val quality = item.quality
        tvQuality.text = if (quality.isBlank()) "Offline" else quality
        // Non-blank quality is shown as is; a blank one hides the view.
        tvQuality.visibility = if (item.quality.isBlank()) View.GONE else View.VISIBLE
        // The raw status is shown here; the finished branch below replaces this text, while the
        // unfinished branches only change its color.
        tvStatus.text = item.status

        // Local files first, then remote thumbnail or poster
        val localEpisodeThumbnailPath = item.localEpisodeThumbnailPath
        val localPosterPath = item.localPosterPath
        if (!localEpisodeThumbnailPath.isNullOrEmpty()) {
            val path = localEpisodeThumbnailPath.replace("file://", "")
            val file = File(path)
            val imageLoader = Coil.imageLoader(ivThumbnail.context)
            val request = ImageRequest.Builder(ivThumbnail.context)
                .data(file)
                .target(ivThumbnail)
                .crossfade(true)
                .placeholder(android.R.color.darker_gray)
                .error(android.R.color.darker_gray)
                .build()
            // Gray placeholder and error drawables mean a missing or unreadable file shows gray
            // instead of an image left from an earlier bind of this recycled view.
            imageLoader.enqueue(request)
        } else if (!localPosterPath.isNullOrEmpty()) {
            val path = localPosterPath.replace("file://", "")
            val file = File(path)
            val imageLoader = Coil.imageLoader(ivThumbnail.context)
            val request = ImageRequest.Builder(ivThumbnail.context)
                .data(file)
                .target(ivThumbnail)
                .crossfade(true)
                .placeholder(android.R.color.darker_gray)
                .error(android.R.color.darker_gray)
                .build()
            imageLoader.enqueue(request)
        } else {
            val episodeThumbnailUrl = item.episodeThumbnailUrl
            val imageUrl = if (!episodeThumbnailUrl.isNullOrEmpty()) {
                item.episodeThumbnailUrl
            } else {
                item.posterUrl
            }
            if (!imageUrl.isNullOrEmpty()) {
                val imageLoader = Coil.imageLoader(ivThumbnail.context)
                val request = ImageRequest.Builder(ivThumbnail.context)
                    .data(imageUrl)
                    .target(ivThumbnail)
                    .crossfade(true)
                    .placeholder(android.R.color.darker_gray)
                    .error(android.R.color.darker_gray)
                    .build()
                imageLoader.enqueue(request)
            } else {
                // With no source at all the view is set to gray directly, so a recycled row does
                // not keep an older thumbnail.
                ivThumbnail.setImageResource(android.R.color.darker_gray)
            }
        }

        // Finished means progress of 100 or more, or a status of exactly "Selesai"; either one is
        // enough, so progress 100 with status "Gagal" still counts as finished.
        val isCurrentlyOffline = item.progress >= 100 || item.status == "Selesai"

        // Selection mode hides all three buttons and shows only the checkbox, whose state comes
        // from selectedIds; the progress bar stays visible only for unfinished items.
        if (selectionMode) {
            selectCheckBox.visibility = View.VISIBLE
            selectCheckBox.isChecked = selectedIds.contains(item.id)
            progressBar.visibility = if (isCurrentlyOffline) View.GONE else View.VISIBLE
            btnAction.visibility = View.GONE
            btnDelete.visibility = View.GONE
            btnControl.visibility = View.GONE
        } else {
            selectCheckBox.visibility = View.GONE
            // Unchecking here matters because views are recycled: a box left checked from
            // selection mode would otherwise carry into normal mode.
            selectCheckBox.isChecked = false
            btnDelete.visibility = View.VISIBLE
            // A finished item gets the play button and the fixed text "Siap Offline" in its own
            // color, and the control button is hidden.
            if (isCurrentlyOffline) {
                progressBar.visibility = View.GONE
                btnAction.visibility = View.VISIBLE
                btnControl.visibility = View.GONE
                btnAction.setImageResource(R.drawable.ic_play)
                tvStatus.setTextColor(Color.parseColor("#34D399"))
                tvStatus.text = "Siap Offline"
            } else {
                progressBar.visibility = View.VISIBLE
                btnAction.visibility = View.GONE
                btnControl.visibility = View.VISIBLE
                // The status text picks the control button: a status containing "Gagal" gets the
                // rotate icon and one containing "Dijeda" gets play, both with code 2, while any
                // other status gets pause with code 0. Matching is case-sensitive, and "Gagal" is
                // tested first, so a status containing both words gets rotate.
                if (item.status.contains("Gagal", false)) {
                    btnControl.setImageResource(android.R.drawable.ic_menu_rotate)
                    btnControl.setOnClickListener(DownloadActionClickListener(this, item, 2))
                    tvStatus.setTextColor(Color.parseColor("#F87171"))
                } else if (item.status.contains("Dijeda", false)) {
                    btnControl.setImageResource(R.drawable.ic_play)
                    btnControl.setOnClickListener(DownloadActionClickListener(this, item, 2))
                    tvStatus.setTextColor(Color.parseColor("#FBBF24"))
                } else {
                    btnControl.setImageResource(R.drawable.ic_pause)
                    btnControl.setOnClickListener(DownloadActionClickListener(this, item, 0))
                    tvStatus.setTextColor(Color.parseColor("#06B6D4"))
                }
                // Exactly "Menunggu..." or "Memproses..." makes the bar indeterminate and leaves
                // its progress untouched; otherwise progress is set straight from item.progress,
                // so 42 sets 42.
                val isIndeterminate = item.status == "Menunggu..." || item.status == "Memproses..."
                progressBar.isIndeterminate = isIndeterminate
                if (!isIndeterminate) {
                    progressBar.progress = item.progress
                }
            }
        }

        // isCurrentlyOffline and position are captured at bind time. Outside selection mode only a
        // finished item opens the player.
        contentLayout.setOnClickListener(DownloadRowClickListener(this, item, position, isCurrentlyOffline, downloadHolder))

        // The click goes through toggleSelection, which rebinds this row, so the box ends up
        // matching selectedIds rather than only the CheckBox's own toggle.
        selectCheckBox.setOnClickListener { toggleSelection(item.id, position) }

        // The play button uses the same row listener as the content area but passes true for the
        // finished flag.
        btnAction.setOnClickListener(DownloadRowClickListener(this, item, position, true, downloadHolder))

        // Delete passes code 3 with the item captured at this bind.
        btnDelete.setOnClickListener(DownloadActionClickListener(this, item, 3))

        // Masking uiMode with 0xf keeps the UI mode type bits, and 4 is
        // Configuration.UI_MODE_TYPE_TELEVISION, so this is true only on TV-type devices.
        val isTV = ((binding.root as MaterialCardView).resources.configuration.uiMode and 0xf) == 4

        // Keeps D-pad up presses on the first row
        val scrollLatch = View.OnKeyListener { _, keyCode, event ->
            keyCode == KeyEvent.KEYCODE_DPAD_UP && event.action == KeyEvent.ACTION_DOWN
        }

        // On TV only the row at position 0 gets scrollLatch, which returns true for D-pad up
        // key-down events and so consumes them, keeping focus from leaving the list upward. Every
        // other row, and every row off TV, has the key listener cleared, because a recycled holder
        // may have been bound at position 0 earlier.
        if (isTV) {
            // Focus listeners are cleared in both branches so none stays on a recycled view from
            // an earlier bind.
            contentLayout.setOnFocusChangeListener(null)
            btnAction.setOnFocusChangeListener(null)
            btnControl.setOnFocusChangeListener(null)
            btnDelete.setOnFocusChangeListener(null)

            if (position == 0) {
                contentLayout.setOnKeyListener(scrollLatch)
                btnAction.setOnKeyListener(scrollLatch)
                btnControl.setOnKeyListener(scrollLatch)
                btnDelete.setOnKeyListener(scrollLatch)
            } else {
                contentLayout.setOnKeyListener(null)
                btnAction.setOnKeyListener(null)
                btnControl.setOnKeyListener(null)
                btnDelete.setOnKeyListener(null)
            }
        } else {
            contentLayout.setOnFocusChangeListener(null)
            btnAction.setOnFocusChangeListener(null)
            btnControl.setOnFocusChangeListener(null)
            btnDelete.setOnFocusChangeListener(null)

            contentLayout.setOnKeyListener(null)
            btnAction.setOnKeyListener(null)
            btnControl.setOnKeyListener(null)
            btnDelete.setOnKeyListener(null)
        }
    }


    /**
     * Looks up each required child in turn, storing its id in missingId before the lookup, so when
     * a lookup returns null the exception names the first missing view; if btnAction exists but
     * btnControl does not, the message names btnControl.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView attaches row views itself; parent is passed
        // so the row's layout params are resolved.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_download_list, parent, false)
        var missingId = R.id.btnAction
        val btnAction = ViewBindings.findChildViewById<View>(view, R.id.btnAction) as ImageView?
        if (btnAction != null) {
            missingId = R.id.btnControl
            val btnControl = ViewBindings.findChildViewById<View>(view, R.id.btnControl) as ImageView?
            if (btnControl != null) {
                missingId = R.id.btnDelete
                val btnDelete = ViewBindings.findChildViewById<View>(view, R.id.btnDelete) as ImageView?
                if (btnDelete != null) {
                    missingId = R.id.cbSelectEpisode
                    val selectCheckBox = ViewBindings.findChildViewById<View>(view, R.id.cbSelectEpisode) as CheckBox?
                    if (selectCheckBox != null) {
                        missingId = R.id.contentLayout
                        val contentLayout = ViewBindings.findChildViewById<View>(view, R.id.contentLayout) as LinearLayout?
                        if (contentLayout != null) {
                            missingId = R.id.ivEpisodeThumbnail
                            val ivThumbnail = ViewBindings.findChildViewById<View>(view, R.id.ivEpisodeThumbnail) as ImageView?
                            if (ivThumbnail != null) {
                                missingId = R.id.progressBar
                                val progressBar = ViewBindings.findChildViewById<View>(view, R.id.progressBar) as ProgressBar?
                                if (progressBar != null) {
                                    missingId = R.id.tvEpisode
                                    val tvEpisode = ViewBindings.findChildViewById<View>(view, R.id.tvEpisode) as TextView?
                                    if (tvEpisode != null) {
                                        missingId = R.id.tvQuality
                                        val tvQuality = ViewBindings.findChildViewById<View>(view, R.id.tvQuality) as TextView?
                                        if (tvQuality != null) {
                                            missingId = R.id.tvStatus
                                            val tvStatus = ViewBindings.findChildViewById<View>(view, R.id.tvStatus) as TextView?
                                            if (tvStatus != null) {
                                                missingId = R.id.tvTitle
                                                val tvTitle = ViewBindings.findChildViewById<View>(view, R.id.tvTitle) as TextView?
                                                if (tvTitle != null) {
                                                    // The row layout's root must be a MaterialCardView,
                                                    // and onBindViewHolder casts binding.root back to it
                                                    // to read the configuration.
                                                    val root = view as MaterialCardView
                                                    val binding = DownloadItemBinding(0)
                                                    binding.root = root
                                                    binding.btnAction = btnAction
                                                    binding.btnControl = btnControl
                                                    binding.btnDelete = btnDelete
                                                    binding.cbSelectEpisode = selectCheckBox
                                                    binding.contentLayout = contentLayout
                                                    binding.ivEpisodeThumbnail = ivThumbnail
                                                    binding.progressBar = progressBar
                                                    binding.tvEpisode = tvEpisode
                                                    binding.tvQuality = tvQuality
                                                    binding.tvStatus = tvStatus
                                                    binding.tvTitle = tvTitle
                                                    return DownloadRowViewHolder(this, binding)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup above returned null; getResourceName turns missingId into its
        // full resource name for the message.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    companion object {
        /** Java callers' form of toggleSelection. */
        @JvmStatic
        fun toggleSelection(adapter: DownloadListAdapter, itemId: String, position: Int) {
            adapter.toggleSelection(itemId, position)
        }
    }
}
