/*
 * Bundles five unrelated tasks into one callable: invoke switches on kind, casts target to the
 * type that branch expects and returns that branch's result, or null or Unit where nothing is
 * produced. A target of the wrong type for its kind fails at the cast.
 */
package app.backnav

import app.player2.DrmHelper as DrmWorkItem
import app.player2.DrmHelper
import app.player2.PlayerDrmConfig
import app.player2.VideoPlayerManager
import app.tv.ui.MainActivityAction
import app.tv.ui.SearchCallback
import app.tv.ui.VideoAdapter as SearchResultAdapter
import app.search.listeners.SearchItemHandler
import com.lordedex.app.ui.main.MainActivity
import com.lordedex.app.ui.search.SearchActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.activity.ComponentActivity as UpdateHost

// Shared task body; `kind` selects which action runs on `target`.
class TaskFunction(val kind: Int, val target: Any?) : () -> Any? {

  override fun invoke(): Any? {
    return when (kind) {
      0 -> {
        (target as UpdateHost).run {
          reportFullyDrawn()
        }
        null
      }
      // Opens a DRM session from the target's config and its offline license key set id, and
      // returns that session.
      1 -> {
        (target as DrmWorkItem).let {
          (it.config as PlayerDrmConfig).let { config ->
            DrmHelper.createSession(config, 0, config.offlineLicenseKeySetId, true)
          }
        }
      }
      2 -> {
        (target as VideoPlayerManager).run {
          val assets = activity.assets
          // Bundled subtitle fonts as (file name, file bytes) pairs
          with(assets.list("ass-fonts")?.filterNot { it.isBlank() } ?: emptyList()) {
            // A missing or empty folder yields an empty list without opening any file.
            if (isEmpty()) emptyList()
            else map { fontName ->
              Pair(fontName, assets.open("ass-fonts/" + fontName).use { it.readBytes() })
            }
          }
        }
      }
      // Posts MainActivityAction with code 3 on the root view to run 180 ms later, and returns
      // Unit at once.
      3 -> {
        (target as MainActivity).run {
          (binding.root as ConstraintLayout).postDelayed(MainActivityAction(this, 3), 180L)
        }
        Unit
      }
      else -> {
        (target as SearchActivity).run {
          (preferenceManager.getDisplayMode() == "tv").let {
            // Any kind other than 0 to 3 lands here; the tv display mode flag goes both to the
            // adapter and to its callback.
            SearchResultAdapter(
              ArrayList(),
              it,
              SearchCallback(this, it),
              SearchItemHandler(this, 0)
            )
          }
        }
      }
    }
  }
}
