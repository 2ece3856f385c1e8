/*
 * Error outcome of `Result` carrying only a message string.
 */
package app.auth

data class Failure(val message: String) : Result()
