package app.player2

import app.player2.HorizontalAlignment as InitialScrollRunnable
import app.player2.VerticalAlignment as GlobalFocusListener

/**
 * Scale and anchors for one group; the normalized anchors may be null.
 */
data class GroupRenderPlan(
        val scale: Float,
        val horizontalAnchor: InitialScrollRunnable,
        val verticalAnchor: GlobalFocusListener,
        val normalizedAnchorX: Float?,
        val normalizedAnchorY: Float?,
)
