/*
 * Routes preference changes from several screens through one listener class, with kind choosing
 * how target is cast and which keys matter. The two secondary constructors wrap a lambda and use
 * the negative kinds. Kinds 1 to 3 post a runnable onto the fragment's view, so the work runs
 * later on the UI thread. Any kind not listed treats target as a PlayerActivity, and a target of
 * the wrong type throws ClassCastException.
 */
package app.playback

import android.content.SharedPreferences
import app.account.PremiumPlanAction
import app.ui.favorite.DeferredFragmentAction
import app.ui.favorite.FavoriteFragment
import app.history.FocusRunnable
import app.history.HistoryFragment
import app.player.ui.UiDelayedAction
import app.tv.ui.HomeFragment
import app.tv.ui.TvTabRunnable
import com.lordedex.app.ui.player.PlayerActivity

// Satu listener untuk beberapa layar; kind menentukan jenis target
class PreferenceChangeListener(
    val kind: Int,
    val target: Any
) : SharedPreferences.OnSharedPreferenceChangeListener {

    // A screen's own listener (HistoryFragment): the lambda gets the changed key and the preferences.
    constructor(onChange: (String?, SharedPreferences?) -> Unit) : this(-1, onChange)

    // A screen that only redraws on any change (AccountFragment).
    constructor(onChange: () -> Unit) : this(-2, onChange)

    override fun onSharedPreferenceChanged(sp: SharedPreferences?, key: String?) {
        when (kind) {
            -1 -> (target as (String?, SharedPreferences?) -> Unit).invoke(key, sp)
            -2 -> (target as () -> Unit).invoke()
            // The plan action runs only for the four access keys; other keys are ignored.
            0 -> {
                val action = target as PremiumPlanAction
                when (key) {
                    "access_streaming", "access_download", "access_show_premium_packages", "access_hide_donation_popup" -> {
                        action.invoke()
                    }
                }
            }
            1 -> {
                val fragment = target as FavoriteFragment
                if (key == "tv_grid_span") {
                    // With no binding the safe calls skip the post.
                    fragment.binding?.itemList?.post(DeferredFragmentAction(fragment, 1))
                }
            }
            2 -> {
                val fragment = target as HistoryFragment
                if (key == "tv_grid_span") {
                    fragment.binding?.itemList?.post(FocusRunnable(fragment, 0))
                }
            }
            3 -> {
                val fragment = target as HomeFragment
                // Nothing is posted while the view binding is gone.
                if (fragment.binding != null) {
                    when (key) {
                        "tv_grid_span" -> {
                            fragment.binding!!.contentView.post(TvTabRunnable(fragment, 6))
                        }
                        "display_mode" -> {
                            fragment.binding!!.contentView.post(TvTabRunnable(fragment, 8))
                        }
                        "tv_source_row_mode" -> {
                            fragment.binding!!.contentView.post(TvTabRunnable(fragment, 7))
                        }
                    }
                }
            }
            else -> {
                // This branch reacts to every key, with no filtering.
                val activity = target as PlayerActivity
                activity.binding.root.post(UiDelayedAction(activity, 3))
            }
        }
    }
}
