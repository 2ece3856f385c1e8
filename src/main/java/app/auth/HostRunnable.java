package app.auth;

import android.content.Intent;

import com.lordedex.app.ui.premium.PremiumPackagesActivity;

import app.playback2.StubComponent;

public final class HostRunnable implements Runnable {
    public final int kind; // selects which action runs
    public final androidx.appcompat.app.AppCompatActivity host; // the activity the action works on

    public HostRunnable(androidx.appcompat.app.AppCompatActivity host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        androidx.appcompat.app.AppCompatActivity host = this.host;
        switch (kind) {
            case 0: {
                int stable = PremiumPackagesActivity.STABLE;
                // Kind 0 opens the screen built by createPremiumIntent with 4 and "donation".
                Intent intent = StubComponent.createPremiumIntent(4, host, "donation");
                host.startActivity(intent);
                return;
            }
            // Any nonzero kind, including negatives, rebuilds the options menu.
            default:
                host.invalidateOptionsMenu();
        }
    }
}
