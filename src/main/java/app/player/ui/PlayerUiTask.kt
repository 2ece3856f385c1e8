/*
 * A Runnable that performs one player UI action, chosen by taskId, so a caller can post that exact
 * action to a view's message queue and have it run after pending layout work. Ids 0 to 13 each map
 * to a single action on the shared PlayerUiController, such as updating titles, toggling panels,
 * moving focus or hiding overlays. Task 2 shows the TV D-pad tutorial and then posts task 11 to
 * focus its OK button. Any other id restyles subtitles. It reads the saved preferences, styles the
 * text overlay and the media3 SubtitleView, rescales ASS rendering, and positions the subtitles
 * against the controls and any letterboxing.
 */
package app.player.ui

import android.graphics.Color
import android.graphics.Typeface
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import com.lordedex.app.R
import kotlin.math.abs
import subtitle.SubtitleOutlineRunnable as SubtitlePositionTask

class PlayerUiTask(val controller: PlayerUiController, val taskId: Int) : Runnable {
    override fun run() {
        when (taskId) {
            // Ids 0 and 3 both refresh the titles.
            0 -> controller.updateTitles()
            1 -> {
                val controller = controller
                val binding = controller.binding
                // lineCount is only meaningful once the text has been laid out, which is why this
                // runs as a posted task. Over three lines, the text is clamped to three and the
                // prompt is shown.
                if (binding.descriptionText.lineCount > 3) {
                    binding.nextPrompt.visibility = View.VISIBLE
                    binding.descriptionText.maxLines = 3
                } else {
                    binding.nextPrompt.visibility = View.GONE
                }
                controller.updateFocusNext()
            }
            2 -> {
                val controller = controller
                val binding = controller.binding
                val isTv = controller.isTv
                // The tutorial appears only on TV and only until the completion flag is set in the
                // video preferences.
                if (isTv && !controller.preferenceManager.videoPrefs.getBoolean("tv_player_dpad_tutorial_completed", false)) {
                    val detailsPanel = binding.dpadTutorial
                    val watchPanel = binding.tvEpisodePanel
                    val infoPanel = binding.tvControlBar
                    val isAnyPanelVisible = (detailsPanel?.visibility == View.VISIBLE) ||
                            binding.errorOverlay.visibility == View.VISIBLE ||
                            infoPanel.visibility == View.VISIBLE ||
                            watchPanel.visibility == View.VISIBLE
                    // The tutorial is not stacked on top of the error overlay, the control bar or
                    // the episode panel, and it needs the tutorial view to exist in this layout.
                    if (!isAnyPanelVisible && detailsPanel != null) {
                        val playerManager = controller.playerManager
                        val player = playerManager.player
                        // Buffering counts as playing, so playback that was still loading is also
                        // resumed after the tutorial, through resumeAfterTutorial.
                        val wasPlaying = player != null && (player.isPlaying() || player.playbackState == androidx.media3.common.Player.STATE_BUFFERING)
                        controller.resumeAfterTutorial = wasPlaying
                        if (wasPlaying && player != null) {
                            player.pause()
                        }
                        // Cancelling first keeps an earlier fade from fighting this one, and the
                        // alpha is reset so the fade-in always starts from transparent.
                        detailsPanel.animate().cancel()
                        detailsPanel.alpha = 0f
                        detailsPanel.visibility = View.VISIBLE
                        detailsPanel.bringToFront()
                        infoPanel.visibility = View.GONE
                        watchPanel.visibility = View.GONE
                        controller.updateEpisodeSelection()
                        val fadeInDuration = 180L
                        detailsPanel.animate().alpha(1f)
                            .setDuration(fadeInDuration)
                            .setInterpolator(DecelerateInterpolator())
                            .start()
                        controller.dpadTutorialPending = true
                        // Focus is requested in a post to the OK button through task 11, so the
                        // request runs after the panel has become visible.
                        binding.btnDpadTutorialOk?.post(PlayerUiTask(controller, 11))
                    }
                }
            }
            3 -> controller.updateTitles()
            4 -> controller.applyResizeMode()
            5 -> controller.startRotation(controller.binding.btnTvAutoNext, true)
            6 -> {
                controller.binding.btnErrorRetry.requestFocus()
                val container = controller.binding.btnErrorRetry
                // The selected state mirrors whether the retry button actually took focus.
                container.isSelected = container.hasFocus()
            }
            7 -> {
                val playerView = controller.binding.playerView
                val isControllerVisible = playerView.isControllerFullyVisible()
                // The top bar is hidden only when the controller is not fully shown, so an open
                // controller keeps it.
                if (!isControllerVisible) {
                    val topBar = playerView.findViewById<View>(R.id.exo_top_bar)
                    topBar?.visibility = View.GONE
                }
                controller.hideAutoplayTitleBar(true)
            }
            8 -> controller.hideSeekOverlays(immediate = false, resetAccumulated = true)
            9 -> {
                val controller = controller
                controller.binding.playerView.hideController()
            }
            10 -> {
                val controller = controller
                val binding = controller.binding
                // While locked, a visible controller is hidden. An unlocked controller is left
                // alone.
                if (controller.isLocked && binding.playerView.isControllerFullyVisible()) {
                    binding.playerView.hideController()
                }
            }
            11 -> {
                controller.binding.btnDpadTutorialOk?.requestFocus()
            }
            12 -> {
                controller.binding.tvControlBar.visibility = View.GONE
            }
            13 -> {
                controller.hideUnlockButton(immediate = false)
            }
            else -> {
                val controller = controller
                val defaultSize = controller.defaultSubtitleHeight
                val playerManager = controller.playerManager
                val isTvMode = controller.isTv
                val binding = controller.binding

                val prefs = controller.activity.getSharedPreferences("video_prefs", 0)

                // 1. Baca tersimpan mentah dari user setting
                val rawSize = prefs.getFloat("sub_size", 56f)
                // The stored default of 56 and any value outside 12 to 100 all fall back to 21sp.
                // For example, a stored 8 and a stored 56 both give 21.
                val sizeSp = if (rawSize == 56f || rawSize < 12f || rawSize > 100f) 21f else rawSize

                // Only the windowed phone layout shrinks the text, by 25% with a floor of 14sp. A
                // size of 21 gives 15.75, and a size of 16 gives 12, which is raised to 14.
                val appliedSize = if (isTvMode || controller.isFullscreen) sizeSp else (sizeSp * 0.75f).coerceIn(14f, 100f)

                // Scale ASS naik 1.1x
                val assScaleBase = if (isTvMode || controller.isFullscreen) sizeSp else (sizeSp * 1.1f).coerceIn(16f, 100f)

                // The ASS scale is relative to 21sp. Windowed phone at 21: 23.1 / 21 = 1.1, times
                // 0.95 = 1.045, times 0.75 ≈ 0.784. TV at 21: 1.0 × 0.75 = 0.75. Fullscreen phone:
                // 1.0 × 0.95 × 0.75 = 0.7125.
                val rawScaleFactor = assScaleBase / 21f
                val multipliedScale = if (isTvMode) rawScaleFactor else (rawScaleFactor * 0.95f)
                val assScaleFactor = (multipliedScale * 0.75f).coerceIn(0.35f, 3.0f)

                val bgMode = prefs.getInt("sub_bg", 3)
                val isBold = prefs.getBoolean("sub_bold", true)
                val subtitleHeightValue = controller.normalizeSubtitleHeight(prefs.getFloat("sub_height", defaultSize))
                val strokeLevel = prefs.getInt("sub_outline_size", 3)

                // 2. Jalur "Render Digital" vs "Legacy UI" untuk subtitle
                val subtitleText = binding.subtitleOverlay
                val playerView = binding.playerView
                // Subtitles are treated as ASS when the controller flags them as complex or the
                // player reports an ASS track. The media3 style below is then skipped.
                val isAssSelected = controller.subtitlesComplex || playerManager.hasAssSubtitleTrack()

                // Settingan visual text (Font, Bold, Color)
                subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, appliedSize)
                subtitleText.setTypeface(if (isBold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT)

                val colorValue = prefs.getInt("sub_color", -1)
                subtitleText.setTextColor(colorValue)

                // Control skala ASS
                val finalSafeScale = assScaleFactor.coerceIn(0.35f, 3.0f)
                // Changes smaller than 0.01 are ignored, so the overlay is not redrawn when the
                // scale has not really moved.
                if (abs(finalSafeScale - playerManager.subtitleScale) >= 0.01f) {
                    playerManager.subtitleScale = finalSafeScale
                    val assOverlay = playerManager.findAssOverlayView()
                    // Posts an e_2 runnable with code 25 and the player manager to the ASS overlay
                    // view, if that view exists.
                    assOverlay?.post(androidx.media3.exoplayer.offline.e_2(
                        assOverlay,
                        25,
                        playerManager
                    ))
                    Log.d("VideoPlayerManager", "Applied ASS subtitle scale=$finalSafeScale via overlay canvas")
                }
                Log.d("PlayerUiController", "Applying style: rawSize=$sizeSp, appliedSize=$appliedSize, assAppliedSize=$assScaleBase, assScaleFactor=$assScaleFactor, color=$colorValue, bgMode=$bgMode, height=$subtitleHeightValue, isTvMode=$isTvMode, isFullscreen=${controller.isFullscreen}, isAssSelected=$isAssSelected")

                val subtitleView = playerView.subtitleView
                if (subtitleView != null) {
                    if (!isAssSelected) {
                        // Subtitle non-ASS: pakai style dari pengaturan user
                        val typeface = if (isBold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                        // This maps to CaptionStyleCompat edge types: mode 2 gives a drop shadow
                        // (2), mode 3 gives an outline (1), and anything else gives no edge (0).
                        val edgeType = when (bgMode) {
                            2 -> 2
                            3 -> 1
                            else -> 0
                        }
                        // The window colour is transparent. The text background is opaque black
                        // only in mode 1, and the edge colour is opaque black.
                        val style = CaptionStyleCompat(
                            colorValue,
                            if (bgMode == 1) -16777216 else Color.TRANSPARENT,
                            Color.TRANSPARENT,
                            edgeType,
                            -16777216,
                            typeface
                        )
                        // Embedded styles and font sizes are turned off so the user's style and
                        // fixed text size take effect instead of the cue's own.
                        subtitleView.setApplyEmbeddedStyles(false)
                        subtitleView.setApplyEmbeddedFontSizes(false)
                        subtitleView.setStyle(style)
                        subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, appliedSize)
                        subtitleView.setBottomPaddingFraction(defaultSize)
                        // In outline mode, the outline width, derived from the stroke level, is
                        // handed to a runnable posted to the SubtitleView.
                        if (bgMode == 3) {
                            val sizeDp = controller.outlineSizePx(strokeLevel)
                            subtitleView.post(SubtitlePositionTask(controller, subtitleView, sizeDp))
                        }
                    }
                }

                val playerWidth = playerView.width
                val measuredHeight = playerView.height
                // This is skipped until the player view has been measured, because both dimensions
                // are still 0 before the first layout.
                if (measuredHeight > 0 && playerWidth > 0) {
                    // The subtitle height is a fraction of the view height. For example, 0.1 of
                    // 1080px gives a band of 108px.
                    val controlsHeight = (subtitleHeightValue * measuredHeight).toInt()
                    val currentResizeMode = playerView.resizeMode
                    var contentTop = 0
                    var apExtra = 0
                    val surfaceView = playerView.videoSurfaceView
                    val surfaceHeight = if (surfaceView != null) surfaceView.height else 0
                    if (currentResizeMode == AspectRatioFrameLayout.RESIZE_MODE_FIT) {
                        // In FIT mode a shorter surface means letterboxing. A 608px surface in a
                        // 1080px view gives a top offset of (1080 - 608) / 2 = 236.
                        if (surfaceHeight in 1 until measuredHeight) {
                            contentTop = (measuredHeight - surfaceHeight) / 2
                        } else {
                            // When the surface height is unusable, the offset is derived from the
                            // video format, with the pixel aspect ratio applied. It is only set
                            // when the video is wider than the view. For example, 1920x1080 in a
                            // 1000x1000 view gives expectedH ≈ 562.5 and a top offset of 218.
                            val p = playerManager.player
                            val videoFormat = p?.videoFormat
                            if (videoFormat != null && videoFormat.width > 0 && videoFormat.height > 0) {
                                val ar = if (videoFormat.pixelWidthHeightRatio > 0f) videoFormat.width * videoFormat.pixelWidthHeightRatio else videoFormat.width.toFloat()
                                val vhh = videoFormat.height.toFloat()
                                val curAr = ar / vhh
                                val targetAr = playerWidth.toFloat() / measuredHeight.toFloat()
                                if (curAr > targetAr) {
                                    val expectedH = playerWidth.toFloat() / curAr
                                    contentTop = ((measuredHeight - expectedH) / 2.0f).toInt()
                                }
                            }
                        }
                    }
                    // The bottom margin is the subtitle band plus the letterbox offset, which
                    // keeps the text above the bottom edge of the picture.
                    apExtra = controlsHeight + contentTop
                    val params = subtitleText.layoutParams as ConstraintLayout.LayoutParams
                    // LayoutParams are reassigned only when the margin changes, which avoids a
                    // relayout on every run.
                    if (params.bottomMargin != apExtra) {
                        params.bottomMargin = apExtra
                        subtitleText.layoutParams = params
                    }
                }

                subtitleText.translationY = 0f

                // Every decoration is cleared before the chosen mode is applied, so switching
                // modes never leaves an old background, shadow or outline behind.
                subtitleText.background = null
                subtitleText.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
                subtitleText.setOutlineWidth(0f)

                // Mode 1 uses a black background, mode 2 a shadow offset by 2px, and mode 3 an
                // outline sized from the stroke level. Other modes get a level-1 outline on TV
                // only.
                when (bgMode) {
                    1 -> subtitleText.setBackgroundColor(-16777216)
                    2 -> subtitleText.setShadowLayer(4f, 2f, 2f, -16777216)
                    3 -> subtitleText.setOutlineWidth(controller.outlineSizePx(strokeLevel))
                    else -> {
                        if (isTvMode) {
                            subtitleText.setOutlineWidth(controller.outlineSizePx(1))
                        }
                    }
                }


                val subView = playerView.subtitleView
                if (subView != null) {
                    val currentOffset = controller.computeSubtitleOffset()
                    val controlsVisible = playerView.isControllerFullyVisible()
                    val isDpadStyle = isTvMode
                    // Subtitles are lifted only on TV, with the controller fully visible, and when
                    // they are not complex.
                    val shouldOffset = controlsVisible && isDpadStyle && !controller.subtitlesComplex
                    val bottomBar = if (shouldOffset) playerView.findViewById<View>(R.id.exo_bottom_bar) else null
                    if (bottomBar != null && bottomBar.visibility == View.VISIBLE) {
                        val barHeight = bottomBar.height.toFloat()
                        val padding = 20f
                        // The lift is the bar height plus 20px, added to the computed offset. With
                        // an offset of 0 and a 120px bar, translationY becomes -140.
                        subView.translationY = currentOffset + (-(barHeight + padding))
                    } else {
                        subView.translationY = currentOffset
                    }
                }
            }
        }
    }
}
