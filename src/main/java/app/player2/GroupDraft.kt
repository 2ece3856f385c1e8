/*
 * Mirrors CueLineGroup field for field while a group is being built, except that the
 * fallback-dialogue flag can be changed.
 */
package app.player2

import app.player2.HorizontalAlignment

data class GroupDraft(
        val members: List<CueDrawData>,
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float,
        val centerX: Float,
        val centerY: Float,
        val maxHeight: Float,
        val anchor: HorizontalAlignment,
        var isFallbackDialogueGroup: Boolean,
)
