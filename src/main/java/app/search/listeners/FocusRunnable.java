/*
 * Runnable that requests focus on the chip it holds when run, so a focus request can be handed off
 * as a task; every mode branch does the same thing.
 */
package app.search.listeners;

import com.lordedex.app.ui.search.SearchActivity;
import com.google.android.material.chip.Chip;

public final class FocusRunnable implements Runnable {
    /**
     * Picks a branch in run; both branches request focus identically.
     */
    public final int mode;
    public final Chip chip;

    public FocusRunnable(Chip chip, int i) {
        this.mode = i;
        this.chip = chip;
    }

    @Override
    public final void run() {
        int i = this.mode;
        Chip chip = this.chip;
        switch (i) {
            case 0:
                int i2 = SearchActivity.DEFAULT_SPAN;
                chip.requestFocus();
                return;
            default:
                int i3 = SearchActivity.DEFAULT_SPAN;
                chip.requestFocus();
                return;
        }
    }
}
