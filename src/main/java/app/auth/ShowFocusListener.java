/*
 * A show listener that moves focus to a given text view once the dialog appears. Every focusKind,
 * including unknown values, ends in requestFocus on the same view, so the kind only decides which
 * activity's STABLE value is read first.
 */
package app.auth;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.lordedex.app.ui.launch.LaunchActivity;
import com.lordedex.app.ui.main.TvMainActivity;

/** Requests focus on the given view once the dialog is shown. */
public final class ShowFocusListener implements DialogInterface.OnShowListener {
    /**
     * Branch 2 reads the launch screen and any value other than 0 to 2 reads the TV main screen,
     * but focus is requested in every branch.
     */
    public final int focusKind;
    public final TextView focusView;

    /**
     * The argument order is (view, kind), which is the reverse of the field order.
     */
    public ShowFocusListener(TextView focusView, int focusKind) {
        this.focusKind = focusKind;
        this.focusView = focusView;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        int focusKind = this.focusKind;
        View focusView = this.focusView;
        switch (focusKind) {
            case 0:
                focusView.requestFocus();
                return;
            case 1:
                focusView.requestFocus();
                return;
            case 2: {
                int stable = LaunchActivity.STABLE;
                focusView.requestFocus();
                return;
            }
            default: {
                int stable = TvMainActivity.STABLE;
                focusView.requestFocus();
            }
        }
    }
}
