package app.player2

import app.player2.HorizontalAlignment as InitialScrollRunnable
import app.player2.VerticalAlignment as GlobalFocusListener

/**
 * Layout of one active dialogue; normalized anchors are null when there is no placement.
 */
data class ActiveEventLayout(
        val anchor: InitialScrollRunnable,
        val verticalAnchor: GlobalFocusListener,
        val normalizedAnchorX: Float?,
        val normalizedAnchorY: Float?,
        val isDialogueLike: Boolean,
        val hasExplicitPlacement: Boolean,
)
