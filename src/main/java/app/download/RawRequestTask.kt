package app.download

import kotlinx.coroutines.CoroutineScope

/**
 * The raw bootstrap GET of the given path and query as a block for withContext; the result is
 * Success with the RawBootstrapResponse, or Failure with the stage's diagnostic.
 */
fun RawRequestTask(
    repository: ServerRepository,
    pathSegments: List<String>,
    queryParams: Map<String, String>,
    stage: BootstrapStage,
    continuation: Any?
): suspend CoroutineScope.() -> BootstrapResult = {
    repository.bootstrapGet(pathSegments, queryParams, stage)
}
