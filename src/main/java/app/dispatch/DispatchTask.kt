/*
 * Carries a target, an integer kind and a payload; run() casts both to the types that kind expects
 * and performs one UI or callback action. The actions are: forwarding a video size, moving focus
 * after a list lays out, hiding a view, sliding in a card and scrolling its list, invoking a
 * callback before posting a reveal, routing a URI, or capping a label's width. A kind with no
 * branch does nothing, and a target or payload of the wrong type throws ClassCastException.
 */
package app.dispatch

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lordedex.app.R
import com.lordedex.app.ui.main.MainActivity
import com.lordedex.app.ui.main.TvMainActivity
import com.lordedex.app.ui.search.SearchActivity
import com.google.android.material.card.MaterialCardView
import app.tv.ui.AnimatedRevealTask
import app.tv.ui.FocusRequestRunnable
import app.tv.ui.DownloadFragment
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.video.VideoRendererEventListener
import app.tv.ui.HomeFragment
import app.tv.ui.HomeHeaderViewHolder
import app.tv.ui.VideoAdapter
import app.tv.ui.VideoCardViewHolder

private object l_2 {
    /** The list's first element, or null when it is empty. */
    fun D0(list: List<*>): Any? = list.firstOrNull()
}

class DispatchTask(val target: Any?, val kind: Int, val payload: Any?) : Runnable {

    override fun run() {
        val tgt: Any? = target
        val store: Any? = payload
        when (kind) {
            1 -> (tgt as VideoRendererEventListener).onVideoSizeChanged(store as VideoSize)

            5 -> {
                val binding = tgt as DownloadFragment
                val manager = store as LinearLayoutManager
                // Clears the stored scroll position to NO_POSITION (-1) before moving focus.
                binding.lastScrolledPosition = RecyclerView.NO_POSITION
                // Adapter position 1 is the second item; this is null if that item is not laid out
                // yet.
                val holder = manager.findViewByPosition(1)
                var handled = false
                val page = holder?.findViewById<View>(R.id.contentLayout)
                if (page != null) {
                    handled = page.requestFocus()
                }
                // If contentLayout is missing or refuses focus, the whole item view is tried
                // instead.
                if (!handled) {
                    if (holder != null) {
                        handled = holder.requestFocus()
                    }
                }
            }

            6 -> {
                val binding = tgt as HomeFragment
                val host = store as View
                val root = binding.binding
                // Acts only while the fragment still holds its binding.
                if (root != null) {
                    host.visibility = View.GONE
                }
            }

            7 -> {
                val result = tgt as ArrayList<*>
                val noItems = store as TextView
                // An empty list yields null here, so focus goes to the no-items text instead.
                val e = l_2.D0(result) as View?
                if (e != null) {
                    e.requestFocus()
                } else {
                    noItems.requestFocus()
                }
            }

            8 -> {
                val binding = tgt as HomeFragment
                val card = store as MaterialCardView
                val root = binding.binding
                if (root != null) {
                    // The card starts shifted right by its own width, at least 1 pixel when the
                    // width is still 0. It then slides back to 0 over 190 ms.
                    card.translationX = maxOf(1f, card.width.toFloat())
                    card.animate().translationX(0.0f).setDuration(190L).start()
                    val rv = root.drawerList
                    val contentTypeAdapter = binding.contentTypeAdapter
                    if (contentTypeAdapter != null) {
                        val current = contentTypeAdapter.indexOfSource(binding.selectedSourceFilter)
                        // A negative index from indexOfSource becomes 0. For example, -1 gives 0,
                        // so the list falls back to the first row.
                        val target = current.takeIf { current >= 0 } ?: 0
                        if (target >= 0) {
                            rv.scrollToPosition(target)
                            // Posting lets the focus request run after the scroll has been
                            // applied.
                            rv.post(FocusRequestRunnable(rv, target, 0))
                        }
                    }
                }
            }

            9 -> {
                val binding = tgt as Function0<*>
                val host = store as HomeHeaderViewHolder
                // The callback runs first. The reveal is posted only when posterView is non-null.
                binding.invoke()
                host.binding.posterView?.post(AnimatedRevealTask(host, 0))
            }

            10 -> {
                val binding = tgt as MainActivity
                val uri = store as String
                binding.handleUri(uri)
                return
            }

            11 -> {
                val binding = tgt as TvMainActivity
                val view = store as View
                if (!binding.isTvLayout) {
                    // 8 is the value of View.GONE, so the view is hidden outside the TV layout.
                    view.visibility = 8
                }
                return
            }

            12 -> {
                val binding = tgt as VideoCardViewHolder
                val slots = store as VideoAdapter
                val widget = binding.binding
                val w = widget.card.width
                // The width is 0 before layout, so sizing is skipped until the card has been
                // measured.
                if (w > 0) {
                    val density =
                        widget.root.resources.displayMetrics.density
                    val m = 76 * density
                    val minWidth = m.toInt()
                    val margin = 16 * density
                    val available = w - margin.toInt()
                    // At density 2 with a 400 px card, minWidth is 152 and available is 368, so
                    // the label gets 368. With a 100 px card, available is 68, so it gets 152.
                    widget.label.maxWidth = maxOf(minWidth, available)
                }
                return
            }

            17 -> {
                val second = tgt as EditText?
                val context = store as SearchActivity
                // A null field skips focusing, but the search stroke is still updated.
                if (second != null) {
                    second.requestFocus()
                }
                context.updateSearchStroke(true)
            }

        }
    }
}
