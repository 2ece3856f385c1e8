package app.auth

import app.player.ui.PlayerCallback
import app.player.ui.PlayerUiController
import com.lordedex.app.data.model.UnifiedEpisode

/**
 * One-argument callback picked by kind. Kinds 5 and 6 hand a picked option index on to the
 * wrapped (Int) -> Unit; kind 7 plays an episode picked in the player's episode grid.
 */
class CallbackAdapter(private val kind: Int, private val target: Any) : (Any?) -> Unit {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?) {
        when (kind) {
            7 -> {
                val controller = target as PlayerUiController
                val episode = value as UnifiedEpisode
                // The panels close first, so the grid is not left over the new episode.
                controller.hideEpisodePanel(false)
                if (controller.isTv) {
                    controller.binding.tvEpisodePanel.visibility = android.view.View.GONE
                }
                PlayerCallback(controller.activity, 2).invoke(episode)
            }
            else -> (target as (Int) -> Unit).invoke(value as Int)
        }
    }
}
