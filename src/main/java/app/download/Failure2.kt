/*
 * A session failure holding a message and optional response code, printed as Failure(...).
 */
package app.download

data class Failure2(
    val message: String,
    val responseCode: Int?
) : SessionResult() {
    override fun toString(): String = "Failure(message=$message, responseCode=$responseCode)"
}
