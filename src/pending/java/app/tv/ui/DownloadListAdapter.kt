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
import com.lordedex.app.R
import com.lordedex.app.data.repository.DownloadItem
import com.google.android.material.card.MaterialCardView
import viewbinding.DownloadItemBinding
import java.io.File

/**
 * Binds download rows in two modes: normal mode shows per-state controls, and selection mode shows
 * checkboxes. onSecondaryAction codes from this class are 0 for retry on a failed item, 1 for
 * resume on a paused one, 2 for pause on any other unfinished one, and 3 for delete.
 */
class DownloadListAdapter(
    val onItemClick: (DownloadItem) -> Unit,
    val onCountChanged: (Int) -> Unit,
    val onPrimaryAction: (String, View) -> Unit,
    val onSecondaryAction: (DownloadItem, Int) -> Unit
) : j4.o0_2() {
    @JvmField
    var selectionMode = false
    var items: List<DownloadItem> = emptyList()
    /**
     * Selection is keyed by item id, not position, so toggling the same id twice removes it
     * instead of counting it twice.
     */
    val selectedIds = LinkedHashSet<String>()

    fun selectAll() {
        // Outside selection mode this returns before touching the set, so onCountChanged is not
        // fired.
        if (!selectionMode) return
        // Cleared first so ids no longer in items are dropped. The count is the number of distinct
        // ids, e.g. 5 items where two share an id gives 4.
        selectedIds.clear()
        selectedIds.addAll(items.map { it.id })
        // Refresh every row
        f()
        onCountChanged(selectedIds.size)
    }

    fun setSelectionMode(enabled: Boolean) {
        selectionMode = enabled
        // Entering and leaving selection mode both drop the previous selection, which is why the
        // reported count is always 0 here.
        selectedIds.clear()
        // Refresh every row
        f()
        onCountChanged(0)
    }

    /**
     * Membership is decided by id alone. position is only used for the single-row refresh.
     */
    fun toggleSelection(itemId: String, position: Int) {
        if (selectedIds.contains(itemId)) {
            selectedIds.remove(itemId)
        } else {
            selectedIds.add(itemId)
        }
        // Refresh the toggled row
        g(position)
        onCountChanged(selectedIds.size)
    }

    override fun c(): Int = items.size

    override fun m(holder: j4.n1_2, position: Int) {
        // o always returns a DownloadRowViewHolder, so this cast holds for holders created by this
        // adapter.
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
        var episode = item.episode
        if (xb.k_2.M0(episode)) {
            // Fallback label built from the chapter number, e.g. chapterNum 3 gives "Episode 3".
            episode = "Episode " + item.chapterNum
        }
        tvEpisode.text = episode
        val quality = item.quality
        tvQuality.text = if (xb.k_2.M0(quality)) "Offline" else quality
        tvQuality.visibility = if (xb.k_2.M0(item.quality)) View.GONE else View.VISIBLE
        // For finished items this status text is replaced further down.
        tvStatus.text = item.status

        // Local files first, then remote thumbnail or poster
        val localEpisodeThumbnailPath = item.localEpisodeThumbnailPath
        val localPosterPath = item.localPosterPath
        if (!localEpisodeThumbnailPath.isNullOrEmpty()) {
            val path = xb.s_2.z0(localEpisodeThumbnailPath, "file://", "")
            val file = File(path)
            val imageLoader = p5.a_2.a(ivThumbnail.context)
            val request = z5.i_2(ivThumbnail.context)
            request.c = file
            request.e(ivThumbnail)
            request.b()
            request.d(android.R.color.darker_gray)
            request.c(android.R.color.darker_gray)
            imageLoader.b(request.a())
        } else if (!localPosterPath.isNullOrEmpty()) {
            val path = xb.s_2.z0(localPosterPath, "file://", "")
            val file = File(path)
            val imageLoader = p5.a_2.a(ivThumbnail.context)
            val request = z5.i_2(ivThumbnail.context)
            request.c = file
            request.e(ivThumbnail)
            request.b()
            request.d(android.R.color.darker_gray)
            request.c(android.R.color.darker_gray)
            imageLoader.b(request.a())
        } else {
            val episodeThumbnailUrl = item.episodeThumbnailUrl
            // An empty episode thumbnail URL counts as missing, just like null, so the poster URL
            // is used.
            val imageUrl = if (!episodeThumbnailUrl.isNullOrEmpty()) {
                item.episodeThumbnailUrl
            } else {
                item.posterUrl
            }
            if (!imageUrl.isNullOrEmpty()) {
                val imageLoader = p5.a_2.a(ivThumbnail.context)
                val request = z5.i_2(ivThumbnail.context)
                request.c = imageUrl
                request.e(ivThumbnail)
                request.b()
                request.d(android.R.color.darker_gray)
                request.c(android.R.color.darker_gray)
                imageLoader.b(request.a())
            } else {
                // Without any image source the view is set to plain grey, so it never keeps an
                // image from an earlier bind.
                ivThumbnail.setImageResource(android.R.color.darker_gray)
            }
        }

        // Either condition marks an item finished, e.g. progress 100 with any status. The status
        // check is an exact, case-sensitive match.
        val isCurrentlyOffline = item.progress >= 100 || item.status == "Selesai"

        if (selectionMode) {
            selectCheckBox.visibility = View.VISIBLE
            selectCheckBox.isChecked = selectedIds.contains(item.id)
            btnAction.visibility = View.GONE
            btnDelete.visibility = View.GONE
            btnControl.visibility = View.GONE
        } else {
            selectCheckBox.visibility = View.GONE
            // Unchecked explicitly so a reused checkbox does not carry a previous checked state
            // into normal mode.
            selectCheckBox.isChecked = false
            btnDelete.visibility = View.VISIBLE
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
                // Checked in this order. Any status other than these two, including the waiting
                // and processing ones, gets the pause icon and code 2.
                if (xb.k_2.C0(item.status, "Gagal", false)) {
                    btnControl.setImageResource(android.R.drawable.ic_menu_rotate)
                    btnControl.setOnClickListener { onSecondaryAction(item, 0) }
                    tvStatus.setTextColor(Color.parseColor("#F87171"))
                } else if (xb.k_2.C0(item.status, "Dijeda", false)) {
                    btnControl.setImageResource(R.drawable.ic_play)
                    btnControl.setOnClickListener { onSecondaryAction(item, 1) }
                    tvStatus.setTextColor(Color.parseColor("#FBBF24"))
                } else {
                    btnControl.setImageResource(R.drawable.ic_pause)
                    btnControl.setOnClickListener { onSecondaryAction(item, 2) }
                    tvStatus.setTextColor(Color.parseColor("#06B6D4"))
                }
                // Only these two exact strings, trailing dots included, switch the bar to
                // indeterminate.
                val isIndeterminate = item.status == "Menunggu..." || item.status == "Memproses..."
                progressBar.isIndeterminate = isIndeterminate
                // Progress is written only for a determinate bar. An indeterminate one keeps
                // whatever value it last had.
                if (!isIndeterminate) {
                    progressBar.progress = item.progress
                }
            }
        }

        // isCurrentlyOffline and position are captured at bind time. A finished item passes the
        // tapped view to onPrimaryAction, and any other item goes to onItemClick.
        contentLayout.setOnClickListener {
            if (selectionMode) {
                toggleSelection(item.id, position)
            } else {
                if (isCurrentlyOffline) onPrimaryAction(item.id, it)
                else onItemClick(item)
            }
        }

        // Tapping the checkbox toggles the same way a tap on the content area does in selection
        // mode.
        selectCheckBox.setOnClickListener { toggleSelection(item.id, position) }

        // btnAction is visible only for finished items outside selection mode.
        btnAction.setOnClickListener { onPrimaryAction(item.id, it) }

        btnDelete.setOnClickListener { onSecondaryAction(item, 3) }

        // uiMode masked with 0xf is the UI mode type, and 4 is the television type.
        val isTV = ((binding.root as MaterialCardView).resources.configuration.uiMode and 0xf) == 4

        // Keeps D-pad up presses on the first row
        val scrollLatch = View.OnKeyListener { _, keyCode, event ->
            keyCode == KeyEvent.KEYCODE_DPAD_UP && event.action == KeyEvent.ACTION_DOWN
        }

        // Returning true consumes the up key-down on the first row, so focus does not move up out
        // of the list. Other positions get null so a view reused from row 0 does not keep the
        // latch.
        if (isTV) {
            // Focus-change listeners are cleared in both branches, so no row ever keeps one.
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
     * Looks up every required child. missingId always holds the id currently being looked up, so
     * the exception names the first one absent.
     */
    override fun o(parent: ViewGroup, viewType: Int): j4.n1_2 {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_download_list, parent, false)
        var missingId = R.id.btnAction
        val btnAction = android.support.v4.media.session.a_2.y(view, R.id.btnAction) as ImageView?
        if (btnAction != null) {
            missingId = R.id.btnControl
            val btnControl = android.support.v4.media.session.a_2.y(view, R.id.btnControl) as ImageView?
            if (btnControl != null) {
                missingId = R.id.btnDelete
                val btnDelete = android.support.v4.media.session.a_2.y(view, R.id.btnDelete) as ImageView?
                if (btnDelete != null) {
                    missingId = R.id.cbSelectEpisode
                    val selectCheckBox = android.support.v4.media.session.a_2.y(view, R.id.cbSelectEpisode) as CheckBox?
                    if (selectCheckBox != null) {
                        missingId = R.id.contentLayout
                        val contentLayout = android.support.v4.media.session.a_2.y(view, R.id.contentLayout) as LinearLayout?
                        if (contentLayout != null) {
                            missingId = R.id.ivEpisodeThumbnail
                            val ivThumbnail = android.support.v4.media.session.a_2.y(view, R.id.ivEpisodeThumbnail) as ImageView?
                            if (ivThumbnail != null) {
                                missingId = R.id.progressBar
                                val progressBar = android.support.v4.media.session.a_2.y(view, R.id.progressBar) as ProgressBar?
                                if (progressBar != null) {
                                    missingId = R.id.tvEpisode
                                    val tvEpisode = android.support.v4.media.session.a_2.y(view, R.id.tvEpisode) as TextView?
                                    if (tvEpisode != null) {
                                        missingId = R.id.tvQuality
                                        val tvQuality = android.support.v4.media.session.a_2.y(view, R.id.tvQuality) as TextView?
                                        if (tvQuality != null) {
                                            missingId = R.id.tvStatus
                                            val tvStatus = android.support.v4.media.session.a_2.y(view, R.id.tvStatus) as TextView?
                                            if (tvStatus != null) {
                                                missingId = R.id.tvTitle
                                                val tvTitle = android.support.v4.media.session.a_2.y(view, R.id.tvTitle) as TextView?
                                                if (tvTitle != null) {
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
        // Reached only when a lookup returned null. The message carries that id's resource name.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }
}
