package app.ui.listeners

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.b1_2
import androidx.lifecycle.q_2
import app.content.ContextResources
import app.graphics.Closer
import app.player.ui.SelectionLambda
import app.scroll.BaseAdapter
import app.scroll.BaseViewHolder
import app.scroll.SourceDrawerAdapter
import y6.SourceSettingsListener
import y6.SourceToggleViewHolder
import app.ui.common.ItemClickListener
import com.lordedex.app.R
import com.lordedex.app.data.model.StreamingModel

// Serves either the player's option list (kind 0) or the source toggle list (kind 1).
class OptionListAdapter : BaseAdapter<BaseViewHolder> {

	/**
	 * The kind fixes how the untyped fields are cast. Kind 0 holds title, subtitle and icon arrays
	 * plus an OptionsHost. Kind 1 holds a StreamingModel list in items, the two listeners in
	 * subtitles and icons, and the lambda in host.
	 */
	val kind: Int
	var items: Any
	val host: Any
	val subtitles: Any
	val icons: Any

	constructor(
		host: OptionsHost,
		items: Array<String>,
		icons: Array<Drawable?>,
	) : super() {
		kind = 0
		this.host = host
		this.items = items
		// All subtitles start as null, so every subtitle view stays hidden until its slot is set.
		// The array has the same length as items, so one position indexes both.
		subtitles = arrayOfNulls<String>(items.size)
		// Must be at least as long as items, because icons are read by position.
		this.icons = icons
	}

	constructor(
		accessor: SourceSettingsListener,
		settingsProvider: SourceSettingsListener,
		callbackLambda: SelectionLambda,
	) : super() {
		kind = 1
		// Starts empty. Because items is a var, the list can be replaced later.
		items = emptyList<StreamingModel>()
		subtitles = accessor
		icons = settingsProvider
		host = callbackLambda
	}

	override fun getItemCount(): Int = items.let {
		when (kind) {
			0 -> (it as Array<String>).size
			else -> (it as List<*>).size
		}
	}

	override fun getItemId(position: Int): Long {
		return when (kind) {
			0 -> position.toLong()
			else -> super.getItemId(position)
		}
	}

	override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
		when (kind) {
			0 -> {
				val holder0 = holder as DrmCheckResult
				val itemView0 = holder0.itemView
				// Unavailable rows are collapsed to 0 by 0 instead of being removed, so positions
				// keep matching the arrays.
				if (isOptionAvailable(position)) {
					itemView0.layoutParams = SourceDrawerAdapter(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
				} else {
					itemView0.layoutParams = SourceDrawerAdapter(0, 0)
				}
				val titleTextView0 = holder0.title
				val iconView0 = holder0.icon
				val subtitleTextView0 = holder0.subtitle
				titleTextView0.text = (items as Array<String>)[position]
				val subtitleText0 = (subtitles as Array<String?>)[position]
				if (subtitleText0 == null) {
					subtitleTextView0.visibility = View.GONE
				} else {
					subtitleTextView0.text = subtitleText0
				}
				val icon0 = (icons as Array<Drawable?>)[position]
				if (icon0 == null) {
					iconView0.visibility = View.GONE
				} else {
					iconView0.setImageDrawable(icon0)
				}
			}
			else -> {
				val holder1 = holder as SourceToggleViewHolder
				val model = (items as List<*>)[position] as StreamingModel
				val binding1 = holder1.binding
				val nameTextView1 = binding1.s as TextView
				val descriptionTextView1 = binding1.r as TextView
				val itemView1: View = binding1.p as LinearLayout
				nameTextView1.text = model.name
				val owner0 = holder1.owner
				// The icons listener decides whether the lock appears. The subtitles listener
				// decides the enabled state.
				val showLock = (owner0.icons as SourceSettingsListener).invoke(model) as Boolean
				if (!showLock) {
					nameTextView1.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
					nameTextView1.compoundDrawablePadding = 0
				} else {
					val lockDrawable0 = ContextResources.getDrawable(itemView1.context, R.drawable.ic_lock)
					if (lockDrawable0 != null) {
						// Mutating stops the wrapped drawable from sharing state with other users
						// of the same resource.
						val mutated0 = lockDrawable0.mutate()
						if (mutated0 != null) {
							val compat0 = Closer.wrap(mutated0)
							// This is 5 dp in pixels, so a density of 2.0 gives 10 px.
							nameTextView1.compoundDrawablePadding = (itemView1.resources.displayMetrics.density * 5f).toInt()
							nameTextView1.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, compat0, null)
						}
					}
				}
				// A null description is treated as empty. A blank one hides the view.
				val description0 = model.description?.trim() ?: ""
				descriptionTextView1.text = description0
				descriptionTextView1.visibility = if (description0.isBlank()) View.GONE else View.VISIBLE
				val enabled1 = (owner0.subtitles as SourceSettingsListener).invoke(model.id) as Boolean
				holder1.applyState(enabled1)
				itemView1.setOnClickListener(ItemClickListener(holder1, owner0, model, 12))
			}
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
		return when (kind) {
			0 -> {
				val host0 = host as OptionsHost
				val inflater0 = LayoutInflater.from(host0.context)
				val view0 = inflater0.inflate(R.layout.exo_styled_settings_list_item, parent, false)
				DrmCheckResult(host0, view0)
			}
			else -> {
				val inflater1 = LayoutInflater.from(parent.context)
				val view1 = inflater1.inflate(R.layout.item_source_toggle, parent, false)
				// This tracks the view currently being looked up, so the error names the first
				// required view that is absent.
				var missingViewId = R.id.switch_enabled
				val tag0 = android.support.v4.media.session.a_2.y(view1, R.id.switch_enabled) as SwitchCompat?
				if (tag0 != null) {
					missingViewId = R.id.tv_source_description
					val tag1 = android.support.v4.media.session.a_2.y(view1, R.id.tv_source_description) as TextView?
					if (tag1 != null) {
						missingViewId = R.id.tv_source_name
						val tag2 = android.support.v4.media.session.a_2.y(view1, R.id.tv_source_name) as TextView?
						if (tag2 != null) {
							missingViewId = R.id.tv_source_status
							val tag3 = android.support.v4.media.session.a_2.y(view1, R.id.tv_source_status) as TextView?
							if (tag3 != null) {
								val groupedBinding0 = b1_2(view1 as LinearLayout, tag0, tag1, tag2, tag3)
								return SourceToggleViewHolder(this, groupedBinding0)
							}
						}
					}
				}
				val missingId = view1.resources.getResourceName(missingViewId)
				// Any required view missing from the layout makes creation fail.
				throw NullPointerException("Missing required view with ID: ".plus(missingId))
			}
		}
	}

	fun isOptionAvailable(position: Int): Boolean {
		val host0 = host as OptionsHost
		// With no player, every row reads as unavailable and collapses.
		val availableCommands0 = host0.player ?: return false
		return when (position) {
			0 -> (availableCommands0 as q_2).f(13)
			// Position 1 needs both commands. Rows from position 2 onward are always shown.
			1 ->
				(availableCommands0 as q_2).f(30) &&
					(host0.player as q_2).f(29)
			else -> true
		}
	}
}
