/*
 * Tests whether a dialogue is showing at timeMs, using a window that starts at startMs and ends
 * just before startMs plus durationMs.
 */
package app.player2

class DialogueActiveFilter(
        val timeMs: Long,
) :
        (AssDialogue) -> Boolean {
    override fun invoke(dialogue: AssDialogue): Boolean {
        val endMs = dialogue.startMs + dialogue.durationMs
        return dialogue.startMs <= timeMs && timeMs < endMs
    }
}
