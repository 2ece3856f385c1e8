package app.ui.listeners

import android.view.View
import android.view.ViewGroup
import app.tv.ui.HomeFragment
import app.ui.carousel.CarouselRunnable
import com.lordedex.app.ui.player.PlayerActivity
import com.google.android.material.carousel.CarouselLayoutManager

// One listener class shared by several views; kind selects what the target is.
class LayoutChangeListener(val kind: Int, val target: Any) : View.OnLayoutChangeListener {

    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        when (kind) {
            0 -> {
                val f = target as OptionsHost
                val ox = f.offset
                val popupWindow = f.window
                val newWidth = right - left
                val newHeight = bottom - top
                val oldWidth = oldRight - oldLeft
                val oldHeight = oldBottom - oldTop
                // Only a size change moves the popup. A pure move of the anchor is ignored.
                if (newWidth != oldWidth || newHeight != oldHeight) {
                    if (popupWindow.isShowing) {
                        f.updateLayout()
                        // A dx that subtracts both the popup width and the offset right-aligns the
                        // popup, inset by the offset. A dy of minus the popup height lifts it
                        // above the anchor's bottom. Passing -1 for width and height keeps its
                        // current size.
                        val dx = f.width - popupWindow.width - ox
                        val dy = -popupWindow.height - ox
                        popupWindow.update(view, dx, dy, -1, -1)
                    }
                }
            }
            1 -> {
                val f = target as LifecycleOwnerHolder
                val anchor = f.anchor
                val availWidth = anchor.width - anchor.paddingLeft - anchor.paddingRight
                val availHeight = anchor.height - anchor.paddingBottom - anchor.paddingTop
                val left0 = f.first
                val leftWidth = LifecycleOwnerHolder.measureSpan(left0)
                val leftPad = if (left0 == null) 0 else left0.paddingLeft + left0.paddingRight
                val leftContent = leftWidth - leftPad
                val leftHeight = if (left0 == null) 0
                else {
                    val h = left0.height
                    val lp = left0.layoutParams
                    val m = if (lp is ViewGroup.MarginLayoutParams) lp.topMargin + lp.bottomMargin else 0
                    h + m
                }
                val leftHeightPad = if (left0 == null) 0 else left0.paddingTop + left0.paddingBottom
                val leftHeightContent = leftHeight - leftHeightPad
                val rightWidth = LifecycleOwnerHolder.measureSpan(
                    f.second
                )
                val midWidth = LifecycleOwnerHolder.measureSpan(
                    f.third
                )
                // Uses the wider of two options: the first view alone, or the second and third
                // side by side. For example, 300 against 120 + 200 gives 320.
                val requiredWidth = leftContent.coerceAtLeast(rightWidth + midWidth)
                val divider = f.divider
                val dividerHeight = if (divider == null) 0
                else {
                    val h = divider.height
                    val lp = divider.layoutParams
                    val m = if (lp is ViewGroup.MarginLayoutParams) lp.topMargin + lp.bottomMargin else 0
                    h + m
                }
                val requiredHeight = dividerHeight * 2 + leftHeightContent
                // Compact mode applies when available space is not strictly larger than needed, so
                // equal space also counts as too small.
                val newSingleStack = availWidth <= requiredWidth || availHeight <= requiredHeight
                if (f.compactMode != newSingleStack) {
                    f.compactMode = newSingleStack
                    // The update is posted to run after the current layout pass. It is posted only
                    // when the mode actually flips.
                    view.post(LayoutUpdateTask(f, 1))
                }
                val oldWidth = oldRight - oldLeft
                val newWidth = right - left
                // In the non-compact mode, a width change alone also needs an update.
                if (!f.compactMode && oldWidth != newWidth) {
                    view.post(LayoutUpdateTask(f, 2))
                }
            }
            2 -> {
                val f = target as CarouselLayoutManager
                // Any change to the bounds, including a move without a resize, reruns the carousel
                // task.
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    view.post(CarouselRunnable(1, f))
                }
            }
            3 -> {
                val f = target as HomeFragment
                val newWidth = right - left
                val oldWidth = oldRight - oldLeft
                // Chips are re-rendered only on a width change. Height changes are ignored.
                if (newWidth != oldWidth) {
                    f.renderSourceChips(f.visibleModels)
                }
            }
            else -> {
                val a = target as PlayerActivity
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    a.uiController.scheduleControlsHide()
                }
            }
        }
    }
}
