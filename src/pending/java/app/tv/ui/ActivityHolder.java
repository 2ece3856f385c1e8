package app.tv.ui;

import com.lordedex.app.ui.main.MainActivity;

import app.ui.anim.h;
import app.ui.anim.i_2;

/**
 * Keeps a MainActivity reference for use where i_2 or h is expected.
 */
public final class ActivityHolder implements i_2, h {
    public final MainActivity activity;

    public ActivityHolder(MainActivity activity) {
        this.activity = activity;
    }
}
