/*
 * Moves focus to a RecyclerView row at an adapter position, using a strategy picked by mode. Mode
 * 0 and the default case prefer the source drawer chip inside the row. Modes 1 and 3 focus the row
 * and, when that fails, post a single retry as mode 2 or 4, which tries once more and stops. A row
 * that is not yet bound or laid out has no view holder, which is why the retries are delayed.
 */
package app.tv.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lordedex.app.R;
import com.lordedex.app.ui.main.TvMainActivity;
import com.lordedex.app.ui.search.SearchActivity;


public final class FocusRequestRunnable implements Runnable {

    /**
     * Mode 0 and any value outside 1 to 4 focus the chip or the row. Mode 1 retries when there is
     * no holder, and mode 3 retries when focus was refused. Modes 2 and 4 are the one-shot
     * follow-ups.
     */
    public final int mode;

    public final RecyclerView recyclerView;
    public final int position;

    public FocusRequestRunnable(RecyclerView recyclerView, int position, int mode) {
        this.mode = mode;
        this.recyclerView = recyclerView;
        this.position = position;
    }

    @Override
    public final void run() {
        int i = mode;
        RecyclerView recyclerView = this.recyclerView;
        int position = this.position;

        switch (i) {
            case 0: {
                // Prefers the drawer chip inside the row, else the row itself
                RecyclerView.ViewHolder baseViewHolder = recyclerView.findViewHolderForAdapterPosition(position);
                View focused = null;
                if (baseViewHolder != null) {
                    View itemView = baseViewHolder.itemView;
                    if (itemView != null) {
                        View chip = itemView.findViewById(R.id.tv_home_tv_source_drawer_chip);
                        if (chip != null) {
                            focused = chip;
                        } else {
                            // Rows without the chip fall back to the whole item view.
                            focused = baseViewHolder.itemView;
                        }
                    }
                }
                if (focused != null) {
                    focused.requestFocus();
                }
                break;
            }
            case 1: {
                // Retries once after a short delay if the row is not bound yet
                int default_value = TvMainActivity.DEFAULT_VALUE;
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    holder.itemView.requestFocus();
                } else {
                    // The 32 ms retry runs as mode 2, which never posts again, so there are at
                    // most two attempts.
                    recyclerView.postDelayed(new FocusRequestRunnable(recyclerView, position, 2), 32L);
                }
                break;
            }
            case 2: {
                int default_value = TvMainActivity.DEFAULT_VALUE;
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
                if (holder != null && holder.itemView != null) {
                    holder.itemView.requestFocus();
                }
                break;
            }
            case 3: {
                // Retries once after a short delay if focusing failed
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
                // requestFocus returns false when the view cannot take focus, which triggers the
                // retry just as a missing holder does.
                boolean focused = holder != null && holder.itemView != null && holder.itemView.requestFocus();
                if (!focused) {
                    // The 16 ms follow-up runs as mode 4 and gives up after that one attempt.
                    recyclerView.postDelayed(new FocusRequestRunnable(recyclerView, position, 4), 16L);
                }
                break;
            }
            case 4: {
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
                if (holder != null && holder.itemView != null) {
                    holder.itemView.requestFocus();
                }
                break;
            }
            default: {
                // Uses the same chip-first lookup as mode 0, for any mode outside 0 to 4.
                int default_value = SearchActivity.DEFAULT_SPAN;
                RecyclerView.ViewHolder baseViewHolder = recyclerView.findViewHolderForAdapterPosition(position);
                View focused = null;
                if (baseViewHolder != null) {
                    View itemView = baseViewHolder.itemView;
                    if (itemView != null) {
                        View chip = itemView.findViewById(R.id.tv_home_tv_source_drawer_chip);
                        if (chip != null) {
                            focused = chip;
                        } else {
                            focused = baseViewHolder.itemView;
                        }
                    }
                }
                if (focused != null) {
                    focused.requestFocus();
                }
                break;
            }
        }
    }
}
