/*
 * Moves focus to the item at a given adapter position in one of the header holder's two lists.
 * Type 0 searches menuButton for a category chip; any other type searches progressView for a
 * content-type chip. If the chip is missing, focus goes to the whole item view. If the position
 * has no bound view holder, nothing receives focus.
 */
package app.tv.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lordedex.app.R;

public final class ChipFocusRequest implements Runnable {
    public final int type;
    public final HomeHeaderViewHolder holder;
    public final int position;

    public ChipFocusRequest(HomeHeaderViewHolder holder, int position, int type) {
        this.type = type;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                // findViewHolderForAdapterPosition returns null when the position has no laid-out
                // view. In that case view stays null and no focus request is made.
                RecyclerView.ViewHolder viewHolder = ((RecyclerView) this.holder.binding.menuButton).findViewHolderForAdapterPosition(this.position);
                View itemView;
                View view;
                // Prefer the chip inside the item, fall back to the item itself.
                if (viewHolder == null || (itemView = viewHolder.itemView) == null
                        || (view = itemView.findViewById(R.id.tv_category_chip)) == null) {
                    // For example, if the holder exists but its item has no tv_category_chip, the
                    // item view itself receives focus.
                    view = viewHolder != null ? viewHolder.itemView : null;
                }
                if (view != null) {
                    view.requestFocus();
                }
                return;
            }
            default: {
                // This follows the same steps as type 0, but on the progressView list and with the
                // content-type chip id.
                RecyclerView.ViewHolder viewHolder = ((RecyclerView) this.holder.binding.progressView).findViewHolderForAdapterPosition(this.position);
                View itemView;
                View view;
                if (viewHolder == null || (itemView = viewHolder.itemView) == null
                        || (view = itemView.findViewById(R.id.layout_home_tv_content_type_chip)) == null) {
                    view = viewHolder != null ? viewHolder.itemView : null;
                }
                if (view != null) {
                    view.requestFocus();
                }
                return;
            }
        }
    }
}
