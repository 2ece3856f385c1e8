package app.player2

/**
 * One ASS "Dialogue:" event: its style name as written, raw text (override tags kept) and timing.
 */
data class AssDialogue(
        val style: String,
        val text: String,
        val startMs: Long,
        val durationMs: Long,
) {
    val styleName: String get() = style

    fun isActiveAt(timeMs: Long): Boolean = DialogueActiveFilter(timeMs).invoke(this)
}
