/*
 * Runs the player screen's UI around a Media3 PlayerView: it builds extra toolbar buttons and
 * gesture overlays, tracks fullscreen, lock and episode-panel state, places and draws subtitles,
 * and keeps D-pad focus chains in order on TV. setupControls wires everything and must run before
 * the methods that read episodeAdapter or the buttons it creates. Subtitles take one of two paths:
 * Media3's SubtitleView normally, or a custom HTML overlay drawn from the selected track's own cue
 * list while the sync overlay is open and a 100 ms ticker redraws it. TV seeks collect into
 * seekTargetMs through seekRelative and only reach the player in applySeekTotal. Most mutable
 * fields are shared with small listener and runnable helpers that receive this controller and an
 * integer selector.
 */
package app.player.ui

import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.text.Cue
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import com.lordedex.app.R
import com.lordedex.app.ui.player.PlayerActivity
import com.lordedex.app.ui.widget.OutlineTextView
import app.auth.CallbackAdapter
import app.auth.UrlEncoder
import coil.Coil
import coil.request.ImageRequest
import databinding.ActivityPlayerBinding
import app.ui.favorite.FocusScaleListener as ButtonFocusListener
import app.tv.ui.MultiFocusListener
import app.player2.PlayerListenerAdapter
import app.player2.LiveTextSubtitleTrack
import app.player2.VideoPlayerManager
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.playback.AppPreferences
import subtitle.SubtitleOutlineRunnable
import app.player.ui.PlayerTrackDialogs as PlayerDialogManager
import app.player.ui.EpisodeListAdapter as EpisodeAdapter
import app.player2.LiveTextSubtitleTrack as SubtitleTrack
import app.player.ui.PlayerUiTask as UiRunnable
import app.auth.CallbackAdapter as EpisodeSelectHandler
import app.player.ui.ControlClickListener as PlayPauseClickListener
import app.player2.PlayerListenerAdapter as PlayPauseStateListener
import app.player.ui.PlayerClickListener as PanelClickListener
import app.player.ui.FocusScaleListener as UiFocusListener
import app.player.ui.ButtonHideRunnable as ViewRunnable
import app.player.ui.PlayerKeyListener as UiKeyListener
import app.player.ui.NoOpClickListener as ClickBlocker
import app.player.ui.PlayerUiAction as UiCallback
import app.player.ui.ActionClickListener as CallbackClickListener
import app.tv.ui.MultiFocusListener as TvFocusHandler
import app.player.ui.PlayerGestureTouchListener as PlayerTouchListener
import app.player.ui.ViewVisibilityRunnable as SurfaceScaleRunnable
import app.player.ui.EpisodeListAdapter
import app.player.ui.PlayerUiTask
import app.player.ui.PlayerUiAction
import app.player2.VideoPlayerManager as PlayerManager



// The first commit's names of the player, preference and widget members used here.
private fun VideoPlayerManager.isComplexSubtitleMode(): Boolean = hasAssSubtitleTrack()
/**
 * Gives the companion's toSubtitleMimeType a shorter name; computeSubtitleOffset compares its
 * result with MIME strings to pick subtitle padding.
 */
private fun VideoPlayerManager.Companion.normalizeMimeType(type: String): String = toSubtitleMimeType(type)
/**
 * Exposes the preference store that the manual-rotation flag is read from and the D-pad tutorial
 * flag is written to.
 */
private val AppPreferences.prefs get() = videoPrefs
/**
 * Forwards to setOutlineWidth; on TV both seek indicators get a stroke of 3 dp converted to
 * pixels.
 */
private fun com.lordedex.app.ui.widget.OutlineTextView.applyStrokeRadius(width: Float) = setOutlineWidth(width)
/**
 * Reads and writes the adapter's nextFocusUpId under another name; updateEpisodeSelection stores
 * the episodes button id here, or -1 when that button is not shown.
 */
private var EpisodeListAdapter.activeFocusId: Int
    get() = nextFocusUpId
    set(value) {
        // Writing this changes where D-pad up leads from the items, so the items have to be
        // rebound before the change shows on screen.
        nextFocusUpId = value
    }
/**
 * Every constructor value is held for the controller's whole life. onSubtitleSyncApplied receives
 * the final offset in milliseconds after an applied subtitle sync, through refreshSubtitleCues.
 */
class PlayerUiController(
        @JvmField val activity: PlayerActivity,
        @JvmField val binding: ActivityPlayerBinding,
        @JvmField val playerManager: VideoPlayerManager,
        val dialogManager: PlayerDialogManager,
        val preferenceManager: AppPreferences,
        val onSubtitleSyncApplied: (Int) -> Unit,
        @JvmField val onSubtitleSyncChanged: (Int) -> Unit,
        val onNextEpisode: () -> Unit,
        val onPreviousEpisode: () -> Unit
) {
    /**
     * Brightness the user picked for fullscreen, from 0 to 1; null leaves the system brightness in
     * force, and applyBrightness only applies it on a phone in fullscreen.
     */
    var savedBrightness: Float? = null

    /**
     * Endless spin on the phone autoplay button; it is kept apart from the TV animator so that
     * stopping one never cancels the other.
     */
    var rotationAnimator: ObjectAnimator? = null

    /**
     * Endless spin on the TV autoplay button; startRotation and toggleAutoNext replace or cancel
     * it when tvMode is true.
     */
    var rotationAnimatorTv: ObjectAnimator? = null

    /**
     * Pending TV seek target in ms; null means no seek burst is open. seekRelative sets it and
     * applySeekTotal performs the seek and clears it.
     */
    var seekTargetMs: Long? = null
    /**
     * Player position when the current seek burst began, so the overlay can show the whole jump
     * from that point rather than the last step.
     */
    var seekBaseMs: Long? = null
    /**
     * Direction of the last feedback step; accumulateSeekFeedback only adds to the total while new
     * steps keep this direction.
     */
    var seekDirection: Int = 0 // -1 backward, 1 forward
    /**
     * Running absolute total for the seek feedback combo; it is reset by hideSeekOverlays with
     * resetAccumulated and at the start of each seekRelative burst.
     */
    var seekAccumulatedMs: Long = 0L
    /**
     * elapsedRealtime of the last feedback step; a step more than seekComboWindowMs later starts a
     * new total.
     */
    var seekLastTimeMs: Long = 0L

    /**
     * hideDpadTutorial always clears this flag, whichever way the tutorial is dismissed.
     */
    var dpadTutorialPending: Boolean = false

    /**
     * When true, closing the tutorial with resumePlayback calls play(); hideDpadTutorial always
     * resets it to false afterwards.
     */
    var resumeAfterTutorial: Boolean = false

    /**
     * Created in setupControls. updateEpisodeSelection checks isInitialized, but
     * focusCurrentEpisode does not, so it must not run before setup.
     */
    lateinit var episodeAdapter: EpisodeAdapter

    /**
     * This and the next five fields stay null until setupControls builds them; on TV qualityLabel
     * and autoPlayButton point at the layout's TV views instead.
     */
    var qualityLabel: TextView? = null
    var serverButton: ImageButton? = null
    var autoPlayButton: ImageButton? = null
    var audioTrackButton: ImageButton? = null
    var aspectRatioButton: ImageButton? = null
    var rotateButton: View? = null

    /**
     * True while the phone side panel holds the episode list; hideEpisodePanel returns at once
     * when this is false, and the episode shortcut stays hidden while it is true.
     */
    @JvmField var episodePanelVisible = false

    /**
     * Changed only through setLocked, which refuses on TV and refuses to lock outside fullscreen.
     */
    @JvmField var isLocked = false

    /**
     * Mirrors whether the unlock button is meant to be shown; the show and hide methods set it
     * before their animations start.
     */
    @JvmField var unlockButtonVisible = false

    /**
     * Group that the episode list goes back to when the side panel closes; when null,
     * hideEpisodePanel leaves the list where it is.
     */
    @JvmField var controlsGroup: ViewGroup? = null

    /** Index of the episode list in controlsGroup while the list is shown in the side panel. */
    @JvmField var tagRowIndex = -1

    @JvmField var descriptionExpanded = false

    /**
     * Written by setFullscreen; it gates locking, hiding of the system bars, the saved brightness
     * and the error overlay constraints.
     */
    @JvmField var isFullscreen = false

    var isDragging: Boolean = false

    /** Set while a long press plays at 2x; the release restores the speed. */
    var isSpeedBoostActive = false

    var isFinishing: Boolean = false

    /**
     * Index read by applyResizeMode: 0 fit, 1 and 2 fill plus a posted surface adjustment, 3 zoom,
     * 4 fill, 5 fixed width, 6 fixed height; any other value leaves the view's mode as it is.
     */
    var resizeMode: Int = 0

    /**
     * Read once from the uiMode type bits when the controller is built; nearly every method
     * branches on it.
     */
    @JvmField val isTv =
        (activity.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
            Configuration.UI_MODE_TYPE_TELEVISION

    /**
     * Vertical shift in pixels that fitVideoToFrame gives the video surface; the subtitle layers
     * copy it so text moves with the picture, and resetVideoTransform sets it back to 0.
     */
    @JvmField
    var subtitleOffsetY: Float = 0f

    /**
     * Set by renderCues; when true computeSubtitleOffset returns subtitleOffsetY alone, without
     * padding or height shift.
     */
    @JvmField
    var subtitlesComplex = false

    /**
     * Open flag of the sync overlay; with a current track it makes isSubtitleSyncActive true.
     */
    var subtitleSyncVisible = false

    /**
     * Sync offset in ms added to the player position when choosing an overlay cue; +1000 shows at
     * position 4000 the cue that starts at 5000.
     */
    @JvmField var subtitleSyncValue = 0

    /**
     * Offset in force when the sync overlay opened; cancelling restores it, and applying compares
     * against it to see whether anything changed.
     */
    var subtitleSyncBase = 0

    /**
     * Keyed by track id without any prefix up to the first colon, which is the form
     * selectSubtitleTrack looks up.
     */
    var subtitleTracks: Map<String, SubtitleTrack> = emptyMap()

    var currentSubtitleTrack: SubtitleTrack? = null

    /**
     * Index of the cue last shown on the overlay, or -1; updateSubtitleCue checks it and the next
     * cue first before a full search.
     */
    var currentCueIndex: Int = -1

    /**
     * Subtitle heights are fractions of the view height: a stored 0.12 is mapped to this 0.08
     * default, and values are capped at 0.5.
     */
    val defaultSubtitleHeight = 0.08f
    val legacySubtitleHeight = 0.12f
    val maxSubtitleHeight = 0.5f

    /**
     * The safe cast leaves this null rather than throwing when the service is not an AudioManager.
     */
    val audioManager: AudioManager? = activity.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    val volumeStep = 0.01f
    val brightnessStep = 0.01f

    /**
     * Text copied to the controller and autoplay title views by updateTitles.
     */
    var titleText: String = ""

    /**
     * The visible, focusable TV buttons in chain order, rebuilt by updateFocusOrder;
     * updateFocusNext points the seek area down at its first entry.
     */
    var focusableViews: List<View> = emptyList()

    val longSeekStepMs = 15000L
    val seekStepMs = 10000L
    /**
     * Hide delay for the seek indicators after feedback steps and after a seek is applied; the
     * combo window below is a little longer.
     */
    val seekFeedbackDelayMs = 1200L
    val seekComboWindowMs = 1400L

    /**
     * Each runnable is kept as one instance so removeCallbacks can cancel a pending post before it
     * is posted again; the first two are posted by scheduleControlsHide and showSeekOverlay.
     */
    val controlsAutoHideRunnable = UiRunnable(this, 7)
    val seekIndicatorHideRunnable = UiRunnable(this, 8)

    var pendingFocusIndex = -1

    /**
     * Posted by showTvControls after tvControlsHideDelayMs; showErrorState removes it so the bar
     * stays up over the error.
     */
    @JvmField val tvControlsHideRunnable = PlayerUiTask(this, 12)
    /**
     * The unlock hide is posted by showUnlockButton after 2200 ms, and the status refresh by
     * scheduleStatusRefresh.
     */
    val unlockHideRunnable = UiRunnable(this, 13)
    val statusRefreshRunnable = UiRunnable(this, 14)

    // Re-renders the custom cue overlay while subtitle sync is being adjusted
    val subtitleSyncTicker: Runnable =
        object : Runnable {
            override fun run() {
                // The loop ends itself once sync is no longer active; selectSubtitleTrack and
                // hideSubtitleSync also remove it so two loops never run at once.
                if (!isSubtitleSyncActive()) return
                updateSubtitleCue()
                // Reposts itself on the player view, which is the same queue that removeCallbacks
                // is called on.
                binding.playerView.postDelayed(this, 100L)
            }
        }

    @JvmField val tvControlsHideDelayMs = 5000L

    /**
     * Builds a hidden, bold, centred label at 70% white; its text is a placeholder that
     * showDoubleTapSeek overwrites.
     */
    fun createSeekLabel(): TextView {
        val label = TextView(activity)
        label.text = "10s"
        label.setTextColor(Color.parseColor("#B3FFFFFF"))
        label.textSize = 20f
        label.setTypeface(null, Typeface.BOLD)
        label.gravity = Gravity.CENTER
        label.visibility = View.GONE
        return label
    }

    /**
     * TV only: adds same-direction steps inside seekComboWindowMs into one total. Example: two
     * +10000 steps 800 ms apart show "20s"; a third 2000 ms later shows "10s" again, and so does
     * any step in the other direction.
     */
    fun accumulateSeekFeedback(deltaMs: Long) {
        if (!isTv || deltaMs == 0L) return
        val direction =
            if (deltaMs < 0L) {
                -1
            } else if (deltaMs == 0L) {
                0
            } else {
                1
            }
        val now = SystemClock.elapsedRealtime()
        val total =
            if (direction == seekDirection && seekAccumulatedMs > 0L && now - seekLastTimeMs <= seekComboWindowMs) {
                abs(deltaMs) + seekAccumulatedMs
            } else {
                abs(deltaMs)
            }
        seekAccumulatedMs = total
        seekDirection = direction
        seekLastTimeMs = now
        // The overlay receives a signed total, so the sign picks the back or forward indicator.
        showSeekOverlay(total * direction, seekFeedbackDelayMs)
    }

    /**
     * Only on a phone, in fullscreen, while locked. The fade starts from 0 only when the button
     * was hidden, so tapping again while it shows does not flicker it.
     */
    fun showUnlockButton() {
        if (isTv || !isFullscreen || !isLocked) return
        val unlockButton = binding.btnUnlock ?: return
        val container = binding.playerContainer
        // The pending hide is removed before reposting, so each tap gives a fresh 2200 ms instead
        // of stacking hides.
        container.removeCallbacks(unlockHideRunnable)
        unlockButtonVisible = true
        unlockButton.animate().cancel()
        if (unlockButton.visibility != View.VISIBLE) {
            unlockButton.alpha = 0f
            unlockButton.visibility = View.VISIBLE
        }
        unlockButton.animate().alpha(1f).setDuration(140L).start()
        container.postDelayed(unlockHideRunnable, 2200L)
    }

    /**
     * The error buttons are view groups, so the labels go to their first TextView child; the
     * secondary button is made visible because a second label is being supplied.
     */
    fun setErrorButtonLabels(primary: String, secondary: String) {
        val retryButton = binding.btnErrorRetry
        val secondaryButton = binding.btnErrorSecondary
        setFirstTextViewText(retryButton, primary)
        secondaryButton.visibility = View.VISIBLE
        setFirstTextViewText(secondaryButton, secondary)
    }

    /**
     * Examples: 0 or less gives 0.08, 0.1205 gives 0.08 because it is treated as the old 0.12
     * default, 0.3 stays, 0.05 rises to 0.08, and 0.9 falls to 0.5.
     */
    fun normalizeSubtitleHeight(height: Float): Float {
        if (height <= 0f) return defaultSubtitleHeight
        if (abs(height - legacySubtitleHeight) < 0.001f) return defaultSubtitleHeight
        return height.coerceIn(defaultSubtitleHeight, maxSubtitleHeight)
    }

    /**
     * TV only: moves a pending target without seeking. Example: at 60000 of 120000, two -10000
     * calls set the target to 40000 and show "20s" back; near the start the target stops at 0.
     */
    fun seekRelative(deltaMs: Long) {
        if (!isTv) return
        val player = playerManager.player ?: return
        // An unknown duration reads as 0, and then only the lower bound is kept when clamping.
        val duration = player.duration.takeIf { it > 0L } ?: 0L

        // The first step of a burst records its start position and clears the feedback combo.
        if (seekTargetMs == null) {
            seekBaseMs = player.currentPosition
            seekDirection = 0
            seekAccumulatedMs = 0L
            seekLastTimeMs = 0L
        }

        val currentTarget = seekTargetMs ?: player.currentPosition
        val newTarget =
            if (duration > 0L) {
                (currentTarget + deltaMs).coerceIn(0L, duration)
            } else {
                (currentTarget + deltaMs).coerceAtLeast(0L)
            }

        seekTargetMs = newTarget
        // The overlay shows the distance from the burst's start, not from the current position, so
        // repeated presses show a growing total.
        showSeekOverlay(newTarget - (seekBaseMs ?: player.currentPosition), 1500L)
        // The progress bar previews the target before any seek happens.
        updateTvProgress(newTarget, duration)
    }

    /**
     * Draws the overlay cue from the selected track's own cue list at the shifted position; it
     * does nothing unless sync is active with a track and a player.
     */
    fun updateSubtitleCue() {
        if (!isSubtitleSyncActive()) return
        val currentTrack = currentSubtitleTrack ?: return
        val cues = currentTrack.cues
        val player = playerManager.player ?: return
        val raw = player.currentPosition + subtitleSyncValue
        // The shifted time is floored at 0, so a large negative offset near the start still looks
        // for cues from 0.
        val syncedMs = if (raw < 0L) 0L else raw
        var newIndex = -1
        if (cues.isNotEmpty()) {
            // During normal playback the cached cue or the one after it usually matches, which
            // avoids searching the whole list every 100 ms.
            val previous = currentCueIndex
            if (previous >= 0 && previous < cues.size) {
                val cue = cues[previous]
                if (syncedMs <= cue.endMs && cue.startMs <= syncedMs) {
                    newIndex = previous
                } else {
                    val next = previous + 1
                    if (next >= 0 && next < cues.size) {
                        val nextCue = cues[next]
                        if (syncedMs <= nextCue.endMs && nextCue.startMs <= syncedMs) {
                            newIndex = next
                        }
                    }
                }
            }
            // The binary search depends on cues being ordered by start with no overlaps; both ends
            // count as inside, and a time between cues leaves -1.
            if (newIndex == -1) {
                var lo = 0
                var hi = cues.lastIndex
                while (lo <= hi) {
                    val mid = (lo + hi) ushr 1
                    val cue = cues[mid]
                    if (syncedMs < cue.startMs) {
                        hi = mid - 1
                    } else if (syncedMs <= cue.endMs) {
                        newIndex = mid
                        break
                    } else {
                        lo = mid + 1
                    }
                }
            }
        }
        currentCueIndex = newIndex
        val subtitleText = binding.subtitleOverlay
        // Media3's view is hidden and given the current offset so that only the overlay shows cues
        // while syncing.
        val subtitleView = binding.playerView.subtitleView
        subtitleView?.visibility = View.GONE
        subtitleView?.translationY = computeSubtitleOffset()
        if (newIndex >= 0 && newIndex < cues.size) {
            // Raw newlines would fold into spaces in HTML, so they become <br> before fromHtml
            // parses any markup in the cue.
            val text = cues[newIndex].text.replace("\n", "<br>")
            val span = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)
            subtitleText.text = span
            subtitleText.visibility = View.VISIBLE
            return
        }
        // No cue at this time clears and hides the overlay, so old text never lingers across a
        // gap.
        subtitleText.text = ""
        subtitleText.visibility = View.GONE
    }

    /**
     * Undoes any scale or shift on the given view, or on the found video surface when null,
     * cancelling running animations first so they cannot reapply values.
     */
    fun resetVideoTransform(view: View?) {
        val target = view ?: findVideoSurface()
        if (target != null) {
            target.animate()?.cancel()
            target.translationX = 0f
            target.translationY = 0f
            target.scaleY = 1f
            target.scaleX = 1f
        }
        // The player manager's scale and both subtitle offsets are reset as well; for complex
        // subtitles the SubtitleView offset is left untouched.
        playerManager.setVideoScale(1f, 1f)
        subtitleOffsetY = 0f
        binding.subtitleOverlay.translationY = 0f
        if (!subtitlesComplex) {
            binding.playerView.subtitleView?.translationY = computeSubtitleOffset()
        }
    }

    /**
     * Result is subtitleOffsetY minus MIME padding minus the height shift; negative values move
     * subtitles up. Example: offset 0, a VTT track at density 2 gives 36 px, and a stored height
     * of 0.18 on a 1080 px view adds 108 px, so the result is -144.
     */
    fun computeSubtitleOffset(): Float {
        if (subtitlesComplex) return subtitleOffsetY
        val baseOffset = subtitleOffsetY
        val mimePadding =
            if (!playerManager.isComplexSubtitleMode()) {
                // Takes the first selected track of the first selected text group; for Media3's
                // generic cue MIME type the real format is read from the codecs field.
                val mimeType: String? =
                    run {
                        val player = playerManager.player ?: return@run null
                        for (group in player.currentTracks.groups) {
                            if (group.type != C.TRACK_TYPE_TEXT || !group.isSelected) continue
                            for (index in 0 until group.length) {
                                if (!group.isTrackSelected(index)) continue
                                val format = group.getTrackFormat(index)
                                val sampleMime = format.sampleMimeType ?: ""
                                val codecs = format.codecs ?: ""
                                return@run when {
                                    sampleMime.equals("application/x-media3-cues", ignoreCase = true) &&
                                        !codecs.isBlank() -> PlayerManager.normalizeMimeType(codecs)
                                    !sampleMime.isBlank() -> PlayerManager.normalizeMimeType(sampleMime)
                                    !codecs.isBlank() -> PlayerManager.normalizeMimeType(codecs)
                                    else -> null
                                }
                            }
                        }
                        null
                    }
                // SubRip tracks get no padding; every other type, including no selected track,
                // gets 18 dp.
                val paddingDp =
                    when (mimeType) {
                        "application/x-subrip" -> 0f
                        "text/vtt" -> 18f
                        else -> 18f
                    }
                if (paddingDp > 0f) {
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        paddingDp,
                        activity.resources.displayMetrics
                    )
                } else {
                    0f
                }
            } else {
                0f
            }
        val offset = baseOffset - mimePadding
        var heightShift = 0f
        // The height shift is the stored height above the 0.08 default, used only for simple
        // subtitles; a stored 0.08 or less shifts nothing.
        if (!subtitlesComplex && !playerManager.isComplexSubtitleMode()) {
            val prefs = activity.getSharedPreferences("video_prefs", Context.MODE_PRIVATE)
            var extraHeight =
                normalizeSubtitleHeight(prefs.getFloat("sub_height", defaultSubtitleHeight)) - defaultSubtitleHeight
            if (extraHeight < 0f) {
                extraHeight = 0f
            }
            if (extraHeight > 0f) {
                val surface = binding.playerView.videoSurfaceView
                val referenceHeight =
                    sequenceOf(surface?.height, binding.playerView.height, binding.root.height)
                        .filterNotNull()
                        .firstOrNull { it > 0 }
                if (referenceHeight != null) {
                    heightShift = extraHeight * referenceHeight
                }
            }
        }
        return offset - heightShift
    }

    /**
     * Maps outline size choices 0 to 4 to 1.25, 2, 3, 4 and 5.5 dp in pixels; other indexes give 2
     * dp. Example: index 3 at density 3 gives 12 px.
     */
    fun outlineSizePx(index: Int): Float {
        val density = activity.resources.displayMetrics.density
        val sizeDp =
            when (index) {
                0 -> 1.25f
                1 -> 2f
                2 -> 3f
                3 -> 4f
                4 -> 5.5f
                else -> 2f
            }
        return density * sizeDp
    }

    /**
     * Ignored on TV, and locking is refused outside fullscreen. Asking for the current state only
     * refreshes the controller and the unlock button; a real change updates isLocked and the
     * views.
     */
    fun setLocked(locked: Boolean, showController: Boolean) {
        if (isTv || (locked && !isFullscreen)) return
        val playerView = binding.playerView
        if (isLocked == locked) {
            if (!locked && showController) {
                playerView.showController()
            }
            if (locked) {
                showUnlockButton()
            } else {
                hideUnlockButton(true)
            }
            updateControlsVisibility()
            return
        }
        if (locked) {
            // The episode panel and the autoplay title bar are closed before locking so nothing
            // stays interactive behind the lock.
            hideEpisodePanel(true)
            hideAutoplayTitleBar(false)
        }
        isLocked = locked
        if (locked) {
            playerView.hideController()
            showUnlockButton()
        } else if (showController) {
            hideUnlockButton(true)
            playerView.showController()
        } else {
            hideUnlockButton(true)
        }
        updateControlsVisibility()
    }

    /**
     * Builds the controller once: the episode grid, listeners on the layout's buttons, toolbar
     * buttons made in code next to the shuffle button, TV focus wiring, text overlays for speed,
     * seek, volume, brightness and progress, and the gesture listeners that share their state.
     */
    fun setupControls() {
        // The adapter's callbacks are helpers that hold this controller and an integer selector.
        episodeAdapter = EpisodeAdapter(isTv, EpisodeSelectHandler(7, this))
        episodeAdapter.onPageChanged = PlayerUiAction(this, 1)
        episodeAdapter.onSelectionChanged = PlayerUiAction(this, 2)
        val episodeList = binding.episodeList
        val tvSubtitleSyncButton = binding.btnTvSubtitleSync
        val tvQuality = binding.tvQuality
        val tvEpisodesButton = binding.btnTvEpisodes
        val tvNextPrompt = binding.tvNextPrompt
        val root = binding.root
        val playerView = binding.playerView
        if (isTv) {
            episodeList.layoutManager = GridLayoutManager(activity, 5)
            episodeList.preserveFocusAfterLayout = true
        } else {
            val displayMetrics = activity.resources.displayMetrics
            // The phone grid gets one column per 90 dp of width, never fewer than 3. Example: 1080
            // px at density 2.625 is about 411 dp, giving 4 columns.
            val columns = (displayMetrics.widthPixels / displayMetrics.density / 90).toInt()
            val mobileColumns = if (columns < 3) 3 else columns
            episodeList.layoutManager = GridLayoutManager(activity, mobileColumns)
        }
        episodeList.adapter = episodeAdapter
        episodeList.isNestedScrollingEnabled = false
        // With no item animator, rebinding only the first rows during focus changes does not
        // animate.
        episodeList.itemAnimator = null
        // Nothing happens here unless on TV, since the adapter now exists.
        updateEpisodeSelection()

        val errorSecondary = binding.btnErrorSecondary
        val errorRetry = binding.btnErrorRetry
        val playBtn = playerView.findViewById<View>(R.id.exo_play)
        val pauseBtn = playerView.findViewById<View>(R.id.exo_pause)
        val rewBtn = playerView.findViewById<ImageButton>(R.id.exo_rew)
        val ffwdBtn = playerView.findViewById<ImageButton>(R.id.exo_ffwd)
        rewBtn?.setImageResource(R.drawable.ic_rewind)
        ffwdBtn?.setImageResource(R.drawable.ic_fast_forward)
        rewBtn?.imageTintList = ColorStateList.valueOf(Color.WHITE)
        ffwdBtn?.imageTintList = ColorStateList.valueOf(Color.WHITE)
        playerView.findViewById<View>(R.id.exo_overlay_back)?.setOnClickListener(UiClickListener(this, 12))
        playerView.findViewById<View>(R.id.exo_lock_controls)?.setOnClickListener(UiClickListener(this, 21))
        binding.btnUnlock?.setOnClickListener(UiClickListener(this, 27))
        // Play and pause each get a listener holding both buttons; the player listener is attached
        // only if a player exists at this moment.
        playBtn?.setOnClickListener(PlayPauseClickListener(this, playBtn, pauseBtn, 0))
        pauseBtn?.setOnClickListener(PlayPauseClickListener(this, pauseBtn, playBtn, 1))
        playerManager.player?.addListener(PlayPauseStateListener(playBtn, 1, pauseBtn))
        playerView.findViewById<View>(R.id.custom_next)?.setOnClickListener(UiClickListener(this, 28))
        playerView.findViewById<View>(R.id.custom_previous)?.setOnClickListener(UiClickListener(this, 29))
        val rotate = playerView.findViewById<View>(R.id.exo_rotate)
        if (!isTv) {
            playerView.findViewById<View>(R.id.exo_episode_shortcut)
                ?.setOnClickListener(PanelClickListener(this, 0))
            binding.episodePanelScrim?.setOnClickListener(PanelClickListener(this, 1))
            binding.btnEpisodePanelClose?.setOnClickListener(PanelClickListener(this, 2))
        } else {
            playerView.findViewById<View>(R.id.exo_episode_shortcut)?.visibility = View.GONE
        }
        // The rotate button is kept for later visibility updates, but is only clickable on a phone
        // with manual rotation enabled, which defaults to true.
        if (rotate != null) {
            rotateButton = rotate
            if (preferenceManager.prefs.getBoolean("manual_rotation_enabled", true) && !isTv) {
                rotate.setOnClickListener(UiClickListener(this, 13))
            } else {
                rotate.visibility = View.GONE
            }
        }
        val shuffleButton = playerView.findViewById<View>(R.id.exo_shuffle)
        playerView.findViewById<View>(R.id.exo_settings)?.visibility = View.GONE
        // The shuffle button is the anchor: it is hidden, and the created buttons go in at its
        // index. Without it none of the toolbar buttons are made and their fields stay null.
        if (shuffleButton != null && shuffleButton.parent is ViewGroup) {
            val parentGroup = shuffleButton.parent as ViewGroup
            parentGroup.indexOfChild(shuffleButton)
            shuffleButton.visibility = View.GONE
            val qualityParams =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            qualityParams.gravity = Gravity.CENTER_VERTICAL
            // This margin is 8 raw pixels, not dp, unlike the image buttons below.
            qualityParams.marginEnd = 8

            val settingsButton = ImageButton(activity)
            settingsButton.setImageResource(R.drawable.ic_settings)
            if (isTv) {
                settingsButton.setBackgroundResource(R.drawable.bg_tv_item_selectable)
            } else {
                val value = TypedValue()
                activity.theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)
                settingsButton.setBackgroundResource(value.resourceId)
            }
            settingsButton.imageTintList = ColorStateList.valueOf(Color.WHITE)
            val scaleType = ImageView.ScaleType.FIT_CENTER
            settingsButton.scaleType = scaleType
            val density = activity.resources.displayMetrics.density
            // The settings button is 40 dp square on TV and 36 dp on a phone, with 8 dp margins
            // and padding.
            val settingsSize = ((if (isTv) 40f else 36f) * density).toInt()
            val settingsParams = LinearLayout.LayoutParams(settingsSize, settingsSize)
            settingsParams.gravity = Gravity.CENTER_VERTICAL
            val settingsMargin = (8f * density).toInt()
            settingsParams.marginStart = settingsMargin
            settingsParams.marginEnd = settingsMargin
            settingsButton.layoutParams = settingsParams
            settingsButton.setPadding(settingsMargin, settingsMargin, settingsMargin, settingsMargin)
            settingsButton.setOnClickListener(UiClickListener(this, 14))
            settingsButton.onFocusChangeListener = UiFocusListener(this, 2)

            // The aspect-ratio button exists only on a phone; on TV the field is set to null.
            val aspectButton: ImageButton?
            if (!isTv) {
                aspectButton = ImageButton(activity)
                aspectButton.setImageResource(R.drawable.ic_aspect_ratio)
                val value = TypedValue()
                activity.theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)
                aspectButton.setBackgroundResource(value.resourceId)
                aspectButton.imageTintList = ColorStateList.valueOf(Color.WHITE)
                aspectButton.scaleType = scaleType
                val aspectDensity = activity.resources.displayMetrics.density
                val aspectSize = (36 * aspectDensity).toInt()
                val aspectParams = LinearLayout.LayoutParams(aspectSize, aspectSize)
                aspectParams.gravity = Gravity.CENTER_VERTICAL
                val aspectMargin = (8f * aspectDensity).toInt()
                aspectParams.marginStart = aspectMargin
                aspectParams.marginEnd = aspectMargin
                aspectButton.layoutParams = aspectParams
                aspectButton.setPadding(aspectMargin, aspectMargin, aspectMargin, aspectMargin)
                aspectButton.setOnClickListener(UiClickListener(this, 15))
            } else {
                aspectButton = null
            }
            aspectRatioButton = aspectButton

            val autoButton = ImageButton(activity)
            autoButton.setImageResource(R.drawable.ic_auto_play)
            val autoValue = TypedValue()
            activity.theme.resolveAttribute(android.R.attr.selectableItemBackground, autoValue, true)
            autoButton.setBackgroundResource(autoValue.resourceId)
            // The teal tint marks auto next as on; toggleAutoNext changes the same tint later.
            autoButton.imageTintList =
                ColorStateList.valueOf(if (isAutoNextEnabled()) Color.parseColor("#03DAC5") else Color.WHITE)
            if (isAutoNextEnabled()) {
                autoButton.post(ViewRunnable(this, autoButton, 1))
            }
            autoButton.scaleType = scaleType
            val autoDensity = activity.resources.displayMetrics.density
            val autoSize = (36f * autoDensity).toInt()
            val autoParams = LinearLayout.LayoutParams(autoSize, autoSize)
            autoParams.gravity = Gravity.CENTER_VERTICAL
            val autoMargin = (autoDensity * 8f).toInt()
            autoParams.marginStart = autoMargin
            autoParams.marginEnd = autoMargin
            autoButton.layoutParams = autoParams
            autoButton.setPadding(autoMargin, autoMargin, autoMargin, autoMargin)
            autoButton.setOnClickListener(UiClickListener(this, 16))
            autoPlayButton = autoButton

            val serverBtn = ImageButton(activity)
            serverBtn.setImageResource(R.drawable.ic_server)
            val serverValue = TypedValue()
            activity.theme.resolveAttribute(android.R.attr.selectableItemBackground, serverValue, true)
            serverBtn.setBackgroundResource(serverValue.resourceId)
            serverBtn.imageTintList = ColorStateList.valueOf(Color.WHITE)
            serverBtn.scaleType = scaleType
            val serverDensity = activity.resources.displayMetrics.density
            val serverSize = (36f * serverDensity).toInt()
            val serverParams = LinearLayout.LayoutParams(serverSize, serverSize)
            serverParams.gravity = Gravity.CENTER_VERTICAL
            val serverMargin = (8f * serverDensity).toInt()
            serverParams.marginStart = serverMargin
            serverParams.marginEnd = serverMargin
            serverBtn.layoutParams = serverParams
            serverBtn.setPadding(serverMargin, serverMargin, serverMargin, serverMargin)
            serverBtn.setOnClickListener(UiClickListener(this, 17))
            serverButton = serverBtn

            val qualityText = TextView(activity)
            qualityText.text = "Auto"
            qualityText.setTextColor(Color.WHITE)
            qualityText.textSize = 14f
            qualityText.setTypeface(null, Typeface.BOLD)
            val verticalPadding = (6 * activity.resources.displayMetrics.density).toInt()
            val horizontalPadding = verticalPadding * 2
            qualityText.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
            val qualityValue = TypedValue()
            activity.theme.resolveAttribute(android.R.attr.selectableItemBackground, qualityValue, true)
            qualityText.setBackgroundResource(qualityValue.resourceId)
            qualityText.layoutParams = qualityParams
            qualityText.setOnClickListener(UiClickListener(this, 18))
            qualityLabel = qualityText

            val subtitleButton = ImageButton(activity)
            subtitleButton.setImageResource(R.drawable.ic_subtitles)
            val subtitleValue = TypedValue()
            activity.theme.resolveAttribute(android.R.attr.selectableItemBackground, subtitleValue, true)
            subtitleButton.setBackgroundResource(subtitleValue.resourceId)
            subtitleButton.imageTintList = ColorStateList.valueOf(Color.WHITE)
            subtitleButton.scaleType = scaleType
            val subtitleDensity = activity.resources.displayMetrics.density
            val subtitleSize = (36f * subtitleDensity).toInt()
            val subtitleParams = LinearLayout.LayoutParams(subtitleSize, subtitleSize)
            subtitleParams.gravity = Gravity.CENTER_VERTICAL
            val subtitleMargin = (subtitleDensity * 8f).toInt()
            subtitleParams.marginStart = subtitleMargin
            subtitleParams.marginEnd = subtitleMargin
            subtitleButton.layoutParams = subtitleParams
            subtitleButton.setPadding(subtitleMargin, subtitleMargin, subtitleMargin, subtitleMargin)
            subtitleButton.setOnClickListener(UiClickListener(this, 19))

            val audioButton = ImageButton(activity)
            audioButton.setImageResource(R.drawable.ic_audiotrack)
            audioButton.contentDescription = "Audio Track"
            val audioValue = TypedValue()
            activity.theme.resolveAttribute(android.R.attr.selectableItemBackground, audioValue, true)
            audioButton.setBackgroundResource(audioValue.resourceId)
            audioButton.imageTintList = ColorStateList.valueOf(Color.WHITE)
            audioButton.scaleType = scaleType
            val audioDensity = activity.resources.displayMetrics.density
            val audioSize = (36f * audioDensity).toInt()
            val audioParams = LinearLayout.LayoutParams(audioSize, audioSize)
            audioParams.gravity = Gravity.CENTER_VERTICAL
            val audioMargin = (audioDensity * 8f).toInt()
            audioParams.marginStart = audioMargin
            audioParams.marginEnd = audioMargin
            audioButton.layoutParams = audioParams
            audioButton.setPadding(audioMargin, audioMargin, audioMargin, audioMargin)
            // The audio track button starts hidden until something else makes it visible.
            audioButton.visibility = View.GONE
            audioButton.setOnClickListener(UiClickListener(this, 20))
            audioTrackButton = audioButton

            // Added buttons go to the basic controls, else the centre controls, else the shuffle
            // button's parent.
            val targetGroup: ViewGroup =
                playerView.findViewById<LinearLayout>(R.id.exo_basic_controls)
                    ?: playerView.findViewById<LinearLayout>(R.id.exo_center_controls)
                    ?: (shuffleButton.parent as? LinearLayout)
                    ?: parentGroup
            val topRightGroup = playerView.findViewById<LinearLayout>(R.id.exo_top_right_controls)
            // If the anchor is not a child of the chosen group, the buttons are appended at the
            // end.
            var insertIndex = targetGroup.indexOfChild(shuffleButton)
            if (insertIndex == -1) {
                insertIndex = targetGroup.childCount
            }
            // On a phone with a top-right group, autoplay and aspect go first in that group;
            // otherwise they go in the main group and move the insert index on.
            if (!isTv && topRightGroup != null) {
                topRightGroup.addView(autoButton, 0)
                if (aspectButton != null) {
                    topRightGroup.addView(aspectButton, 1)
                }
            } else {
                targetGroup.addView(autoButton, insertIndex)
                insertIndex++
                if (aspectButton != null) {
                    targetGroup.addView(aspectButton, insertIndex)
                    insertIndex++
                }
            }
            // The remaining five follow in a fixed order: server, quality, subtitles, audio,
            // settings.
            targetGroup.addView(serverBtn, insertIndex)
            targetGroup.addView(qualityText, insertIndex + 1)
            targetGroup.addView(subtitleButton, insertIndex + 2)
            targetGroup.addView(audioButton, insertIndex + 3)
            targetGroup.addView(settingsButton, insertIndex + 4)
        }
        tvEpisodesButton.setOnClickListener(UiClickListener(this, 22))
        playerView.setFullscreenButtonClickListener(ControllerCallbacks(this))
        root.findViewById<View>(R.id.btn_download)?.setOnClickListener(UiClickListener(this, 23))
        root.findViewById<View>(R.id.btn_favorite)?.setOnClickListener(UiClickListener(this, 24))
        errorRetry.setOnClickListener(UiClickListener(this, 25))
        errorSecondary.setOnClickListener(UiClickListener(this, 26))
        // Both error buttons get the same focus effect and key listener, which moveFocus and the
        // D-pad rely on.
        errorRetry.onFocusChangeListener = ButtonFocusListener(5)
        errorRetry.setOnKeyListener(UiKeyListener(this, 3))
        errorSecondary.onFocusChangeListener = ButtonFocusListener(5)
        errorSecondary.setOnKeyListener(UiKeyListener(this, 3))
        // A click listener on the sync overlay makes it clickable, so taps on it are used up
        // instead of reaching the player below.
        val syncOverlay = root.findViewById<LinearLayout>(R.id.layout_subtitle_sync_overlay)
        if (syncOverlay != null) {
            syncOverlay.visibility = View.GONE
            syncOverlay.setOnClickListener(ClickBlocker())
            root.findViewById<TextView>(R.id.btn_subtitle_sync_overlay_forward_large)
                ?.setOnClickListener(PanelClickListener(this, 3))
            root.findViewById<TextView>(R.id.btn_subtitle_sync_overlay_forward_small)
                ?.setOnClickListener(PanelClickListener(this, 4))
            root.findViewById<TextView>(R.id.btn_subtitle_sync_overlay_back_small)
                ?.setOnClickListener(PanelClickListener(this, 5))
            root.findViewById<TextView>(R.id.btn_subtitle_sync_overlay_back_large)
                ?.setOnClickListener(PanelClickListener(this, 6))
            root.findViewById<TextView>(R.id.btn_subtitle_sync_overlay_reset)
                ?.setOnClickListener(PanelClickListener(this, 7))
            root.findViewById<TextView>(R.id.btn_subtitle_sync_overlay_close)
                ?.setOnClickListener(PanelClickListener(this, 8))
        }
        // One action instance is shared by both next-episode prompts, with a different selector
        // for each.
        val nextPromptCallback = UiCallback(this, 3)
        tvNextPrompt.setOnClickListener(CallbackClickListener(nextPromptCallback, 0))
        binding.nextPrompt.setOnClickListener(CallbackClickListener(nextPromptCallback, 1))
        if (isTv) {
            val radius = activity.resources.displayMetrics.density * 3f
            binding.seekBackIndicator?.applyStrokeRadius(radius)
            binding.seekForwardIndicator?.applyStrokeRadius(radius)
            val tvAutoButton = binding.btnTvAutoNext
            // On TV the layout's quality view replaces the label created above, and its text is
            // passed through formatQualityLabel.
            qualityLabel = tvQuality
            tvQuality.text = formatQualityLabel(tvQuality.text?.toString())
            val seekArea = binding.tvSeekArea
            if (seekArea != null) {
                seekArea.onFocusChangeListener = TvFocusHandler(seekArea, 2, this)
                seekArea.setOnKeyListener(UiKeyListener(this, 4))
            }
            binding.btnTvSettings.setOnClickListener(UiClickListener(this, 1))
            binding.btnTvPrevious.setOnClickListener(UiClickListener(this, 3))
            binding.btnTvNext.setOnClickListener(UiClickListener(this, 4))
            binding.btnTvServer.setOnClickListener(UiClickListener(this, 5))
            tvQuality.setOnClickListener(UiClickListener(this, 6))
            val autoButton = tvAutoButton as ImageButton
            autoPlayButton = autoButton
            tvAutoButton.setOnClickListener(UiClickListener(this, 7))
            tvSubtitleSyncButton.visibility = View.GONE
            tvSubtitleSyncButton.setOnClickListener(UiClickListener(this, 8))
            binding.btnTvAudio.setOnClickListener(UiClickListener(this, 9))
            // On TV download and favorite get new listeners, replacing the ones set a few lines
            // above.
            root.findViewById<View>(R.id.btn_download)?.setOnClickListener(UiClickListener(this, 10))
            root.findViewById<View>(R.id.btn_favorite)?.setOnClickListener(UiClickListener(this, 11))
            root.findViewById<View>(R.id.btn_aspect_ratio)?.setOnClickListener(UiClickListener(this, 2))
            // Every focus button gets the same focus and key handling; the chain between them is
            // set in updateFocusOrder.
            focusButtons().forEach { view ->
                view.onFocusChangeListener = UiFocusListener(this, 0)
                view.setOnKeyListener(UiKeyListener(this, 0))
            }
            tvEpisodesButton.setOnKeyListener(UiKeyListener(this, 1))
            tvNextPrompt.onFocusChangeListener = UiFocusListener(this, 1)
            tvNextPrompt.setOnKeyListener(UiKeyListener(this, 2))
            // Builds the focus chain without taking focus, as the bar is about to be hidden.
            updateFocusOrder(false)
            autoButton.imageTintList =
                ColorStateList.valueOf(if (isAutoNextEnabled()) Color.parseColor("#03DAC5") else Color.WHITE)
            if (isAutoNextEnabled()) {
                tvAutoButton.post(UiRunnable(this, 5))
            }
            // The TV control bar starts hidden; showTvControls brings it up.
            binding.tvControlBar.visibility = View.GONE
            binding.btnTvBack?.setOnClickListener(UiClickListener(this, 0))
            root.postDelayed(UiRunnable(this, 2), 900L)
        }

        // The speed-boost text sits near the top centre of the player, hidden until the gesture
        // listeners show it.
        val speedText = TextView(activity)
        speedText.text = "2X Speed >>"
        speedText.setTextColor(Color.WHITE)
        speedText.textSize = 12f
        speedText.setPadding(24, 12, 24, 12)
        val speedBackground = GradientDrawable()
        speedBackground.setColor(Color.parseColor("#80000000"))
        speedBackground.cornerRadius = 30f
        speedText.background = speedBackground
        speedText.visibility = View.GONE
        val speedParams =
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        speedParams.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        // Top margins here are raw pixels; volume and brightness share the same spot at 110.
        speedParams.topMargin = 150
        playerView.addView(speedText, speedParams)

        val leftSeekLabel = createSeekLabel()
        val rightSeekLabel = createSeekLabel()
        val leftParams =
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        leftParams.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        // The seek labels sit 80 dp in from each side, vertically centred.
        leftParams.marginStart = (activity.resources.displayMetrics.density * 80f).toInt()
        val rightParams =
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        rightParams.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        rightParams.marginEnd = (80f * activity.resources.displayMetrics.density).toInt()
        playerView.addView(leftSeekLabel, leftParams)
        playerView.addView(rightSeekLabel, rightParams)

        val volumeTextView = TextView(activity)
        volumeTextView.text = "Volume 50%"
        volumeTextView.setTextColor(Color.WHITE)
        volumeTextView.textSize = 12f
        volumeTextView.setTypeface(null, Typeface.BOLD)
        volumeTextView.setPadding(24, 12, 24, 12)
        val volumeBackground = GradientDrawable()
        volumeBackground.setColor(Color.parseColor("#99000000"))
        volumeBackground.cornerRadius = 30f
        volumeTextView.background = volumeBackground
        volumeTextView.visibility = View.GONE
        val volumeParams =
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        volumeParams.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        volumeParams.topMargin = 110
        playerView.addView(volumeTextView, volumeParams)

        val brightnessTextView = TextView(activity)
        brightnessTextView.text = "Kecerahan 50%"
        brightnessTextView.setTextColor(Color.WHITE)
        brightnessTextView.textSize = 12f
        brightnessTextView.setTypeface(null, Typeface.BOLD)
        brightnessTextView.setPadding(24, 12, 24, 12)
        val brightnessBackground = GradientDrawable()
        brightnessBackground.setColor(Color.parseColor("#99000000"))
        brightnessBackground.cornerRadius = 30f
        brightnessTextView.background = brightnessBackground
        brightnessTextView.visibility = View.GONE
        val brightnessParams =
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        brightnessParams.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        brightnessParams.topMargin = 110
        playerView.addView(brightnessTextView, brightnessParams)

        val progressTextView = TextView(activity)
        progressTextView.text = "00:00 / 00:00"
        progressTextView.setTextColor(Color.WHITE)
        progressTextView.textSize = 12f
        progressTextView.setTypeface(null, Typeface.BOLD)
        progressTextView.setPadding(24, 12, 24, 12)
        val progressBackground = GradientDrawable()
        progressBackground.setColor(Color.parseColor("#99000000"))
        progressBackground.cornerRadius = 30f
        progressTextView.background = progressBackground
        progressTextView.visibility = View.GONE
        val progressParams =
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        progressParams.gravity = Gravity.CENTER
        // The progress text is centred for seek swipes.
        playerView.addView(progressTextView, progressParams)

        // Shared gesture state between the gesture detector and the touch listener
        val seekLabelJob = Ref.ObjectRef<Job?>()
        val accumulatedTapSeekMs = Ref.LongRef()
        val lastDoubleTapTime = Ref.LongRef()
        val tapSeekDirection = Ref.IntRef()
        // 24 dp of movement is the swipe threshold passed to the touch listener.
        val swipeThreshold = 24 * activity.resources.displayMetrics.density
        val touchStartX = Ref.FloatRef()
        val touchStartY = Ref.FloatRef()
        val swipeMode = Ref.IntRef()
        val swipeStartLevel = Ref.FloatRef()
        // Swipe level starts at the midpoint until a swipe records a real level.
        swipeStartLevel.element = 0.5f
        val swipeStartPosition = Ref.LongRef()
        val swipeTargetPosition = Ref.LongRef()
        val isVolumeSwipe = Ref.BooleanRef()
        val isBrightnessSwipe = Ref.BooleanRef()
        val isSeekSwipe = Ref.BooleanRef()
        val gestureMode = Ref.IntRef()
        // This local Ref, not the field of the same name, is what both listeners share for the
        // speed boost.
        val isSpeedBoostActive = Ref.BooleanRef()
        val speedBeforeBoost = Ref.FloatRef()
        // Speed starts at 1 so that ending a boost has a value to restore.
        speedBeforeBoost.element = 1f
        val gestureListener =
            PlayerGestureListener(
                isSpeedBoostActive,
                this,
                gestureMode,
                isVolumeSwipe,
                isBrightnessSwipe,
                isSeekSwipe,
                speedBeforeBoost,
                speedText,
                tapSeekDirection,
                lastDoubleTapTime,
                accumulatedTapSeekMs,
                leftSeekLabel,
                rightSeekLabel,
                seekLabelJob
            )
        val gestureDetector = GestureDetector(activity, gestureListener)
        playerView.setOnTouchListener(
            PlayerTouchListener(
                gestureDetector,
                this,
                isSpeedBoostActive,
                touchStartX,
                touchStartY,
                swipeMode,
                swipeStartLevel,
                swipeStartPosition,
                swipeTargetPosition,
                gestureMode,
                isVolumeSwipe,
                isBrightnessSwipe,
                isSeekSwipe,
                speedBeforeBoost,
                swipeThreshold,
                progressTextView,
                volumeTextView,
                brightnessTextView,
                speedText
            )
        )
        playerView.videoSurfaceView

        // Embedded styles and font sizes are turned off so the app's own subtitle settings decide
        // the look.
        val subtitleView = playerView.subtitleView
        if (subtitleView != null) {
            subtitleView.setApplyEmbeddedStyles(false)
            subtitleView.setApplyEmbeddedFontSizes(false)
            subtitleView.setViewType(1)
        }

        playerView.setControllerVisibilityListener(ControllerCallbacks(this))
        // The OK button marks the tutorial done, fades it, and may resume playback.
        binding.btnDpadTutorialOk?.setOnClickListener { hideDpadTutorial(complete = true, immediate = false, resumePlayback = true) }

        // Starts the status refresh loop through its single runnable.
        scheduleStatusRefresh()

        playerView.post(UiRunnable(this, 3))

        updateControlsVisibility()
    }

    /**
     * Stops loading, hides the tutorial at once without marking it done, and raises the error
     * overlay over a hidden player. The thumbnail is shown at 60% only when the background setting
     * is on; web addresses go through UrlEncoder and other strings are used as they are.
     */
    fun showErrorState(message: String, currentVideoThumbnail: String) {
        val tvControlBar = binding.tvControlBar
        val errorFocus = binding.btnErrorRetry
        val poster = binding.errorPoster
        binding.loadingOverlay.visibility = View.GONE
        binding.loadingProgress.visibility = View.GONE
        hideDpadTutorial(complete = false, immediate = true, resumePlayback = false)
        updateErrorOverlayConstraints()
        val errorOverlay = binding.errorOverlay
        errorOverlay.visibility = View.VISIBLE
        errorOverlay.bringToFront()
        binding.playerView.visibility = View.INVISIBLE
        if (preferenceManager.isPlayerBackgroundEnabled()) {
            poster.visibility = View.VISIBLE
            poster.alpha = 0.6f
            if (!currentVideoThumbnail.isBlank()) {
                val resolved =
                    if (currentVideoThumbnail.startsWith("http://", ignoreCase = true) ||
                        currentVideoThumbnail.startsWith("https://", ignoreCase = true)
                    ) {
                        UrlEncoder.encodeUrl(currentVideoThumbnail)
                    } else {
                        currentVideoThumbnail
                    }
                val imageLoader = Coil.imageLoader(poster.context)
                val requestBuilder = ImageRequest.Builder(poster.context)
                requestBuilder.data(resolved)
                requestBuilder.target(poster)
                requestBuilder.crossfade(true)
                imageLoader.enqueue(requestBuilder.build())
            }
        } else {
            poster.visibility = View.GONE
        }
        binding.errorMessage.text = message
        errorFocus.isFocusable = true
        errorFocus.isFocusableInTouchMode = true
        // Focus goes to retry so the D-pad has a target at once.
        errorFocus.requestFocus()
        errorOverlay.post(UiRunnable(this, 6))
        if (isTv) {
            // On TV the control bar is shown and its hide is cancelled, so it stays up behind the
            // error.
            tvControlBar.visibility = View.VISIBLE
            tvControlBar.removeCallbacks(tvControlsHideRunnable)
        }
    }

    /**
     * Counts as finishing the tutorial, swaps the episode panel for the bar, rebuilds focus with a
     * focus request, and schedules the hide after 5000 ms.
     */
    fun showTvControls() {
        hideDpadTutorial(complete = true, immediate = true, resumePlayback = false)
        binding.tvControlBar.visibility = View.VISIBLE
        binding.tvEpisodePanel.visibility = View.GONE
        updateEpisodeSelection()
        updateFocusOrder(true)
        val tvControlBar = binding.tvControlBar
        tvControlBar.removeCallbacks(tvControlsHideRunnable)
        tvControlBar.postDelayed(tvControlsHideRunnable, tvControlsHideDelayMs)
    }

    /**
     * TV only: closes the tutorial and the sync overlay without applying its offset, then focuses
     * the episodes button when it is shown, or the current episode otherwise.
     */
    fun showTvEpisodePanel() {
        if (!isTv) return
        hideDpadTutorial(complete = true, immediate = true, resumePlayback = false)
        hideSubtitleSync(immediate = true, apply = false)
        val episodesButton = binding.btnTvEpisodes
        binding.tvEpisodePanelTitle.text = binding.tvTitle.text
        binding.tvEpisodePanel.visibility = View.VISIBLE
        binding.tvControlBar.visibility = View.GONE
        updateEpisodeSelection()
        if (episodesButton.isShown) {
            episodesButton.requestFocus()
            return
        }
        focusCurrentEpisode()
    }

    /**
     * TV only. Example: -25400 shows "25s" on the back indicator and hides the forward one; a gap
     * under 1000 ms hides both at once but keeps the combo totals.
     */
    fun showSeekOverlay(deltaMs: Long, hideDelayMs: Long) {
        if (!isTv) return
        val absSeconds = abs(deltaMs) / 1000L
        val backIndicator = binding.seekBackIndicator
        val container = binding.playerContainer
        val forwardIndicator = binding.seekForwardIndicator
        if (absSeconds <= 0L) {
            hideSeekOverlays(immediate = true, resetAccumulated = false)
            return
        }
        val target = if (deltaMs < 0L) backIndicator else forwardIndicator
        val fade = if (deltaMs < 0L) forwardIndicator else backIndicator

        // Removing the pending hide before reposting means each step resets the hide timer.
        container.removeCallbacks(seekIndicatorHideRunnable)
        fade?.animate()?.cancel()
        fade?.alpha = 0f
        fade?.visibility = View.GONE
        target?.text = "${absSeconds}s"
        target?.animate()?.cancel()
        target?.alpha = 1f
        target?.visibility = View.VISIBLE
        container.postDelayed(seekIndicatorHideRunnable, hideDelayMs)
    }

    /**
     * Starts a linear 2000 ms turn that repeats without end, after cancelling the earlier animator
     * for the same mode.
     */
    fun startRotation(view: View, tvMode: Boolean) {
        if (tvMode) {
            rotationAnimatorTv?.cancel()
            rotationAnimatorTv = null
        } else {
            rotationAnimator?.cancel()
            rotationAnimator = null
        }
        view.rotation = 0f
        val animator = ObjectAnimator.ofFloat(view, "rotation", 0f, 360f)
        animator.duration = 2000L
        animator.repeatCount = ObjectAnimator.INFINITE
        animator.interpolator = LinearInterpolator()
        animator.start()
        if (tvMode) {
            rotationAnimatorTv = animator
            return
        }
        rotationAnimator = animator
    }

    /**
     * TV only. Example: 30000 of 120000 shows "00:30" and "02:00" with progress 25; an unknown
     * duration shows "00:00" and 0, and positions past the end count as the end.
     */
    fun updateTvProgress(positionMs: Long? = null, durationMs: Long? = null) {
        if (!isTv) return
        val player = playerManager.player ?: return
        val duration = durationMs ?: player.duration
        val total = duration.takeIf { it > 0L } ?: 0L
        val current = positionMs ?: player.currentPosition
        val safeCurrent = if (current < 0L) 0L else current
        binding.tvPosition.text = formatTime(safeCurrent)
        binding.tvDuration.text = formatTime(total)
        binding.tvSeekProgress.progress =
            if (total > 0L) ((minOf(safeCurrent, total) * 100L) / total).toInt() else 0
    }

    /**
     * Flips the stored flag, reads it back, sets the tint and spin to match, and shows a toast.
     */
    fun toggleAutoNext() {
        val wasEnabled = isAutoNextEnabled()
        activity
            .getSharedPreferences("video_prefs", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("auto_next", !wasEnabled)
            .apply()
        val enabled = isAutoNextEnabled()
        val color = if (enabled) Color.parseColor("#03DAC5") else Color.WHITE
        autoPlayButton?.let { button ->
            button.imageTintList = ColorStateList.valueOf(color)
            if (enabled) {
                startRotation(button, isTv)
            } else {
                if (isTv) {
                    rotationAnimatorTv?.cancel()
                    rotationAnimatorTv = null
                } else {
                    rotationAnimator?.cancel()
                    rotationAnimator = null
                }
                button.rotation = 0f
            }
        }
        Toast.makeText(activity, if (!wasEnabled) "Auto Next: ON" else "Auto Next: OFF", Toast.LENGTH_SHORT)
            .show()

        // When auto next was switched off, drop the items queued after the current one
        if (wasEnabled) {
            val player = playerManager.player
            if (player != null) {
                val currentIndex = player.currentMediaItemIndex
                val total = player.currentTimeline.windowCount
                val nextIndex = currentIndex + 1
                if (total > nextIndex) {
                    player.removeMediaItems(nextIndex, total)
                }
            }
        }
    }

    /**
     * Only on a phone with Android 9 or later; the window attributes are written only when the
     * mode changes, which avoids a needless layout pass.
     */
    fun setCutoutMode(enable: Boolean) {
        if (isTv || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        val window = activity.window ?: return
        val layoutParams = window.attributes ?: return
        val desired =
            if (enable) {
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            } else {
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
            }
        if (layoutParams.layoutInDisplayCutoutMode != desired) {
            layoutParams.layoutInDisplayCutoutMode = desired
            window.attributes = layoutParams
        }
    }

    /**
     * Phone only. 0 is ConstraintLayout's parent id and -1 means unset: fullscreen fills the
     * parent, otherwise the overlay sits between the player container's bottom and the parent's
     * bottom.
     */
    fun updateErrorOverlayConstraints() {
        if (isTv) return
        val errorOverlay = binding.errorOverlay
        val layoutParams = errorOverlay.layoutParams as? ConstraintLayout.LayoutParams ?: return
        if (isFullscreen) {
            layoutParams.topToTop = 0
            layoutParams.topToBottom = -1
            layoutParams.bottomToBottom = 0
            layoutParams.bottomToTop = -1
        } else {
            layoutParams.topToTop = -1
            layoutParams.topToBottom = binding.playerContainer.id
            layoutParams.bottomToBottom = 0
            layoutParams.bottomToTop = -1
        }
        layoutParams.verticalBias = 0.5f
        errorOverlay.layoutParams = layoutParams
    }

    /**
     * Entering fullscreen hides the details, stretches the player, hides the system bars and
     * applies saved brightness. Leaving unlocks, closes the panel, sets a height of 250 dp,
     * restores the cutout mode and bars, and resets brightness.
     */
    fun setFullscreen(fullscreen: Boolean) {
        isFullscreen = fullscreen
        val playerView = binding.playerView
        val detailsContainer = binding.detailsContainer
        val container = binding.playerContainer
        playerView.setFullscreenButtonState(fullscreen)
        if (fullscreen) {
            detailsContainer.visibility = View.GONE
            container.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            hideSystemBars()
            applyBrightness()
        } else {
            // Unlocking must happen before isFullscreen is used again, as a lock outside
            // fullscreen would leave no way to show the unlock button.
            setLocked(false, false)
            hideEpisodePanel(true)
            detailsContainer.visibility = View.VISIBLE
            container.layoutParams.height = (250 * activity.resources.displayMetrics.density).toInt()
            setCutoutMode(false)
            WindowCompat.setDecorFitsSystemWindows(activity.window, true)
            val windowInsetsController = WindowCompat.getInsetsController(activity.window, binding.root)
            windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
            resetBrightness()
        }
        updateControlsVisibility()
        updateErrorOverlayConstraints()
        container.requestLayout()
        binding.playerView.post(UiRunnable(this, 4))
    }

    /**
     * Phone only, and nothing happens without the top-right group. Overlay buttons show only in
     * fullscreen when unlocked; the group itself hides when none of its children are visible.
     */
    fun updateControlsVisibility() {
        if (isTv) return
        val playerView = binding.playerView
        val overlayGroup = playerView.findViewById<LinearLayout>(R.id.exo_top_right_controls) ?: return
        val episodeShortcutButton = playerView.findViewById<View>(R.id.exo_episode_shortcut)
        val lockButton = playerView.findViewById<View>(R.id.exo_lock_controls)
        val controlsVisible = isFullscreen && !isLocked
        val visibility = if (controlsVisible) View.VISIBLE else View.GONE

        autoPlayButton?.visibility = visibility
        aspectRatioButton?.visibility = visibility
        rotateButton?.visibility =
            if (controlsVisible && preferenceManager.prefs.getBoolean("manual_rotation_enabled", true)) {
                View.VISIBLE
            } else {
                View.GONE
            }
        lockButton?.visibility = visibility
        episodeShortcutButton?.visibility =
            if (controlsVisible && !episodePanelVisible) View.VISIBLE else View.GONE
        // The unlock button is hidden whenever the screen is not both fullscreen and locked.
        if (!isFullscreen || !isLocked) {
            hideUnlockButton(true)
        }
        val anyVisible = (0 until overlayGroup.childCount).any {
            overlayGroup.getChildAt(it).visibility == View.VISIBLE
        }
        overlayGroup.visibility = if (anyVisible) View.VISIBLE else View.GONE
    }

    /**
     * On TV the visibility change also rebuilds the focus chain, so D-pad movement skips the
     * hidden view.
     */
    fun setQualityLabelVisible(visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        if (isTv) {
            binding.tvQuality.visibility = visibility
            updateFocusOrder(true)
            return
        }
        qualityLabel?.visibility = visibility
    }

    /**
     * The id is reduced to its part after the first colon, as in "x:en" to "en"; an id with no
     * colon is kept, and a blank suffix keeps the whole id. A missing key selects no track.
     */
    fun selectSubtitleTrack(trackId: String?) {
        var key = trackId
        if (key != null) {
            val suffix = key.substringAfter(':', key).takeUnless { it.isBlank() }
            if (suffix != null) {
                key = suffix
            }
        }
        val track = if (key != null) subtitleTracks[key] else null
        // Selecting the same track only redraws when syncing; both being null also returns here.
        if (currentSubtitleTrack?.trackId == track?.trackId) {
            if (track != null && isSubtitleSyncActive()) {
                updateSubtitleCue()
            }
            return
        }
        val playerView = binding.playerView
        val subtitleText = binding.subtitleOverlay
        // A new track stops the ticker and clears the cue cache before anything else, so the old
        // track's index is never used on the new list.
        playerView.removeCallbacks(subtitleSyncTicker)
        currentCueIndex = -1
        currentSubtitleTrack = track
        if (track == null) {
            subtitleText.text = ""
            subtitleText.visibility = View.GONE
            return
        }
        // If sync is open, the new track is drawn at once and the ticker is started again.
        if (isSubtitleSyncActive()) {
            updateSubtitleCue()
            binding.playerView.post(subtitleSyncTicker)
        }
    }

    /**
     * Same pattern as the quality label: on TV the focus chain is rebuilt after the change.
     */
    fun setServerButtonVisible(visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        if (isTv) {
            binding.btnTvServer.visibility = visibility
            updateFocusOrder(true)
            return
        }
        serverButton?.visibility = visibility
    }

    /**
     * -1 lets the system brightness apply; the saved value is used only on a phone in fullscreen.
     */
    fun applyBrightness() {
        val window = activity.window ?: return
        val lp = window.attributes ?: WindowManager.LayoutParams()
        var target = -1f
        if (!isTv && isFullscreen) {
            val saved = savedBrightness
            if (saved != null) {
                target = saved
            }
        }
        lp.screenBrightness = target
        window.attributes = lp
    }

    /**
     * 0 shows the normal text; otherwise the sign and seconds go into the format string. Example:
     * -1500 gives "-" and 1.5.
     */
    fun updateSyncLabel(offsetMs: Int) {
        val label = binding.root.findViewById<TextView>(R.id.tv_subtitle_sync_overlay_value) ?: return
        val text =
            if (offsetMs == 0) {
                activity.getString(R.string.player_subtitle_sync_normal)
            } else {
                activity.getString(
                    R.string.player_subtitle_sync_format,
                    if (offsetMs > 0) "+" else "-",
                    abs(offsetMs) / 1000f
                )
            }
        label.text = text
    }

    /**
     * Scales the view so the video fills the width or the height. Example: 1920x1080 in a
     * 1080x1920 view gives a fitted height of 607.5, a gap of 656.25 and scaleY of about 0.658,
     * shifted by about 328 px; a portrait video in a landscape view gets scaleX below 1.
     */
    fun fitVideoToFrame(view: View?, alignTop: Boolean) {
        if (view == null) return
        val player = playerManager.player ?: return
        val format = player.videoFormat ?: return
        var videoW = format.width.toFloat()
        val videoH = format.height.toFloat()
        val pixelRatio = format.pixelWidthHeightRatio
        // Non-square pixels widen or narrow the width before the ratio is taken.
        if (pixelRatio > 0f) {
            videoW *= pixelRatio
        }
        if (videoW <= 0f || videoH <= 0f) return
        val playerView = binding.playerView
        val subtitleText = binding.subtitleOverlay
        val containerW = playerView.width.toFloat()
        val containerH = playerView.height.toFloat()
        if (containerW <= 0f || containerH <= 0f) return
        val aspectVideo = videoW / videoH
        var scaleX = 1f
        val scaleY: Float
        val verticalGap: Float
        if (aspectVideo > containerW / containerH) {
            val fittedHeight = containerW / aspectVideo
            verticalGap = (containerH - fittedHeight) / 2f
            scaleY = (fittedHeight + verticalGap) / containerH
        } else {
            scaleX = containerH * aspectVideo / containerW
            verticalGap = 0f
            scaleY = 1f
        }
        view.scaleX = scaleX
        view.scaleY = scaleY
        playerManager.setVideoScale(scaleX, scaleY)
        if (verticalGap > 0f) {
            val translation = if (alignTop) -(verticalGap / 2f) else verticalGap / 2f
            view.translationY = translation
            // The subtitle offset follows the video's shift so text stays on the picture.
            subtitleOffsetY = translation
        } else {
            view.translationY = 0f
            subtitleOffsetY = 0f
        }
        subtitleText.translationY = subtitleOffsetY
        playerView.subtitleView?.translationY = computeSubtitleOffset()
        // On TV with the controller fully shown, subtitles are lifted by the bottom bar's height
        // plus 20 px so they are not hidden under it.
        if (playerView.isControllerFullyVisible && isTv) {
            val bottomBar = playerView.findViewById<View>(R.id.exo_bottom_bar)
            if (bottomBar != null && bottomBar.visibility == View.VISIBLE) {
                val adjust = -(bottomBar.height + 20f)
                subtitleText.translationY = subtitleOffsetY + adjust
                if (!subtitlesComplex) {
                    playerView.subtitleView?.translationY = computeSubtitleOffset() + adjust
                }
            }
        }
    }

    /**
     * While sync is active the overlay path wins and these cues are ignored. Complex cues show
     * Media3's view as it is; for other cues that view shows only when cues exist, and an outline
     * is added when the stored sub_bg value is 3, which is also the default.
     */
    fun renderCues(cues: List<Cue>, isComplex: Boolean) {
        val subtitleText = binding.subtitleOverlay
        val subtitleView = binding.playerView.subtitleView
        subtitlesComplex = isComplex
        if (isSubtitleSyncActive()) {
            updateSubtitleCue()
            return
        }
        if (cues.isNotEmpty()) {
            Log.d("PlayerUiController", "Rendering ${cues.size} cues, isComplex=$isComplex")
        }

        if (isComplex) {
            subtitleText.text = ""
            subtitleText.visibility = View.GONE
            subtitleView?.visibility = View.VISIBLE
            subtitleView?.translationY = computeSubtitleOffset()
            return
        }

        subtitleText.text = ""
        subtitleText.visibility = View.GONE
        subtitleView?.visibility = if (cues.isNotEmpty()) View.VISIBLE else View.GONE
        subtitleView?.translationY = computeSubtitleOffset()

        if (cues.isNotEmpty() && subtitleView != null) {
            val prefs = activity.getSharedPreferences("video_prefs", Context.MODE_PRIVATE)
            val bgMode = prefs.getInt("sub_bg", 3)
            val outlineIndex = prefs.getInt("sub_outline_size", 3)
            if (bgMode == 3) {
                val outlineWidth = outlineSizePx(outlineIndex)
                // The outline is posted so it runs after the view has handled the new cues.
                subtitleView.post(SubtitleOutlineRunnable(this, subtitleView, outlineWidth))
            }
        }
    }

    /**
     * The autoplay title exists only on a phone; on TV only the controller title is set.
     */
    fun updateTitles() {
        val controllerTitle = binding.playerView.findViewById<TextView>(R.id.exo_overlay_title)
        controllerTitle?.text = titleText
        val autoplayTitle =
            if (isTv) {
                null
            } else {
                binding.root.findViewById<TextView>(R.id.player_autoplay_title)
            }
        autoplayTitle?.text = titleText
    }

    /**
     * TV only. Visible, focusable buttons are chained left and right with each end pointing at
     * itself, and up goes to the seek area. With forceRequest, the first button takes focus only
     * if the bar is shown, no panel or error is up, and focus is outside the bar, seek area and
     * next prompt.
     */
    fun updateFocusOrder(forceRequest: Boolean) {
        if (!isTv) return
        val buttons = focusButtons().filter { it.isShown && it.isFocusable }
        focusableViews = buttons
        val seekArea = binding.tvSeekArea
        val nextPrompt = binding.tvNextPrompt
        if (seekArea != null) {
            buttons.forEachIndexed { index, current ->
                val left = buttons.getOrNull(index - 1) ?: current
                val right = buttons.getOrNull(index + 1) ?: current
                current.nextFocusLeftId = left.id
                current.nextFocusRightId = right.id
                current.nextFocusUpId = seekArea.id
            }
            updateFocusNext()

            if (forceRequest &&
                binding.tvControlBar.visibility == View.VISIBLE &&
                binding.tvEpisodePanel.visibility != View.VISIBLE &&
                binding.errorOverlay.visibility != View.VISIBLE
            ) {
                val focused = activity.currentFocus
                val promptFocused = nextPrompt.visibility == View.VISIBLE && nextPrompt.hasFocus()
                val seekAreaFocused = seekArea.hasFocus()
                if ((focused == null || (!buttons.contains(focused) && focused != seekArea)) &&
                    !promptFocused &&
                    !seekAreaFocused
                ) {
                    buttons.firstOrNull()?.requestFocus()
                }
            }
        }
    }

    /**
     * Resets the surface first so an earlier mode's scale or shift does not carry over; modes 1
     * and 2 post a surface adjustment after layout.
     */
    fun applyResizeMode() {
        val target = findVideoSurface()
        resetVideoTransform(target)
        val playerView = binding.playerView
        when (resizeMode) {
            0 -> playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            1 -> {
                playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
                playerView.post(SurfaceScaleRunnable(this, target, 0))
            }
            2 -> {
                playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
                playerView.post(SurfaceScaleRunnable(this, target, 1))
            }
            3 -> playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            4 -> playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
            5 -> playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
            6 -> playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
        }
    }

    /**
     * TV only. When the episodes button changes between shown and hidden, the first rows, at most
     * 5 to match the TV grid's span, are rebound so their up focus uses the new id.
     */
    fun updateEpisodeSelection() {
        if (!isTv || !::episodeAdapter.isInitialized) return
        val episodesButton = binding.btnTvEpisodes
        val activeId =
            if (episodesButton.isShown) {
                episodesButton.id
            } else {
                -1
            }
        val adapter = episodeAdapter
        if (adapter.activeFocusId != activeId) {
            adapter.activeFocusId = activeId
            if (adapter.showAll && adapter.episodes.size != 0) {
                val count = minOf(5, adapter.episodes.size)
                adapter.notifyItemRangeChanged(0, count, null)
            }
        }
    }

    /**
     * Removing before posting keeps at most one refresh queued.
     */
    fun scheduleStatusRefresh() {
        val playerView = binding.playerView
        playerView.removeCallbacks(statusRefreshRunnable)
        binding.playerView.post(statusRefreshRunnable)
    }

    /**
     * The seek area leads down to the first button and up to the next prompt when it is visible;
     * if the prompt is hidden but still holds focus, focus moves to the seek area.
     */
    fun updateFocusNext() {
        if (!isTv || focusableViews.isEmpty()) return
        val firstButton = focusableViews.first()
        val seekArea = binding.tvSeekArea
        val nextPrompt = binding.tvNextPrompt
        if (seekArea != null) {
            seekArea.nextFocusDownId = firstButton.id
            seekArea.nextFocusUpId = if (nextPrompt.visibility == View.VISIBLE) nextPrompt.id else seekArea.id
            nextPrompt.nextFocusDownId = seekArea.id
            if (nextPrompt.visibility != View.VISIBLE && nextPrompt.hasFocus()) {
                seekArea.requestFocus()
            }
        }
    }

    /**
     * Returns early when already -1, so the window is not updated for no change.
     */
    fun resetBrightness() {
        val window = activity.window ?: return
        val lp = window.attributes ?: WindowManager.LayoutParams()
        if (lp.screenBrightness == -1f) return
        lp.screenBrightness = -1f
        window.attributes = lp
    }

    /**
     * Nulls are dropped; the order of this list is the left-to-right focus order.
     */
    fun focusButtons(): List<View> {
        val root = binding.root
        return listOfNotNull(
            binding.btnTvPrevious,
            binding.btnTvNext,
            binding.btnTvSettings,
            binding.btnTvServer,
            binding.tvQuality,
            root.findViewById<View>(R.id.btn_aspect_ratio),
            binding.btnTvAutoNext,
            binding.btnTvSubtitleSync,
            binding.btnTvEpisodes,
            root.findViewById<View>(R.id.btn_download),
            root.findViewById<View>(R.id.btn_favorite),
            binding.btnTvAudio
        )
    }

    /**
     * TV only. Seeks once to the collected target, clears the burst, and shows the total from the
     * burst's start. Without a player the burst is simply dropped.
     */
    fun applySeekTotal() {
        if (!isTv) return
        val localTarget = seekTargetMs ?: return
        val player = playerManager.player
        if (player == null) {
            seekTargetMs = null
            seekBaseMs = null
            return
        }
        val base = seekBaseMs ?: player.currentPosition
        player.seekTo(localTarget)
        seekTargetMs = null
        seekBaseMs = null
        showSeekOverlay(localTarget - base, seekFeedbackDelayMs)
        updateTvProgress()
    }

    /**
     * Redraws from the player's current cues, or an empty list without a player, then may report
     * the applied offset.
     */
    fun refreshSubtitleCues(notifySyncApplied: Boolean) {
        val cues = playerManager.player?.currentCues?.cues
        renderCues(cues ?: emptyList(), playerManager.isComplexSubtitleMode())
        if (notifySyncApplied) {
            onSubtitleSyncApplied(subtitleSyncValue)
        }
    }

    /**
     * Uses the player view's own surface, else searches two levels of children for the first
     * SurfaceView or TextureView.
     */
    fun findVideoSurface(): View? {
        val playerView = binding.playerView
        val videoSurface = playerView.videoSurfaceView
        if (videoSurface != null) return videoSurface
        for (i in 0 until playerView.childCount) {
            val child = playerView.getChildAt(i)
            if (child is SurfaceView || child is TextureView) {
                return child
            }
            if (child is ViewGroup) {
                for (j in 0 until child.childCount) {
                    val nested = child.getChildAt(j)
                    if (nested is SurfaceView || nested is TextureView) {
                        return nested
                    }
                }
            }
        }
        return null
    }

    /**
     * Tries the adapter's selected key, then the key of the selected episode, then the first item;
     * with an empty list the grid itself takes focus.
     */
    fun focusCurrentEpisode() {
        if (!isTv) return
        val adapter = episodeAdapter
        var focusIndex = adapter.indexOfKey(adapter.selectedKey)
        if (focusIndex == -1) {
            val currentEpisode = adapter.selectedEpisode
            focusIndex = adapter.indexOfKey(if (currentEpisode != null) EpisodeListAdapter.episodeKey(currentEpisode) else null)
            if (focusIndex == -1) {
                focusIndex = if (adapter.episodes.isNotEmpty()) 0 else -1
            }
        }
        val episodeList = binding.episodeList
        if (focusIndex == -1) {
            episodeList.requestFocus()
            return
        }
        episodeList.layoutManager?.scrollToPosition(focusIndex)
        // Posted so the scrolled item's view holder exists before focus is asked for; if it is
        // still missing nothing is focused.
        episodeList.post {
            episodeList.findViewHolderForAdapterPosition(focusIndex)?.itemView?.requestFocus()
        }
    }

    fun hideErrorOverlay() {
        binding.errorOverlay.visibility = View.GONE
        binding.playerView.visibility = View.VISIBLE
    }

    /**
     * Phone only; with animate and a visible bar it fades over 160 ms, otherwise it hides at once.
     */
    fun hideAutoplayTitleBar(animate: Boolean) {
        val titleBar =
            if (isTv) {
                null
            } else {
                binding.root.findViewById<View>(R.id.player_autoplay_title_bar)
            }
        if (titleBar == null) return
        titleBar.animate().cancel()
        if (animate && titleBar.visibility == View.VISIBLE) {
            titleBar
                .animate()
                .alpha(0f)
                .setDuration(160L)
                .setInterpolator(AccelerateInterpolator())
                .withEndAction { titleBar.visibility = View.GONE }
                .start()
            return
        }
        titleBar.alpha = 0f
        titleBar.visibility = View.GONE
    }

    /**
     * Phone only and only when open. The panel slides out by its width, or 280 dp before it has a
     * width; the list goes back to controlsGroup at tagRowIndex, clamped to the group's child
     * count.
     */
    fun hideEpisodePanel(immediate: Boolean) {
        if (isTv || !episodePanelVisible) return
        val panel = binding.episodePanel ?: return
        panel.animate().cancel()
        val width = panel.width.takeIf { it > 0 }
        val offset = width?.toFloat() ?: (280 * activity.resources.displayMetrics.density)
        val hideAction = Runnable {
            episodePanelVisible = false
            panel.visibility = View.GONE
            panel.translationX = offset
            binding.episodePanelScrim?.visibility = View.GONE
            // The episode list goes back to where the panel took it from.
            val list = binding.episodeList
            val home = controlsGroup
            // The list is moved only if the panel still holds it, and it is detached first because
            // a view can have only one parent.
            if (home != null && list.parent !== home) {
                (list.parent as? ViewGroup)?.removeView(list)
                home.addView(list, tagRowIndex.coerceIn(0, home.childCount))
            }
        }
        if (immediate) {
            hideAction.run()
            return
        }
        panel
            .animate()
            .translationX(offset)
            .setDuration(180L)
            .setInterpolator(AccelerateInterpolator())
            .withEndAction(hideAction)
            .start()
    }

    /**
     * Returns false when the overlay is missing or already closed. Cancelling restores the base
     * offset; applying reports the offset only when a track exists and the value changed, such as
     * base 0 and value 1500.
     */
    fun hideSubtitleSync(immediate: Boolean, apply: Boolean): Boolean {
        val overlay = binding.root.findViewById<LinearLayout>(R.id.layout_subtitle_sync_overlay)
        if (overlay == null || (overlay.visibility != View.VISIBLE && !subtitleSyncVisible)) {
            return false
        }
        val offsetChanged = apply && currentSubtitleTrack != null && subtitleSyncValue != subtitleSyncBase
        subtitleSyncVisible = false
        // The ticker is stopped and the cue cache cleared before the normal subtitle path takes
        // over.
        binding.playerView.removeCallbacks(subtitleSyncTicker)
        currentCueIndex = -1
        if (!apply && currentSubtitleTrack != null) {
            subtitleSyncValue = subtitleSyncBase
            updateSyncLabel(subtitleSyncValue)
        }
        overlay.animate().cancel()
        if (!immediate && overlay.visibility == View.VISIBLE) {
            overlay
                .animate()
                .alpha(0f)
                .setDuration(140L)
                .setInterpolator(AccelerateInterpolator())
                .withEndAction {
                    overlay.visibility = View.GONE
                    // Cues are refreshed only after the fade ends, so the overlay never shows on
                    // top of the restored SubtitleView.
                    refreshSubtitleCues(offsetChanged)
                }
                .start()
            return true
        }
        overlay.alpha = 0f
        overlay.visibility = View.GONE
        refreshSubtitleCues(offsetChanged)
        return true
    }

    /**
     * Only in fullscreen: lays out under the cutout and system bars, hides them, and lets a swipe
     * show them for a short time.
     */
    fun hideSystemBars() {
        if (!isFullscreen) return
        setCutoutMode(true)
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        val windowInsetsController = WindowCompat.getInsetsController(activity.window, binding.root)
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        windowInsetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    /**
     * TV only. complete stores the finished flag; playback resumes only when both resumePlayback
     * and resumeAfterTutorial are true, after the fade when one runs.
     */
    fun hideDpadTutorial(complete: Boolean, immediate: Boolean, resumePlayback: Boolean) {
        if (!isTv) return
        val tutorial = binding.dpadTutorial ?: return
        if (complete) {
            preferenceManager.prefs
                .edit()
                .putBoolean("tv_player_dpad_tutorial_completed", true)
                .apply()
        }
        dpadTutorialPending = false
        tutorial.animate().cancel()
        if (!immediate && tutorial.visibility == View.VISIBLE) {
            tutorial
                .animate()
                .alpha(0f)
                .setDuration(160L)
                .setInterpolator(AccelerateInterpolator())
                .withEndAction {
                    tutorial.visibility = View.GONE
                    if (resumePlayback && resumeAfterTutorial) {
                        playerManager.player?.play()
                    }
                    resumeAfterTutorial = false
                }
                .start()
            return
        }
        tutorial.alpha = 0f
        tutorial.visibility = View.GONE
        if (resumePlayback && resumeAfterTutorial) {
            playerManager.player?.play()
        }
        resumeAfterTutorial = false
    }

    /**
     * Cancels the pending hide and running fades; the combo totals are reset only when asked, so a
     * plain hide does not break a seek combo.
     */
    fun hideSeekOverlays(immediate: Boolean, resetAccumulated: Boolean) {
        val backIndicator = binding.seekBackIndicator
        val forwardIndicator = binding.seekForwardIndicator

        binding.playerContainer.removeCallbacks(seekIndicatorHideRunnable)
        backIndicator?.animate()?.cancel()
        forwardIndicator?.animate()?.cancel()
        if (resetAccumulated) {
            seekDirection = 0
            seekAccumulatedMs = 0L
            seekLastTimeMs = 0L
        }

        if (immediate) {
            backIndicator?.alpha = 0f
            backIndicator?.visibility = View.GONE
            forwardIndicator?.alpha = 0f
            forwardIndicator?.visibility = View.GONE
            return
        }
        listOfNotNull<OutlineTextView>(backIndicator, forwardIndicator).forEach { indicator ->
            if (indicator.visibility == View.VISIBLE) {
                indicator
                    .animate()
                    .alpha(0f)
                    .setDuration(180L)
                    .withEndAction { indicator.visibility = View.GONE }
                    .start()
            } else {
                indicator.alpha = 0f
                indicator.visibility = View.GONE
            }
        }
    }

    /**
     * Fades over 140 ms when visible and not immediate; otherwise hides at once. The pending
     * auto-hide is always removed.
     */
    fun hideUnlockButton(immediate: Boolean) {
        val unlockButton = binding.btnUnlock ?: return
        binding.playerContainer.removeCallbacks(unlockHideRunnable)
        unlockButtonVisible = false
        unlockButton.animate().cancel()
        if (!immediate && unlockButton.visibility == View.VISIBLE) {
            unlockButton
                .animate()
                .alpha(0f)
                .setDuration(140L)
                .withEndAction(ViewRunnable(this, unlockButton, 0))
                .start()
            return
        }
        unlockButton.alpha = 0f
        unlockButton.visibility = View.GONE
    }

    /**
     * Restarts the 2400 ms hide of the phone's title bar and top bar.
     */
    fun scheduleControlsHide() {
        val playerView = binding.playerView
        playerView.removeCallbacks(controlsAutoHideRunnable)
        playerView.postDelayed(controlsAutoHideRunnable, 2400L)
    }

    /**
     * Loads the current episode again from where it stopped, or the whole title when nothing was
     * playing yet.
     */
    fun retryPlayback() {
        hideErrorOverlay()
        activity.setErrorState(false)
        activity.attemptedStreams.clear()
        // The position is read before the reload so playback can continue from it; it is 0 without
        // a player.
        val position = playerManager.player?.currentPosition ?: 0L
        val episode = activity.currentEpisode
        // The current episode comes first, then the episode index when a book id and episode list
        // exist, and a full content load last.
        when {
            episode != null -> activity.playEpisode(episode, position, true)
            activity.bookId.isNotEmpty() && activity.episodes.isNotEmpty() -> activity.playEpisodeNumber(activity.currentEpisodeIndex, position)
            else -> activity.loadContent()
        }
    }

    fun isAutoNextEnabled(): Boolean {
        // Auto next counts as on until it has been stored as off.
        return activity.getSharedPreferences("video_prefs", Context.MODE_PRIVATE).getBoolean("auto_next", true)
    }

    fun isSubtitleSyncActive(): Boolean {
        return currentSubtitleTrack != null && subtitleSyncVisible
    }

    /**
     * Moves among the visible error buttons. Example: from retry with direction 1 it goes to the
     * secondary button, and past either end it stays at that end; a view outside the list sends
     * focus to the first button.
     */
    fun moveFocus(fromView: View, direction: Int) {
        val candidates =
            listOf(binding.btnErrorRetry, binding.btnErrorSecondary)
                .filter { it.visibility == View.VISIBLE && it.isShown }
        if (candidates.isEmpty()) {
            fromView.requestFocus()
            return
        }
        val index = candidates.indexOf(fromView)
        if (index == -1) {
            candidates.first().requestFocus()
            return
        }
        candidates[(index + direction).coerceIn(0, candidates.lastIndex)].requestFocus()
    }

    companion object {
        @JvmStatic
        fun setFirstTextViewText(view: View, text: String) {
            val group = view as? ViewGroup
            val label =
                if (group != null) {
                    (0 until group.childCount)
                        .mapNotNull { group.getChildAt(it) }
                        .filterIsInstance<TextView>()
                        .firstOrNull()
                } else {
                    null
                }
            label?.text = text
        }

        @JvmStatic
        fun showDoubleTapSeek(
            seekLabelJob: Ref.ObjectRef<Job?>,
            leftLabel: TextView,
            rightLabel: TextView,
            controller: PlayerUiController,
            accumulatedSeekMs: Ref.LongRef,
            seekTapDirection: Ref.IntRef,
            label: TextView,
            seekMs: Long
        ) {
            seekLabelJob.element?.cancel()
            label.text = "${seekMs / 1000}s"
            label.visibility = View.VISIBLE
            label.alpha = 1f
            val otherLeft = if (leftLabel == label) null else leftLabel
            otherLeft?.visibility = View.GONE
            val otherRight = if (rightLabel == label) null else rightLabel
            otherRight?.visibility = View.GONE
            seekLabelJob.element =
                controller.activity.lifecycleScope.launch {
                    delay(800L)
                    label.animate().alpha(0f).setDuration(200L).withEndAction { label.visibility = View.GONE }.start()
                    accumulatedSeekMs.element = 0L
                    seekTapDirection.element = 0
                }
        }

        @JvmStatic
        fun formatTime(millis: Long): String {
            val totalSeconds = millis / 1000
            val minutes = totalSeconds / 60
            val seconds = totalSeconds % 60
            return String.format("%02d:%02d", minutes, seconds)
        }
    }
}
