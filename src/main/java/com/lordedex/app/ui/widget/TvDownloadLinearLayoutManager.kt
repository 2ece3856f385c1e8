package com.lordedex.app.ui.widget

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Prevents RecyclerView from scrolling to bring a focused child's rectangle on screen.
 */
internal class TvDownloadLinearLayoutManager(orientation: Int) : LinearLayoutManager(null, orientation, false) {
    /**
     * Returning true reports the request as handled without scrolling, so focusing a child never
     * moves the list.
     */
    override fun requestChildRectangleOnScreen(
        parent: RecyclerView,
        child: View,
        rect: Rect,
        immediate: Boolean,
        focusedChildVisible: Boolean,
    ): Boolean {
        return true
    }
}
