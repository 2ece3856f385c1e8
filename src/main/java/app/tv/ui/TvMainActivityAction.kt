/*
 * Runs one of two follow-up actions on the TV main activity. Mode 0 collapses the sidebar over its
 * seven nav items. Any other mode schedules the notification permission dialog 180 ms later on the
 * root view.
 */
package app.tv.ui

import com.lordedex.app.ui.main.TvMainActivity

class TvMainActivityAction private constructor(
    val mode: Int,
    val activity: TvMainActivity,
) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> {
                val binding = activity.binding
                activity.setSidebarExpanded(
                    listOf(
                        binding.navItem1,
                        binding.navItem2,
                        binding.navItem3,
                        binding.navItem4,
                        binding.navItem5,
                        binding.navItem6,
                        binding.navItem7,
                    ),
                    false,
                )
            }

            else -> activity.binding.root.postDelayed(
                TvMainFocusRunnable(activity, 3),
                180L,
            )
        }
    }

    /**
     * Public entry point, with the argument order swapped relative to the private constructor.
     */
    constructor(activity: TvMainActivity, mode: Int) : this(mode, activity)
}
