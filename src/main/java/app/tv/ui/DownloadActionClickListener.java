/*
 * Routes a click on a download row's action views to one of the adapter's three callbacks, with
 * the mode fixed when the listener is built.
 */
package app.tv.ui;

import android.view.View;

import com.lordedex.app.data.repository.DownloadItem;

public final class DownloadActionClickListener implements View.OnClickListener {

    public final int mode;

    public final DownloadListAdapter presenter;
    public final DownloadItem item;

    public DownloadActionClickListener(DownloadListAdapter presenter, DownloadItem item, int mode) {
        this.mode = mode;
        this.presenter = presenter;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            // Modes 0 and 1 both fire the primary action, 2 fires the secondary action, and any
            // other value opens the item.
            case 0:
                presenter.onPrimaryAction.invoke(item);
                break;
            case 1:
                presenter.onPrimaryAction.invoke(item);
                break;
            case 2:
                presenter.onSecondaryAction.invoke(item);
                break;
            default:
                presenter.onItemClick.invoke(item);
                break;
        }
    }
}
