package app.player2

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
