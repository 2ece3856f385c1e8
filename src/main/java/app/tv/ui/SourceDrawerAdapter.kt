/*
 * One RecyclerView adapter serves three screens, with kind set by whichever constructor is used: 0
 * lists StreamingModel sources in a HomeFragment drawer, 1 shows OnboardingItem pages for an
 * OnboardingActivity, and 2 lists SearchSourceOption rows for a SearchActivity. The host is stored
 * untyped and cast back in onCreateViewHolder, and onBindViewHolder reaches it through the
 * holder's reference to this adapter. Kind 1 copies the list it is given, while kinds 0 and 2
 * start empty and show rows only once entries are added to items. Drawer and search rows share one
 * layout and the same color rule but pick their badges differently.
 */
package app.tv.ui

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.search.listeners.ChipFocusListener
import app.search.listeners.SearchSourceOption
import app.search.listeners.SourceClickListener
import app.search.listeners.SourceViewHolder
import com.lordedex.app.R
import com.lordedex.app.data.model.StreamingModel
import com.lordedex.app.data.model.isMaintenance
import com.lordedex.app.ui.main.OnboardingActivity
import com.lordedex.app.ui.search.SearchActivity
import app.tv.ui.StreamingClickListener as ClickHandler
import app.work2.OnboardingBinding

/**
 * The constructor is private so that kind always matches the host type; only the three
 * constructors below create instances.
 */
class SourceDrawerAdapter private constructor(
    val kind: Int,
    val items: ArrayList<Any>,
    val host: Any,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Stable ids are on for the drawer here and for search below, so getItemId must give each row
     * an id that follows its item.
     */
    constructor(fragment: HomeFragment) : this(0, ArrayList<Any>(), fragment) {
        setHasStableIds(true)
    }

    /**
     * Onboarding leaves stable ids off, and getItemId defers to the superclass, which returns
     * NO_ID in that case.
     */
    constructor(activity: OnboardingActivity, items: List<Any>) : this(1, ArrayList(items), activity)

    constructor(activity: SearchActivity) : this(2, ArrayList<Any>(), activity) {
        setHasStableIds(true)
    }

    override fun getItemCount(): Int = items.size

    override fun getItemId(position: Int): Long {
        when (kind) {
            // The id is derived from the item's own id via hashCode, widened to Long, so it stays
            // with the item when rows move.
            0 -> return (items[position] as StreamingModel).id.hashCode().toLong()
            1 -> {
                return super.getItemId(position)
            }
            else -> return (items[position] as SearchSourceOption).optionId.hashCode().toLong()
        }
    }

    /**
     * Only onboarding uses several view types: IntroPage is 0 and EmptyIntroPage is 1, matching
     * the layouts onCreateViewHolder inflates, and any other OnboardingItem throws. Other kinds
     * use the superclass default of 0.
     */
    override fun getItemViewType(position: Int): Int = when (kind) {
        1 -> when (items[position] as OnboardingItem) {
            is IntroPage -> 0
            is EmptyIntroPage -> 1
            else -> throw IllegalArgumentException("Unknown onboarding page")
        }
        else -> super.getItemViewType(position)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Both vals are assigned exactly once in the drawer and search branches; onboarding leaves
        // them unused.
        val colorRes: Int
        val badgeText: String?

        when (kind) {
            0 -> {
                holder as SourceDrawerRowHolder
                val item = items[position] as StreamingModel
                val isFirst = position == 0
                val title = holder.title
                val lockIcon = holder.lockIcon
                val badge = holder.badge
                val card = holder.card
                val adapter = holder.adapter
                val fragment = adapter.host as app.tv.ui.HomeFragment
                val ctx = fragment.requireContext()
                val selected = fragment.isSelectedModel(item)
                val dimmed = isMaintenance(item)

                // Maintenance outranks selection for color, so a selected source in maintenance
                // gets the soft warning color rather than high emphasis.
                when {
                    dimmed && selected -> colorRes = R.color.warning_accent_soft
                    dimmed -> colorRes = R.color.warning_accent
                    selected -> colorRes = R.color.text_high_emphasis
                    else -> colorRes = R.color.text_medium_emphasis
                }

                (card.layoutParams as? RecyclerView.LayoutParams)?.apply {
                    // The first row sits flush at the top and every later row gets dp(8) above it,
                    // so the gap exists only between rows.
                    topMargin = if (isFirst) 0 else fragment.dp(8)
                    // Setting layoutParams again makes the card request layout with the new
                    // margin.
                    card.layoutParams = this
                }

                card.setCardBackgroundColor(Color.parseColor(
                    if (selected) "#183246" else "#101820")
                )
                card.strokeColor = if (selected) ContextCompat.getColor(ctx, R.color.secondary_accent) else Color.parseColor("#243A4B")

                title.text = item.name
                title.setTextColor(ContextCompat.getColor(ctx, colorRes))

                val isLocked = fragment.isPremiumLocked(item)
                // Visibility and tint are set on every bind, so a recycled row never keeps the
                // lock look of its previous item.
                lockIcon.visibility = if (isLocked) View.VISIBLE else View.GONE
                if (isLocked) {
                    lockIcon.setColorFilter(ContextCompat.getColor(ctx, colorRes))
                } else {
                    lockIcon.clearColorFilter()
                }

                // Badge priority differs from the color rule: selection beats maintenance and
                // premium, so a selected source in maintenance shows Dipakai in the soft warning
                // color.
                badgeText = when {
                    selected -> "Dipakai"
                    dimmed -> "Maintenance"
                    isLocked -> "Premium"
                    else -> null
                }

                // No text hides the badge, which also clears a badge left over on a recycled
                // holder.
                if (badgeText != null && !badgeText.isBlank()) {
                    badge.visibility = View.VISIBLE
                    badge.text = badgeText
                    badge.setTextColor(ContextCompat.getColor(ctx, colorRes))
                } else {
                    badge.visibility = View.GONE
                }

                // A new listener is set on each bind so the click carries this row's item rather
                // than an earlier one.
                card.setOnClickListener(ClickHandler(fragment, item, 1))
            }

            1 -> {
                // The casts hold because getItemViewType and onCreateViewHolder pair IntroPage
                // with OnboardingHolder and EmptyIntroPage with SourceToggleHolder.
                when (val item = items[position] as OnboardingItem) {
                    is IntroPage -> {
                        holder as OnboardingHolder
                        val root = holder.itemView
                        holder.titleView.text = root.context.getString(item.titleResId)
                        holder.descriptionView.text = root.context.getString(item.messageResId)
                        holder.imageView.setImageResource(R.mipmap.ic_launcher)
                    }

                    is EmptyIntroPage -> {
                        holder as SourceToggleHolder
                        val root = holder.itemView
                        val container = holder.sourceContainer
                        // The container is cleared first because a rebind would otherwise add a
                        // second set of toggles to it.
                        container.removeAllViews()
                        val activity = holder.owner.host as OnboardingActivity
                        val prefs = activity.preferenceManager
                        val isTv = prefs.displayMode == "tv"
                        val grid = container as? GridLayout

                        if (grid != null) {
                            grid.columnCount = if (isTv) 2 else 2
                            // An undefined row count lets the grid add rows as toggles are added.
                            grid.rowCount = GridLayout.UNDEFINED
                        }

                        val views = ArrayList<View>()

                        activity.sources.forEachIndexed { _, item ->
                            val source = item as StreamingModel
                            val view = LayoutInflater.from(root.context)
                                .inflate(R.layout.item_onboarding_source_toggle, container, false)
                            // Each toggle gets a generated id so the nextFocus links below can
                            // refer to it.
                            view.id = View.generateViewId()

                            val nameView = view.findViewById<TextView>(R.id.tv_source_name)
                            val descView = view.findViewById<TextView>(R.id.tv_source_description)
                            val statusView = view.findViewById<TextView>(R.id.tv_source_status)
                            val toggle = view.findViewById<SwitchCompat>(R.id.switch_enabled)

                            if (grid != null) {
                                // The margin is 4 dp on TV or 6 dp otherwise, converted to pixels
                                // and truncated, e.g. 6 at density 2.0 gives 12 px.
                                val margin = ((if (isTv) 4 else 6) * root.resources.displayMetrics.density).toInt()
                                view.layoutParams = GridLayout.LayoutParams().apply {
                                    // Zero width with column weight 1 makes all columns share the
                                    // grid's width equally.
                                    width = 0
                                    height = ViewGroup.LayoutParams.WRAP_CONTENT
                                    columnSpec = GridLayout.spec(
                                        GridLayout.UNDEFINED,
                                        1.0f
                                    )
                                    rowSpec = GridLayout.spec(GridLayout.UNDEFINED)
                                    setMargins(margin, margin, margin, margin)
                                }
                            }

                            nameView.text = source.name
                            // A null or blank description hides the description view instead of
                            // leaving an empty line.
                            val desc = source.description?.trim() ?: ""
                            descView?.text = desc
                            descView?.visibility = if (desc.isBlank()) View.GONE else View.VISIBLE
                            holder.bindToggle(
                                view,
                                nameView,
                                descView,
                                statusView,
                                toggle,
                                activity.sourceToggles[source.id] == true
                            )
                            view.setOnClickListener(
                                SourceToggleClickListener(activity, source, holder, view, nameView, descView, statusView, toggle, 1)
                            )
                            if (isTv) {
                                view.isFocusableInTouchMode = true
                            }
                            container.addView(view)
                            views.add(view)
                        }

                        // On TV, link D-pad focus between the toggles in grid order
                        if (isTv && views.isNotEmpty()) {
                            // Without a GridLayout container, the toggles are linked as a single
                            // column.
                            val columns = if (grid != null) grid.columnCount else 1
                            if (views.isNotEmpty()) {
                                views.forEachIndexed { j, view ->
                                    val nextIdx = j + 1

                                    // Worked for 2 columns and 5 toggles: index 2 goes left to
                                    // itself, right to 3, up to 0 and down to 4. Index 3 goes left
                                    // to 2, right to itself, up to 1, and down to the next button
                                    // because index 5 does not exist.
                                    val col = j % columns
                                    val rightExists = col < columns - 1 && nextIdx < views.size

                                    view.nextFocusLeftId = if (col > 0) views[j - 1].id else view.id
                                    view.nextFocusRightId = if (rightExists) views[nextIdx].id else view.id
                                    // Grid edges point to the view's own id, except that down from
                                    // the last row goes to the onboarding next button.
                                    view.nextFocusUpId = if (j - columns >= 0) views[j - columns].id else view.id

                                    val nextRowIdx = j + columns
                                    val downNextId = if (nextRowIdx < views.size) {
                                        views[nextRowIdx].id
                                    } else {
                                        activity.binding.nextButton.id
                                    }
                                    view.nextFocusDownId = downNextId
                                }

                                val firstView = views.firstOrNull()
                                // The activity's focusedIndex is set to the first toggle's view
                                // id, or -1 if there is none.
                                activity.focusedIndex = firstView?.id ?: -1
                                // The argument is whether the pager shows its last page; with no
                                // pager adapter the count defaults to 1, so only page 0 counts as
                                // last.
                                activity.updateNextFocus(
                                    activity.binding.pager.currentItem == (activity.binding.pager.adapter?.itemCount ?: 1) - 1
                                )
                            }
                        }
                    }
                }
            }

            else -> {
                val holder = holder as SourceViewHolder
                val option = items[position] as SearchSourceOption
                val isFirst = position == 0
                val titleView = holder.titleView
                val lockIcon = holder.lockIcon
                val badgeView = holder.badgeView
                val card = holder.card
                val activity = holder.model.host as SearchActivity

                val selected = activity.isSourceSelected(option)
                val source = option.model
                // An option with no model is never dimmed, and below it is never locked or badged
                // as maintenance.
                val dimmed = source != null && isMaintenance(source)

                when {
                    dimmed && selected -> colorRes = R.color.warning_accent_soft
                    dimmed -> colorRes = R.color.warning_accent
                    selected -> colorRes = R.color.text_high_emphasis
                    else -> colorRes = R.color.text_medium_emphasis
                }

                (card.layoutParams as? RecyclerView.LayoutParams)?.apply {
                    topMargin = if (isFirst) 0 else activity.dp(8)
                    card.layoutParams = this
                }

                // Cards take focus only in TV mode and never in touch mode, so a tap does not
                // leave a focused card behind.
                card.isFocusable = activity.isTvMode()
                card.isFocusableInTouchMode = false

                // The card's current focus is passed in so that a row rebound while focused is
                // styled as focused; the listener reacts to later focus changes.
                SourceViewHolder.applyCardStyle(holder, selected, activity, card.hasFocus())
                card.onFocusChangeListener = ChipFocusListener(holder, selected, activity)

                titleView.text = option.label
                titleView.setTextColor(ContextCompat.getColor(activity, colorRes))

                val isLocked = source != null && activity.isPremiumLocked(source)
                lockIcon.visibility = if (isLocked) View.VISIBLE else View.GONE

                if (isLocked) {
                    lockIcon.setColorFilter(ContextCompat.getColor(activity, colorRes))
                } else {
                    lockIcon.clearColorFilter()
                }

                // Search badges show Semua first for the all option, then maintenance; unlike the
                // drawer, selection and lock add no badge.
                badgeText = when {
                    option.isAll -> "Semua"
                    source != null && isMaintenance(source) -> "Maintenance"
                    else -> null
                }

                if (badgeText != null && !badgeText.isBlank()) {
                    badgeView.visibility = View.VISIBLE
                    badgeView.text = badgeText
                    badgeView.setTextColor(ContextCompat.getColor(activity, colorRes))
                } else {
                    badgeView.visibility = View.GONE
                }

                // The listener is set on each bind so the click carries this row's option.
                card.setOnClickListener(SourceClickListener(activity, option, 1))
            }
        }
    }

    /**
     * Drawer and search inflate the same row layout through their host's inflater; onboarding
     * inflates from the parent's context and picks the layout by viewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (kind) {
            0 -> {
                val fragment = host as app.tv.ui.HomeFragment
                val inflater = fragment.layoutInflater
                val itemView = inflater.inflate(R.layout.item_source_drawer_row, parent, false)
                // The holder keeps this adapter, which is how onBindViewHolder later reaches the
                // host fragment.
                return app.tv.ui.SourceDrawerRowHolder(this, itemView)
            }

            1 -> {
                val inflater = LayoutInflater.from(parent.context)
                return if (viewType == 0) {
                    val itemView = inflater.inflate(R.layout.item_onboarding_page, parent, false)
                    OnboardingHolder(itemView)
                } else {
                    val itemView = inflater.inflate(R.layout.item_onboarding_source, parent, false)
                    SourceToggleHolder(this, itemView)
                }
            }

            else -> {
                val activity = host as SearchActivity
                val inflater = activity.layoutInflater
                val itemView = inflater.inflate(R.layout.item_source_drawer_row, parent, false)
                return SourceViewHolder(this, itemView)
            }
        }
    }
}

// First-commit names of the onboarding and search screen members used above.
private val SearchSourceOption.optionId get() = id
private val OnboardingActivity.sourceToggles get() = modelEnabled
private val OnboardingBinding.nextButton get() = btnNext
private val OnboardingBinding.pager get() = viewPager
private fun SearchActivity.isSourceSelected(option: SearchSourceOption) = isSourceItemSelected(option)
private fun SearchActivity.isPremiumLocked(model: StreamingModel) = isLocked(model)
