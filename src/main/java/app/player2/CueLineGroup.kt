/*
 * Holds cue bitmaps drawn as one group, with their shared bounds, center, tallest member height,
 * horizontal anchor and whether the group is a fallback dialogue group.
 */
package app.player2

import app.player2.HorizontalAlignment

data class CueLineGroup(
        val members: List<CueDrawData>,
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float,
        val centerX: Float,
        val centerY: Float,
        val maxHeight: Float,
        val anchor: HorizontalAlignment,
        val isFallbackDialogueGroup: Boolean,
)
