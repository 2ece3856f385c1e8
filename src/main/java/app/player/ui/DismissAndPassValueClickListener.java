/*
 * Click handler that passes its fixed integer value, boxed, to a callback and then dismisses the
 * dialog; every kind does the same.
 */
package app.player.ui;

import android.app.Dialog;
import android.view.View;

import kotlin.jvm.functions.Function1;

public final class DismissAndPassValueClickListener implements View.OnClickListener {
    public final int kind;
    public final Function1 onSelect;
    public final int value;
    public final Dialog dialog;

    public DismissAndPassValueClickListener(Function1 clickCallback, int i, Dialog dialog2, int i2) {
        this.kind = i2;
        onSelect = clickCallback;
        value = i;
        dialog = dialog2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                // The callback runs before dismiss, so the dialog is still open while it runs, and
                // if the callback throws, the dialog stays shown.
                onSelect.invoke(Integer.valueOf(value));
                dialog.dismiss();
                return;
            default:
                onSelect.invoke(Integer.valueOf(value));
                dialog.dismiss();
                return;
        }
    }
}
