/*
 * Turns drags on the fullscreen player into volume, brightness and seek changes, and ends a speed
 * boost on release. On a down event it records the touch point and the starting volume,
 * brightness, position and playback speed. The first move past touchSlop then fixes one mode: 1
 * for volume, 2 for brightness or 3 for seek. Later moves recompute the value from those starting
 * figures. Release or cancel ends the active mode, fades its label and, for seek, performs the
 * seek. Every event also goes to the GestureDetector, whose result is returned when no gesture
 * claims the event; on TV only the release handling runs.
 */
package app.player.ui

import android.provider.Settings
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Touch state lives in the Ref cells passed in, so values set on a down event are read by later
 * events and by any other code holding the same cells.
 */
class PlayerGestureTouchListener(
    private val detector: GestureDetector,
    private val player: PlayerUiController,
    private val tapHandled: Ref.BooleanRef,
    private val downX: Ref.FloatRef,
    private val downY: Ref.FloatRef,
    private val startVolume: Ref.IntRef,
    private val startBrightness: Ref.FloatRef,
    private val startPosition: Ref.LongRef,
    private val seekPosition: Ref.LongRef,
    private val gestureMode: Ref.IntRef,
    private val volumeActive: Ref.BooleanRef,
    private val brightnessActive: Ref.BooleanRef,
    private val seekActive: Ref.BooleanRef,
    private val brightnessOverride: Ref.FloatRef,
    private val touchSlop: Float,
    private val seekLabel: TextView,
    private val volumeLabel: TextView,
    private val brightnessLabel: TextView,
    private val fastLabel: TextView,
) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val activity = player.activity
        // The detector is fed before any early return, so it sees every event of the stream.
        val isFullTouchConsumed: Boolean = detector.onTouchEvent(event)
        val isTv = player.isTv
        val minBrightness = player.brightnessStep
        val audioManager = player.audioManager
        val playerManager = player.playerManager
        val binding = player.binding
        if (!isTv) {
            // Gestures start only in fullscreen with no episode panel, no lock and the controller
            // not fully shown; the release handling below does not check this flag.
            val gesturesEnabled = player.isFullscreen && !player.episodePanelVisible && !player.isLocked && !binding.playerView.isControllerFullyVisible
            when (event.actionMasked) {
                0 -> {
                    tapHandled.element = false
                    downX.element = event.x
                    downY.element = event.y
                    // Without an audio manager the start volume is 0.
                    startVolume.element = audioManager?.getStreamVolume(3) ?: 0
                    val savedBrightness = player.savedBrightness
                    var screenBrightness: Float
                    if (savedBrightness != null) {
                        screenBrightness = savedBrightness.toFloat()
                    } else {
                        screenBrightness = activity.window.attributes.screenBrightness
                        // An unset window brightness falls back to the system setting
                        if (!(0.0f <= screenBrightness) || !(screenBrightness <= 1.0f)) {
                            screenBrightness = try {
                                // The system setting runs 0–255, so 128 maps to about 0.5; any
                                // exception gives 0.5.
                                Settings.System.getInt(activity.getContentResolver(), "screen_brightness") / 255.0f
                            } catch (e: Exception) {
                                0.5f
                            }
                        }
                    }
                    startBrightness.element = screenBrightness
                    // Both the start and the pending seek position begin at the current position,
                    // or 0 with no player.
                    val playerPosition: Long = playerManager.player?.currentPosition ?: 0L
                    startPosition.element = playerPosition
                    seekPosition.element = playerPosition
                    gestureMode.element = 0
                    volumeActive.element = false
                    brightnessActive.element = false
                    seekActive.element = false
                    val playerEngineHolder = playerManager.player
                    val playbackSpeedInfo = playerEngineHolder?.playbackParameters
                    // brightnessOverride holds the playback speed at touch-down, or 1.0 without a
                    // player or parameters, and is restored when a speed boost ends on release.
                    brightnessOverride.element = if (playerEngineHolder != null && playbackSpeedInfo != null) playbackSpeedInfo.speed else 1.0f
                }
                1 -> {}
                2 -> {
                    val deltaX = event.x - downX.element
                    val deltaY = event.y - downY.element
                    val absX = kotlin.math.abs(deltaX)
                    val absY = kotlin.math.abs(deltaY)
                    // While a speed boost is active, every move is consumed and no gesture starts.
                    if (player.isSpeedBoostActive) {
                        return true
                    }
                    if (gesturesEnabled) {
                        val playerEngine = playerManager.player
                        if (gestureMode.element == 0) {
                            // The mode is chosen once per touch. Horizontal wins when absX ≥
                            // 0.95·absY, and vertical needs absY > 1.15·absX. For example, dx 30
                            // and dy 40 give 30 < 38 and 40 > 34.5, so the drag is vertical.
                            if (absX > touchSlop && absX >= absY * 0.95f) {
                                // Seek needs a positive duration; otherwise the mode stays 0 and
                                // the next move is tested again.
                                if ((playerEngine?.duration ?: 0L) > 0) {
                                    gestureMode.element = 3
                                    seekActive.element = true
                                    seekLabel.setVisibility(0)
                                    seekLabel.setAlpha(1.0f)
                                }
                            } else if (absY > touchSlop && absY > absX * 1.15f) {
                                // The right 45% of the view controls volume and the left 45%
                                // brightness; a vertical drag that starts in the middle tenth
                                // starts nothing.
                                if (downX.element >= binding.playerView.width * 0.55f) {
                                    gestureMode.element = 1
                                    volumeActive.element = true
                                    volumeLabel.setVisibility(0)
                                    volumeLabel.setAlpha(1.0f)
                                } else if (downX.element <= binding.playerView.width * 0.45f) {
                                    gestureMode.element = 2
                                    brightnessActive.element = true
                                    brightnessLabel.setVisibility(0)
                                    brightnessLabel.setAlpha(1.0f)
                                }
                            }
                        }
                        if (gestureMode.element == 1 && volumeActive.element) {
                            val streamMaxVolume = if (audioManager != null) audioManager.getStreamMaxVolume(3) else 0
                            if (streamMaxVolume > 0) {
                                val volumeFraction = (downY.element - event.y) / binding.playerView.height
                                // The value is computed from the start volume on every move, so
                                // reversing the drag undoes it. Example: max 15, start 5, drag up
                                // half the height: 0.5·15·1.4 = 10.5 → 10, and 5 + 10 gives 15.
                                val clampedVolume = (startVolume.element + (volumeFraction * streamMaxVolume * 1.4f).toInt()).coerceIn(0, streamMaxVolume)
                                audioManager?.setStreamVolume(3, clampedVolume, 0)
                                // Integer percent, so 7 of 15 shows 46%.
                                volumeLabel.text = "Volume " + ((clampedVolume * 100) / streamMaxVolume) + "%"
                                return true
                            }
                        }
                        if (gestureMode.element == 2 && brightnessActive.element) {
                            // A full-height drag changes brightness by 1.15. For example, start
                            // 0.4 and drag up 25%: 0.4 + 0.2875 = 0.6875, shown as 68%.
                            val clampedBrightness = (startBrightness.element + (((downY.element - event.y) / binding.playerView.height) * 1.15f)).coerceIn(minBrightness, 1.0f)
                            val finalBrightness = clampedBrightness.coerceIn(minBrightness, 1.0f)
                            val currentSystemBrightness = try {
                                Settings.System.getInt(activity.getContentResolver(), "screen_brightness") / 255.0f
                            } catch (e: Exception) {
                                0.5f
                            }
                            // When the result lies within one brightnessStep of the system
                            // setting, savedBrightness is set to null instead of the value.
                            player.savedBrightness = if (kotlin.math.abs(finalBrightness - currentSystemBrightness) <= player.brightnessStep) null else finalBrightness
                            player.applyBrightness()
                            // At the floor the label shows 0% rather than the floor's own
                            // percentage.
                            brightnessLabel.text = "Kecerahan " + (if (clampedBrightness <= minBrightness) 0 else (clampedBrightness * 100).toInt()) + "%"
                            return true
                        }
                        if (gestureMode.element == 3 && seekActive.element) {
                            val duration: Long = playerEngine?.duration ?: 0L
                            if (duration > 0) {
                                val seekFraction = deltaX / binding.playerView.width
                                // Seek span is half the duration, kept between 90 s and 15 min
                                val fullDurationFactor = (duration / 2).let {
                                    if (it > 900000L) 900000L else it
                                }.let {
                                    if (it < 90000) 90000L else it
                                }
                                // Example: for a 40-minute video, half the duration is 1,200,000
                                // ms, which is capped to 900,000. A swipe of 20% of the width to
                                // the right then adds 180,000 ms, three minutes.
                                val clampedPos = (startPosition.element + (seekFraction * fullDurationFactor).toLong()).coerceIn(0L, duration)
                                // Only the pending position is stored here; the player seeks on
                                // release.
                                seekPosition.element = clampedPos
                                val sign = if (clampedPos >= startPosition.element) ">>" else "<<"
                                seekLabel.setText("$sign ${PlayerUiController.formatTime(seekPosition.element)} / ${PlayerUiController.formatTime(duration)}")
                                return true
                            }
                        }
                    }
                }
            }
        }
        // Release and cancel are handled even on TV and with gestures disabled. Only the first
        // matching state is cleared, in this order.
        if (event.action == 1 || event.action == 3) {
            if (player.isSpeedBoostActive) {
                player.isSpeedBoostActive = false
                // Restores the speed captured at touch-down.
                playerManager.setPlaybackSpeed(brightnessOverride.element)
                fastLabel.setVisibility(8)
                return true
            } else if (volumeActive.element) {
                gestureMode.element = 0
                volumeActive.element = false
                volumeLabel.animate().cancel()
                volumeLabel.animate().alpha(0.0f).setDuration(180L).withEndAction(HideViewRunnable(volumeLabel, 0)).start()
                return true
            } else if (brightnessActive.element) {
                gestureMode.element = 0
                brightnessActive.element = false
                brightnessLabel.animate().cancel()
                brightnessLabel.animate().alpha(0.0f).setDuration(180L).withEndAction(HideViewRunnable(brightnessLabel, 1)).start()
                return true
            } else if (seekActive.element) {
                gestureMode.element = 0
                seekActive.element = false
                // The only actual seek, to the last position computed during the drag.
                playerManager.player?.seekTo(seekPosition.element)
                seekLabel.animate().cancel()
                seekLabel.animate().alpha(0.0f).setDuration(180L).withEndAction(HideViewRunnable(seekLabel, 2)).start()
                return true
            }
        }
        // Events that no gesture claimed return the detector's answer.
        return isFullTouchConsumed
    }
}
