/*
 * Zero-argument function that reads one value from the activity by kind: 0 gives the current
 * destination, 1 the last selected item id, and anything else the default destination.
 */
package app.tv.ui

import com.lordedex.app.ui.main.MainActivity
import kotlin.jvm.internal.Lambda

class MainActivityAccessor(val activity: MainActivity, val kind: Int) : Lambda<Any?>(0), () -> Any? {
    override fun invoke(): Any? {
        return when (kind) {
            0 -> activity.currentDestination()
            1 -> activity.lastSelectedItemId()
            else -> activity.defaultDestination()
        }
    }
}
