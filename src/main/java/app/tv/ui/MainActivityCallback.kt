/*
 * Runs one of three TvMainActivity actions chosen by kind: 0, 1 and any other value go to
 * TvMainActivityAction kinds 0, 1 and 2 through the private extensions below.
 */
package app.tv.ui

import com.lordedex.app.ui.main.TvMainActivity

class MainActivityCallback(
    private val activity: TvMainActivity,
    private val kind: Int
) : Function0<Any?> {
    override fun invoke(): Any? {
        return when (kind) {
            0 -> activity.i()
            1 -> activity.e()
            else -> activity.c()
        }
    }
}

// The sidebar actions under their first-commit names (TvMainActivityAction kinds 0, 1 and 2).
private fun TvMainActivity.i() = TvMainActivityAction(this, 0).invoke()
private fun TvMainActivity.e() = TvMainActivityAction(this, 1).invoke()
private fun TvMainActivity.c() = TvMainActivityAction(this, 2).invoke()
