package app.auth

/**
 * Base of the standalone order states: CompletedPayment for a finished order and
 * DefaultResultHandler.INSTANCE as the default (nothing to report).
 */
abstract class ResultState
