/*
 * Back-press handler for the search screen, with behavior set by a mode fixed at construction:
 * mode 0 hides the drawer, and any other mode lets the activity handle the press first, then
 * passes it on to the dispatcher if the activity declines.
 */
package app.search.listeners;

import androidx.activity.OnBackPressedCallback;

import com.lordedex.app.ui.search.SearchActivity;

public final class BackPressCallback extends OnBackPressedCallback {
    public final int mode;
    public final SearchActivity activity;

    public BackPressCallback(SearchActivity searchActivity, int i) {
        // only mode 1 starts enabled
        super(i == 1);
        this.mode = i;
        this.activity = searchActivity;
    }

    @Override
    public final void handleOnBackPressed() {
        int i = this.mode;
        SearchActivity searchActivity = this.activity;
        switch (i) {
            case 0:
                SearchActivity.setDrawerVisible(searchActivity, false);
                return;
            default:
                int i2 = SearchActivity.DEFAULT_SPAN;
                if (!searchActivity.handleBackPress()) {
                    // Disabling first stops the dispatcher from calling this same callback again,
                    // so the press reaches the next handler; re-enabling afterwards keeps it
                    // active for later presses.
                    setEnabled(false);
                    searchActivity.getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                    return;
                }
                return;
        }
    }
}
