package app.player2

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
