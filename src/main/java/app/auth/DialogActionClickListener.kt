/*
 * Routes clicks from several dialogs and list rows to one of thirteen actions chosen by the
 * integer passed at construction. Each branch casts the untyped target, argument and extra fields
 * to the types that branch expects, so the caller must pair each type code with matching objects
 * or the cast throws at click time. Dialog branches usually finish their work before dismissing
 * the dialog. The chip and toggle branches instead update adapter selection state and forward the
 * choice to a callback.
 */
package app.auth

import android.Manifest
import android.app.Dialog
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import app.account.AccountFragment
import app.history.HistoryFragment
import app.playback.AppPreferences
import app.tv.ui.CategoryChipAdapter
import app.tv.ui.CategoryChipHolder
import app.tv.ui.HomeFragment
import app.tv.ui.HomeTvChipItem
import app.tv.ui.SourceChipAdapter
import app.ui.favorite.FavoriteFragment
import app.ui.listeners.OptionListAdapter
import y6.SourceToggleViewHolder
import com.lordedex.app.R
import com.lordedex.app.data.model.AppUpdateInfo
import com.lordedex.app.data.model.Video as FavoriteModel
import com.lordedex.app.data.model.Video as HistoryModel
import app.download.FavoritesStore
import androidx.lifecycle.b1_2
import com.lordedex.app.data.model.StreamingModel
import com.lordedex.app.ui.favorite.FavoriteActivity
import com.lordedex.app.ui.history.HistoryActivity
import com.lordedex.app.ui.launch.LaunchActivity

/**
 * Click listener shared by several dialog buttons and list items; [type] selects the action.
 */
class DialogActionClickListener : View.OnClickListener {
  /**
   * Branch selector for onClick: 0 through 11 each have their own branch, and any other value,
   * negatives included, falls into the switch-toggle branch.
   */
  val type: Int
  val target: Any?
  val argument: Any?
  val extra: Any?

  constructor(target: Any?, argument: Any?, dialog: Dialog, type: Int) {
    this.type = type
    this.target = target
    this.argument = argument
    this.extra = dialog
  }

  /**
   * Takes extra before argument, unlike the Dialog constructor, so callers must match this
   * parameter order.
   */
  constructor(target: Any?, extra: Any?, argument: Any?, type: Int) {
    this.type = type
    this.target = target
    this.extra = extra
    this.argument = argument
  }

  override fun onClick(view: View) {
    when (type) {
      0 -> {
        val preferences = target as AppPreferences
        val dialog = extra as Dialog
        val permissionLauncher = argument as ActivityResultLauncher<String>
        // Both flags are written before the system request is launched, so they are stored
        // whatever the user answers in the permission dialog.
        preferences.markNotificationPermissionPrompted()
        preferences.videoPrefs.edit()
          .putBoolean("notification_permission_system_requested", true)
          .apply()
        dialog.dismiss()
        permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
      }
      1 -> {
        val edt = target as EditText
        val frag = argument as AccountFragment
        val dialog = extra as Dialog
        // A null text or one made only of spaces ends up as a blank string after trim and orEmpty,
        // so it takes the toast path.
        val manualCode = edt.text?.toString()?.trim().orEmpty()
        if (manualCode.isBlank()) {
          // The dialog stays open here so the user can correct the code.
          Toast.makeText(frag.requireContext(), frag.getString(R.string.account_link_tv_manual_empty), Toast.LENGTH_SHORT).show()
        } else {
          dialog.dismiss()
          frag.linkTvFromCode(manualCode)
        }
      }
      2 -> {
        val activity = target as FavoriteActivity
        val newFavorites = argument as ArrayList<FavoriteModel>
        val dialog = extra as Dialog
        // The store is replaced before the list is refreshed, so the refresh and empty-state check
        // read the new favorites.
        activity.repository.replaceFavorites(newFavorites)
        activity.refreshList()
        activity.updateEmptyState()
        dialog.dismiss()
      }
      3 -> {
        val fragment = target as FavoriteFragment
        val newFavorites = argument as ArrayList<FavoriteModel>
        val dialog = extra as Dialog
        fragment.repository.replaceFavorites(newFavorites)
        // Edit mode is left before updateContent runs, so the content is redrawn in normal mode.
        fragment.exitEditMode()
        fragment.updateContent()
        dialog.dismiss()
      }
      4 -> {
        val activity = target as HistoryActivity
        val newHistory = argument as ArrayList<HistoryModel>
        val dialog = extra as Dialog
        // Same order as the favorites branch: store first, then list refresh, then empty-state
        // check.
        activity.repository.replaceHistory(newHistory)
        activity.refreshList()
        activity.updateEmptyState()
        dialog.dismiss()
      }
      5 -> {
        val fragment = target as HistoryFragment
        val newHistory = argument as ArrayList<HistoryModel>
        val dialog = extra as Dialog
        fragment.repository.replaceHistory(newHistory)
        fragment.exitEditMode()
        fragment.refreshContent()
        dialog.dismiss()
      }
      6 -> {
        val activity = target as LaunchActivity
        val appUpdateInfo = argument as AppUpdateInfo
        val dialog = extra as Dialog
        activity.preferenceManager.videoPrefs.edit()
          .putInt("dismissed_update_version_code", appUpdateInfo.latestVersionCode)
          .apply()
        // The stored version code is written first, and closing is then handed to the activity
        // instead of calling dismiss directly.
        activity.onUpdateDialogDismissed(dialog)
      }
      7 -> {
        val holder = target as CategoryChipHolder
        val adapter = extra as CategoryChipAdapter
        val rawCategory = argument as String
        val oldPosition = holder.adapterPosition
        // NO_POSITION means the holder is not bound to an adapter row, and tapping the chip that
        // is already selected does nothing.
        if (oldPosition != RecyclerView.NO_POSITION && adapter.selectedIndex != oldPosition) {
          // The old row is notified before selectedIndex moves, so both rows rebind; for example,
          // with 2 selected and a tap on row 5, rows 2 and 5 are redrawn.
          adapter.notifyItemChanged(adapter.selectedIndex)
          adapter.selectedIndex = oldPosition
          adapter.notifyItemChanged(adapter.selectedIndex)
          adapter.onClick(rawCategory)
        }
      }
      8 -> {
        val fragment = target as HomeFragment
        val providerName = argument as String
        val dialog = extra as Dialog
        fragment.pendingNotice = providerName
        dialog.dismiss()
      }
      9 -> {
        val fragment = target as HomeFragment
        val selectedStateMap = argument as LinkedHashMap<String, Boolean>
        val dialog = extra as Dialog
        val appPreferences = fragment.preferenceManager
        // An empty map saves nothing, but the notice is still cleared, the dialog closed and
        // loading turned off below.
        if (selectedStateMap.isNotEmpty()) {
          val disabledModels = appPreferences.getDisabledModels().toMutableSet()
          val pendingModels = appPreferences.getPendingModelReviewIds().toMutableSet()
          selectedStateMap.forEach { (modelId, shouldEnable) ->
            val normalizedModelId = AppPreferences.normalizeModelId(modelId)
            // For example, with disabled {a} and the map {a→true, b→false}, the saved set becomes
            // {b}.
            if (shouldEnable) {
              disabledModels.remove(normalizedModelId)
            } else {
              disabledModels.add(normalizedModelId)
            }
            // Every id in the map leaves the pending-review set, whether it was enabled or
            // disabled.
            pendingModels.remove(normalizedModelId)
          }
          appPreferences.saveDisabledModels(disabledModels)
          appPreferences.savePendingModelReviewIds(pendingModels)
        }
        fragment.pendingNotice = null
        dialog.dismiss()
        fragment.viewModel.setLoading(false)
      }
      10 -> {
        val adapter = target as SourceChipAdapter
        val option = extra as HomeTvChipItem
        val previousSelectedSource = argument as String
        // The callback reports whether it handled the option, and only a handled selection can
        // reset the adapter.
        val handled = adapter.onSelect.invoke(option)
        // When handled and the adapter's selectedSource differs from the string passed in,
        // selectedSource is set to that string and every row rebinds.
        if (handled && adapter.selectedSource != previousSelectedSource) {
          adapter.selectedSource = previousSelectedSource
          adapter.notifyDataSetChanged()
        }
      }
      11 -> {
        val onPicked = target as (Int) -> Unit
        val dialog = extra as Dialog
        val hsv = argument as FloatArray
        // HSVToColor builds a fully opaque color from the three hue, saturation and value floats,
        // and the callback gets it before the dialog closes.
        onPicked(Color.HSVToColor(hsv))
        dialog.dismiss()
      }
      else -> {
        val holder = target as SourceToggleViewHolder
        val adapter = extra as OptionListAdapter
        val model = argument as StreamingModel
        val toggle = holder.binding.toggle as SwitchCompat
        // The new state is the inverse of what the switch shows now, and it is applied to the
        // holder before the host callback receives it.
        val newState = !toggle.isChecked
        holder.applyState(newState)
        (adapter.host as (StreamingModel, Boolean) -> Unit).invoke(model, newState)
      }
    }
  }
}

// The names the dialogs above use for the stores' and bindings' members
private fun FavoritesStore.replaceFavorites(videos: ArrayList<FavoriteModel>) = removeFavorites(videos)

/**
 * Casts the binding's q view to SwitchCompat for the toggle branch; the cast throws if q is
 * another view type.
 */
private val b1_2.toggle: SwitchCompat
  get() = q as SwitchCompat
