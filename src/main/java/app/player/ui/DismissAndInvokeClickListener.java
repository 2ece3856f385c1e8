/*
 * Click handler that dismisses a dialog and then runs a callback. Kinds 0 and 1 call the callback
 * directly, while kind 2 and above skip it when it is null.
 */
package app.player.ui;

import android.app.Dialog;
import android.view.View;

import kotlin.jvm.functions.Function0;

public final class DismissAndInvokeClickListener implements View.OnClickListener {
    public final int kind;
    public final Dialog dialog;
    public final Function0 onConfirm;

    public DismissAndInvokeClickListener(Dialog dialog2, Function0 function0, int i) {
        this.kind = i;
        dialog = dialog2;
        onConfirm = function0;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                dialog.dismiss();
                // For kinds 0 and 1, a null callback throws here, after the dialog has already
                // been dismissed.
                onConfirm.invoke();
                return;
            case 1:
                dialog.dismiss();
                onConfirm.invoke();
                return;
            case 2:
                dialog.dismiss();
                // Because dismissal comes first, the callback runs after the dialog has been asked
                // to close.
                if (onConfirm != null) {
                    onConfirm.invoke();
                }
                return;
            default:
                dialog.dismiss();
                if (onConfirm != null) {
                    onConfirm.invoke();
                }
                return;
        }
    }
}
