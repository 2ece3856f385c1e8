/*
 * When the dialog appears, moves focus to the given view, but only when the activity reports TV
 * mode; otherwise it does nothing.
 */
package app.premium.listeners;

import android.widget.TextView;

import com.lordedex.app.ui.premium.PremiumPackagesActivity;

public final class DialogFocusListener implements android.content.DialogInterface.OnShowListener {
    public final PremiumPackagesActivity activity;
    public final TextView focusView;

    public DialogFocusListener(PremiumPackagesActivity activity, TextView focusView) {
        this.activity = activity;
        this.focusView = focusView;
    }

    @Override
    public final void onShow(android.content.DialogInterface dialogInterface) {
        int flags = PremiumPackagesActivity.defaultFlags;
        if (this.activity.isTvMode()) {
            this.focusView.requestFocus();
        }
    }
}
