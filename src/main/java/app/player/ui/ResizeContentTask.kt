/*
 * Sizes a track dialog's content panel and its scroll area to fit the current window, and is run
 * as a posted task. Screen size comes from the decor view, falling back to the display metrics
 * while the decor has not been measured. In narrow mode the panel gets a bounded width and is
 * anchored bottom-centre. In every mode the scroll view is shortened when the content's natural
 * height exceeds a fraction of the screen, and is reset to wrap content otherwise.
 */
package app.player.ui

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import kotlin.math.max

class ResizeContentTask(val host: PlayerTrackDialogs, val content: LinearLayout, val scroll: NestedScrollView, val compact: Boolean, val narrow: Boolean) : Runnable {
    override fun run() {
        val activity = host.activity
        val metrics = activity.resources.displayMetrics
        val decorHeight = activity.window.decorView.height
        val screenH = if (decorHeight > 0) decorHeight else metrics.heightPixels
        val decorWidth = activity.window.decorView.width
        val screenW = if (decorWidth > 0) decorWidth else metrics.widthPixels
        val horizontal = screenW > screenH
        if (narrow) {
            // The ideal width is clamped between the minimum and the screen minus both margins.
            // Landscape 2000px: ideal 1400, bounds 1200 to 1680, result 1400. Portrait 1000px:
            // ideal 900, bounds 820 to 880, result 880.
            val margin = (screenW * if (horizontal) 0.08f else 0.06f).toInt()
            val idealWidth = (screenW * if (horizontal) 0.7f else 0.9f).toInt()
            val minWidth = if (horizontal) (screenW * 0.6f).toInt() else (screenW * 0.82f).toInt()
            val maxWidth = max(minWidth, screenW - margin * 2)
            val width = idealWidth.coerceIn(minWidth, maxWidth)
            val lp = content.layoutParams as? FrameLayout.LayoutParams
            if (lp != null) {
                lp.width = width; lp.height = FrameLayout.LayoutParams.WRAP_CONTENT; lp.gravity = android.view.Gravity.BOTTOM or android.view.Gravity.CENTER_HORIZONTAL
                lp.bottomMargin = host.dpToPx(if (horizontal) 10 else 12)
                content.layoutParams = lp
            }
            content.setPadding(content.paddingLeft, content.paddingTop, content.paddingRight, host.dpToPx(8))
        }
        // A 26dp bottom reserve applies only in landscape compact mode when the dialog is not
        // narrow.
        val reservedSide = if (narrow && horizontal) 0 else if (horizontal && compact) host.dpToPx(26) else 0
        scroll.setPadding(scroll.paddingLeft, scroll.paddingTop, scroll.paddingRight, reservedSide)
        // The height cap is a fraction of the screen height: narrow landscape 0.82, narrow
        // portrait 0.76, otherwise 0.84 in landscape and 0.72 in portrait.
        val maxHeight = (screenH * if (narrow) if (horizontal) 0.82f else 0.76f else if (horizontal) 0.84f else 0.72f).toInt()
        val measuredWidth = content.width.takeIf { it > 0 } ?: screenW
        // The content is measured at its real width, or the screen width before layout, with
        // unbounded height to get its natural height.
        content.measure(View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        // The scroll view shrinks by the overflow but never below 180dp (landscape) or 200dp
        // (portrait). For example, content of 1200 against a cap of 1000 with a base of 900 gives
        // 700.
        if (content.measuredHeight > maxHeight) {
            val extra = content.measuredHeight - maxHeight
            val base = if (scroll.height >= scroll.measuredHeight) scroll.height else scroll.measuredHeight
            val minScroll = host.dpToPx(if (horizontal) 180 else 200)
            val adjusted = if (base - extra >= minScroll) base - extra else minScroll
            val lp = scroll.layoutParams; lp.height = adjusted; scroll.layoutParams = lp; scroll.requestLayout()
        } else {
            val lp = scroll.layoutParams; lp.height = ViewGroup.LayoutParams.WRAP_CONTENT; scroll.layoutParams = lp
        }
    }
}
