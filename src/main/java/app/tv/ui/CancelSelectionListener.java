package app.tv.ui;

import android.content.DialogInterface;

public final class CancelSelectionListener implements DialogInterface.OnCancelListener {
    public final HomeFragment owner;
    public final String value;

    public CancelSelectionListener(HomeFragment owner, String value) {
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Cancelling the dialog stores value as the owner's pendingNotice, so the same source set
        // is not offered again.
        this.owner.pendingNotice = this.value;
    }
}
