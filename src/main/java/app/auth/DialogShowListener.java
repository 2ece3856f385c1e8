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

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.ui.coroutines.CoroutineUtils;
import kotlin.collections.CollectionsKt;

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
                TextView firstLabel = (TextView) CollectionsKt.firstOrNull((ArrayList) payload);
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
                    // The compat controller picks the implementation for the running API level.
                    WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(barsWindow, decorView);
                    // Hides the bars first, then sets how a swipe brings them back.
                    controller.hide(WindowInsetsCompat.Type.systemBars());
                    controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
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
