/*
 * Observer with two behaviours fixed by the constructor used. In mode 0, callback a reports to
 * BuilderFinisher.notifyResumed and i offers Signal.INSTANCE to the stored collector. In mode 1, a
 * posts PostTask(0) to the main looper after 500 ms and then hands this observer to the callback's
 * k. Callback c reports to notifyCreated in both modes, and the remaining callbacks do nothing.
 */
package app.init

import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.emoji2.text.EmojiCompatInitializer
import androidx.lifecycle.f_2
import androidx.lifecycle.q_2
import androidx.lifecycle.x_2
import core.Signal
import emoji.HandlerCompat
import emoji.PostTask
import flow.StateFlowCollector
import observer.BuilderFinisher

/** Lifecycle observer whose behaviour is selected by [mode]; [target] is the channel or the lifecycle. */
internal class EmojiInitObserver private constructor(
    private val mode: Int,
    private val target: Any
) : f_2 {

    constructor(listener: StateFlowCollector) : this(0, listener)

    constructor(initializer: EmojiCompatInitializer, callback: q_2) : this(1, callback)

    override fun a(owner: x_2) {
        when (mode) {
            0 -> BuilderFinisher.notifyResumed(owner)
            else -> {
                // API 28 and above get a handler from HandlerCompat.createAsync, and older
                // versions get a plain main-looper Handler.
                val handler = if (Build.VERSION.SDK_INT >= 28) {
                    HandlerCompat.createAsync(Looper.getMainLooper())
                } else {
                    Handler(Looper.getMainLooper())
                }
                handler.postDelayed(PostTask(0), 500L)
                (target as q_2).k(this)
            }
        }
    }

    override fun b(owner: x_2) {
    }

    /**
     * Not switched on mode, so both behaviours report creation.
     */
    override fun c(owner: x_2) {
        BuilderFinisher.notifyCreated(owner)
    }

    override fun g(owner: x_2) {
    }

    override fun i(owner: x_2) {
        when (mode) {
            0 -> (target as StateFlowCollector).offer(Signal.INSTANCE)
            else -> {
            }
        }
    }

    override fun j(owner: x_2) {
    }
}
