package app.download

/**
 * Outcome of a bootstrap step: Success with the elapsed time and value, or Failure with the
 * diagnostic of the stage that failed.
 */
sealed class BootstrapResult
