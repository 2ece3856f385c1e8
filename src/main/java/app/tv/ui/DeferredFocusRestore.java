package app.tv.ui;

import android.view.View;

import com.lordedex.app.ui.main.TvMainActivity;

import java.util.List;

public final class DeferredFocusRestore implements Runnable {
    public final int type;
    public final TvMainActivity activity;
    public final List views;

    public DeferredFocusRestore(TvMainActivity activity, List views, int type) {
        this.type = type;
        this.activity = activity;
        this.views = views;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                // Type 0 fades the views in over 150 ms, but only while the sidebar is still expanded;
                // after a collapse it does nothing.
                if (this.activity.sidebarExpanded) {
                    for (View view : (List<View>) this.views) {
                        view.setVisibility(View.VISIBLE);
                        view.animate().alpha(1.0F).setDuration(150L).start();
                    }
                }
                return;
            default: {
                // Collapse the sidebar only when focus has left it.
                View currentFocus = this.activity.getCurrentFocus();
                // A null focus also counts as having left the sidebar, so the sidebar collapses.
                if (currentFocus == null || !this.activity.isInSidebar(currentFocus)) {
                    this.activity.setSidebarExpanded(this.views, false);
                }
                return;
            }
        }
    }
}
