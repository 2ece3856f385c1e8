/*
 * A click listener that closes its dialog. The actionId only chooses a switch branch, and every
 * branch, including the default, ends by dismissing the same dialog, so the visible result never
 * depends on the id. A few branches also read a STABLE constant from an activity class before
 * dismissing. One listener class can therefore serve many dialogs across different screens, each
 * created with its own id.
 */
package app.auth;

import android.app.Dialog;
import android.view.View;

import com.lordedex.app.ui.favorite.FavoriteActivity;
import com.lordedex.app.ui.history.HistoryActivity;
import com.lordedex.app.ui.main.TvMainActivity;
import com.lordedex.app.ui.premium.PremiumPackagesActivity;

/** Dismisses the dialog on click. */
public final class DialogDismissListener implements View.OnClickListener {
    /**
     * This can be any int. Values 0 to 21 have their own branch, and any other value falls to the
     * default, which still dismisses the dialog.
     */
    public final int actionId;
    public final Dialog dialog;

    /**
     * The argument order is (dialog, actionId), which is the reverse of the field order. Keep this
     * in mind when adding callers.
     */
    public DialogDismissListener(Dialog dialog, int actionId) {
        this.actionId = actionId;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        int actionId = this.actionId;
        Dialog dialog = this.dialog;
        // Apart from dismissing, the branches differ only in which activity's STABLE value they
        // read: 7 reads the favorites screen, 9 the history screen, 11 the TV main screen, and 20,
        // 21 and default read the premium screen.
        switch (actionId) {
            case 0:
                dialog.dismiss();
                return;
            case 1:
                dialog.dismiss();
                return;
            case 2:
                dialog.dismiss();
                return;
            case 3:
                dialog.dismiss();
                return;
            case 4:
                dialog.dismiss();
                return;
            case 5:
                dialog.dismiss();
                return;
            case 6:
                dialog.dismiss();
                return;
            case 7: {
                int stable = FavoriteActivity.STABLE;
                dialog.dismiss();
                return;
            }
            case 8:
                dialog.dismiss();
                return;
            case 9: {
                int stable = HistoryActivity.STABLE;
                dialog.dismiss();
                return;
            }
            case 10:
                dialog.dismiss();
                return;
            case 11: {
                int stable = TvMainActivity.STABLE;
                dialog.dismiss();
                return;
            }
            case 12:
                dialog.dismiss();
                return;
            case 13:
                dialog.dismiss();
                return;
            case 14:
                dialog.dismiss();
                return;
            case 15:
                dialog.dismiss();
                return;
            case 16:
                dialog.dismiss();
                return;
            case 17:
                dialog.dismiss();
                return;
            case 18:
                dialog.dismiss();
                return;
            case 19:
                dialog.dismiss();
                return;
            case 20: {
                int stable = PremiumPackagesActivity.STABLE;
                dialog.dismiss();
                return;
            }
            case 21: {
                int stable = PremiumPackagesActivity.STABLE;
                dialog.dismiss();
                return;
            }
            // Ids above 21 or below 0 come here and still close the dialog.
            default: {
                int stable = PremiumPackagesActivity.STABLE;
                dialog.dismiss();
            }
        }
    }
}
