/*
 * Listens for focus moving anywhere in a window. When the newly focused view is inside the given
 * RecyclerView, it scrolls the list so the focused item stays within the padded viewport plus a
 * small margin. The int kind picks the host fragment type and the layout rules: 0 is the favorites
 * grid, 1 the history grid, 2 the downloads linear list, and any other value the home grid, which
 * has a separate TV-mode path. Each branch reads and writes the last handled adapter position
 * stored on its fragment, so repeated focus events on the same item do nothing, and focus leaving
 * the list resets that position to -1.
 */
package app.ui.favorite;

import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.history.HistoryFragment;
import app.tv.ui.DownloadFragment;
import app.tv.ui.HomeFragment;

import androidx.fragment.app.Fragment;

public final class FocusScrollListener implements ViewTreeObserver.OnGlobalFocusChangeListener {
    /**
     * Selects the branch in onGlobalFocusChanged and must match the host's runtime type, because
     * each branch casts host without checking and would throw ClassCastException otherwise.
     */
    public final int kind;
    public final Fragment host;
    public final RecyclerView recyclerView;

    public FocusScrollListener(Fragment fragment, RecyclerView recyclerView, int kind) {
        this.kind = kind;
        this.host = fragment;
        this.recyclerView = recyclerView;
    }

    /** The history grid (kind 1). */
    public FocusScrollListener(HistoryFragment fragment, RecyclerView recyclerView) {
        this(fragment, recyclerView, 1);
    }

    @Override // android.view.ViewTreeObserver.OnGlobalFocusChangeListener
    public final void onGlobalFocusChanged(View oldFocus, View newFocus) {
        switch (this.kind) {
            case 0: {
                FavoriteFragment favoriteFragment = (FavoriteFragment) this.host;
                // Nothing happens until the fragment has an adapter; a null newFocus also returns
                // here, so clearing focus does not reach the reset below.
                if (newFocus == null || favoriteFragment.adapter == null) {
                    return;
                }
                RecyclerView recyclerView = this.recyclerView;
                // 0 is View.VISIBLE; a list that is invisible or gone ignores focus changes and
                // keeps its stored position.
                if (recyclerView.getVisibility() == 0) {
                    View current = newFocus;
                    // Walks up from the focused view through its View parents: reaching the list
                    // means focus is inside it, and running out of View parents means focus is
                    // outside.
                    while (true) {
                        // Focus is outside the list: forgetting the last position makes re-entry
                        // always scroll, then the flag is cleared and updateAppBarExpanded(true)
                        // is called.
                        if (current == null) {
                            favoriteFragment.lastFocusedPosition = -1;
                            favoriteFragment.focusInsideList = false;
                            favoriteFragment.updateAppBarExpanded(true);
                            return;
                        } else if (current.equals(recyclerView)) {
                            // The focused view may be nested deep inside an item, so the item's
                            // root child is looked up; a view that is not inside any item returns
                            // null.
                            View itemView = recyclerView.findContainingItemView(newFocus);
                            if (itemView == null) {
                                return;
                            }
                            int position = recyclerView.getChildAdapterPosition(itemView);
                            // -1 means the item has no adapter position; a value equal to the
                            // stored one means this item was already handled.
                            if (position == -1 || position == favoriteFragment.lastFocusedPosition) {
                                return;
                            }
                            // The position is stored before the layout-manager check, so a
                            // non-grid layout still records it but never scrolls.
                            favoriteFragment.lastFocusedPosition = position;
                            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                            GridLayoutManager gridManager;
                            if (layoutManager instanceof GridLayoutManager) {
                                gridManager = (GridLayoutManager) layoutManager;
                            } else {
                                gridManager = null;
                            }
                            if (gridManager == null) {
                                return;
                            }
                            // Viewport edges are in the list's own coordinates, which are the
                            // coordinates item getTop and getBottom use.
                            int paddingTop = recyclerView.getPaddingTop();
                            int contentBottom = recyclerView.getHeight() - recyclerView.getPaddingBottom();
                            int firstVisible = gridManager.findFirstVisibleItemPosition();
                            // Negative results from the find methods are clamped to 0 so the row
                            // bounds stay within the adapter range.
                            if (firstVisible < 0) {
                                firstVisible = 0;
                            }
                            int lastVisible = gridManager.findLastVisibleItemPosition();
                            if (lastVisible < 0) {
                                lastVisible = 0;
                            }
                            int spanCount = gridManager.getSpanCount();
                            // Estimates the first and last visible rows as span-wide runs from the
                            // first and last visible positions; for example, span 4, first 8, last
                            // 19 and 30 items give firstRowEnd 11 and lastRowStart 16, while span
                            // 4 with only 2 items clamps firstRowEnd to 1.
                            int firstRowEnd = firstVisible + spanCount - 1;
                            int lastIndex = gridManager.getItemCount() - 1;
                            if (firstRowEnd > lastIndex) {
                                firstRowEnd = lastIndex;
                            }
                            int lastRowStart = Math.max(0, (lastVisible - spanCount) + 1);
                            boolean insideList;
                            // The flag is true for any item past the adapter's first row, such as
                            // position 4 or higher with span 4; items in the first row clear it.
                            if (position >= gridManager.getSpanCount()) {
                                insideList = true;
                            } else {
                                insideList = false;
                            }
                            favoriteFragment.focusInsideList = insideList;
                            // Edge rows get larger margins: 8 dp above the top visible row instead
                            // of 4, and 20 dp below the bottom visible row instead of 8.
                            int topGap = favoriteFragment.dpToPx(position <= firstRowEnd ? 8 : 4);
                            int bottomGap = favoriteFragment.dpToPx(position >= lastRowStart ? 20 : 8);
                            int topLimit = paddingTop + topGap;
                            int bottomLimit = contentBottom - bottomGap;
                            Integer targetTop = null;
                            // The bottom check takes priority when an item is in both edge rows.
                            // Example: contentBottom 1000 and a 40 px bottom gap give bottomLimit
                            // 960; an item spanning 900 to 1010 overflows by 50, so targetTop is
                            // 850 and the list scrolls by 50.
                            if (position >= lastRowStart && itemView.getBottom() > bottomLimit) {
                                int overflow = itemView.getBottom() - bottomLimit;
                                int top = itemView.getTop() - overflow;
                                // The top is never aimed above the padding, so an item taller than
                                // the space keeps its top visible rather than its bottom.
                                if (top < paddingTop) {
                                    targetTop = Integer.valueOf(paddingTop);
                                } else {
                                    targetTop = Integer.valueOf(top);
                                }
                            } else if (position <= firstRowEnd && itemView.getTop() < topLimit) {
                                // This floor only matters if the gap were negative; with a
                                // positive gap, topLimit is already above paddingTop.
                                if (topLimit < paddingTop) {
                                    targetTop = Integer.valueOf(paddingTop);
                                } else {
                                    targetTop = Integer.valueOf(topLimit);
                                }
                            }
                            if (targetTop != null) {
                                // Stopping any running fling first keeps it from carrying the list
                                // past the adjustment.
                                recyclerView.stopScroll();
                                recyclerView.scrollBy(0, itemView.getTop() - targetTop.intValue());
                            }
                            // updateAppBarExpanded(false) runs for every newly handled item,
                            // whether or not a scroll was needed.
                            favoriteFragment.updateAppBarExpanded(false);
                            return;
                        } else {
                            ViewParent parent = current.getParent();
                            if (parent instanceof View) {
                                current = (View) parent;
                            } else {
                                current = null;
                            }
                        }
                    }
                } else {
                    return;
                }
            }
            case 1: {
                // Uses the same algorithm as kind 0 for HistoryFragment, with keepAppBarCollapsed
                // as the flag and updateAppBar for the app bar.
                HistoryFragment historyFragment = (HistoryFragment) this.host;
                if (newFocus == null || historyFragment.adapter == null) {
                    return;
                }
                RecyclerView recyclerView = this.recyclerView;
                if (recyclerView.getVisibility() == 0) {
                    View current = newFocus;
                    while (true) {
                        // Focus left the list: the position is reset to -1, the flag cleared and
                        // updateAppBar(true) called, as in kind 0.
                        if (current == null) {
                            historyFragment.lastFocusedPosition = -1;
                            historyFragment.keepAppBarCollapsed = false;
                            historyFragment.updateAppBar(true);
                            return;
                        } else if (current.equals(recyclerView)) {
                            View itemView = recyclerView.findContainingItemView(newFocus);
                            if (itemView == null) {
                                return;
                            }
                            int position = recyclerView.getChildAdapterPosition(itemView);
                            if (position == -1 || position == historyFragment.lastFocusedPosition) {
                                return;
                            }
                            // Stored before the grid check, so repeats are suppressed even when no
                            // scroll is possible.
                            historyFragment.lastFocusedPosition = position;
                            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                            GridLayoutManager gridManager;
                            if (layoutManager instanceof GridLayoutManager) {
                                gridManager = (GridLayoutManager) layoutManager;
                            } else {
                                gridManager = null;
                            }
                            if (gridManager == null) {
                                return;
                            }
                            int paddingTop = recyclerView.getPaddingTop();
                            int contentBottom = recyclerView.getHeight() - recyclerView.getPaddingBottom();
                            int firstVisible = gridManager.findFirstVisibleItemPosition();
                            if (firstVisible < 0) {
                                firstVisible = 0;
                            }
                            int lastVisible = gridManager.findLastVisibleItemPosition();
                            if (lastVisible < 0) {
                                lastVisible = 0;
                            }
                            int spanCount = gridManager.getSpanCount();
                            int firstRowEnd = firstVisible + spanCount - 1;
                            int lastIndex = gridManager.getItemCount() - 1;
                            if (firstRowEnd > lastIndex) {
                                firstRowEnd = lastIndex;
                            }
                            int lastRowStart = Math.max(0, (lastVisible - spanCount) + 1);
                            boolean collapsed;
                            if (position >= gridManager.getSpanCount()) {
                                collapsed = true;
                            } else {
                                collapsed = false;
                            }
                            // Only items past the first adapter row set the flag.
                            historyFragment.keepAppBarCollapsed = collapsed;
                            int topGap = historyFragment.dpToPx(position <= firstRowEnd ? 8 : 4);
                            int bottomGap = historyFragment.dpToPx(position >= lastRowStart ? 20 : 8);
                            int topLimit = paddingTop + topGap;
                            int bottomLimit = contentBottom - bottomGap;
                            Integer targetTop = null;
                            if (position >= lastRowStart && itemView.getBottom() > bottomLimit) {
                                int overflow = itemView.getBottom() - bottomLimit;
                                int top = itemView.getTop() - overflow;
                                if (top < paddingTop) {
                                    targetTop = Integer.valueOf(paddingTop);
                                } else {
                                    targetTop = Integer.valueOf(top);
                                }
                            } else if (position <= firstRowEnd && itemView.getTop() < topLimit) {
                                if (topLimit < paddingTop) {
                                    targetTop = Integer.valueOf(paddingTop);
                                } else {
                                    targetTop = Integer.valueOf(topLimit);
                                }
                            }
                            if (targetTop != null) {
                                recyclerView.stopScroll();
                                recyclerView.scrollBy(0, itemView.getTop() - targetTop.intValue());
                            }
                            // Called with false for each newly handled item, scrolled or not.
                            historyFragment.updateAppBar(false);
                            return;
                        } else {
                            ViewParent parent = current.getParent();
                            if (parent instanceof View) {
                                current = (View) parent;
                            } else {
                                current = null;
                            }
                        }
                    }
                } else {
                    return;
                }
            }
            case 2: {
                // Downloads list: uses a LinearLayoutManager with fixed margins and scrolls by
                // position offset instead of by a pixel delta.
                DownloadFragment downloadFragment = (DownloadFragment) this.host;
                if (newFocus == null || downloadFragment.getSummaryAdapter() == null) {
                    return;
                }
                RecyclerView recyclerView = this.recyclerView;
                if (recyclerView.getVisibility() == 0) {
                    View current = newFocus;
                    // Here the loop ends on a null parent, so the reset after it runs only when
                    // focus is outside the list; no app bar call is made in this branch.
                    while (current != null) {
                        if (current.equals(recyclerView)) {
                            View itemView = recyclerView.findContainingItemView(newFocus);
                            if (itemView == null) {
                                return;
                            }
                            int position = recyclerView.getChildAdapterPosition(itemView);
                            if (position == -1 || position == downloadFragment.lastScrolledPosition) {
                                return;
                            }
                            downloadFragment.lastScrolledPosition = position;
                            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                            LinearLayoutManager linearManager;
                            if (layoutManager instanceof LinearLayoutManager) {
                                linearManager = (LinearLayoutManager) layoutManager;
                            } else {
                                linearManager = null;
                            }
                            if (linearManager == null) {
                                return;
                            }
                            int paddingTop = recyclerView.getPaddingTop();
                            int contentBottom = recyclerView.getHeight() - recyclerView.getPaddingBottom();
                            // Each row holds one item, so the edge tests compare directly against
                            // the first and last visible positions, with no row estimate.
                            int firstVisible = linearManager.findFirstVisibleItemPosition();
                            int lastVisible = linearManager.findLastVisibleItemPosition();
                            // The top margin is 2 dp for adapter position 0 and 4 dp otherwise;
                            // the bottom margin is always 2 dp.
                            int topGap = downloadFragment.dpToPx(position == 0 ? 2 : 4);
                            int topLimit = paddingTop + topGap;
                            int bottomLimit = contentBottom - downloadFragment.dpToPx(2);
                            Integer targetTop = null;
                            // Example: contentBottom 800 and a 4 px margin give bottomLimit 796;
                            // an item from 700 to 820 at the last visible position overflows by
                            // 24, so targetTop is 676.
                            if (position >= lastVisible && itemView.getBottom() > bottomLimit) {
                                int overflow = itemView.getBottom() - bottomLimit;
                                int top = itemView.getTop() - overflow;
                                if (top < paddingTop) {
                                    targetTop = Integer.valueOf(paddingTop);
                                } else {
                                    targetTop = Integer.valueOf(top);
                                }
                            } else if (position <= firstVisible && itemView.getTop() < topLimit) {
                                if (topLimit < paddingTop) {
                                    targetTop = Integer.valueOf(paddingTop);
                                } else {
                                    targetTop = Integer.valueOf(topLimit);
                                }
                            }
                            // With paddingTop 16 and targetTop 676, the item is placed 660 px
                            // below the padding edge.
                            if (targetTop != null) {
                                recyclerView.stopScroll();
                                // Passes position and targetTop, measured inside the padding, to
                                // scrollToPositionWithOffset instead of scrolling by a delta.
                                linearManager.scrollToPositionWithOffset(position, targetTop.intValue() - paddingTop);
                                return;
                            }
                            return;
                        } else {
                            ViewParent parent = current.getParent();
                            if (parent instanceof View) {
                                current = (View) parent;
                            } else {
                                current = null;
                            }
                        }
                    }
                    // Reached only when focus left the list, so coming back even to the same item
                    // scrolls again.
                    downloadFragment.lastScrolledPosition = -1;
                    return;
                }
                return;
            }
            default: {
                // Home grid, used for any kind other than 0, 1 or 2: TV mode uses row bounds
                // counted from position 1 and pixel-delta scrolling, and normal mode follows the
                // favorites grid rules.
                HomeFragment homeFragment = (HomeFragment) this.host;
                if (newFocus == null || homeFragment.getAdapter() == null) {
                    return;
                }
                RecyclerView recyclerView = this.recyclerView;
                if (recyclerView.getVisibility() == 0) {
                    View current = newFocus;
                    while (current != null) {
                        if (current.equals(recyclerView)) {
                            View itemView = recyclerView.findContainingItemView(newFocus);
                            if (itemView == null) {
                                return;
                            }
                            int position = recyclerView.getChildAdapterPosition(itemView);
                            if (position == -1 || position == homeFragment.lastFocusedPosition) {
                                return;
                            }
                            homeFragment.lastFocusedPosition = position;
                            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                            GridLayoutManager gridManager;
                            if (layoutManager instanceof GridLayoutManager) {
                                gridManager = (GridLayoutManager) layoutManager;
                            } else {
                                gridManager = null;
                            }
                            if (gridManager == null) {
                                return;
                            }
                            int paddingTop = recyclerView.getPaddingTop();
                            int contentBottom = recyclerView.getHeight() - recyclerView.getPaddingBottom();
                            // Position 0 never triggers a scroll in TV mode, although it has
                            // already been stored as the last position.
                            if (homeFragment.isTvMode()) {
                                if (position == 0) {
                                    return;
                                }
                                // in TV mode the grid rows are counted from position 1
                                int firstVisible = gridManager.findFirstVisibleItemPosition();
                                // Visible positions below 1 become 1, and lastRowItem is kept at
                                // or after firstRowItem.
                                int firstRowItem = Math.max(1, firstVisible < 1 ? 1 : firstVisible);
                                int lastVisible = gridManager.findLastVisibleItemPosition();
                                int lastRowItem = Math.max(firstRowItem, lastVisible < 1 ? 1 : lastVisible);
                                int spanCount = gridManager.getSpanCount();
                                // Gives the last position in firstRowItem's row: span 5 and
                                // firstRowItem 7 give (6/5)*5 + 5 = 10, which is the row 6 to 10;
                                // the result is then clamped to the last adapter index.
                                int firstRowEnd = (firstRowItem - 1) / spanCount * spanCount + 1 + spanCount - 1;
                                int lastIndex = gridManager.getItemCount() - 1;
                                if (firstRowEnd > lastIndex) {
                                    firstRowEnd = lastIndex;
                                }
                                int rowSpan = gridManager.getSpanCount();
                                // First position of lastRowItem's row on the same grid: span 5 and
                                // lastRowItem 18 give (17/5)*5 + 1 = 16.
                                int lastRowStart = (lastRowItem - 1) / rowSpan * rowSpan + 1;
                                // Margins are 6 dp above the top row instead of 4, and 8 dp below
                                // the bottom row instead of 4.
                                int topLimit = (position <= firstRowEnd ? homeFragment.dp(6) : homeFragment.dp(4)) + paddingTop;
                                int bottomLimit = contentBottom - (position >= lastRowStart ? homeFragment.dp(8) : homeFragment.dp(4));
                                Integer targetTop = null;
                                if (position >= lastRowStart && itemView.getBottom() > bottomLimit) {
                                    // Places the bottom exactly at bottomLimit, which equals
                                    // shifting the top by the overflow, floored at paddingTop.
                                    int top = bottomLimit - itemView.getHeight();
                                    if (top < paddingTop) {
                                        targetTop = Integer.valueOf(paddingTop);
                                    } else {
                                        targetTop = Integer.valueOf(top);
                                    }
                                } else if (position <= firstRowEnd && itemView.getTop() < topLimit) {
                                    if (topLimit < paddingTop) {
                                        targetTop = Integer.valueOf(paddingTop);
                                    } else {
                                        targetTop = Integer.valueOf(topLimit);
                                    }
                                }
                                if (targetTop != null) {
                                    recyclerView.stopScroll();
                                    // TV mode scrolls by a pixel delta and does not call
                                    // scrollToSelectedRow.
                                    recyclerView.scrollBy(0, itemView.getTop() - targetTop.intValue());
                                    return;
                                }
                                return;
                            }
                            // Non-TV home grid: uses the same row estimates as the favorites grid,
                            // with 6 or 4 dp top margins and 10 or 4 dp bottom margins.
                            int firstVisible = gridManager.findFirstVisibleItemPosition();
                            if (firstVisible < 0) {
                                firstVisible = 0;
                            }
                            int lastVisible = gridManager.findLastVisibleItemPosition();
                            if (lastVisible < 0) {
                                lastVisible = 0;
                            }
                            int spanCount = gridManager.getSpanCount();
                            int firstRowEnd = firstVisible + spanCount - 1;
                            int lastIndex = gridManager.getItemCount() - 1;
                            if (firstRowEnd > lastIndex) {
                                firstRowEnd = lastIndex;
                            }
                            int lastRowStart = Math.max(0, (lastVisible - spanCount) + 1);
                            int topGap = homeFragment.dp(position <= firstRowEnd ? 6 : 4);
                            int bottomGap = homeFragment.dp(position >= lastRowStart ? 10 : 4);
                            Integer targetTop = null;
                            int topLimit = paddingTop + topGap;
                            int bottomLimit = contentBottom - bottomGap;
                            if (position >= lastRowStart && itemView.getBottom() > bottomLimit) {
                                int overflow = itemView.getBottom() - bottomLimit;
                                int top = itemView.getTop() - overflow;
                                if (top < paddingTop) {
                                    targetTop = Integer.valueOf(paddingTop);
                                } else {
                                    targetTop = Integer.valueOf(top);
                                }
                            } else if (position <= firstRowEnd && itemView.getTop() < topLimit) {
                                if (topLimit < paddingTop) {
                                    targetTop = Integer.valueOf(paddingTop);
                                } else {
                                    targetTop = Integer.valueOf(topLimit);
                                }
                            }
                            if (targetTop != null) {
                                recyclerView.stopScroll();
                                // Only when a target was found: passes position and targetTop,
                                // measured inside the padding, to scrollToPositionWithOffset, then
                                // calls scrollToSelectedRow.
                                gridManager.scrollToPositionWithOffset(position, targetTop.intValue() - paddingTop);
                                homeFragment.scrollToSelectedRow();
                                return;
                            }
                            return;
                        } else {
                            ViewParent parent = current.getParent();
                            if (parent instanceof View) {
                                current = (View) parent;
                            } else {
                                current = null;
                            }
                        }
                    }
                    // Focus outside the list clears the stored position, so re-entering the list
                    // always scrolls.
                    homeFragment.lastFocusedPosition = -1;
                    return;
                }
                return;
            }
        }
    }
}
