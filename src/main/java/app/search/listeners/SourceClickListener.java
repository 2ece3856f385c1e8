/*
 * Click listener bound to one search source option that forwards the click to the activity. Action
 * 0 passes false as the second argument of applySourceSelection, and any other action passes true.
 */
package app.search.listeners;

import android.view.View;

import com.lordedex.app.ui.search.SearchActivity;

public final class SourceClickListener implements View.OnClickListener {
    public final int action;
    public final SearchActivity activity;
    public final SearchSourceOption source;

    /**
     * The option is captured for the listener's lifetime, so each row needs its own instance.
     */
    public SourceClickListener(SearchActivity searchActivity, SearchSourceOption searchSourceOption, int i) {
        this.action = i;
        this.activity = searchActivity;
        this.source = searchSourceOption;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        SearchSourceOption searchSourceOption = this.source;
        SearchActivity searchActivity = this.activity;
        switch (i) {
            case 0:
                int i2 = SearchActivity.DEFAULT_SPAN;
                searchActivity.applySourceSelection(searchSourceOption, false);
                return;
            default:
                int i3 = SearchActivity.DEFAULT_SPAN;
                searchActivity.applySourceSelection(searchSourceOption, true);
                return;
        }
    }
}
