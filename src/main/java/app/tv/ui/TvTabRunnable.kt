/*
 * Runs one home-screen step chosen by action code. Several codes scroll to the selected row, which
 * also serves as the fallback for unknown codes. Other codes resize the drawer, refresh the source
 * drawer, fade out the hint banner, set up tab focus, restore focus or rebind video rows.
 */
package app.tv.ui

import android.view.View
import android.view.ViewGroup

class TvTabRunnable(val host: HomeFragment, val action: Int) : Runnable {

    override fun run() {
        when (action) {
            0,
            1,
            9,
            13,
            14 -> host.scrollToSelectedRow()
            2 -> {
                host.updateDrawerWidth()
                host.updateSourceCount()
            }
            3 -> host.binding?.hintBanner?.visibility = View.GONE
            // Fades the hint banner to transparent over 160 ms, then runs action 3 as the end
            // action to set it GONE. The banner keeps its space until the fade ends.
            4 -> host.binding?.let { binding ->
                binding.hintBanner.animate()
                    .alpha(0f)
                    .setDuration(160L)
                    .withEndAction(TvTabRunnable(host, 3))
                    .start()
            }
            5 -> {
                // Setup tab focus
                for (i in 0 until host.binding!!.tabLayout.tabCount) {
                    val tabStrip = host.binding!!.tabLayout.getChildAt(0) as ViewGroup
                    val tab = tabStrip.getChildAt(i)!!
                    host.setupChipFocus(tab, i)
                }
            }
            6 -> host.updateGridSpan()
            7 -> {
                if (host.isTvMode) host.updateSourceDrawer()
            }
            8 -> host.applyLayoutParams()
            10 -> {
                host.scrollToSelectedRow()
                host.headerAdapter?.scrollToSelectedSource()
            }
            11 -> {
                host.maintenanceMessage = null
                host.binding?.let {
                    if (host.isTvMode) host.updateSourceDrawer() else host.setMaintenanceNotice(null)
                }
            }
            12 -> {
                host.binding!!.focusView.also {
                    it.requestFocus()
                    // isSelected follows whether the focus request actually gave focus.
                    it.isSelected = it.hasFocus()
                }
            }
            15 -> {
                host.binding?.let {
                    if (host.preferenceManager.displayMode == "tv") {
                        val view = host.lastFocusedView
                        // The saved view is cleared before it is used, so a restore is tried only
                        // once. It works only if the view is still attached, shown and able to
                        // take focus. Otherwise, in TV mode, the header scrolls to the selected
                        // source.
                        host.lastFocusedView = null
                        if (view?.let { v -> v.isAttachedToWindow && v.isShown && v.requestFocus() } == true) {
                            return
                        }
                        if (host.isTvMode) {
                            host.headerAdapter?.scrollToSelectedSource()
                        }
                    }
                }
            }
            16 -> {
                host.videoAdapter?.let {
                    if (it.isTvMode && it.videos.size > 0) {
                        // The payload asks for a partial rebind of every row. Nothing happens
                        // outside TV mode or when the list is empty.
                        it.notifyItemRangeChanged(0, it.videos.size, "payload_tv_profile")
                    }
                }
            }
            17 -> {
                // Setup tab focus, skipping missing tab views
                val tabCount = host.binding!!.tabLayout.tabCount
                for (i in 0 until tabCount) {
                    val tabStrip = host.binding!!.tabLayout.getChildAt(0) as ViewGroup
                    tabStrip.getChildAt(i)?.let { tab ->
                        host.setupChipFocus(tab, i)
                    }
                }
            }
            else -> host.scrollToSelectedRow()
        }
    }
}
