/*
 * Turns gestures on the player surface into actions: a double tap seeks back or forward, a long
 * press boosts speed to 2x, and a single tap toggles the controller or the unlock button. All
 * mutable state sits in Ref holders passed in, so writes here to tap side, tap time, seek amount
 * and previous speed are seen by the code that created them. suppressNextTap, set by a long press,
 * makes the next tap callback return without acting, and onDown clears it at the start of every
 * new press.
 */
package app.player.ui

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlin.math.max
import kotlin.math.min

/**
 * Tap, double-tap and long-press handling on the player surface.
 */
class PlayerGestureListener(
    val suppressNextTap: Ref.BooleanRef,
    val controller: PlayerUiController,
    val gestureMode: Ref.IntRef,
    val isSeekGesture: Ref.BooleanRef,
    val isVolumeGesture: Ref.BooleanRef,
    val isBrightnessGesture: Ref.BooleanRef,
    val previousSpeed: Ref.FloatRef,
    val speedIndicator: TextView,
    val lastTapSide: Ref.IntRef,
    val lastTapTime: Ref.LongRef,
    val seekAmount: Ref.LongRef,
    val rewindIndicator: TextView,
    val forwardIndicator: TextView,
    val hideIndicatorTask: Ref.ObjectRef<Job?>,
) : GestureDetector.SimpleOnGestureListener() {

    override fun onDoubleTap(e: MotionEvent): Boolean {
        val binding = controller.binding
        if (suppressNextTap.element) {
            suppressNextTap.element = false
            return true
        }
        if (controller.isLocked) {
            return true
        }
        // With no player the event is not consumed.
        val player = controller.playerManager.player ?: return false
        val width = binding.playerView.width
        val now = System.currentTimeMillis()
        // 1 = left half (rewind), 2 = right half (forward)
        val side = if (e.x < width / 2) 1 else 2
        // Repeated taps on the same side within a second add up the seek amount.
        if (side == lastTapSide.element && now - lastTapTime.element < 1000L) {
            // Example: two right-side taps 600 ms apart set this to 10000 and then 20000. Each tap
            // still seeks only 10000 ms; the sum is only shown on the indicator.
            seekAmount.element += 10000L
        } else {
            seekAmount.element = 10000L
        }
        lastTapTime.element = now
        lastTapSide.element = side
        binding.playerView.hideController()
        if (side == 1) {
            // Clamped at zero, so rewinding from 4000 ms lands on 0.
            player.seekTo(max(0L, player.currentPosition - 10000L))
            PlayerUiController.showDoubleTapSeek(
                hideIndicatorTask, rewindIndicator, forwardIndicator, controller, seekAmount,
                lastTapSide, rewindIndicator, seekAmount.element,
            )
            return true
        }
        // A negative duration is treated as unknown and left unclamped; otherwise the seek stops
        // at the duration.
        player.seekTo(if (player.duration < 0L) player.currentPosition + 10000L else min(player.duration, player.currentPosition + 10000L))
        PlayerUiController.showDoubleTapSeek(
            hideIndicatorTask, rewindIndicator, forwardIndicator, controller, seekAmount,
            lastTapSide, forwardIndicator, seekAmount.element,
        )
        return true
    }

    override fun onDown(e: MotionEvent): Boolean {
        suppressNextTap.element = false
        return true
    }

    override fun onLongPress(e: MotionEvent) {
        val playerManager = controller.playerManager
        // The boost starts only when unlocked, with gestureMode at 0 and no seek, volume or
        // brightness swipe in progress.
        if (!controller.isLocked && gestureMode.element == 0 && !isSeekGesture.element &&
            !isVolumeGesture.element && !isBrightnessGesture.element
        ) {
            val player = playerManager.player
            // The isSpeedBoostActive check stops a second long press from overwriting
            // previousSpeed with 2.0.
            if (player != null && player.isPlaying && !controller.isSpeedBoostActive) {
                // The speed before the boost is kept in the shared ref.
                previousSpeed.element = player.playbackParameters.speed
                controller.isSpeedBoostActive = true
                suppressNextTap.element = true
                playerManager.setPlaybackSpeed(2.0f)
                speedIndicator.visibility = View.VISIBLE
                controller.binding.playerView.hideController()
            }
        }
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        val binding = controller.binding
        if (suppressNextTap.element) {
            suppressNextTap.element = false
            return true
        }
        // While locked, a tap only toggles the unlock button; the controller is never shown.
        if (controller.isLocked) {
            if (controller.unlockButtonVisible) {
                controller.hideUnlockButton(false)
                return true
            }
            controller.showUnlockButton()
            return true
        }
        // When unlocked, taps toggle the controller between fully visible and hidden.
        if (binding.playerView.isControllerFullyVisible) {
            binding.playerView.hideController()
            return true
        }
        binding.playerView.showController()
        return true
    }
}
