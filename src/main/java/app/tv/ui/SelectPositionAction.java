/*
 * A Function0 that selects a stored position in the header holder and returns Unit. The position
 * is fixed when the action is created.
 */
package app.tv.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SelectPositionAction implements Function0 {
    public final HomeHeaderViewHolder holder;
    public final int position;

    public SelectPositionAction(HomeHeaderViewHolder holder, int position) {
        this.holder = holder;
        this.position = position;
    }

    @Override
    public final Object invoke() {
        this.holder.selectPosition(this.position);
        return Unit.INSTANCE;
    }
}
