/*
 * Toggles selection on a tap, and mode decides what first and second hold: mode 0 takes a source
 * key and a DownloadSeriesAdapter, and any other mode takes a DownloadListAdapter and a
 * DownloadItem.
 */
package app.tv.ui;

import android.view.View;

import com.lordedex.app.data.repository.DownloadItem;

public final class ItemClickListener implements View.OnClickListener {

    public final int mode;

    public final Object first;
    public final Object second;
    public final int position;

    public ItemClickListener(Object first, Object second, int position, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        // The casts below throw ClassCastException if the objects passed in do not match the mode.
        if (this.mode == 0) {
            String sourceKey = (String) first;
            DownloadSeriesAdapter presenter = (DownloadSeriesAdapter) second;
            // A null key is ignored, so the tap selects nothing.
            if (sourceKey != null) {
                DownloadSeriesAdapter.toggleSelection(presenter, sourceKey, position);
            }
        } else {
            DownloadListAdapter presenter = (DownloadListAdapter) first;
            DownloadItem item = (DownloadItem) second;
            DownloadListAdapter.toggleSelection(presenter, item.getId(), position);
        }
    }
}
