/*
 * Handles a tap on a download series row: in selection mode it toggles the row's key, and
 * otherwise it reports sourceArg to the adapter's series callback.
 */
package app.tv.ui;

import android.view.View;

public final class SourceRowClickListener implements View.OnClickListener {
    public final DownloadSeriesAdapter presenter;
    public final String sourceKey;
    public final int position;
    public final String sourceArg;

    public SourceRowClickListener(DownloadSeriesAdapter presenter, String sourceKey, int position, String sourceArg) {
        this.presenter = presenter;
        this.sourceKey = sourceKey;
        this.position = position;
        this.sourceArg = sourceArg;
    }

    @Override
    public final void onClick(View v) {
        if (presenter.selectionMode) {
            if (sourceKey != null) {
                DownloadSeriesAdapter.toggleSelection(presenter, sourceKey, position);
            }
            // Returning here stops the series callback from firing during selection, even when the
            // key is null.
            return;
        }
        presenter.onSeriesClick.invoke(sourceArg);
    }
}
