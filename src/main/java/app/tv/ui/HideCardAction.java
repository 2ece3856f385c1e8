/*
 * Hides a card at a later point, then either moves focus to the header's thumbnail box or scrolls
 * the header adapter to the selected source. Nothing happens at all once the fragment's binding
 * has been cleared.
 */
package app.tv.ui;

import android.view.View;
import android.widget.FrameLayout;

import com.google.android.material.card.MaterialCardView;

public final class HideCardAction implements Runnable {
    public final HomeFragment host;
    public final MaterialCardView card;
    public final boolean focusFlag;
    public final boolean clearFlag;

    public HideCardAction(HomeFragment host, MaterialCardView card, boolean focusFlag, boolean clearFlag) {
        this.host = host;
        this.card = card;
        this.focusFlag = focusFlag;
        this.clearFlag = clearFlag;
    }

    @Override
    public final void run() {
        HomeFragment fragment = this.host;
        if (fragment.binding == null) {
            return;
        }
        this.card.setVisibility(View.GONE);
        // focusFlag takes precedence. When both flags are set, the return below means the scroll
        // never happens.
        if (this.focusFlag) {
            HomeHeaderAdapter adapter = fragment.headerAdapter;
            // A missing adapter or bound holder makes the method return quietly, but the card has
            // already been hidden by then.
            if (adapter == null) {
                return;
            }
            HomeHeaderViewHolder holder = adapter.boundHolder;
            if (holder == null) {
                return;
            }
            ((FrameLayout) holder.binding.thumbnailBox).requestFocus();
            return;
        }
        if (this.clearFlag) {
            HomeHeaderAdapter adapter = fragment.headerAdapter;
            if (adapter != null) {
                adapter.scrollToSelectedSource();
            }
        }
    }
}
