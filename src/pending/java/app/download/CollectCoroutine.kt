package app.download

import zb.CollectSource

/**
 * invoke suspends until the wrapped source finishes collecting.
 */
internal class CollectCoroutine(private val flow: CollectSource) {
    suspend fun invoke() {
        flow.collect()
    }
}
