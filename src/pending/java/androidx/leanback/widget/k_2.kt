package androidx.leanback.widget

import activity.HostActivity
import android.animation.ValueAnimator
import android.database.sqlite.SQLiteException
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.Toolbar
import androidx.leanback.widget.picker.DatePicker
import androidx.lifecycle.f0_2
import androidx.media3.exoplayer.offline.e_2
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.work.Worker
import appbar.ToolbarMenuHost
import autoscroll.ListAutoScroller
import autoscroll.ListScrollCompat
import autoscroll.ScrollRamp
import closing.Closer
import columns.PickerColumn
import com.lordedex.app.ui.launch.LaunchActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import connection.ApiConnection
import connection.SignInCallbacks
import db.ArraysHelper
import db.EmptySets
import db.ListUtils
import db.MapUtils
import drag.DragHelper
import drawable.AnimatedContainerDrawable
import dropdown.GridState
import app.player.MediaPlayerEngine
import fragments.BaseDialogFragment
import fragments.Fragment
import fragments.FragmentController
import home.HomeFragment
import app.tv.ui.HomeHeaderViewHolder
import app.tv.ui.SelectPositionAction
import intset.IntList
import invalidation.InvalidationObserver
import invalidation.InvalidationTracker
import io.github.peerless2012.ass.media.AssHandler
import io.github.peerless2012.ass.media.type.AssRenderType
import menus.MenuModel
import app.player2.VideoPlayerManager
import playerui.PlayerUiController
import query.SimpleSQLiteQuery
import recycler.BaseLayoutManager
import recycler.ScrollbarFader
import setbuilder.ActionBarHelper
import sheet.SourceDrawerAdapter
import status.ConnectionStatus
import sync.ScheduledTask
import taskrunner.Task
import taskrunner.TaskQueue
import text.StringUtils
import text.StringUtils2
import tracks.MediaSource
import tracks.TrackSelection
import app.ui.coroutines.CoroutineUtils
import viewcompat.AnimationPoster
import viewcompat.ViewCompatRegistry
import app.bridge.DelegateWrapper
import java.lang.reflect.Field
import java.util.concurrent.ThreadPoolExecutor
import java.util.logging.Level
import kotlin.math.min

/**
 * Runnable that performs one of several posted actions on [p], selected by [o].
 */
class k_2(val o: Int, val p: Any): Runnable {
    override fun run() {
        when (o) {
            0 -> (p as q_2).C0()

            1 -> {
                p as g0_2
                (p.b as SearchBar).let {
                    it.x = true
                    it.p.requestFocus()
                }
            }

            2 -> {
                p as f0_2
                // The pending value is read and replaced with f0_2.k atomically under p.a, then
                // handed to j outside the lock.
                val obj: Any? = synchronized(p.a) {
                    val res = p.f
                    p.f = f0_2.k
                    res
                }
                p.j(obj)
            }

            3 -> {
                try {
                    HostActivity.performBackPressed(p as HostActivity)
                } catch (e2: IllegalStateException) {
                    // Only these two exact messages are swallowed; any other IllegalStateException
                    // or NullPointerException propagates.
                    if (!TextUtils.equals(e2.message, "Can not perform this action after onSaveInstanceState")) throw e2
                } catch (e3: NullPointerException) {
                    if (!TextUtils.equals(e3.message, "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference")) throw e3
                }
            }

            4 -> {
                p as Worker
                // Success goes to p.s.i and any Throwable to p.s.j, so nothing escapes run().
                try {
                    val result = p.g()
                    p.s.i(result)
                } catch (th: Throwable) {
                    p.s.j(th)
                }
            }

            5 -> (p as DragHelper).setDragState(0)

            6 -> {
                p as ToolbarMenuHost
                val wrapper: Window.Callback = p.windowCallback
                val menu = p.getMenu()
                val menuModel = menu as? MenuModel
                // Updates are suspended while the menu is rebuilt and resumed in finally even if a
                // callback throws. If creation returns false, preparation is skipped and the menu
                // is left empty.
                menuModel?.suspendUpdates()
                try {
                    menu.clear()
                    if (!wrapper.onCreatePanelMenu(0, menu) || !wrapper.onPreparePanel(0, null, menu)) {
                        menu.clear()
                    }
                } finally {
                    menuModel?.resumeUpdates()
                }
            }

            // jumpDrawablesToCurrentState right after the click skips the pressed-state animation.
            7 -> (p as TextInputLayout).q.u.apply {
                performClick()
                jumpDrawablesToCurrentState()
            }

            8 -> (p as ApiConnection).refresh()

            9 -> {
                val client = ((p as DelegateWrapper).delegate as ApiConnection).client
                client.disconnect(client.javaClass.name + " disconnecting because it was signed out.")
            }

            10 -> (p as SignInCallbacks).listener.onConnectionFailed(ConnectionStatus(4))

            11 -> (p as AnimatedContainerDrawable).apply {
                animate(true)
                invalidateSelf()
            }

            12 -> {
                p as ScrollbarFader
                val valueAnimator: ValueAnimator = p.animator
                val i2: Int = p.animationState
                // State 1 cancels the running animator first, state 2 fades from where it is, and
                // any other state is left alone. The fade runs from the current value to 0 over
                // 500 ms.
                if (i2 != 1) {
                    if (i2 != 2) {
                        return
                    }
                } else {
                    valueAnimator.cancel()
                }
                p.animationState = 3
                valueAnimator.setFloatValues(valueAnimator.animatedValue as Float, 0.0f)
                valueAnimator.duration = 500L
                valueAnimator.start()
            }

            13 -> (p as StaggeredGridLayoutManager).S0()

            14 -> {
                val mVar: BaseDialogFragment = p as BaseDialogFragment
                mVar.dismissListener.onDismiss(mVar.dialog)
            }

            15 -> (p as Fragment).let {
                if (it.rootView != null) {
                    it.animationInfo().javaClass
                }
            }

            16 -> (p as FragmentController).executePendingActions(true)

            17 -> b()

            18 -> c()

            19 -> {
                p as SourceDrawerAdapter
                // isPosted is cleared first so settle() can post this runnable again while the
                // drag helper is still settling.
                p.isPosted = false
                val behavior = p.behavior as BottomSheetBehavior<*>
                val dragHelper: DragHelper? = behavior.M
                if (dragHelper != null && dragHelper.continueSettling()) {
                    p.settle(p.targetState)
                } else if (behavior.L == 2) {
                    behavior.J(p.targetState)
                }
            }

            20 -> {
                p as VideoPlayerManager
                val lazyCacheState = p.lazyCacheState
                val mediaPlayerEngine: MediaPlayerEngine? = p.player
                val assHandler: AssHandler? = p.assHandler
                if (mediaPlayerEngine != null && assHandler != null) {
                    if (assHandler.hasTracks() && p.hasAssSubtitleTrack()) {
                        val trackSelectionArray = mediaPlayerEngine.getCurrentTracks().groups
                        var mediaSource: MediaSource? = null
                        // Takes the first format of the first supported group of type 3 whose
                        // sample or container MIME type is text/x-ssa. The labelled break leaves
                        // both loops at that first match.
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
                        val selectedMedia: MediaSource? = mediaSource
                        val subtitle: String? = selectedMedia?.id
                        if (subtitle != null) {
                            val fs: Any? = (p.lazyBufferState.value as Field).get(assHandler)
                            if (fs != null) {
                                val obj2: Any? = (p.lazyRendererState.value as Field).get(assHandler)
                                val map: Map<*, *>? = obj2 as? Map<*, *>
                                if (map != null && !map.isEmpty()) {
                                    val trackSuffix: String = StringUtils.substringAfterDelimiter(subtitle, ":")
                                    val trackPrefix: String = StringUtils.substringBeforeDelimiter(subtitle, ":")
                                    // Lookup keys in priority order: the full format id, then its
                                    // prefix and suffix around ':'. The LinkedHashSet drops
                                    // duplicates but keeps that order, and blank keys are skipped.
                                    // For example, an id with no usable split still tries the
                                    // whole id first.
                                    val setOf = LinkedHashSet<String>(MapUtils.mapCapacity(3))
                                    ArraysHelper.toCollection(arrayOf(subtitle, trackPrefix, trackSuffix), setOf)
                                    val list = ArrayList<String>()
                                    for (candidate in setOf) {
                                        if (!StringUtils.isBlank(candidate)) {
                                            list.add(candidate)
                                        }
                                    }
                                    var entry2: Map.Entry<*, *>? = null
                                    for (toIt in list) {
                                        entry2 = map.entries.find { it2 -> it2.key == toIt }
                                        if (entry2 != null) break
                                    }
                                    if (entry2 == null) {
                                        // Fallback match: a key equal to the suffix, a key whose
                                        // own part after ':' equals the suffix, or a format id
                                        // ending in ':' plus the key. The key is cast to String,
                                        // so a non-string key throws here.
                                        entry2 = map.entries.find { (key) -> key == trackSuffix || StringUtils.substringAfterDelimiter(key as String, ":") == trackSuffix || StringUtils2.endsWith(subtitle, false, ":$key") }
                                    }
                                    if (entry2 == null) {
                                        // The pending warning is logged once per format id,
                                        // because lastBoundFormatId is updated right after it.
                                        if (p.lastBoundFormatId != subtitle) {
                                            Log.w("VideoPlayerManager", "ASS track binding pending. selectedFormatId=" + subtitle + ", availableTrackIds=" + map.keys)
                                            p.lastBoundFormatId = subtitle
                                        }
                                    } else if ((lazyCacheState.value as Field).get(assHandler) !== entry2.value) {
                                        fs.javaClass.getMethod("setStorageSize", Integer.TYPE, Integer.TYPE).invoke(fs, assHandler.videoSize.a, assHandler.videoSize.b)
                                        // Overlay render types size frames to the surface; every
                                        // other type uses the video size for both storage and
                                        // frame.
                                        if (assHandler.renderType == AssRenderType.OVERLAY_CANVAS || assHandler.renderType == AssRenderType.OVERLAY_OPEN_GL) {
                                            fs.javaClass.getMethod("setFrameSize", Integer.TYPE, Integer.TYPE).invoke(fs, assHandler.surfaceSize.a, assHandler.surfaceSize.b)
                                        } else {
                                            fs.javaClass.getMethod("setFrameSize", Integer.TYPE, Integer.TYPE).invoke(fs, assHandler.videoSize.a, assHandler.videoSize.b)
                                        }
                                        fs.javaClass.getMethod("setTrack", entry2.value!!.javaClass).invoke(fs, entry2.value)
                                        (lazyCacheState.value as Field).set(assHandler, entry2.value)
                                        p.lastBoundFormatId = subtitle
                                        Log.d("VideoPlayerManager", "Forced ASS track binding. selectedFormatId=" + subtitle + ", matchedTrackId=" + (entry2.key as String))
                                    }
                                }
                            }
                        }
                        val view: View? = p.subtitleView()
                        view?.post(e_2(view, 25, p))
                        p.syncPlayer(mediaPlayerEngine)
                        assHandler.setVideoTime(mediaPlayerEngine.getCurrentPosition() * 1000L)
                        if (!p.overlayClockDriven) {
                            Log.d("VideoPlayerManager", "Driving ASS overlay clock from player position")
                            p.overlayClockDriven = true
                        }
                    }
                    p.handler.postDelayed(this, 16L)
                }
            }

            21 -> (p as GridState).let { gVar ->
                gVar.pendingStateRunnable = null
                gVar.drawableStateChanged()
            }

            22 -> (p as Toolbar).v()

            23 -> {
                p as DatePicker
                val order = intArrayOf(p.I, p.H, p.J)
                var minAtDefault = true
                var maxAtDefault = true
                var output = 2
                while (output >= 0) {
                    val index = order[output]

                    if (index >= 0) {
                        val field = DatePicker.Q[output]
                        val spinner = p.q!![index] as PickerColumn
                        var min: Int
                        var max: Int
                        var changed: Boolean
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
                        minAtDefault = minAtDefault and (p.O.get(field) == p.M.get(field))
                        maxAtDefault = maxAtDefault and (p.O.get(field) == p.N.get(field))
                        if (changed) {
                            // p.a is called only when the column's min or max actually changed.
                            p.a(order[output], spinner)
                        }

                        val spinnerIndex: Int = order[output]
                        val calendarValue: Int = p.O.get(field)
                        val spinner2 = p.q[spinnerIndex] as PickerColumn
                        if (spinner2.currentValue != calendarValue) {
                            spinner2.currentValue = calendarValue
                            val grid = p.p.get(spinnerIndex) as VerticalGridView?
                            if (grid != null) {
                                // The grid position is zero-based from the column minimum; for
                                // example, a value of 5 with a minimum of 1 selects position 4.
                                grid.setSelectedPosition(calendarValue - (p.q[spinnerIndex] as PickerColumn).minValue)
                            }
                        }
                    }
                    output--
                }
            }

            24 -> (p as ScheduledTask).execute()

            25 -> (p as LaunchActivity).let { aVar ->
                if (!aVar.navigated &&
                    aVar.progressPercent < 90
                ) {
                    val next = when {
                        // Progress climbs by 5 below 32, by 3 below 68, and by 1 after that,
                        // capped at 90. For example, 30 → 35, 66 → 69 and 89 → 90, where the
                        // repost stops. Navigation also stops it.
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
                p.binding?.let {
                    val layoutManager = it.bannerList.layoutManager as? LinearLayoutManager
                    val itemCount = p.binding!!.bannerList.adapter?.itemCount() ?: 0

                    // Without a layout manager or items the runnable is not reposted, so the
                    // auto-advance chain ends.
                    if (layoutManager != null && itemCount > 0) {
                        val firstView: View? = layoutManager.f1(
                            0,
                            layoutManager.x(),
                            true,
                            false
                        )

                        val currentItem: Int =
                            if (firstView == null) {
                                -1
                            } else {
                                BaseLayoutManager.positionOf(firstView)
                            }

                        // With no visible item, currentItem is −1 and the banner goes to item 0;
                        // after the last item it wraps to 0.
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

            27 -> (p as HomeHeaderViewHolder).isAutoAdvanceEnabled().takeIf { it }?.let {
                    val size: Int = p.items.size

                    // Fewer than two items means there is nothing to advance to, so nothing is
                    // selected.
                    if (size <= 1) {
                        return@let
                    }

                    var nextIndex: Int = p.currentIndex() + 1

                    if (nextIndex >= size) {
                        nextIndex = 0
                    }

                    if (!p.items.isEmpty()) {
                        val position = CoroutineUtils.coerceIn(nextIndex, 0, ListUtils.lastIndex(p.items))

                        p.select(SelectPositionAction(p, position))
                    }
                }

            28 -> {
                p as ListAutoScroller
                val recyclerView: GridState = p.targetView
                val gVar: ScrollRamp = p.scroller

                if (!p.animating) {
                    return
                }

                // A reset restarts the ramp clock at the current time; deltaTime is set here too,
                // so the zero check below passes after a reset.
                if (p.needsReset) {
                    p.needsReset = false
                    val current = AnimationUtils.currentAnimationTimeMillis()
                    gVar.startTime = current
                    gVar.stopTime = -1L
                    gVar.deltaTime = current
                    gVar.stopValue = 0.5f
                }

                if ((gVar.stopTime > 0 && AnimationUtils.currentAnimationTimeMillis() > gVar.stopTime + gVar.rampDownDuration.toLong()) || !p.shouldAnimate()) {
                    p.animating = false
                    return
                }

                // A single synthetic ACTION_CANCEL is sent so the view abandons the touch gesture
                // it is tracking before list scrolling begins; the event is recycled right after
                // dispatch.
                if (p.needsCancel) {
                    p.needsCancel = false

                    val uptime = SystemClock.uptimeMillis()

                    val cancel = MotionEvent.obtain(
                        /* downTime = */
                        uptime,
                        /* eventTime = */
                        uptime,
                        /* action = */
                        MotionEvent.ACTION_CANCEL,
                        /* x = */
                        0.0f,
                        /* y = */
                        0.0f,
                        /* metaState = */
                        0
                    )

                    recyclerView.onTouchEvent(cancel)
                    cancel.recycle()
                }

                if (gVar.deltaTime == 0L) {
                    throw RuntimeException("Cannot compute scroll delta before calling start()")
                }

                val currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis()

                val interpolateValue = gVar.rampValue(currentAnimationTimeMillis)

                val duration: Long = currentAnimationTimeMillis - gVar.deltaTime

                gVar.deltaTime = currentAnimationTimeMillis

                // The ramp factor 4v − 4v² is 0 at v = 0 and v = 1 and peaks at 1 when v = 0.5.
                // For example, 16 ms elapsed, v = 0.5 and velocityY = 2 give a delta of 32;
                // fractions are truncated by toInt.
                val scrollDelta = (duration * (interpolateValue * 4.0f + -4.0f * interpolateValue * interpolateValue) * gVar.velocityY).toInt()

                ListScrollCompat.scrollListBy(p.scrollTarget, scrollDelta)

                // Reads the view-compat registry before posting the next frame.
                ViewCompatRegistry.animatorMap

                // Reposts every animation frame until one of the early returns above clears or
                // finds animating false.
                AnimationPoster.postOnAnimation(recyclerView, this)
            }

            else -> (p as PlayerUiController).let {
                it.refreshProgress()
                // Refreshes every 60 ms only while the controller reports it is updating.
                if (it.isUpdating()) {
                    it.binding.progressView.postDelayed(this, 60L)
                }
            }
        }
    }

    private fun b() {
        p as InvalidationTracker

        // The close lock's read lock is held throughout, so the database cannot close while the
        // log is read and cleaned.
        val lock = p.database.closeLock.readLock()

        var invalidatedTableIds: Set<*>

        lock.lock()

        try {
            if (!p.ensureInitialized()) {
                return
            }

            // compareAndSet clears the pending flag before the work, so concurrent posts run the
            // refresh once.
            if (p.pendingRefresh.compareAndSet(true, false)) {
                if (!p.database.openHelper().writableDatabase.inTransaction()) {
                    val supportSQLiteDatabase = p.database.openHelper().writableDatabase

                    supportSQLiteDatabase.beginTransaction()

                    try {
                        invalidatedTableIds = a()

                        supportSQLiteDatabase.setTransactionSuccessful()
                    } finally {
                        supportSQLiteDatabase.endTransaction()
                    }
                } else {
                    return
                }
            } else {
                return
            }
        } catch (e: IllegalStateException) {
            Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", e)

            invalidatedTableIds = EmptySets.INSTANCE
        } catch (e2: SQLiteException) {
            Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", e2)

            invalidatedTableIds = EmptySets.INSTANCE
        } finally {
            lock.unlock()
        }

        // Observers are notified after the database lock is released, while holding the observers
        // lock.
        if (invalidatedTableIds.isNotEmpty()) {
            synchronized(p.observers) {

                for (next in p.observers) {
                    (next.value as InvalidationObserver).notifyInvalidated(invalidatedTableIds)
                }
            }
        }
    }

    /**
     * Must run inside the write transaction that b() opens, so the read and the cleanup statement
     * are applied together.
     */
    fun a(): IntList {
        p as InvalidationTracker

        val tableIds = IntList()

        val queryCursor = p.database.query(SimpleSQLiteQuery("SELECT * FROM room_table_modification_log WHERE invalidated = 1;", 1))

        try {
            while (queryCursor.moveToNext()) {
                tableIds.add(queryCursor.getInt(0))
            }
        } catch (e: Throwable) {
            // On failure the cursor is closed with the original error attached, and that error is
            // rethrown.
            try {
                throw e
            } finally {
                Closer.closeFinally(queryCursor, e)
            }
        }

        queryCursor.close()

        val intList = ActionBarHelper.build(tableIds)

        // The cleanup statement runs only when at least one invalidated table id was read; an
        // empty result returns without writing.
        if (intList.backing.isNotEmpty()) {
            if (p.cleanupStatement == null) {
                throw IllegalStateException("Required value was null.")
            }

            val statement = p.cleanupStatement ?: throw IllegalArgumentException("Required value was null.")

            statement.execute()

            return intList
        }

        return intList
    }

    /**
     * Drains the queue until nextTask returns null. Only the dequeue holds p's lock, and each task
     * runs outside it.
     */
    private fun c() {
        while (true) {
            p as TaskQueue

            val d_: Task = synchronized(p) {
                p.nextTask()
            } ?: return

            val c1 = d_.owner!!

            // Start time is captured only when FINE logging is on; -1 is never read otherwise.
            val loggable = TaskQueue.logger.isLoggable(Level.FINE)

            val j: Long

            if (loggable) {
                j = System.nanoTime()

                CoroutineUtils.log(d_, c1, "starting")
            } else {
                j = -1L
            }

            try {
                TaskQueue.runTask(p, d_)
            } catch (th: Throwable) {
                // On failure this runnable is resubmitted to the executor so the remaining tasks
                // keep draining, and the error is still rethrown.
                try {
                    (p.backend.executor as ThreadPoolExecutor).execute(this)

                    throw th
                } finally {
                    if (loggable) {
                        CoroutineUtils.log(
                            d_,
                            c1,
                            "failed a run in " + CoroutineUtils.formatDuration(System.nanoTime() - j)
                        )
                    }
                }
            }

            if (loggable) {
                CoroutineUtils.log(
                    d_,
                    c1,
                    "finished run in " + CoroutineUtils.formatDuration(System.nanoTime() - j)
                )
            }
        }
    }
}
