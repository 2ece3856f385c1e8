/*
 * Handles a tap on a download row: in selection mode it toggles the item's selection, and
 * otherwise it opens the player only if the row was bound as openable.
 */
package app.tv.ui;

import android.view.View;

import com.lordedex.app.data.repository.DownloadItem;

public final class DownloadRowClickListener implements View.OnClickListener {

    public final DownloadListAdapter presenter;
    public final DownloadItem item;
    public final int position;
    public final boolean canOpen;
    public final DownloadRowViewHolder rowHolder;

    public DownloadRowClickListener(DownloadListAdapter presenter, DownloadItem item, int position, boolean canOpen, DownloadRowViewHolder rowHolder) {
        this.presenter = presenter;
        this.item = item;
        this.position = position;
        this.canOpen = canOpen;
        this.rowHolder = rowHolder;
    }

    @Override
    public final void onClick(View v) {
        if (presenter.selectionMode) {
            // Selection is keyed by the item's id, with the row position passed along.
            DownloadListAdapter.toggleSelection(presenter, item.getId(), position);
        } else if (canOpen) {
            rowHolder.openPlayer(item);
        }
    }
}
