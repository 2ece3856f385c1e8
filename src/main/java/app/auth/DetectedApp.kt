package app.auth

/** An installed app matched by a capture-tool rule; displayName falls back to the package. */
data class DetectedApp(val packageName: String, val displayName: String)
