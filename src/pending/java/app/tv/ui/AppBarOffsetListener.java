package app.tv.ui;

import com.google.android.material.appbar.AppBarLayout;

import appbar.d_2;

public final class AppBarOffsetListener implements d_2 {
    public final HomeFragment controller;

    public AppBarOffsetListener(HomeFragment controller) {
        this.controller = controller;
    }

    @Override
    public final void a(AppBarLayout appBarLayout, int verticalOffset) {
        // The offset is 0 or negative as the bar collapses, so it is stored negated and never
        // below 0.
        controller.scrollOffset = Math.max(0, -verticalOffset);
        appBarLayout.getTotalScrollRange();
    }
}
