/*
 * Applies a chosen video height and tries, in order: the activity's quality options, then its own
 * quality selection, then the player. If the player lists the height and applies it, the label is
 * updated at once; otherwise the height is kept as pending with autoplay on.
 */
package app.player.ui

import com.lordedex.app.ui.player.PlayerActivity

suspend fun resolveStreamSuspend(activity: PlayerActivity, height: Int) {
    // Either activity path succeeding ends the work here.
    if (activity.selectQualityOption(height)) {
        return
    }
    if (!activity.selectQuality(height)) {
        // Falls back to the player's own quality list when the activity has none
        val list = activity.getQualityOptions().takeIf { it.isNotEmpty() }
            ?: activity.playerManager.getVideoQualities()
        if (list.contains(height)) {
            // On success there is nothing left pending and autoplay is turned off, and the current
            // source is recorded as the quality's source.
            val applied = activity.playerManager.setVideoQuality(height, true)
            if (applied) {
                activity.pendingQuality = null
                activity.autoPlay = false
                activity.qualitySourceUrl = activity.currentSourceUrl
                activity.setQualityLabel("${height}p")
                return
            }
        }
        // This is reached when the height is missing from the list or the player refuses it.
        activity.pendingQuality = height
        activity.autoPlay = true
        activity.applyPendingQuality(list)
    }
}
