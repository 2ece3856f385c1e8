package app.download

import android.util.Log
import com.lordedex.app.data.model.AppUpdateInfo
import com.lordedex.app.ui.launch.LaunchActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * Kind 2: waits for LaunchActivity's update-config job, stores its result (null when the check
 * failed, which counts as "no update") and lets the launch go on: the update dialog when one is
 * pending, otherwise the navigation that was waiting for the config.
 */
class PlayerDownloadCoroutine(
    private val activity: LaunchActivity,
    private val job: Deferred<*>,
    private val continuation: Any?,
    private val kind: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val info = try {
            job.await() as AppUpdateInfo?
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("LaunchActivity", "Update config check failed", e)
            null
        }
        activity.updateInfo = info
        activity.configLoaded = true
        if (activity.updateConfigJob === job) {
            activity.updateConfigJob = null
        }
        if (!activity.showUpdateDialog()) {
            activity.navigateToNextScreen()
        }
    }
}
