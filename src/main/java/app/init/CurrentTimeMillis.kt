/*
 * Holds the system wall-clock millisecond reader as a callable function value.
 */
package app.init

internal object CurrentTimeMillis {

    val CURRENT_TIME: () -> Long = System::currentTimeMillis
}
