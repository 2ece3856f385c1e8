/*
 * Two suspend extensions on PlayerActivity. The first restores video quality after a check by
 * trying the pending quality, then the preferred one, then automatic. The second fetches account
 * status from the server, stores or clears auth state in preferences, then redraws the episode
 * list.
 */
package app.player.ui

import android.util.Log
import app.auth.storeAccountStatus
import app.download.AccountCoroutine
import app.download.ServerApiRepository
import com.lordedex.app.data.model.AuthAccountStatusData
import app.download.AuthFailure
import app.download.AuthSuccess
import com.lordedex.app.ui.player.PlayerActivity

suspend fun PlayerActivity.resetAfterQualityCheck() {
        // A true result from selectQuality ends here; a null pending quality or a false result
        // falls through to the preferred quality.
        if (pendingQuality?.let { selectQuality(it) } == true) {
            return
        }
        if(applyPreferredQuality()){
            return
        } else {
            // Nothing could be restored: fall back to automatic quality.
            pendingQuality = null

            isAutoQuality = true
            qualitySourceUrl = currentSourceUrl

            if (playerManager.setVideoQuality(null, true)) {
                // The current URL moves to hlsUrl only when switching to auto succeeds, and it is
                // kept if hlsUrl is null.
                currentSourceUrl = hlsUrl ?: currentSourceUrl
                setQualityLabel("Auto")
            }
            return
        }
    
}

suspend fun PlayerActivity.refreshAccountStatus() {
    when (val result = AccountCoroutine(ServerApiRepository()).getAccountStatus()) {
        is AuthSuccess<*> -> {
            // The cast assumes the success payload is AuthAccountStatusData; any other type throws
            // here.
            val status = result.data as AuthAccountStatusData
            if (status.isAuthenticated) {
                storeAccountStatus(preferenceManager, status)
            } else {
                preferenceManager.clearAuthState()
            }
            // Rows are redrawn after both the store and clear branches, so they reflect the new
            // auth state.
            uiController.episodeAdapter.notifyDataSetChanged()
        }
        is AuthFailure -> Log.w(
            "PlayerActivity",
            "Account status refresh for locked download failed: " + result.message
        )
    }
}
