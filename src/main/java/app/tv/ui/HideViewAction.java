/*
 * Sets a card to GONE. Both type values do the same thing.
 */
package app.tv.ui;

import android.view.View;

import com.google.android.material.card.MaterialCardView;

public final class HideViewAction implements Runnable {
    public final int type;
    public final MaterialCardView card;

    public HideViewAction(MaterialCardView card, int type) {
        this.type = type;
        this.card = card;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                this.card.setVisibility(View.GONE);
                return;
            default:
                this.card.setVisibility(View.GONE);
                return;
        }
    }
}
