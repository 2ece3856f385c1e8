package app.tv.ui;

import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.google.android.material.navigation.NavigationBarView;
import com.lordedex.app.R;
import com.lordedex.app.ui.main.MainActivity;

/**
 * Keeps a MainActivity reference for use as the bottom navigation's selection and reselection
 * listener.
 */
public final class ActivityHolder implements NavigationBarView.OnItemSelectedListener,
        NavigationBarView.OnItemReselectedListener {
    public final MainActivity activity;

    public ActivityHolder(MainActivity activity) {
        this.activity = activity;
    }

    // True selects the tapped item; false leaves the selection as it is.
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return activity.onNavigationSelected(item.getItemId());
    }

    // Tapping the selected Home again brings home back, unless navigation is locked.
    @Override
    public void onNavigationItemReselected(@NonNull MenuItem item) {
        if (!activity.getNavigationLocked() && item.getItemId() == R.id.nav_home) {
            activity.restoreHome();
        }
    }
}
