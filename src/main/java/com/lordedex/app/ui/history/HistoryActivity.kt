package com.lordedex.app.ui.history

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import app.binding.AppBarListBinding
import app.download.HistoryStore
import app.history.HistoryActionClickListener
import app.history.HistoryAdapter
import app.history.HistoryVideoClickListener
import app.ui.favorite.ItemDiffCallback
import com.lordedex.app.R

/**
 * Watch history on a phone: the same grid and edit mode as HistoryFragment, in its own screen with
 * a back button.
 */
class HistoryActivity : AppCompatActivity() {

    lateinit var binding: AppBarListBinding
    lateinit var repository: HistoryStore
    lateinit var adapter: HistoryAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = layoutInflater.inflate(R.layout.fragment_history, null, false) as CoordinatorLayout
        binding = AppBarListBinding(
            root,
            root.findViewById(R.id.appBarLayout),
            root.findViewById(R.id.layoutEmptyState),
            root.findViewById(R.id.rv_history),
            root.findViewById(R.id.tvBack),
            root.findViewById(R.id.tvDeleteSelected),
            root.findViewById(R.id.tvEditMode),
            root.findViewById(R.id.tvSelectAll),
            root.findViewById(R.id.tvSubtitle)
        )
        setContentView(root)
        repository = HistoryStore(this)
        adapter = HistoryAdapter(HistoryVideoClickListener(this, 0), HistoryVideoClickListener(this, 1), false)
        binding.itemList.layoutManager = GridLayoutManager(this, 3)
        binding.itemList.adapter = adapter
        binding.heroImage.setOnClickListener(HistoryActionClickListener(this, 0))
        binding.subtitleText.setOnClickListener(HistoryActionClickListener(this, 1))
        binding.metaText.setOnClickListener(HistoryActionClickListener(this, 2))
        binding.titleText.setOnClickListener(HistoryActionClickListener(this, 3))
        updateEditChip()
    }

    override fun onResume() {
        super.onResume()
        refreshList()
        updateEmptyState()
    }

    fun refreshList() {
        val entries = repository.getHistory()
        // The diff reads the adapter's old items, so it runs before they are replaced.
        val diffResult = DiffUtil.calculateDiff(ItemDiffCallback(adapter, entries, 1))
        adapter.items = entries
        diffResult.dispatchUpdatesTo(adapter)
    }

    fun updateEmptyState() {
        val count = adapter.items.size
        binding.itemList.visibility = if (count == 0) View.GONE else View.VISIBLE
        binding.headerRow.visibility = if (count == 0) View.VISIBLE else View.GONE
        binding.subtitleText.visibility = if (count == 0) View.GONE else View.VISIBLE
        if (count == 0) {
            if (adapter.selectionMode) exitEditMode()
            binding.footerText.text = ""
            binding.footerText.visibility = View.GONE
        } else {
            binding.footerText.text = getString(R.string.history_count_format, count)
            binding.footerText.visibility = View.VISIBLE
        }
    }

    fun exitEditMode() {
        adapter.changeSelectionMode(false)
        updateEditChip()
        binding.titleText.visibility = View.GONE
        binding.metaText.visibility = View.GONE
    }

    fun updateEditChip() {
        binding.subtitleText.apply {
            isSelected = adapter.selectionMode
            text = ""
            contentDescription = getString(if (adapter.selectionMode) R.string.history_cancel else R.string.history_edit)
            setTextColor(Color.WHITE)
            setBackgroundResource(R.drawable.selector_history_manage_chip)
            setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_delete, 0, 0, 0)
        }
    }

    fun updateSelectionCount(count: Int) {
        binding.titleText.text = "Hapus (" + count + ")"
        binding.titleText.alpha = if (count > 0) 1.0f else 0.5f
        binding.titleText.isEnabled = count > 0
    }

    companion object {
        const val STABLE = 0
    }
}
