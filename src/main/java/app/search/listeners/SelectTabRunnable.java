/*
 * Task that tells the search activity to display the videos for one tab index; TabKeyListener
 * posts it with mode 0 after a left move and 1 after a right move.
 */
package app.search.listeners;

import com.lordedex.app.ui.search.SearchActivity;

public final class SelectTabRunnable implements Runnable {
    public final int mode;
    public final SearchActivity activity;
    public final int index;

    /**
     * Argument order differs from field order: the second argument is the index and the third is
     * the mode.
     */
    public SelectTabRunnable(SearchActivity searchActivity, int i, int i2) {
        this.mode = i2;
        this.activity = searchActivity;
        this.index = i;
    }

    @Override
    public final void run() {
        int i = this.mode;
        int i2 = this.index;
        SearchActivity searchActivity = this.activity;
        switch (i) {
            case 0:
                int i3 = SearchActivity.DEFAULT_SPAN;
                searchActivity.displayedVideos(i2);
                return;
            default:
                int i4 = SearchActivity.DEFAULT_SPAN;
                searchActivity.displayedVideos(i2);
                return;
        }
    }
}
