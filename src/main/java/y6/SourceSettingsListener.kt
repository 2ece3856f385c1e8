/*
 * Answers source-settings queries whose meaning depends on the kind given at construction.
 */
package y6

import com.lordedex.app.data.model.StreamingModel
import com.lordedex.app.ui.settings.SourceSettingsActivity

class SourceSettingsListener(
    private val activity: SourceSettingsActivity,
    private val kind: Int
) : (Any) -> Any {

    override fun invoke(value: Any): Any {
        return when (kind) {
            // Here the value must be a String model name, or the cast throws; the result is
            // whether the manager reports that model as enabled.
            0 -> activity.preferenceManager.isModelEnabled(value as String)
            else -> {
                // Any other kind expects a StreamingModel and returns true only when the model is
                // premium and the manager reports no streaming access.
                val model = value as StreamingModel
                if (model.premium && !activity.preferenceManager.hasStreamingAccess()) {
                    true
                } else {
                    false
                }
            }
        }
    }
}
