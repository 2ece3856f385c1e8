/*
 * Runs a two-step reveal of a header row. Type 0 fades posterView to full opacity over 220 ms,
 * then chains a type 1 instance as the animation's end action. Type 1 clears the holder's hiding
 * flag and reports that the reveal has finished.
 */
package app.tv.ui;

import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.binding.CardItemBinding;

public final class AnimatedRevealTask implements Runnable {
    public final int type;
    public final HomeHeaderViewHolder holder;

    public AnimatedRevealTask(HomeHeaderViewHolder holder, int type) {
        this.type = type;
        this.holder = holder;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                HomeHeaderViewHolder holder = this.holder;
                CardItemBinding binding = holder.binding;
                // When the header bar is detached, the fade is skipped and only the hiding flag is
                // cleared. onRevealFinished runs only on the type 1 path, which only the fade's
                // end action starts.
                if (!((LinearLayout) binding.headerBar).isAttachedToWindow()) {
                    holder.setHiding(false);
                } else {
                    ((RecyclerView) binding.posterView).animate().alpha(1.0F).setDuration(220L)
                            .withEndAction(new AnimatedRevealTask(holder, 1)).start();
                }
                return;
            }
            default: {
                HomeHeaderViewHolder holder = this.holder;
                holder.setHiding(false);
                holder.onRevealFinished();
                return;
            }
        }
    }
}
