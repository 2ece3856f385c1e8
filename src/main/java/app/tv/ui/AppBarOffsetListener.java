/*
 * Stores how far the app bar has scrolled on the HomeFragment each time the bar's offset changes.
 */
package app.tv.ui;

import com.google.android.material.appbar.AppBarLayout;

public final class AppBarOffsetListener implements AppBarLayout.OnOffsetChangedListener {
    public final HomeFragment controller;

    public AppBarOffsetListener(HomeFragment controller) {
        this.controller = controller;
    }

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // The offset runs from 0 toward negative values as the bar collapses, so -120 stores 120
        // and any positive value clamps to 0.
        controller.scrollOffset = Math.max(0, -verticalOffset);
        appBarLayout.getTotalScrollRange();
    }
}
