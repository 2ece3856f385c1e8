package app.feedback

/**
 * A feedback category: key is what the backend receives (and extra_prefill_category matches),
 * labelResId is what the spinner shows.
 */
data class FeedbackCategory(val key: String, val labelResId: Int)
