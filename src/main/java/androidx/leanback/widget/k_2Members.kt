package androidx.leanback.widget

import android.content.DialogInterface
import android.util.Size
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.customview.widget.ViewDragHelper
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentController
import androidx.leanback.widget.picker.DatePicker
import androidx.leanback.widget.picker.PickerColumn
import androidx.media3.common.Format
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.player.ui.PlayerUiController
import app.player2.VideoPlayerManager
import app.tv.ui.HomeHeaderViewHolder
import app.ui.coroutines.CoroutineUtils
import com.google.android.material.textfield.TextInputLayout
import databinding.ActivityPlayerBinding
import io.github.peerless2012.ass.media.AssHandler
import java.lang.reflect.Field
import java.util.Calendar
import java.util.WeakHashMap

// The members k_2's branches call by their first-commit names, written on the public API of the classes they
// act on (library internals the branches reached are replaced by their public equivalents).

// 5: ViewDragHelper's idle runnable. abort() ends any settling and sets the state to STATE_IDLE.
internal fun ViewDragHelper.setDragState(state: Int) {
    if (state == ViewDragHelper.STATE_IDLE) abort()
}

// 7: TextInputLayout's end icon (the end layout is not public; the icon is found by its material id).
internal val TextInputLayout.q: TextInputLayout get() = this
internal val TextInputLayout.u: View get() = findViewById(com.google.android.material.R.id.text_input_end_icon)

// 14: a DialogFragment is its own dismiss listener.
internal val DialogFragment.dismissListener: DialogInterface.OnDismissListener get() = this

// 16: runs the fragment manager's pending transactions.
@Suppress("UNUSED_PARAMETER")
internal fun FragmentController.executePendingActions(force: Boolean): Boolean = execPendingActions()

// 22: Toolbar's posted overflow-menu runnable.
internal fun Toolbar.v(): Boolean = showOverflowMenu()

// 23: DatePicker's spinner update, on the picker's public API. Columns follow datePickerFormat ("MDY" ...).
internal val datePickerFields = intArrayOf(Calendar.DAY_OF_MONTH, Calendar.MONTH, Calendar.YEAR)
private fun DatePicker.columnOf(field: Char): Int = datePickerFormat.orEmpty().uppercase().indexOf(field)
internal val DatePicker.I: Int get() = columnOf('D')
internal val DatePicker.H: Int get() = columnOf('M')
internal val DatePicker.J: Int get() = columnOf('Y')
internal val DatePicker.M: Calendar get() = Calendar.getInstance().apply { timeInMillis = minDate }
internal val DatePicker.N: Calendar get() = Calendar.getInstance().apply { timeInMillis = maxDate }
internal val DatePicker.O: Calendar get() = Calendar.getInstance().apply { timeInMillis = date }
internal val DatePicker.q: List<PickerColumn?> get() = List(columnsCount) { getColumnAt(it) }
internal fun DatePicker.a(index: Int, column: PickerColumn) = setColumnAt(index, column)

/** The picker's column grids, in column order. */
internal val DatePicker.p: List<VerticalGridView?>
    get() = ArrayList<VerticalGridView?>().also { collectGrids(this, it) }

private fun collectGrids(view: View, out: MutableList<VerticalGridView?>) {
    if (view is VerticalGridView) {
        out.add(view)
    } else if (view is ViewGroup) {
        for (i in 0 until view.childCount) collectGrids(view.getChildAt(i), out)
    }
}

// 20: VideoPlayerManager's ASS overlay clock and forced track binding. The binding reads the renderer, its
// track map and the bound track out of the AssHandler by reflection; the stand-in AssHandler has no native
// renderer (its renderSource is null and its tracks are a set of ids), so the binding is skipped and only
// the overlay clock runs.
private fun assField(vararg names: String): Lazy<Field?> = lazy {
    names.firstNotNullOfOrNull { name ->
        runCatching { AssHandler::class.java.getDeclaredField(name).apply { isAccessible = true } }.getOrNull()
    }
}

private val assRenderField = assField("render", "renderSource")
private val assTrackMapField = assField("tracks")
private val assBoundTrackField = assField("track", "renderSource")
internal val VideoPlayerManager.lazyBufferState: Lazy<Field?> get() = assRenderField
internal val VideoPlayerManager.lazyRendererState: Lazy<Field?> get() = assTrackMapField
internal val VideoPlayerManager.lazyCacheState: Lazy<Field?> get() = assBoundTrackField

private val boundFormatIds = WeakHashMap<VideoPlayerManager, String>()
private val clockDriven = WeakHashMap<VideoPlayerManager, Boolean>()
internal var VideoPlayerManager.lastBoundFormatId: String?
    get() = synchronized(boundFormatIds) { boundFormatIds[this] }
    set(value) { synchronized(boundFormatIds) { boundFormatIds[this] = value } }
internal var VideoPlayerManager.overlayClockDriven: Boolean
    get() = synchronized(clockDriven) { clockDriven[this] == true }
    set(value) { synchronized(clockDriven) { clockDriven[this] = value } }
internal val VideoPlayerManager.handler get() = mainHandler
internal fun VideoPlayerManager.subtitleView(): View? = findAssOverlayView()
internal fun VideoPlayerManager.syncPlayer(player: androidx.media3.exoplayer.ExoPlayer) = syncActiveAssScriptMetadata(player)
internal val Size.a: Int get() = width
internal val Size.b: Int get() = height
internal val Tracks.Group.group: TrackGroup get() = mediaTrackGroup
internal fun Tracks.Group.getFormat(index: Int): Format = getTrackFormat(index)

internal object K2Strings {
    fun substringAfterDelimiter(text: String, delimiter: String): String = text.substringAfter(delimiter)
    fun substringBeforeDelimiter(text: String, delimiter: String): String = text.substringBefore(delimiter)
    fun isBlank(text: String): Boolean = text.isBlank()
    fun endsWith(text: String, ignoreCase: Boolean, suffix: String): Boolean = text.endsWith(suffix, ignoreCase)
}

internal object K2Collections {
    /** Capacity of a hash set or map that holds [expectedSize] entries without resizing. */
    fun mapCapacity(expectedSize: Int): Int = if (expectedSize < 3) expectedSize + 1 else (expectedSize / 0.75f + 1f).toInt()
    fun <T, C : MutableCollection<in T>> toCollection(items: Array<out T>, destination: C): C = items.toCollection(destination)
    fun lastIndex(list: List<*>): Int = list.lastIndex
}

// 26: the banner list's first completely visible child and its adapter position.
internal fun RecyclerView.Adapter<*>.itemCount(): Int = itemCount
internal fun LinearLayoutManager.x(): Int = childCount
@Suppress("UNUSED_PARAMETER")
internal fun LinearLayoutManager.f1(fromIndex: Int, toIndex: Int, completelyVisible: Boolean, acceptPartiallyVisible: Boolean): View? =
    findViewByPosition(if (completelyVisible) findFirstCompletelyVisibleItemPosition() else findFirstVisibleItemPosition())
internal fun RecyclerView.smoothScrollTo(position: Int) = smoothScrollToPosition(position)

internal object K2Layout {
    fun positionOf(view: View): Int = (view.layoutParams as RecyclerView.LayoutParams).viewLayoutPosition
}

// 27: the header's banner auto-advance.
internal fun HomeHeaderViewHolder.isAutoAdvanceEnabled(): Boolean = canAutoScroll()
internal fun HomeHeaderViewHolder.currentIndex(): Int = getCurrentPosition()
internal fun HomeHeaderViewHolder.select(action: Function0<*>) = fadeOutThen(action)
internal fun CoroutineUtils.coerceIn(value: Int, min: Int, max: Int): Int = value.coerceIn(min, max)

// else: the player's TV progress ticker, reposted while the player plays.
internal fun PlayerUiController.refreshProgress() = updateTvProgress()
internal fun PlayerUiController.isUpdating(): Boolean = playerManager.player?.isPlaying == true
internal val ActivityPlayerBinding.progressView: View get() = tvSeekProgress
