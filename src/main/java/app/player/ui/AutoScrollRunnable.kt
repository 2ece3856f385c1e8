/*
 * Scrolls the list by 20 pixels per step, up for direction 0 and down otherwise. It keeps going by
 * reposting the runnable held in the shared reference 16 ms later, until another holder of that
 * reference removes the callback.
 */
package app.player.ui

import android.os.Handler

import androidx.recyclerview.widget.RecyclerView

import kotlin.jvm.internal.Ref

class AutoScrollRunnable(
    private val recyclerView: RecyclerView,
    private val handler: Handler,
    private val scrollTask: Ref.ObjectRef<Runnable?>,
    private val direction: Int
) : Runnable {
    // Scrolls one step and reschedules itself every frame (0 = up, else down)
    override fun run() {
        when (direction) {
            0 -> {
                recyclerView.scrollBy(0, -20)
                // The reference must still hold a runnable here, because !! throws on null; the
                // touch listener removes the posted callback before it clears the reference.
                val runnable = scrollTask.element!!
                handler.postDelayed(runnable, 16L)
            }
            else -> {
                recyclerView.scrollBy(0, 20)
                val runnable2 = scrollTask.element!!
                handler.postDelayed(runnable2, 16L)
            }
        }
    }
}
