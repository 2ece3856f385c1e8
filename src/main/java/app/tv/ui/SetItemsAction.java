/*
 * Replaces the videos in the holder's banner adapter and then selects a position.
 */
package app.tv.ui;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SetItemsAction implements Function0 {
    public final HomeHeaderViewHolder holder;
    public final List items;
    public final int position;

    public SetItemsAction(HomeHeaderViewHolder holder, List items, int position) {
        this.holder = holder;
        this.items = items;
        this.position = position;
    }

    @Override
    public final Object invoke() {
        HomeHeaderViewHolder holder = this.holder;
        // The new list is set before the selection, so the position refers to an index in the
        // replaced list.
        holder.getBannerAdapter().setVideos(this.items);
        holder.selectPosition(this.position);
        return Unit.INSTANCE;
    }
}
