/*
 * Describes how one group is drawn: a scale factor, horizontal and vertical anchors, and optional
 * normalized anchor coordinates.
 */
package app.player2

import app.player2.HorizontalAlignment
import app.player2.VerticalAlignment

data class GroupRenderPlan(
        val scale: Float,
        val horizontalAnchor: HorizontalAlignment,
        val verticalAnchor: VerticalAlignment,
        val normalizedAnchorX: Float?,
        val normalizedAnchorY: Float?,
)
