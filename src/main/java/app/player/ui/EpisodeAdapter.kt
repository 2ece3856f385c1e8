/*
 * Shows episodes as selectable text rows and keeps each item's isSelected flag in the episode
 * objects themselves. Taps flip one item, and drag selection goes through selectRange, which
 * remembers the last range so it can undo rows the finger moved back out of. After each change the
 * count goes to the DownloadButtonUpdater, taken from countProvider when one is given or else from
 * the list.
 */
package app.player.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lordedex.app.R


class EpisodeAdapter(
    var episodes: List<DownloadEpisodeModel>,
    private val onSelectionChanged: DownloadButtonUpdater,
    private val countProvider: (() -> Int)?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * This is the range applied by the last selectRange call, and it is null before any drag.
     */
    var selectionRange: IntRange? = null
    /**
     * This is the state that drag selection writes into rows: true selects, false deselects.
     */
    var targetSelected = true

    override fun getItemCount(): Int {
        return this.episodes.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        val textViewHolder = holder as TextViewHolder
        val item = episodes[i]
        val textView = textViewHolder.binding
        textView.setText(item.title)
        textView.setSelected(item.isSelected)
        textView.setOnClickListener {
            // A tap flips the row and reports the new count.
            item.isSelected = !item.isSelected
            // The position is read at click time, because the bind-time index may be stale after
            // the list changes.
            notifyItemChanged(textViewHolder.bindingAdapterPosition)
            reportSelectedCount()
        }
    }

    override fun onCreateViewHolder(group: ViewGroup, i: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(group.getContext()).inflate(R.layout.item_download_episode, group, false)
            ?: throw NullPointerException("rootView")
        val textView = view as TextView
        return TextViewHolder(this, textView)
    }

    /**
     * When countProvider is set, its value replaces the local count, so the button can show a
     * total beyond this list.
     */
    fun reportSelectedCount() {
        val intValue: Int
        if (countProvider != null) {
            intValue = countProvider.invoke()
        } else {
            intValue = this.episodes.count { it.isSelected }
        }
        onSelectionChanged.invoke(intValue)
    }

    // Items left out of the previous drag range are reverted, items inside the new range take the target state
    fun selectRange(i: Int, i2: Int) {
        // Ends are ordered so upward drags work; for example, (7, 3) becomes 3..7.
        val valueOf = IntRange(Math.min(i, i2), Math.max(i, i2))
        selectionRange?.let {
            for (nextInt in it) {
                // Indices still inside the new range or outside the list are skipped. For example,
                // going from 3..7 to 3..5 resets 6 and 7 to the opposite of targetSelected rather
                // than to their earlier state.
                if (nextInt <= valueOf.last && valueOf.first <= nextInt || nextInt < 0 || nextInt >= this.episodes.size) {
                    continue
                } else {
                    this.episodes[nextInt].isSelected = !this.targetSelected
                    notifyItemChanged(nextInt)
                }
            }
        }
        for (intValue2 in valueOf) {
            // Only items whose state actually changes are updated and redrawn.
            if (intValue2 >= 0 && intValue2 < this.episodes.size && this.episodes[intValue2].isSelected != this.targetSelected) {
                this.episodes[intValue2].isSelected = this.targetSelected
                notifyItemChanged(intValue2)
            }
        }
        // The range is stored so the next call knows which rows to revert.
        this.selectionRange = valueOf
        reportSelectedCount()
    }
}
