/*
 * Runs one posted action, picked by the integer code o, on the target p, which each branch casts
 * to the type its code expects. If p does not have that type, running the action throws
 * ClassCastException. Several branches post this same runnable again, which makes a repeating
 * loop: subtitle syncing every 16 ms, the launch progress ramp every 110 ms, the banner
 * auto-scroll every 5 s and the player progress refresh every 60 ms. The other branches act once,
 * such as finishing an activity, dismissing a dialog or syncing date picker columns.
 */
package androidx.leanback.widget

import androidx.activity.ComponentActivity as HostActivity
import android.text.TextUtils
import android.util.Log
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.leanback.widget.picker.DatePicker
import androidx.media3.exoplayer.offline.e_2
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.leanback.widget.picker.PickerColumn
import com.lordedex.app.ui.launch.LaunchActivity
import com.google.android.material.textfield.TextInputLayout
import androidx.leanback.widget.K2Collections as ArraysHelper
import androidx.leanback.widget.K2Collections as ListUtils
import androidx.leanback.widget.K2Collections as MapUtils
import androidx.customview.widget.ViewDragHelper as DragHelper
import androidx.media3.exoplayer.ExoPlayer as MediaPlayerEngine
import androidx.fragment.app.DialogFragment as BaseDialogFragment
import androidx.fragment.app.FragmentController
import app.tv.ui.HomeFragment
import app.tv.ui.HomeHeaderViewHolder
import app.tv.ui.SelectPositionAction
import io.github.peerless2012.ass.media.AssHandler
import io.github.peerless2012.ass.media.type.AssRenderType
import app.player2.VideoPlayerManager
import app.player.ui.PlayerUiController
import androidx.leanback.widget.K2Layout as BaseLayoutManager
import androidx.leanback.widget.K2Strings as StringUtils
import androidx.leanback.widget.K2Strings as StringUtils2
import androidx.media3.common.Format
import androidx.media3.common.Tracks.Group as TrackSelection
import app.ui.coroutines.CoroutineUtils
import java.lang.reflect.Field
import kotlin.math.min

/**
 * Runnable that performs one of several posted actions on [p], selected by [o].
 */
class k_2(val o: Int, val p: Any): Runnable {
    override fun run() {
        // Any code without its own branch falls to the else branch, which casts p to
        // PlayerUiController.
        when (o) {
            3 -> {
                try {
                    (p as HostActivity).finishAfterTransition()
                } catch (e2: IllegalStateException) {
                    // Only an IllegalStateException with exactly this message is swallowed, so a
                    // finish after state has been saved ends quietly; any other message is
                    // rethrown.
                    if (!TextUtils.equals(e2.message, "Can not perform this action after onSaveInstanceState")) throw e2
                } catch (e3: NullPointerException) {
                    // Likewise only a NullPointerException with this exact message is ignored;
                    // every other one propagates.
                    if (!TextUtils.equals(e3.message, "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference")) throw e3
                }
            }

            // ViewDragHelper's idle state is 0, so this returns the helper to idle.
            5 -> (p as DragHelper).setDragState(0)

            // jumpDrawablesToCurrentState after the click makes any animated drawable state change
            // show at once instead of animating.
            7 -> (p as TextInputLayout).q.u.apply {
                performClick()
                jumpDrawablesToCurrentState()
            }

            14 -> {
                val mVar: BaseDialogFragment = p as BaseDialogFragment
                // Calls the listener with the fragment's current dialog instead of going through
                // the fragment's own dismiss path.
                mVar.dismissListener.onDismiss(mVar.dialog)
            }

            16 -> (p as FragmentController).executePendingActions(true)

            // Subtitle sync loop: all work and the 16 ms repost sit inside the null check, so the
            // loop ends once the player or the ASS handler is null.
            20 -> {
                p as VideoPlayerManager
                val lazyCacheState = p.lazyCacheState
                val mediaPlayerEngine: MediaPlayerEngine? = p.player
                val assHandler: AssHandler? = p.assHandler
                if (mediaPlayerEngine != null && assHandler != null) {
                    // When no ASS track is present, track binding and clock feeding are skipped,
                    // but the loop is still posted again.
                    if (assHandler.hasTracks() && p.hasAssSubtitleTrack()) {
                        val trackSelectionArray = mediaPlayerEngine.getCurrentTracks().groups
                        var mediaSource: Format? = null
                        // Scans supported groups of type 3 for the first format whose sample or
                        // container MIME type is text/x-ssa; the labeled break leaves both loops
                        // at the first match.
                        loop4@ for (trackSelection in trackSelectionArray) {
                            val trackSelection2 = trackSelection as TrackSelection
                            if (trackSelection2.group.type == 3 && trackSelection2.isSupported()) {
                                val itemCount: Int = trackSelection2.length
                                var i4: Int = 0
                                while (i4 < itemCount) {
                                    val mediaSource2 = trackSelection2.getFormat(i4)
                                    if (mediaSource2.sampleMimeType == "text/x-ssa" || mediaSource2.containerMimeType == "text/x-ssa") {
                                        mediaSource = mediaSource2
                                        break@loop4
                                    }
                                    i4++
                                }
                            }
                        }
                        val selectedMedia: Format? = mediaSource
                        val subtitle: String? = selectedMedia?.id
                        if (subtitle != null) {
                            // The three lazy values hold Field objects that read and write state
                            // inside the ASS handler through reflection.
                            val fs: Any? = (p.lazyBufferState.value as Field).get(assHandler)
                            if (fs != null) {
                                val obj2: Any? = (p.lazyRendererState.value as Field).get(assHandler)
                                val map: Map<*, *>? = obj2 as? Map<*, *>
                                // A missing or empty renderer map leaves the track unbound for
                                // this tick, and the next tick tries again.
                                if (map != null && !map.isEmpty()) {
                                    // The candidate keys are the full id, the part before ':' and
                                    // the part after it. The LinkedHashSet drops duplicates and
                                    // keeps that order: id '2:7' gives '2:7', '2', '7'.
                                    val trackSuffix: String = StringUtils.substringAfterDelimiter(subtitle, ":")
                                    val trackPrefix: String = StringUtils.substringBeforeDelimiter(subtitle, ":")
                                    val setOf = LinkedHashSet<String>(MapUtils.mapCapacity(3))
                                    ArraysHelper.toCollection(arrayOf(subtitle, trackPrefix, trackSuffix), setOf)
                                    val list = ArrayList<String>()
                                    for (candidate in setOf) {
                                        if (!StringUtils.isBlank(candidate)) {
                                            list.add(candidate)
                                        }
                                    }
                                    // Exact matches are tried in candidate order, so the full id
                                    // wins over its prefix, and the prefix wins over its suffix.
                                    var entry2: Map.Entry<*, *>? = null
                                    for (toIt in list) {
                                        entry2 = map.entries.find { it2 -> it2.key == toIt }
                                        if (entry2 != null) break
                                    }
                                    if (entry2 == null) {
                                        // Fallback match: a key equal to the suffix, a key whose
                                        // own part after ':' equals the suffix, or a selected id
                                        // that ends with ':' plus the key. Keys are read as
                                        // strings.
                                        entry2 = map.entries.find { (key) -> key == trackSuffix || StringUtils.substringAfterDelimiter(key as String, ":") == trackSuffix || StringUtils2.endsWith(subtitle, false, ":$key") }
                                    }
                                    // With no match, the warning is logged once for each distinct
                                    // id, because lastBoundFormatId is recorded and later ticks
                                    // for the same id stay silent.
                                    if (entry2 == null) {
                                        if (p.lastBoundFormatId != subtitle) {
                                            Log.w("VideoPlayerManager", "ASS track binding pending. selectedFormatId=" + subtitle + ", availableTrackIds=" + map.keys)
                                            p.lastBoundFormatId = subtitle
                                        }
                                    } else if ((lazyCacheState.value as Field).get(assHandler) !== entry2.value) {
                                        // Storage size always comes from videoSize. Frame size
                                        // comes from surfaceSize for the two overlay render types
                                        // and from videoSize otherwise. setTrack is looked up by
                                        // the value's runtime class, and the cache field is
                                        // updated afterwards so the next tick sees the track as
                                        // bound.
                                        fs.javaClass.getMethod("setStorageSize", Integer.TYPE, Integer.TYPE).invoke(fs, assHandler.videoSize.a, assHandler.videoSize.b)
                                        if (assHandler.renderType == AssRenderType.OVERLAY_CANVAS || assHandler.renderType == AssRenderType.OVERLAY_OPEN_GL) {
                                            fs.javaClass.getMethod("setFrameSize", Integer.TYPE, Integer.TYPE).invoke(fs, assHandler.surfaceSize.a, assHandler.surfaceSize.b)
                                        } else {
                                            fs.javaClass.getMethod("setFrameSize", Integer.TYPE, Integer.TYPE).invoke(fs, assHandler.videoSize.a, assHandler.videoSize.b)
                                        }
                                        fs.javaClass.getMethod("setTrack", entry2.value!!.javaClass).invoke(fs, entry2.value)
                                        (lazyCacheState.value as Field).set(assHandler, entry2.value)
                                        // Recording the id here also silences the mismatch warning
                                        // if this same id later fails to match.
                                        p.lastBoundFormatId = subtitle
                                        Log.d("VideoPlayerManager", "Forced ASS track binding. selectedFormatId=" + subtitle + ", matchedTrackId=" + (entry2.key as String))
                                    }
                                }
                            }
                        }
                        val view: View? = p.subtitleView()
                        // After binding, an e_2 with code 25 is posted to the subtitle view. Then
                        // the player is synced and the ASS clock is set to the player position
                        // times 1000, because getCurrentPosition reports milliseconds.
                        view?.post(e_2(view, 25, p))
                        p.syncPlayer(mediaPlayerEngine)
                        assHandler.setVideoTime(mediaPlayerEngine.getCurrentPosition() * 1000L)
                        // The flag limits this debug message to the first tick that drives the
                        // clock.
                        if (!p.overlayClockDriven) {
                            Log.d("VideoPlayerManager", "Driving ASS overlay clock from player position")
                            p.overlayClockDriven = true
                        }
                    }
                    // A 16 ms delay runs the loop about once per 60 Hz frame.
                    p.handler.postDelayed(this, 16L)
                }
            }

            22 -> (p as Toolbar).v()

            // Walks the three column indices from order[2] down to order[0] and skips negative
            // entries. Each position pairs with the datePickerFields entry at the same position.
            23 -> {
                p as DatePicker
                val order = intArrayOf(p.I, p.H, p.J)
                var minAtDefault = true
                var maxAtDefault = true
                var output = 2
                while (output >= 0) {
                    val index = order[output]

                    if (index >= 0) {
                        val field = datePickerFields[output]
                        val spinner = p.q!![index] as PickerColumn
                        var min: Int
                        var max: Int
                        var changed: Boolean
                        // While every field processed so far in p.O equals the one in p.M, the
                        // minimum comes from p.M. After the first difference, this and all later
                        // columns use p.O's actual minimum. The maximum follows the same rule
                        // against p.N.
                        if (minAtDefault) {
                            min = p.M.get(field)
                            changed = if (min != spinner.minValue) {
                                spinner.minValue = min
                                true
                            } else {
                                false
                            }
                        } else {
                            min = p.O.getActualMinimum(field)
                            changed = if (min != spinner.minValue) {
                                spinner.minValue = min
                                true
                            } else {
                                false
                            }
                        }
                        val maxChanged: Boolean
                        if (maxAtDefault) {
                            max = p.N.get(field)
                            maxChanged = if (max != spinner.maxValue) {
                                spinner.maxValue = max
                                true
                            } else {
                                false
                            }
                        } else {
                            max = p.O.getActualMaximum(field)
                            maxChanged = if (max != spinner.maxValue) {
                                spinner.maxValue = max
                                true
                            } else {
                                false
                            }
                        }
                        changed = changed or maxChanged
                        // These flags are updated only after this column's bounds are set, so they
                        // affect only the columns processed later.
                        minAtDefault = minAtDefault and (p.O.get(field) == p.M.get(field))
                        maxAtDefault = maxAtDefault and (p.O.get(field) == p.N.get(field))
                        // p.a is called with the column index only when the minimum or maximum
                        // actually changed.
                        if (changed) {
                            p.a(order[output], spinner)
                        }

                        val spinnerIndex: Int = order[output]
                        val calendarValue: Int = p.O.get(field)
                        val spinner2 = p.q[spinnerIndex] as PickerColumn
                        // The grid position is the value minus the column minimum: day 15 with
                        // minimum 1 selects position 14.
                        if (spinner2.currentValue != calendarValue) {
                            spinner2.currentValue = calendarValue
                            val grid = p.p.get(spinnerIndex) as VerticalGridView?
                            if (grid != null) {
                                grid.setSelectedPosition(calendarValue - (p.q[spinnerIndex] as PickerColumn).minValue)
                            }
                        }
                    }
                    output--
                }
            }

            // Runs only while not navigated and below 90; reaching 90 or navigating stops the
            // repost.
            25 -> (p as LaunchActivity).let { aVar ->
                if (!aVar.navigated &&
                    aVar.progressPercent < 90
                ) {
                    // Steps are +5 below 32, +3 below 68 and +1 after that, capped at 90. For
                    // example 30 goes to 35, 35 to 38, and 89 to 90, after which the loop stops.
                    val next = when {
                        aVar.progressPercent < 32 -> aVar.progressPercent + 5
                        aVar.progressPercent < 68 -> aVar.progressPercent + 3
                        else -> aVar.progressPercent + 1
                    }
                    aVar.updateProgress(min(next, 90))
                    aVar.handler.postDelayed(this, 110L)
                }
            }

            26 -> {
                p as HomeFragment
                // A null binding, a layout manager that is not linear or an empty adapter skips
                // both the scroll and the repost, which ends the auto-scroll.
                p.binding?.let {
                    val layoutManager = it.bannerList.layoutManager as? LinearLayoutManager
                    val itemCount = p.binding!!.bannerList.adapter?.itemCount() ?: 0

                    if (layoutManager != null && itemCount > 0) {
                        val firstView: View? = layoutManager.f1(
                            0,
                            layoutManager.x(),
                            true,
                            false
                        )

                        // The position of the view found by f1 is the current item, or -1 when no
                        // view is found.
                        val currentItem: Int =
                            if (firstView == null) {
                                -1
                            } else {
                                BaseLayoutManager.positionOf(firstView)
                            }

                        // Past the last item, and from -1, the scroll wraps to 0. With 4 items, 1
                        // goes to 2 and 3 goes to 0.
                        val nextItem: Int = if (currentItem < itemCount - 1) {
                            currentItem + 1
                        } else {
                            0
                        }

                        p.binding!!.bannerList.smoothScrollTo(nextItem)

                        // Advance the banner again after five seconds.
                        p.mainHandler.postDelayed(this, 5000)
                    }
                }
            }

            // Acts only while auto-advance is enabled, and this branch does not post itself again.
            27 -> (p as HomeHeaderViewHolder).isAutoAdvanceEnabled().takeIf { it }?.let {
                    val size: Int = p.items.size

                    // With zero or one item there is nothing to rotate.
                    if (size <= 1) {
                        return@let
                    }

                    var nextIndex: Int = p.currentIndex() + 1

                    // The index wraps past the end: size 3 and current index 2 give 0.
                    if (nextIndex >= size) {
                        nextIndex = 0
                    }

                    if (!p.items.isEmpty()) {
                        // coerceIn keeps the position within 0..lastIndex, so a negative current
                        // index still yields a valid position.
                        val position = CoroutineUtils.coerceIn(nextIndex, 0, ListUtils.lastIndex(p.items))

                        p.select(SelectPositionAction(p, position))
                    }
                }

            else -> (p as PlayerUiController).let {
                it.refreshProgress()
                // Posts again every 60 ms on the progress view while isUpdating() is true; the
                // first false result ends the loop.
                if (it.isUpdating()) {
                    it.binding.progressView.postDelayed(this, 60L)
                }
            }
        }
    }
}
