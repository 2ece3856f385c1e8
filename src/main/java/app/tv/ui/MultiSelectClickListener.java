/*
 * When a dialog is confirmed, deletes every id in the set and then updates three action text views
 * on the fragment. Type 0 deletes single downloads and any other type deletes series. This mapping
 * is the reverse of MultiChoiceClickListener's.
 */
package app.tv.ui;

import android.content.DialogInterface;
import android.widget.TextView;

import h6.DownloadManager;

import java.util.Set;

public final class MultiSelectClickListener implements DialogInterface.OnClickListener {
    public final int type;
    public final Set ids;
    public final DownloadFragment fragment;
    public final TextView firstText;
    public final TextView secondText;
    public final TextView thirdText;

    public MultiSelectClickListener(Set ids, DownloadFragment fragment, TextView firstText, TextView secondText, TextView thirdText, int type) {
        this.type = type;
        this.ids = ids;
        this.fragment = fragment;
        this.firstText = firstText;
        this.secondText = secondText;
        this.thirdText = thirdText;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.type) {
            case 0:
                // Ids are deleted in the set's iteration order. An empty set only updates the
                // views.
                for (String id : (Iterable<String>) this.ids) {
                    DownloadManager.deleteDownload(id);
                }
                // The three text views given at construction are passed through to the fragment
                // unchanged.
                this.fragment.updateActionViews(this.firstText, this.secondText, this.thirdText);
                return;
            default:
                for (String id : (Iterable<String>) this.ids) {
                    DownloadManager.deleteBook(id);
                }
                this.fragment.updateActionViews(this.firstText, this.secondText, this.thirdText);
                return;
        }
    }
}
