package app.auth;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.lordedex.app.ui.premium.PremiumPackagesActivity;

import java.util.ArrayList;

import app.insets.InsetsControllerApi20;
import app.insets.InsetsControllerApi23;
import app.insets.InsetsControllerApi26;
import app.insets.InsetsControllerApi30;
import app.scroll.ValueWrapper;
import app.state.AppState;
import app.ui.coroutines.CoroutineUtils;
import db.CollectionUtils;

/**
 * Runs one of several actions when a dialog is shown, chosen by kind:
 * 0) Focuses the first label of a list.
 * 1) Makes the dialog window focusable and hides the system bars.
 * otherwise) Focuses the given EditText.
 */
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final int kind; // selects which show action runs
    public final Object payload; // the list, dialog or edit text the action works on

    public DialogShowListener(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        int kind = this.kind;
        Object payload = this.payload;
        // payload must match kind: an ArrayList of TextView for 0, a Dialog for 1, an EditText
        // otherwise. A mismatch throws ClassCastException.
        switch (kind) {
            case 0:
                // select the first label by default
                TextView firstLabel = (TextView) CollectionUtils.firstOrNull((ArrayList) payload);
                // An empty list yields null, and then nothing is focused.
                if (firstLabel != null) {
                    firstLabel.requestFocus();
                }
                return;
            case 1: {
                Dialog shownDialog = (Dialog) payload;
                Window window = shownDialog.getWindow();
                // getWindow can return null, for example when the dialog has no window.
                if (window != null) {
                    // 8 = FLAG_NOT_FOCUSABLE
                    window.clearFlags(8);
                }

                Window barsWindow;
                if ((barsWindow = shownDialog.getWindow()) != null) {
                    // Content is laid out behind the system bars before they are hidden, so the
                    // layout doesn't jump when they go.
                    CoroutineUtils.setDecorFitsSystemWindows(barsWindow, false);
                    View decorView = barsWindow.getDecorView();
                    ValueWrapper wrapper = new ValueWrapper(decorView);
                    int sdk = Build.VERSION.SDK_INT;
                    AppState controller;
                    // Picks the controller for the running API level, from 30 down to the oldest
                    // fallback below 23.
                    if (sdk >= 30) {
                        InsetsControllerApi30 controller30 = new InsetsControllerApi30(barsWindow.getInsetsController(), wrapper);
                        controller = controller30;
                        // The API 30 controller also needs the window, which is set after
                        // construction.
                        controller30.window = barsWindow;
                    } else if (sdk >= 26) {
                        controller = new InsetsControllerApi26(barsWindow, wrapper);
                    } else if (sdk >= 23) {
                        controller = new InsetsControllerApi23(barsWindow, wrapper);
                    } else {
                        controller = new InsetsControllerApi20(barsWindow, wrapper);
                    }
                    // Hides the bars first, then sets how a swipe brings them back.
                    controller.hideSystemBars();
                    controller.applySwipeBehavior();
                }

                return;
            }
            default: {
                View editText = (EditText) payload;
                int stable = PremiumPackagesActivity.STABLE;
                editText.requestFocus();
            }
        }
    }
}
