/*
 * Forwards clicks from the download header's buttons to six header actions stored on
 * DownloadAdapter. DownloadHeaderHolder assigns codes 0 to 5 to back to series, resume all, pause
 * all, edit mode, select all and delete selected.
 */
package app.tv.ui;

import android.view.View;

public final class ClickDispatcher implements View.OnClickListener {
    public final int action;
    public final DownloadAdapter adapter;

    public ClickDispatcher(DownloadAdapter adapter, int action) {
        this.action = action;
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View view) {
        // Each action field is read from the adapter at click time, not when the listener is
        // built. Any code of 5 or above falls through to the sixth action.
        switch (this.action) {
            case 0:
                ((DownloadMenuAction) this.adapter.firstHeaderAction).invoke();
                return;
            case 1:
                ((DownloadMenuAction) this.adapter.secondHeaderAction).invoke();
                return;
            case 2:
                ((DownloadMenuAction) this.adapter.thirdHeaderAction).invoke();
                return;
            case 3:
                ((DownloadMenuAction) this.adapter.fourthHeaderAction).invoke();
                return;
            case 4:
                ((DownloadMenuAction) this.adapter.fifthHeaderAction).invoke();
                return;
            default:
                ((DownloadMenuAction) this.adapter.sixthHeaderAction).invoke();
                return;
        }
    }
}
