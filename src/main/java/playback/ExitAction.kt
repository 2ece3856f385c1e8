package playback

/**
 * What leaving the player reports to the screen that opened it: a plain finish, or a finish after
 * premium was granted in the player (the caller refreshes its premium state).
 */
enum class ExitAction {
    FINISH,
    RETRY_EXIT
}
