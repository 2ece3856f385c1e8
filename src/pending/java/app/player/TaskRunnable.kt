package app.player

import android.view.View
import app.player.ui.PlayerUiController
import app.tv.ui.HomeFragment
import app.work2.ListenerWrapper
import com.lordedex.app.ui.widget.TvGridLayoutManager
import com.lordedex.app.ui.widget.TvHomeGridLayoutManager
import com.google.android.material.sidesheet.SideSheetBehavior
import compat.FocusListenerHolder
import playback.AudioSinkListener
import state.StateHandler

/** Runs one of several deferred actions, selected by [mode], against [info] and [discriminator]. */
internal class TaskRunnable(
    private val discriminator: Int,
    private val mode: Int,
    private val info: Any
) : Runnable {

    /**
     * Always selects mode 0 and passes this holder as the target.
     */
    constructor(info: TrackGroupHolder, discriminator: Int, flag: Boolean) : this(discriminator, 0, info)

    override fun run() {
        when (mode) {
            0 -> {
                val self = info as TrackGroupHolder
                val messageHandler = self.eventDispatcher
                (self.rendererHolders[discriminator].renderer as TrackRenderer).trackType
                messageHandler.sendEvent(
                    messageHandler.currentEventTime(),
                    1033,
                    androidx.media3.exoplayer.offline.f_2(19)
                )
            }

            1 -> {
                val self = info as SideSheetBehavior<*>
                // Nothing happens when get() returns null.
                val value = self.p.get()
                if (value != null) {
                    self.z(value as View, discriminator, false)
                }
            }

            2 -> {
                val self = info as ListenerWrapper
                (self.target as AudioSinkListener)
                    .onAudioSessionIdChanged(discriminator)
            }

            3 -> {
                val self = info as StateHandler
                self.handle(discriminator)
            }

            4 -> {
                val self = info as FocusListenerHolder
                self.listener.onAudioFocusChange(discriminator)
            }

            5 -> {
                val self = info as HomeFragment
                // Throws IllegalStateException if the binding is already null when this runs.
                val binding = checkNotNull(self.binding)
                val handle = binding.tabs.tabAt(discriminator)
                if (handle != null) {
                    handle.select()
                }
                // The source tabs are refreshed only after the tab is selected. The pending flag
                // is cleared after that.
                self.updateSourceTabs()
                self.tabUpdatePending = false
            }

            6 -> {
                val self = info as PlayerUiController
                val vh = self.binding.list
                    .findHolderAt(discriminator)
                val focused = vh
                    ?.itemView
                    ?.takeIf { it.isFocusable }
                // Falls back to focusing the list when no holder exists at this position or its
                // item view is not focusable.
                if (focused != null) {
                    focused.requestFocus()
                } else {
                    self.binding.list.requestFocus()
                }
            }

            7 -> {
                val self = info as TvGridLayoutManager
                // A null view at this position leaves focus unchanged.
                self.findViewAt(discriminator)?.requestFocus()
            }

            else -> {
                // Every mode outside 0..7 lands here, so any unknown mode casts to
                // TvHomeGridLayoutManager.
                val self = info as TvHomeGridLayoutManager
                self.findViewAt(discriminator)?.requestFocus()
            }
        }
    }


}
