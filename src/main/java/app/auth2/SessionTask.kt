package app.auth2

import app.auth.findSuspiciousTraces
import app.download.Failure
import app.download.Success
import com.lordedex.app.data.model.StreamingModel
import com.lordedex.app.startup.StartupCache
import com.lordedex.app.ui.launch.LaunchActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The launch bootstrap (kind 12) started by LaunchActivity.startLaunchSequence: runtime trace scan,
 * identity check, model list, then the first home data into StartupCache and on to the next
 * screen. A failed model list shows the bootstrap error screen.
 */
class SessionTask(
    private val activity: LaunchActivity,
    private val continuation: Any?,
    private val kind: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Instrumentation found at run time blocks the launch like the protection checks do.
        if (withContext(Dispatchers.IO) { findSuspiciousTraces() }.isNotEmpty()) {
            activity.showRuntimeSecurityBlock()
            return
        }
        if (!activity.verifyIdentity()) return
        activity.updateProgress(maxOf(activity.progressPercent, 28))
        when (val result = activity.repository.getModelsBootstrap()) {
            is Failure -> {
                StartupCache.initLoadingWasConnected = false
                activity.showBootstrapError(result.diagnostic)
            }
            is Success -> {
                StartupCache.initLoadingWasConnected = true
                @Suppress("UNCHECKED_CAST")
                val models = result.value as List<StreamingModel>
                activity.updateProgress(maxOf(activity.progressPercent, 56))
                StartupCache.pendingSnapshot = activity.loadStartupSnapshot(models)
                activity.completeLaunchProgress()
            }
        }
    }
}
