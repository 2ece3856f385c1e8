/*
 * Key listener for one tab in the search tab row, built with that tab's index and the full tab
 * list. On key-down, up moves focus to the search input and down calls chipModelById. Left and
 * right select the neighboring tab at once, then post a SelectTabRunnable to show its videos.
 * Handled keys are consumed, but a left or right move past either edge returns false so the key
 * falls through.
 */
package app.search.listeners;

import android.view.KeyEvent;
import android.view.View;

import com.lordedex.app.ui.search.SearchActivity;
import com.google.android.material.tabs.TabLayout;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class TabKeyListener implements View.OnKeyListener {
    /**
     * Index of the tab this listener is attached to, fixed when the listener is created.
     */
    public final int selectedIndex;
    public final TabLayout tabLayout;
    public final List tabs;
    public final SearchActivity activity;

    public TabKeyListener(int i, TabLayout tabLayout, List list, SearchActivity searchActivity) {
        this.selectedIndex = i;
        this.tabLayout = tabLayout;
        this.tabs = list;
        this.activity = searchActivity;
    }

    @Override
    public final boolean onKey(View view, int i, KeyEvent event) {
        int i2 = SearchActivity.DEFAULT_SPAN;
        boolean z = true;
        int i3 = this.selectedIndex;
        TabLayout tabLayout = this.tabLayout;
        List<String> tabs = this.tabs;
        SearchActivity searchActivity = this.activity;
        // Only ACTION_DOWN (0) is handled, so the matching key-up returns false.
        if (event.getAction() == 0) {
            switch (i) {
                // Android key codes: 19 is DPAD_UP, 20 DPAD_DOWN, 21 DPAD_LEFT, 22 DPAD_RIGHT.
                case 19:
                    searchActivity.focusSearchInput(false);
                    return z;
                case 20:
                    searchActivity.chipModelById();
                    return z;
                case 21:
                    // Clamps at 0: from index 0 the target stays 0, equals the current index, and
                    // the key is not consumed.
                    int i4 = i3 - 1;
                    if (i4 < 0) {
                        i4 = 0;
                    }
                    if (i4 == i3) {
                        return false;
                    }
                    TabLayout tabLayout2 = tabLayout;
                    TabLayout.Tab g = tabLayout2.getTabAt(i4);
                    if (g != null) {
                        g.select();
                    }
                    // The post runs displayedVideos after the current key event finishes, not
                    // during it.
                    tabLayout.post(new SelectTabRunnable(searchActivity, i4, 0));
                    return z;
                case 22:
                    int i5 = i3 + 1;
                    // getLastIndex is size minus 1; with 3 tabs and current index 2, the target
                    // clamps to 2 and the key is not consumed.
                    int lastIndex = CollectionsKt.getLastIndex(tabs);
                    if (i5 <= lastIndex) {
                        lastIndex = i5;
                    }
                    if (lastIndex == i3) {
                        return false;
                    }
                    TabLayout tabLayout3 = tabLayout;
                    TabLayout.Tab g2 = tabLayout3.getTabAt(lastIndex);
                    if (g2 != null) {
                        g2.select();
                    }
                    tabLayout.post(new SelectTabRunnable(searchActivity, lastIndex, 1));
                    return z;
                default:
                    return false;
            }
        } else {
            return false;
        }
    }
}
