/*
 * Feeds a RecyclerView with episode rows, showing either the whole list or one 50-item page of it.
 * updateEpisodes replaces the source list, recomputes which episode numbers repeat, clamps the
 * page and rebuilds the visible slice, while setSelectedEpisode and showPage move the page and
 * rebind. Each row's text, played and locked state, badge and colour come from the adapter's
 * selection, played sets and ignoreAccess flag at bind time. Page moves are reported through
 * onPageChanged, and in show-all mode list and selection changes also call onSelectionChanged.
 */
package app.player.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.auth.CallbackAdapter
import app.auth.ClickActionListener
import app.tv.ui.MultiFocusListener
import com.lordedex.app.R
import com.lordedex.app.data.model.UnifiedEpisode
import com.lordedex.app.databinding.ItemEpisodeBinding
import app.player.ui.ViewHolder as EpisodeViewHolder
import app.player.ui.ViewHolder

/**
 * showAll is fixed for the adapter's life: when true every episode is visible and pageCount is 1.
 */
class EpisodeListAdapter(
    val showAll: Boolean,
    val listener: CallbackAdapter
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        private const val PAGE_SIZE = 50

        /**
         * The number and title are used only when the id is blank, so a blank id with number 3 and
         * title "Pilot" gives "3:Pilot".
         */
        fun episodeKey(episode: UnifiedEpisode): String {
            // Built only from the episode's own data, never from the selection state.
            return episode.id.takeIf { it.isNotBlank() } ?: "${episode.number}:${episode.title}"
        }
    }

    var episodes: List<UnifiedEpisode> = emptyList()
        private set
    var selectedEpisode: UnifiedEpisode? = null
        private set
    /**
     * setSelectedEpisode sets this to the new selection's key and leaves it unchanged when the
     * selection is cleared.
     */
    var selectedKey: String? = null
    var pageIndex: Int = 0
        private set
    /**
     * Invoked after the visible page changes, and after every updateEpisodes call even if the page
     * stays the same.
     */
    var onPageChanged: (() -> Any?)? = null
    var onSelectionChanged: (() -> Any?)? = null
    var playedIds: Set<String> = emptySet()
    var playedNumbers: Set<Int> = emptySet()
    /**
     * Numbers held by more than one episode in the current list; rows with these numbers show
     * their title and skip the played-by-number fallback.
     */
    private var duplicateNumbers: Set<Int> = emptySet()
    /**
     * While true, no row is treated as locked whatever its access data says.
     */
    var ignoreAccess: Boolean = true
    private var visibleEpisodes: List<UnifiedEpisode> = emptyList()
    /**
     * Applied as the up-focus target of the first five rows, and only in show-all mode.
     */
    var nextFocusUpId: Int = View.NO_ID

    init {
        // Stable IDs come from getItemId, so rows are matched by episode key rather than by
        // position across notifyDataSetChanged.
        setHasStableIds(true)
        updateDuplicateNumbers()
        updateVisibleEpisodes()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return EpisodeViewHolder(this, ItemEpisodeBinding.inflate(inflater, parent, false))
    }

    override fun getItemCount(): Int = visibleEpisodes.size

    override fun getItemId(position: Int): Long {
        return episodeKey(visibleEpisodes[position]).hashCode().toLong()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as EpisodeViewHolder
        val episode = visibleEpisodes[position]
        with(viewHolder.binding) {
            val context = root.context
            val adapter = viewHolder.adapter
            // With episode numbers 1, 2, 2 the set is {2}, so both number-2 rows display their
            // titles when those are not blank.
            val hasDuplicateNumber = adapter.duplicateNumbers.contains(episode.number)

            // Se houver número duplicado, usa o título como identificador principal
            val displayText = if (hasDuplicateNumber && episode.title.isNotBlank()) {
                episode.title
            } else {
                episode.displayLabel
            }
            tvEpisodeNumber.text = displayText

            val selected = episode == adapter.selectedEpisode
            // Check played by ID first, then fallback to episode number (only for unique numbers)
            val played =
                episode.id in adapter.playedIds || (!hasDuplicateNumber && episode.number in adapter.playedNumbers)
            // Played is decided by id first; with playedNumbers {4}, an episode numbered 4 also
            // counts only if no other episode shares 4. A row is locked only when access checks
            // are on and the episode requires streaming.
            val locked = !adapter.ignoreAccess && episode.access?.streamingRequired == true
            val accessLabel = episode.access?.badgeLabel?.trim()
            // The first matching branch wins, so the selected row always reads as playing and an
            // explicit badge label beats the free and premium defaults.
            val statusLabel = when {
                selected -> context.getString(R.string.player_episode_playing)
                !accessLabel.isNullOrEmpty() -> accessLabel
                episode.access?.isFreePreview == true -> context.getString(R.string.player_episode_badge_free)
                episode.access?.isPremium == true || episode.access?.streamingRequired == true ->
                    context.getString(R.string.player_episode_badge_premium)
                locked -> context.getString(R.string.player_episode_locked)
                else -> context.getString(R.string.player_episode_label)
            }
            // Colour keeps its own order and also checks the raw badge text case-insensitively, so
            // a badge of "FREE" gets the accent colour without isFreePreview.
            val statusColor = when {
                selected -> ContextCompat.getColor(context, R.color.secondary_accent)
                episode.access?.isFreePreview == true -> ContextCompat.getColor(context, R.color.secondary_accent)
                episode.access?.badge.equals("free", ignoreCase = true) -> ContextCompat.getColor(context, R.color.secondary_accent)
                episode.access?.isPremium == true -> ContextCompat.getColor(context, R.color.warning_accent_soft)
                episode.access?.badge.equals("premium", ignoreCase = true) -> ContextCompat.getColor(context, R.color.warning_accent_soft)
                locked -> ContextCompat.getColor(context, R.color.warning_accent_soft)
                else -> ContextCompat.getColor(context, R.color.text_medium_emphasis)
            }
            root.isSelected = selected
            root.isActivated = played
            ivEpisodeLock.visibility = if (locked) View.VISIBLE else View.GONE
            tvEpisodeLabel.text = statusLabel
            tvEpisodeLabel.setTextColor(statusColor)
            tvEpisodeNumber.alpha = if (locked && !selected) 0.76f else 1f
            root.alpha = if (locked && !selected) 0.94f else 1f
            val notifyFocusId = if (adapter.showAll && position < 5) adapter.nextFocusUpId else View.NO_ID
            root.nextFocusUpId = notifyFocusId
            root.onFocusChangeListener =
                MultiFocusListener(
                    adapter,
                    1,
                    episode
                )
            root.setOnClickListener(
                ClickActionListener(
                    adapter, 12, episode
                )
            )
        }
    }

    /**
     * A null argument clears the selection but leaves pageIndex and selectedKey as they were, and
     * still rebinds every row.
     */
    fun setSelectedEpisode(episode: UnifiedEpisode?) {
        val previous = selectedEpisode
        if (previous == episode) {
            return
        }
        selectedEpisode = episode
        episode?.let {
            // The page is index / 50, so index 73 gives page 1; an episode not found in the list
            // sends the view to page 0.
            val index = episodes.indexOf(it)
            val targetPage = if (index >= 0) index / PAGE_SIZE else 0
            if (targetPage != pageIndex) {
                pageIndex = targetPage
                updateVisibleEpisodes()
                onPageChanged?.invoke()
            }
            selectedKey = episodeKey(it)
        }
        notifyDataSetChanged()
        if (showAll) {
            onSelectionChanged?.invoke()
        }
    }

    /**
     * Always rebinds and fires onPageChanged, plus onSelectionChanged in show-all mode, even if
     * the list did not change.
     */
    fun updateEpisodes(newEpisodes: List<UnifiedEpisode>) {
        episodes = newEpisodes
        updateDuplicateNumbers()
        // Keeps pageIndex in range: on page 2 of 3, shrinking to 60 episodes leaves 2 pages, so
        // the view returns to page 0, not the last page.
        if (pageIndex >= pageCount) {
            pageIndex = 0
        }
        updateVisibleEpisodes()
        notifyDataSetChanged()
        onPageChanged?.invoke()
        if (showAll) {
            onSelectionChanged?.invoke()
        }
    }

    /** Shows page index of 50 episodes, as a page chip asks. */
    fun showPage(index: Int) {
        // The same index, a negative one or one past the last page does nothing and fires no
        // callback.
        if (index == pageIndex || index < 0 || index >= pageCount) return
        pageIndex = index
        updateVisibleEpisodes()
        notifyDataSetChanged()
        onPageChanged?.invoke()
    }

    /**
     * Searches only the visible slice, so a key that sits on another page also gives -1, which
     * equals RecyclerView.NO_POSITION.
     */
    fun indexOfKey(key: String?): Int {
        if (key.isNullOrEmpty()) {
            return RecyclerView.NO_POSITION
        }
        return visibleEpisodes.indexOfFirst { episodeKey(it) == key }
    }

    /**
     * Never below 1: an empty list or show-all mode gives 1, otherwise ceiling division, e.g. 120
     * episodes give 119 / 50 + 1 = 3 pages.
     */
    val pageCount: Int
        get() = when {
            episodes.isEmpty() -> 1
            showAll -> 1
            else -> ((episodes.size - 1) / PAGE_SIZE) + 1
        }

    private fun updateDuplicateNumbers() {
        duplicateNumbers =
            episodes
                .groupingBy { it.number }
                .eachCount()
                .filterValues { it > 1 }
                .keys
    }

    private fun updateVisibleEpisodes() {
        if (showAll) {
            visibleEpisodes = episodes
            return
        }
        // Page 2 of 120 episodes spans 100 until 120 with end capped at the list size; a start
        // past the end gives an empty page.
        val start = pageIndex * PAGE_SIZE
        val end = (start + PAGE_SIZE).coerceAtMost(episodes.size)
        visibleEpisodes =
            if (start < episodes.size) {
                episodes.subList(start, end)
            } else {
                emptyList()
            }
    }
}
