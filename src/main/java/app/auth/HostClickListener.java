package app.auth;

import android.view.View;

/** Shows the donation dialog for the host activity on click. */
public final class HostClickListener implements View.OnClickListener {
    public final int kind; // selects which click action runs
    public final androidx.appcompat.app.AppCompatActivity host; // the activity the dialog is shown for

    /**
     * Arguments come as (host, kind), the reverse of the field order.
     */
    public HostClickListener(androidx.appcompat.app.AppCompatActivity host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void onClick(View it) {
        int kind = this.kind;
        androidx.appcompat.app.AppCompatActivity host = this.host;
        // Every kind shows the same donation dialog, so the kind value doesn't change the outcome.
        switch (kind) {
            case 0: {
                DonationDialogs instance = DonationDialogs.INSTANCE;
                DonationDialogs.show(host);
                return;
            }
            case 1: {
                DonationDialogs instance = DonationDialogs.INSTANCE;
                DonationDialogs.show(host);
                return;
            }
            default: {
                DonationDialogs instance = DonationDialogs.INSTANCE;
                DonationDialogs.show(host);
            }
        }
    }
}
