/*
 * Runs one of several player actions on invoke, chosen by kind, inside the activity's scope. Kinds
 * 0, 1, 3, 4, 6 and 8 act through the activity or its UI controller and return Unit. Kinds 2, 5
 * and 7 return a value: dialogEntryInfos, a new HistoryStore or a new FavoritesStore. Any other
 * kind returns a new AppPreferences.
 */
package app.player.ui

import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import com.lordedex.app.R
import app.download.FavoritesStore
import app.download.HistoryStore
import app.playback.AppPreferences
import com.lordedex.app.ui.player.PlayerActivity

/**
 * Zero-arg actions that delegate back to the player activity, selected by [kind].
 */
class PlayerActionFactory(
    val activity: PlayerActivity,
    val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        return with (activity) {
        when (kind) {
            0 -> {
                uiController.scheduleControlsHide()
                Unit
            }
            // Opens the subtitle sync overlay; when the layout has no such overlay, nothing
            // changes and Unit is still returned.
            1 -> {
                val syncRunnable = uiController.subtitleSyncTicker
                val isTvMode = uiController.isTv
                val binding = uiController.binding
                val overlay = binding.root.findViewById<LinearLayout>(R.id.layout_subtitle_sync_overlay)
                if (overlay != null) {
                    // Cancels the pending TV controls hide and hides the player controller before
                    // the overlay is shown.
                    binding.tvControlBar.removeCallbacks(uiController.tvControlsHideRunnable)
                    binding.playerView.hideController()
                    
                    if (isTvMode) {
                        binding.tvControlBar.visibility = View.GONE
                    }
                    // The current sync value becomes the base, and the label shows it before the
                    // overlay appears.
                    uiController.subtitleSyncBase = uiController.subtitleSyncValue
                    uiController.updateSyncLabel(uiController.subtitleSyncBase)
                    uiController.subtitleSyncVisible = true
                    overlay.visibility = View.VISIBLE
                    // Alpha starts at 0 so the animation below fades the overlay in to 1 over 160
                    // ms.
                    overlay.alpha = 0f
                    overlay.bringToFront()
                    
                    if (uiController.isSubtitleSyncActive()) {
                        // Removing the ticker before posting it leaves a single pending copy in
                        // the view's queue.
                        binding.playerView.removeCallbacks(syncRunnable)
                        uiController.updateSubtitleCue()
                        binding.playerView.post(syncRunnable)
                    }
                    overlay.animate()
                        .alpha(1f)
                        .setDuration(160)
                        .setInterpolator(DecelerateInterpolator())
                        .start()
                    
                    if (isTvMode) {
                        binding.root.findViewById<View>(R.id.btn_subtitle_sync_overlay_forward_small)?.requestFocus()
                    }
                }
                Unit
            }
            2 -> dialogEntryInfos

            3 -> {
                // Offset 1 finds the next episode and -1 the previous one; with none, nothing
                // happens. Progress is saved before applyPendingTarget switches the target.
                val next = getAdjacentEpisode(1)
                if (next != null) {
                    saveProgress()
                    applyPendingTarget(next)
                }
                Unit
            }
            4 -> {
                val prev = getAdjacentEpisode(-1)
                if (prev != null) {
                    saveProgress()
                    applyPendingTarget(prev)
                }
                Unit
            }
            5 -> HistoryStore(this)
            6 -> {
                downloadCurrentEpisode()
                Unit
            }
            7 -> FavoritesStore(this)
            8 -> {
                downloadCurrentEpisode()
                Unit
            }
            else -> AppPreferences(this)
        }
        }
    }
}
