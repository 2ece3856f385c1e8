/*
 * Runs delayed or chained UI steps on PlayerActivity, choosing one by the action code given at
 * construction. Action 0 fades the title out over 160 ms and then queues action 1 to hide it.
 * Actions 4 to 6 all hide the player controller. Codes not listed refresh the visibility of the
 * controls and schedule a status refresh.
 */
package app.player.ui

import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.core.view.isVisible
import com.lordedex.app.R
import com.lordedex.app.ui.player.PlayerActivity

class UiDelayedAction(private val activity: PlayerActivity, private val action: Int) : Runnable {
    override fun run() {
        when (action) {
            0 -> activity.titleView?.animate()
                ?.alpha(0f)
                ?.setDuration(160L)
                ?.withEndAction(UiDelayedAction(activity, 1))
                ?.start()
            1 -> activity.titleView?.isVisible = false
            2 -> {
                val uiController = activity.uiController
                val isTv = uiController.isTv
                val b = uiController.binding
                val hideRunnable = uiController.controlsAutoHideRunnable

                // The top bar is shown only off TV and only when there is title text.
                // controlsAutoHideRunnable is removed first, so an earlier hide that is still
                // pending cannot cut the new showing short.
                if (!isTv && !uiController.titleText.isBlank()) {

                    val playerView = b.playerView

                    playerView.removeCallbacks(hideRunnable)

                    uiController.updateTitles()

                    val customTopBar = if (!isTv) {
                        b.root.findViewById<View>(R.id.player_autoplay_title_bar)
                    } else {
                        null
                    }

                    // Any running animation on the custom bar is cancelled before it fades in from
                    // alpha 0. Without the custom bar, exo_top_bar is shown at once. Either way
                    // the hide runnable is posted again for 2.4 s, and if neither view exists no
                    // hide is scheduled.
                    if (customTopBar != null) {
                        customTopBar.animate().cancel()
                        customTopBar.alpha = 0f
                        customTopBar.isVisible = true
                        customTopBar.animate()
                            .alpha(1f)
                            .setDuration(180L)
                            .setInterpolator(DecelerateInterpolator())
                            .start()

                        playerView.postDelayed(hideRunnable, 2_400L)
                    } else {
                        val exoTopBar = playerView.findViewById<View>(R.id.exo_top_bar)
                        if (exoTopBar != null) {
                            exoTopBar.alpha = 1f
                            exoTopBar.isVisible = true
                            playerView.postDelayed(hideRunnable, 2_400L)
                        }
                    }
                }
            }
            3 -> {
                if (!activity.isFinishing && !activity.isDestroyed) activity.applyPendingAction()
            }
            4, 5, 6 -> activity.binding.playerView.hideController()
            else -> {
                activity.uiController.updateControlsVisibility()
                activity.uiController.scheduleStatusRefresh()
            }
        }
    }
}
