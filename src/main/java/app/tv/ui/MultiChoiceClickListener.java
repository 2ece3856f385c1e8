/*
 * When a dialog is confirmed, deletes every id in the set and then refreshes the fragment's list
 * once. Type 0 deletes each id as a series with deleteBook, and any other type deletes each id as
 * a single download.
 */
package app.tv.ui;

import android.content.DialogInterface;

import h6.DownloadManager;

import java.util.Set;

public final class MultiChoiceClickListener implements DialogInterface.OnClickListener {
    public final int type;
    public final Set ids;
    public final DownloadFragment fragment;

    public MultiChoiceClickListener(Set ids, DownloadFragment fragment, int type) {
        this.type = type;
        this.ids = ids;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.type) {
            case 0:
                // Ids are deleted in the set's iteration order. An empty set only refreshes the
                // list, and a non-String element throws ClassCastException.
                for (String id : (Iterable<String>) this.ids) {
                    DownloadManager.deleteBook(id);
                }
                this.fragment.refreshList();
                return;
            default:
                for (String id : (Iterable<String>) this.ids) {
                    DownloadManager.deleteDownload(id);
                }
                this.fragment.refreshList();
                return;
        }
    }
}
