/*
 * Completes a streaming-source switch on HomeFragment when run. It selects the tab at index,
 * applies the model, passes its name to the view model, refreshes the source tabs and clears
 * isSwitchingStreaming. Both kind branches take these same steps.
 */
package app.tv.ui

import com.google.android.material.tabs.TabLayout
import com.lordedex.app.data.model.StreamingModel

class StreamingSelectRunnable(
    private val owner: HomeFragment,
    private val index: Int,
    private val model: StreamingModel,
    private val kind: Int
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                // binding must be non-null when this runs; a missing tab only skips the select.
                val tabAt = owner.binding!!.streamingTabs.getTabAt(index)
                tabAt?.select()
                owner.selectModel(model)
                owner.viewModel.selectStreamingSource(model.name)
                owner.updateSourceTabs()
                owner.isSwitchingStreaming = false
            }
            else -> {
                val tabAt = owner.binding!!.streamingTabs.getTabAt(index)
                tabAt?.select()
                owner.selectModel(model)
                owner.viewModel.selectStreamingSource(model.name)
                owner.updateSourceTabs()
                owner.isSwitchingStreaming = false
            }
        }
    }
}
