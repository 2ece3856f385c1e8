package r6

/** FeedbackActivity's name for a feedback category (app.feedback.FeedbackCategory). */
typealias CategoryOption = app.feedback.FeedbackCategory
