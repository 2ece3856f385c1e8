/*
 * Reacts to global focus changes in one of three ways, picked by kind: 0 treats target as a
 * HomeFragment and holds or restarts its drawer timer, 1 asks a HomeHeaderViewHolder to schedule
 * auto-scroll, and any other value treats target as TvMainActivity and records where focus was
 * when it moved from the content into the sidebar. That record lives in two activity maps keyed by
 * the active nav view id: focusAnchors takes a home-header section and index, while focusPositions
 * takes an adapter position, item top and RecyclerView. Saving into one map removes that id from
 * the other, so at most one of them holds an entry for it afterwards.
 */
package app.tv.ui

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.RecyclerView
import com.lordedex.app.R
import com.lordedex.app.ui.main.TvMainActivity
import com.google.android.material.tabs.TabLayout

/**
 * kind fixes the type that target must have; a mismatched pair throws ClassCastException at the
 * first focus change, not at construction.
 */
class FocusTrackerListener(val kind: Int, val target: Any) : ViewTreeObserver.OnGlobalFocusChangeListener {
    override fun onGlobalFocusChanged(view: View?, view1: View?) {
        when (kind) {
            0 -> {
                val target = this.target as HomeFragment
                // The listener may receive null for either view, so each is logged as the text
                // null in that case.
                val describe = view?.let { HomeFragment.describeView(it) } ?: "null"
                val describe1 = view1?.let { HomeFragment.describeView(it) } ?: "null"
                Log.d("FocusTracker", "FOCUS: $describe → $describe1")
                val binding = target.binding
                val drawerRunnable = target.drawerRunnable
                // With no binding or no new focus target, nothing is posted or removed, so a
                // pending close stays as scheduled.
                if (binding != null && view1 != null) {
                    val companion = target.mainHandler
                    // Focus inside the drawer keeps it open; anywhere else restarts the auto-close timer
                    var view2 = view1.parent
                    while (view2 != null) {
                        // This is an identity check against the drawer view; the climb ends when
                        // getParent returns null above the view root.
                        if (view2 == target.binding!!.sourceDrawer) {
                            companion.removeCallbacks(drawerRunnable)
                            return
                        }
                        view2 = view2.parent
                    }
                    // Removing before posting keeps a single pending close. Each focus move
                    // outside the drawer restarts the 5000 ms wait, e.g. moves at 1 s and 3 s
                    // leave the close due at 8 s.
                    companion.removeCallbacks(drawerRunnable)
                    companion.postDelayed(drawerRunnable, 5000L)
                    return
                }
            }
            // This fires on every focus change; neither view is inspected.
            1 -> {
                (this.target as HomeHeaderViewHolder).scheduleAutoScroll()
            }
            else -> {
                val target2 = this.target as TvMainActivity
                val TAG = "TvMainActivity"
                // Changes with no old or no new view are ignored; only a move between two views is
                // tracked.
                if (view == null || view1 == null) {
                    return
                }
                // isInSidebar is checked for both views; a move out of the sidebar, or within one
                // area, changes neither map.
                val activityIsSidebarView = target2.isInSidebar(view)
                val mutableMap = target2.focusAnchors
                val mutableMap2 = target2.focusPositions
                val activityIsSidebarView1 = target2.isInSidebar(view1)
                // Focus moves from the content into the sidebar: remember where it was
                if (!activityIsSidebarView && activityIsSidebarView1) {
                    // Memory is keyed by the destination active now, so each destination keeps its
                    // own focus memory.
                    val activeNavId = target2.activeNavView.id
                    val navHome = target2.binding.navHome
                    var createHeaderFocusMemory: HomeHeaderFocusMemory? = null
                    // Home header positions are only captured when the active nav id equals the
                    // home nav id. Other destinations fall through to the RecyclerView walk
                    // below.
                    if (activeNavId == navHome.id) {
                        // If the home fragment is missing or has no view yet, header memory stays
                        // null and the RecyclerView walk below runs instead.
                        val homeFragment = target2.supportFragmentManager.findFragmentByTag("HOME_FRAGMENT")
                        if (homeFragment != null) {
                            val oldFrag = homeFragment.getView()
                            if (oldFrag != null) {
                                val topTab = oldFrag.findViewById<RecyclerView>(R.id.rv_banner)
                                // Header areas are tried in the order banner, tab layout, category
                                // chips; the first one containing the old view decides the
                                // section.
                                val activityIsDescendantOf = TvMainActivity.isDescendantOf(view, topTab)
                                if (activityIsDescendantOf) {
                                    val lastItem = if (topTab != null) {
                                        val touch = topTab.findContainingItemView(view)
                                        if (touch != null) {
                                            val currentFragmentTag = topTab.getChildAdapterPosition(touch)
                                            // getChildAdapterPosition gives -1 (NO_POSITION) for
                                            // an item without an adapter position. maxOf lifts
                                            // that to 0, the same value used when the list or the
                                            // containing item is missing.
                                            maxOf(0, currentFragmentTag)
                                        } else {
                                            0
                                        }
                                    } else {
                                        0
                                    }
                                    createHeaderFocusMemory = HomeHeaderFocusMemory(FocusSection.BANNER, lastItem)
                                } else {
                                    val path = oldFrag.findViewById<TabLayout?>(R.id.tab_layout)
                                    if (TvMainActivity.isDescendantOf(view, path)) {
                                        val indirect = if (path != null) {
                                            // The first child of the TabLayout is taken as the tab
                                            // strip. The index is that of the strip child holding
                                            // the old view, e.g. focus inside the third tab gives
                                            // 2.
                                            val vpHome = path.getChildAt(0) as? ViewGroup
                                            var tabIndex = 0
                                            if (vpHome != null) {
                                                var matched = false
                                                for (index in 0 until vpHome.childCount) {
                                                    if (TvMainActivity.isDescendantOf(view, vpHome.getChildAt(index))) {
                                                        tabIndex = index
                                                        matched = true
                                                        break
                                                    }
                                                }
                                                if (!matched) {
                                                    // When no tab view contains the focus, the selected
                                                    // tab is used; selectedTabPosition is -1 when none
                                                    // is selected, which leaves the index at 0.
                                                    val selectedTabPositionForFix = path.selectedTabPosition
                                                    if (selectedTabPositionForFix >= 0) {
                                                        tabIndex = selectedTabPositionForFix
                                                    }
                                                }
                                            }
                                            tabIndex
                                        } else {
                                            0
                                        }
                                        createHeaderFocusMemory = HomeHeaderFocusMemory(FocusSection.SOURCE, indirect)
                                    } else {
                                        val chipList = oldFrag.findViewById<RecyclerView?>(R.id.rv_category_chips)
                                        // Old focus in none of the three header areas gives null,
                                        // so the destination is handled by the RecyclerView walk
                                        // instead.
                                        createHeaderFocusMemory = if (TvMainActivity.isDescendantOf(view, chipList)) {
                                            val topTab2 = if (chipList != null) {
                                                val touch2 = chipList.findContainingItemView(view)
                                                if (touch2 != null) {
                                                    val currentFragmentTag2 = chipList.getChildAdapterPosition(touch2)
                                                    maxOf(0, currentFragmentTag2)
                                                } else {
                                                    0
                                                }
                                            } else {
                                                0
                                            }
                                            HomeHeaderFocusMemory(FocusSection.CATEGORY, topTab2)
                                        } else {
                                            null
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Header memory replaces any saved list position for this destination and
                    // returns early, skipping the walk below.
                    if (createHeaderFocusMemory != null) {
                        mutableMap.put(activeNavId, createHeaderFocusMemory)
                        mutableMap2.remove(activeNavId)
                        Log.d(
                            TAG,
                            "Focus Tracker: SAVED HOME HEADER for ${target2.resources.getResourceEntryName(activeNavId)} - ${createHeaderFocusMemory.section} @ ${createHeaderFocusMemory.position}"
                        )
                        return
                    }
                    // No header section matched, so any header anchor saved earlier for this
                    // destination is dropped before the list save.
                    mutableMap.remove(activeNavId)
                    // Walk up to the nearest RecyclerView item holding the old focus
                    var focusedView: View? = view
                    var savedState: Triple<Int, Int, RecyclerView>? = null
                    // A hit needs the parent to be a RecyclerView that gives the child a valid
                    // position. The child is then the item view, so top is its offset inside that
                    // list. With nested lists, the innermost one that yields a position wins.
                    while (focusedView != null) {
                        val parentOrNull = focusedView.parent
                        if (parentOrNull is RecyclerView) {
                            val adapterPosition = parentOrNull.getChildAdapterPosition(focusedView)
                            if (adapterPosition != -1) {
                                val lastItem2 = Triple(adapterPosition, focusedView.top, parentOrNull)
                                savedState = lastItem2
                                break
                            }
                        }
                        // A parent that is not a View, above the root, ends the climb with nothing
                        // found.
                        focusedView = if (parentOrNull is View) parentOrNull else null
                    }
                    if (savedState != null) {
                        val (position, offset, recyclerView) = savedState
                        mutableMap2.put(
                            activeNavId,
                            Triple(position, offset, recyclerView)
                        )
                        Log.d(
                            TAG,
                            "Focus Tracker: SAVED for ${target2.resources.getResourceEntryName(activeNavId)} - Pos: $position, Offset: $offset, RV: ${target2.resources.getResourceEntryName(recyclerView.id)}"
                        )
                    } else {
                        // Both maps now lack this id, so focus that left from outside any list
                        // item clears all memory for the destination.
                        mutableMap2.remove(activeNavId)
                        Log.d(TAG, "Focus Tracker: Leaving content from non-RV. Cleared memory for ${target2.resources.getResourceEntryName(activeNavId)}")
                    }
                }
            }
        }
    }
}
