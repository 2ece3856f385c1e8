package app.util

/**
 * Runs a focus action once the list has settled after a scroll. kind only tells the posting list
 * apart (4 vertical, 5 horizontal); both run the action the same way.
 */
class DeferredFocusRunnable(
    private val kind: Int,
    private val action: () -> Any?,
) : Runnable {
    override fun run() {
        action.invoke()
    }
}
