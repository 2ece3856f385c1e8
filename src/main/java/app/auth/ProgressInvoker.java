/*
 * Relays download progress callbacks to the UI thread as (downloaded, total) pairs. Each call
 * creates a DownloadProgressUpdater and hands it to runOnUiThread, so the status text and progress
 * bar are only changed on the main thread. The kind value chooses the updater's mode: 0 for any
 * AppCompatActivity, and 1 otherwise.
 */
package app.auth;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.lordedex.app.ui.launch.LaunchActivity;

public final class ProgressInvoker implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final int kind;
    public final androidx.appcompat.app.AppCompatActivity host;
    public final TextView statusText;
    public final ProgressBar progressBar;

    public ProgressInvoker(final androidx.appcompat.app.AppCompatActivity host, final TextView statusText, final ProgressBar progressBar, int kind) {
        this.kind = kind;
        this.host = host;
        this.statusText = statusText;
        this.progressBar = progressBar;
    }

    @Override
    public final Object invoke(Object param1, Object param2) {
        // Any kind other than 0 requires the host to be a LaunchActivity, and the cast throws
        // ClassCastException otherwise.
        switch (this.kind) {
            case 0: {
                // Both arguments must be non-null Long values, because unboxing null throws
                // NullPointerException.
                long downloaded = (Long) param1;
                long total = (Long) param2;
                androidx.appcompat.app.AppCompatActivity host = this.host;
                host.runOnUiThread(new DownloadProgressUpdater(total, downloaded, this.statusText, this.progressBar, host, 0));
                break;
            }
            default: {
                LaunchActivity host = (LaunchActivity) this.host;
                long downloaded = (Long) param1;
                long total = (Long) param2;
                host.runOnUiThread(new DownloadProgressUpdater(total, downloaded, this.statusText, this.progressBar, host, 1));
                break;
            }
        }
        // Always returns Unit, so callers get no result from the progress call.
        return kotlin.Unit.INSTANCE;
    }
}
