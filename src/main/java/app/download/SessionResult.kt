package app.download

/**
 * Outcome of the app-session request: SessionSuccess with the session data, or Failure2 with the
 * message and code.
 */
sealed class SessionResult
