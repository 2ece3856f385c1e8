package preferences

/** The app's stored settings (SearchActivity's name for AppPreferences). */
typealias PreferenceManager = app.playback.AppPreferences
