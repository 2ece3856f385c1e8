/*
 * Calls back into a DownloadFragment later. Types 0 and 1 request focus on the header, while type
 * 2 and any other code refresh the downloads.
 */
package app.tv.ui;

public final class DeferredRefresh implements Runnable {
    public final int type;
    public final DownloadFragment fragment;

    public DeferredRefresh(DownloadFragment fragment, int type) {
        this.type = type;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // The codes come in pairs that share a call, so the type only chooses between the two
        // fragment methods.
        switch (this.type) {
            case 0:
                this.fragment.requestHeaderFocus();
                return;
            case 1:
                this.fragment.requestHeaderFocus();
                return;
            case 2:
                this.fragment.refreshDownloads();
                return;
            default:
                this.fragment.refreshDownloads();
                return;
        }
    }
}
