/*
 * Handles a dialog click by doing one of five things, chosen by the action code fixed at
 * construction: delete one download, delete a series, run one action from a list, pass the clicked
 * index to a settings callback, or finish an activity. Each instance holds only an action code and
 * one payload object, so the same class can serve several different dialogs.
 */
package app.tv.ui;

import android.content.DialogInterface;

import com.lordedex.app.data.repository.DownloadItem;

import android.app.Activity;
import h6.DownloadManager;
import kotlin.jvm.functions.Function0;
import app.player.ui.SettingsCallback;

import java.util.ArrayList;

public final class ActionClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Object payload;

    public ActionClickListener(int action, Object payload) {
        this.action = action;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The payload type depends on action: 0 DownloadItem, 1 series id string, 2 list of
        // Function0, 3 SettingsCallback, any other the Activity to finish. A mismatch throws ClassCastException.
        switch (action) {
            case 0: {
                DownloadItem item = (DownloadItem) payload;
                DownloadManager.deleteDownload(item.getId());
                break;
            }
            case 1: {
                String seriesId = (String) payload;
                DownloadManager.deleteBook(seriesId);
                break;
            }
            case 2: {
                ArrayList actions = (ArrayList) payload;
                ((Function0) actions.get(which)).invoke();
                break;
            }
            case 3: {
                SettingsCallback callback = (SettingsCallback) payload;
                callback.invoke(which);
                // This is the only branch that dismisses the dialog itself, and it does so after
                // the callback has already run.
                dialog.dismiss();
                break;
            }
            default: {
                Activity input = (Activity) payload;
                input.finish();
                break;
            }
        }
    }
}
