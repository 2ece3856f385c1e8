package app.tv.ui

/** The onboarding source toggle's click listener: ClickHandler with a non-zero last argument. */
typealias SourceToggleClickListener = ClickHandler
