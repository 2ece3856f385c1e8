/*
 * Carries whether a feedback submission succeeded and its message text.
 */
package app.download

data class FeedbackSubmitResult(
    val isSuccess: Boolean,
    val message: String
)
