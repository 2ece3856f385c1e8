/*
 * Carries one dialogue's resolved placement: alignment anchors, optional frame-relative anchor
 * coordinates, and flags for dialogue-like style and explicit positioning.
 */
package app.player2

import app.player2.HorizontalAlignment
import app.player2.VerticalAlignment

data class ActiveEventLayout(
        val anchor: HorizontalAlignment,
        val verticalAnchor: VerticalAlignment,
        val normalizedAnchorX: Float?,
        val normalizedAnchorY: Float?,
        val isDialogueLike: Boolean,
        val hasExplicitPlacement: Boolean,
)
