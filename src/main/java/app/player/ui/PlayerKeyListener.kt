/*
 * Key listener for player controls whose behaviour depends on kind. Every kind except 3 restarts
 * the TV control bar's auto-hide timer on each key press, so the bar stays up while the user
 * navigates. Kind 1 also moves focus into the episode panel on D-pad down. Kind 3 handles D-pad
 * focus on the error overlay, and any kind above 3 drives seeking. Returning false lets the key go
 * on to other handlers and default focus search.
 */
package app.player.ui

import android.view.KeyEvent
import android.view.View

class PlayerKeyListener(
    val controller: PlayerUiController,
    val kind: Int,
) : View.OnKeyListener {

    override fun onKey(view: View?, keyCode: Int, event: KeyEvent): Boolean {
        when (kind) {
            0, 2 -> {
                val binding = controller.binding
                if (event.action == KeyEvent.ACTION_DOWN) {
                    // Removing before re-posting keeps a single pending hide; without it each
                    // press would queue another runnable and the bar would hide at the earliest
                    // one's time.
                    binding.tvControlBar.removeCallbacks(controller.tvControlsHideRunnable)
                    binding.tvControlBar.postDelayed(
                        controller.tvControlsHideRunnable,
                        controller.tvControlsHideDelayMs,
                    )
                }
                return false
            }
            1 -> {
                val binding = controller.binding
                if (event.action == KeyEvent.ACTION_DOWN) {
                    binding.tvControlBar.removeCallbacks(controller.tvControlsHideRunnable)
                    binding.tvControlBar.postDelayed(
                        controller.tvControlsHideRunnable,
                        controller.tvControlsHideDelayMs,
                    )
                }
                // Consumed only while the episode panel is visible; otherwise the key falls
                // through to normal focus handling.
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN && binding.tvEpisodePanel.visibility == View.VISIBLE) {
                    controller.focusCurrentEpisode()
                    return true
                }
                return false
            }
            3 -> {
                if (event.action != KeyEvent.ACTION_DOWN) return false
                val binding = controller.binding
                // Keys pass through unless the error overlay is shown. In this branch view is
                // assumed non-null. Up and down keep focus on this view, the open-player button,
                // and left or right ask the controller to move focus one step that way.
                if (binding.errorOverlay.visibility != View.VISIBLE) return false
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                        val openPlayerButton = view!!
                        openPlayerButton.requestFocus()
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        controller.moveFocus(view!!, -1)
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        controller.moveFocus(view!!, 1)
                        return true
                    }
                }
                return false
            }
            else -> {
                val binding = controller.binding
                if (event.action == KeyEvent.ACTION_DOWN) {
                    // The step is read once per press, so left and right use the same value.
                    val seekStep = controller.seekStepMs
                    binding.tvControlBar.removeCallbacks(controller.tvControlsHideRunnable)
                    binding.tvControlBar.postDelayed(
                        controller.tvControlsHideRunnable,
                        controller.tvControlsHideDelayMs,
                    )
                    when (keyCode) {
                        KeyEvent.KEYCODE_BACK -> {
                            // Back is swallowed while a seek target is pending. On TV it cancels
                            // the pending seek by clearing target and base, hiding the overlays
                            // with the accumulated offset reset, and refreshing progress. Off TV
                            // the key is still consumed but nothing is cancelled.
                            if (controller.seekTargetMs != null) {
                                if (controller.isTv) {
                                    controller.seekTargetMs = null
                                    controller.seekBaseMs = null
                                    controller.hideSeekOverlays(immediate = true, resetAccumulated = true)
                                    controller.updateTvProgress()
                                }
                                return true
                            }
                            return false
                        }
                        // Center or Enter commits the accumulated seek.
                        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                            controller.applySeekTotal()
                            return true
                        }
                        KeyEvent.KEYCODE_DPAD_LEFT -> {
                            // With a 10000 ms step, each left press requests a further 10 s back
                            // and each right press 10 s forward.
                            controller.seekRelative(-seekStep)
                            return true
                        }
                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            controller.seekRelative(seekStep)
                            return true
                        }
                    }
                    return false
                }
                // Key-up events are never consumed.
                return false
            }
        }
    }
}
