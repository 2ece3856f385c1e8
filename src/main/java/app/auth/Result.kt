package app.auth

/** Outcome of the Google credential request: Success with the id token, or Failure with a message. */
sealed class Result
