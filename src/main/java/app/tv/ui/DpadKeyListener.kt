/*
 * Handles D-pad key presses for items of several adapters, choosing behavior by kind: 0
 * VideoAdapter, 1 CategoryChipAdapter, 2 DownloadAdapter, 3 ContentTypeChipAdapter, any other
 * value SourceChipAdapter. Only key-down events are examined. A branch returns true to consume the
 * key, either after an adapter callback reports that it handled the move or to keep focus from
 * leaving the edge of a row or grid. Anything else returns false, so normal focus search runs.
 */
package app.tv.ui

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ui.favorite.VideoAdapter
import com.lordedex.app.R

// kind tells which adapter type the listener was created for; index is the item position.
class DpadKeyListener : View.OnKeyListener {

    val kind: Int
    val index: Int
    val adapter: RecyclerView.Adapter<*>

    /**
     * Source-chip constructor; kind 4 lands in the else branch.
     */
    constructor(index: Int, adapter: SourceChipAdapter) {
        kind = 4
        this.index = index
        this.adapter = adapter
    }

    constructor(adapter: RecyclerView.Adapter<*>, index: Int, kind: Int) {
        this.kind = kind
        this.adapter = adapter
        this.index = index
    }

    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {

        // Key codes are the KeyEvent D-pad values: 19 up, 20 down, 21 left, 22 right. Action 0 is
        // ACTION_DOWN, so key-up events always return false.
        when (kind) {
            0 -> {
                val videoAdapter = adapter as VideoAdapter
                if (event.action == 0) {
                    if (keyCode == 20) {
                        @Suppress("UNCHECKED_CAST")
                        val onEndFocus = videoAdapter.onItemClick as ((View) -> Any?)?
                        if (onEndFocus?.invoke(v) == true) {
                            return true
                        }
                    } else if (keyCode == 21 && index == 0) {
                        // Left on the first item hands focus to the sidebar: 262144 is
                        // FOCUS_AFTER_DESCENDANTS, so its children can take focus, and then
                        // nav_home is focused. The key is consumed even if neither view exists.
                        val sidebar = v.rootView.findViewById<ViewGroup>(R.id.sidebar)
                        if (sidebar != null) {
                            sidebar.descendantFocusability = 262144
                        }
                        val navHome = v.rootView.findViewById<View>(R.id.nav_home)
                        if (navHome != null) {
                            navHome.requestFocus()
                        }
                        return true
                    }
                }
            }
            1 -> {
                val categoryChipAdapter = adapter as CategoryChipAdapter
                if (event.action == 0) {
                    if (keyCode == 19) {
                        val clickCallback = categoryChipAdapter.onKey
                        if (clickCallback?.invoke(v) == true) {
                            return true
                        }
                    } else if (keyCode == 20) {
                        // Down asks onFocus first, then forces focus to rv_video_grid if that did
                        // not handle it, so the down key is always consumed.
                        val clickCallback2 = categoryChipAdapter.onFocus
                        if (clickCallback2 != null && clickCallback2.invoke(v) == true) {
                            return true
                        }
                        val grid = v.rootView.findViewById<View>(R.id.rv_video_grid)
                        if (grid != null) {
                            grid.requestFocus()
                        }
                        return true
                    } else if (keyCode == 21 && index == 0) {
                        val sidebar2 = v.rootView.findViewById<ViewGroup>(R.id.sidebar)
                        if (sidebar2 != null) {
                            sidebar2.descendantFocusability = 262144
                        }
                        val navHome2 = v.rootView.findViewById<View>(R.id.nav_home)
                        if (navHome2 != null) {
                            navHome2.requestFocus()
                        }
                        return true
                    }
                }
            }
            2 -> {
                val downloadAdapter = adapter as DownloadAdapter
                if (event.action == 0) {
                    // Up, down and left on the first chip map to onUpFocus, onDownFocus and
                    // onEndFocus; a false or null result lets focus move by default.
                    if (keyCode != 19) {
                        if (keyCode != 20) {
                            if (keyCode == 21 && index == 0) {
                                @Suppress("UNCHECKED_CAST")
                                val onEndFocus = downloadAdapter.onEndFocus as ((View) -> Boolean)?
                                if (onEndFocus?.invoke(v) == true) {
                                    return true
                                }
                            }
                        } else {
                            @Suppress("UNCHECKED_CAST")
                            val onDownFocus = downloadAdapter.onDownFocus as ((View) -> Boolean)?
                            if (onDownFocus?.invoke(v) == true) {
                                return true
                            }
                        }
                    } else {
                        @Suppress("UNCHECKED_CAST")
                        val onUpFocus = downloadAdapter.onUpFocus as ((View) -> Boolean)?
                        if (onUpFocus?.invoke(v) == true) {
                            return true
                        }
                    }
                }
            }
            3 -> {
                val contentTypeChipAdapter = adapter as ContentTypeChipAdapter
                if (event.action == 0) {
                    if (keyCode == 19) {
                        val anchorPredicate = contentTypeChipAdapter.onKey
                        // Callback results are cast to Boolean, so these callbacks must return
                        // one.
                        if (anchorPredicate != null && anchorPredicate.invoke(v) as Boolean) {
                            return true
                        }
                    } else if (keyCode == 20) {
                        val anchorPredicate2 = contentTypeChipAdapter.onKeyAlt
                        if (anchorPredicate2 != null && anchorPredicate2.invoke(v) as Boolean) {
                            return true
                        }
                    } else if (keyCode != 21) {
                        // Right on the last chip and left on the first are consumed, so focus
                        // cannot leave the row sideways.
                        if (keyCode == 22 && index == contentTypeChipAdapter.items.lastIndex) {
                            return true
                        }
                    } else if (index == 0) {
                        return true
                    }
                }
            }
            else -> {
                val sourceChipAdapter = adapter as SourceChipAdapter
                val activeChipSpanCount = sourceChipAdapter.spanCount
                if (event.action == 0) {
                    val i2 = index
                    // Grid position from index and spanCount. E.g. span 3 with 7 items (lastIndex
                    // 6): index 3 is first column and not last row, since 3 + 3 = 6 is not above
                    // 6; index 6 is both first and last column, being the final item, and is in
                    // the last row.
                    val isFirstColumn = i2 % activeChipSpanCount == 0
                    val isLastColumn = (i2 % activeChipSpanCount == activeChipSpanCount - 1) || i2 == (sourceChipAdapter.items as List<*>).lastIndex
                    val isFirstRow = i2 < activeChipSpanCount
                    val isLastRow = i2 + activeChipSpanCount > (sourceChipAdapter.items as List<*>).lastIndex
                    // Up in the first row, down in the last row and right in the last column are
                    // consumed. Left in the first column is consumed only if onFocus returns true.
                    if (keyCode != 19) {
                        if (keyCode != 20) {
                            if (keyCode != 21) {
                                if (keyCode == 22 && isLastColumn) {
                                    return true
                                }
                            } else if (isFirstColumn) {
                                val clickCallback3 = sourceChipAdapter.onFocus
                                if (clickCallback3 != null) {
                                    if (clickCallback3.invoke(v) == true) {
                                        return true
                                    }
                                }
                            }
                        } else if (isLastRow) {
                            return true
                        }
                    } else if (isFirstRow) {
                        return true
                    }
                }
            }
        }
        return false
    }
}
