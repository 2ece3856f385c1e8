/*
 * Applies a source's premium icon to a TextView at a later point. The update stops if the
 * fragment's binding has been cleared or the view has left the window. Otherwise it tags the view
 * with the signature and then applies the icon.
 */
package app.tv.ui;

import android.widget.TextView;

import com.lordedex.app.R;

public final class DelayedTagUpdater implements Runnable {
    public final HomeFragment host;
    public final TextView textView;
    public final String signature;
    public final boolean flag;
    public final int state;

    public DelayedTagUpdater(HomeFragment host, TextView textView, String signature, boolean flag, int state) {
        this.host = host;
        this.textView = textView;
        this.signature = signature;
        this.flag = flag;
        this.state = state;
    }

    @Override
    public final void run() {
        HomeFragment fragment = this.host;
        // A null binding means the fragment's views are gone, so the view is not touched.
        if (fragment.binding == null) {
            return;
        }
        TextView view = this.textView;
        if (!view.isAttachedToWindow()) {
            return;
        }
        // The tag is set before applyPremiumIcon runs, so the signature is already stored on the
        // view during that call.
        view.setTag(R.id.tag_source_premium_signature, this.signature);
        fragment.applyPremiumIcon(view, this.flag, this.state);
    }
}
