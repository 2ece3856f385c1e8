/*
 * Suspends until the wrapped flow completes, collecting and discarding every emitted value.
 */
package app.download

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect

internal class CollectCoroutine(private val flow: Flow<*>) {
    suspend fun invoke() {
        flow.collect()
    }
}
