/*
 * Draws text with a black outline by running the TextView draw twice per frame. The first pass
 * uses a stroke paint of outlineWidth in the outline color, and the second uses a fill paint with
 * the original text colors. setOutlineWidth turns the outline on for any width above zero. While
 * onDraw runs, the drawingOutline flag blocks invalidate and requestLayout, because the
 * setTextColor calls in onDraw would otherwise schedule more redraws.
 */
package com.lordedex.app.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class OutlineTextView(context: Context, attrs: AttributeSet?) :
    AppCompatTextView(context, attrs, 0) {

    private var outlineWidth = 0f
    private var outlineColor = Color.BLACK
    private var hasOutline = false
    private var drawingOutline = false

    fun setOutlineWidth(width: Float) {
        outlineWidth = width
        outlineColor = Color.BLACK
        hasOutline = width > 0
        invalidate()
    }

    // Suppressed while onDraw swaps paint settings and text color between the two passes.
    override fun invalidate() {
        if (drawingOutline) return
        super.invalidate()
    }

    override fun requestLayout() {
        if (drawingOutline) return
        super.requestLayout()
    }

    override fun onDraw(canvas: Canvas) {
        if (!hasOutline) {
            super.onDraw(canvas)
            return
        }

        // 1. Stroke Pass
        val savedColors = textColors
        // The paint style and stroke width are saved so they can be restored after both passes.
        val savedStyle = paint.style
        val savedStrokeWidth = paint.strokeWidth

        drawingOutline = true // setTextColor below must not trigger invalidate/requestLayout

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = outlineWidth
        setTextColor(outlineColor)
        paint.setStrokeJoin(Paint.Join.ROUND)
        paint.setStrokeMiter(10f)
        super.onDraw(canvas)

        // 2. Fill Pass
        paint.style = Paint.Style.FILL
        paint.strokeWidth = 0f
        // Restoring the saved color list, not a single color, keeps state-dependent text colors
        // working in the fill pass.
        setTextColor(savedColors)
        super.onDraw(canvas)

        drawingOutline = false

        paint.style = savedStyle
        paint.strokeWidth = savedStrokeWidth
    }
}
