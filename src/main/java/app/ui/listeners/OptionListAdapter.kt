/*
 * Feeds a RecyclerView list of source toggle rows from a StreamingModel list. setItems swaps the
 * list, onCreateViewHolder inflates each row and checks its child views, and onBindViewHolder
 * fills it. For each row the listener in icons decides whether a lock icon shows, and the listener
 * in subtitles gives the enabled state, keyed by model id. All fields are typed Any and cast where
 * used, so their contents must match what kind 1 expects or a ClassCastException follows.
 */
package app.ui.listeners

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.b1_2
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.viewbinding.ViewBindings
import app.auth.DialogActionClickListener
import app.player.ui.SelectionLambda
import app.scroll.BaseAdapter
import app.scroll.BaseViewHolder
import y6.SourceSettingsListener
import y6.SourceToggleViewHolder
import com.lordedex.app.R
import com.lordedex.app.data.model.StreamingModel

// Serves the source toggle list (kind 1). (Kind 0 was media3-ui's PlayerControlView settings list
// on private player-view state, and is left out.)
class OptionListAdapter : BaseAdapter {

	/**
	 * The kind fixes how the untyped fields are cast. Kind 1 holds a StreamingModel list in items,
	 * the two listeners in subtitles and icons, and the lambda in host.
	 */
	val kind: Int
	var items: Any
	val host: Any
	val subtitles: Any
	val icons: Any

	/**
	 * This constructor is the only one and always sets kind 1; items starts empty, so the count is
	 * 0 until setItems is called.
	 */
	constructor(
		accessor: SourceSettingsListener,
		settingsProvider: SourceSettingsListener,
		callbackLambda: SelectionLambda,
	) : super() {
		kind = 1
		items = emptyList<StreamingModel>()
		subtitles = accessor
		icons = settingsProvider
		host = callbackLambda
	}

	/** Shows a new source list (kind 1). */
	fun setItems(models: List<StreamingModel>) {
		items = models
		// Every row is rebound because the old and new lists are not compared.
		notifyDataSetChanged()
	}

	/**
	 * The when has only an else branch, so every kind reads items as a list.
	 */
	override fun getItemCount(): Int = items.let {
		when (kind) {
			else -> (it as List<*>).size
		}
	}

	override fun getItemId(position: Int): Long {
		return when (kind) {
			else -> super.getItemId(position)
		}
	}

	override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
		when (kind) {
			else -> {
				val holder1 = holder as SourceToggleViewHolder
				val model = (items as List<*>)[position] as StreamingModel
				val binding1 = holder1.binding
				val nameTextView1 = binding1.s as TextView
				val descriptionTextView1 = binding1.r as TextView
				val itemView1: View = binding1.p as LinearLayout
				nameTextView1.text = model.name
				val owner0 = holder1.owner
				// The holder's owner supplies the listeners, so the bind reads them through the
				// holder rather than through this adapter directly.
				val showLock = (owner0.icons as SourceSettingsListener).invoke(model) as Boolean
				if (!showLock) {
					// Rows are recycled, so a lock left over from an earlier model must be cleared
					// here.
					nameTextView1.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
					nameTextView1.compoundDrawablePadding = 0
				} else {
					val lockDrawable0 = ContextCompat.getDrawable(itemView1.context, R.drawable.ic_lock)
					if (lockDrawable0 != null) {
						// Mutating gives this row its own drawable state, so changes to it don't
						// reach other users of the same resource.
						val mutated0 = lockDrawable0.mutate()
						if (mutated0 != null) {
							val compat0 = DrawableCompat.wrap(mutated0)
							// The padding converts 5dp to pixels and truncates; at density 1.5
							// this gives 7, and at density 2.0 it gives 10.
							nameTextView1.compoundDrawablePadding = (itemView1.resources.displayMetrics.density * 5f).toInt()
							nameTextView1.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, compat0, null)
						}
					}
				}
				// A null or whitespace-only description becomes empty, and the line below then
				// hides the view.
				val description0 = model.description?.trim() ?: ""
				descriptionTextView1.text = description0
				descriptionTextView1.visibility = if (description0.isBlank()) View.GONE else View.VISIBLE
				val enabled1 = (owner0.subtitles as SourceSettingsListener).invoke(model.id) as Boolean
				holder1.applyState(enabled1)
				itemView1.setOnClickListener(DialogActionClickListener(holder1, owner0, model, 12))
			}
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
		return when (kind) {
			else -> {
				val inflater1 = LayoutInflater.from(parent.context)
				val view1 = inflater1.inflate(R.layout.item_source_toggle, parent, false)
				// Each step moves this to the next id before its lookup, so on failure it holds
				// the first child that was not found.
				var missingViewId = R.id.switch_enabled
				val tag0 = ViewBindings.findChildViewById<View>(view1, R.id.switch_enabled) as SwitchCompat?
				if (tag0 != null) {
					missingViewId = R.id.tv_source_description
					val tag1 = ViewBindings.findChildViewById<View>(view1, R.id.tv_source_description) as TextView?
					if (tag1 != null) {
						missingViewId = R.id.tv_source_name
						val tag2 = ViewBindings.findChildViewById<View>(view1, R.id.tv_source_name) as TextView?
						if (tag2 != null) {
							missingViewId = R.id.tv_source_status
							val tag3 = ViewBindings.findChildViewById<View>(view1, R.id.tv_source_status) as TextView?
							if (tag3 != null) {
								val groupedBinding0 = b1_2(view1 as LinearLayout, tag0, tag1, tag2, tag3)
								return SourceToggleViewHolder(this, groupedBinding0)
							}
						}
					}
				}
				val missingId = view1.resources.getResourceName(missingViewId)
				// The message carries the full resource name of the missing child view.
				throw NullPointerException("Missing required view with ID: ".plus(missingId))
			}
		}
	}
}
