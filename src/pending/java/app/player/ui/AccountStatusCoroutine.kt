package app.player.ui

import android.util.Log
import app.auth.saveAccountStatus
import app.download.AuthFailure
import app.download.AuthSuccess
import com.lordedex.app.ui.player.PlayerActivity

suspend fun PlayerActivity.resetAfterQualityCheck() {
        // A previously saved selection wins over the preferred quality; automatic quality is used
        // only when neither applies.
        if (restoreQualitySelection()) {
            return
        }
        if(applyPreferredQuality()){
            return
        } else {
            // Nothing could be restored: fall back to automatic quality.
            selectSubtitle = null

            isManualQualityChange = false
            currentQuality = currentSubtitle

            // The source URL and label change only if the player accepted switching to automatic
            // quality.
            if (playerManager.setVideoQuality(null, true)) {
                currentSourceUrl = cacheData
                setQualityLabel("Auto")
            }
            return
        }
    
}

suspend fun PlayerActivity.refreshAccountStatus() {
    when (val result = accountStatusRepository.fetchAccountStatus()) {
        is AuthSuccess -> {
            val status = result.data
            if (status.isAuthenticated()) {
                sessionStore.saveAccountStatus(status)
            } else {
                // An unauthenticated status clears the whole session instead of being saved.
                sessionStore.clear()
            }
            refreshAccountUi()
        }
        is AuthFailure -> Log.w(
            "PlayerActivity",
            "Account status refresh for locked download failed: " + result.error
        )
    }
}
