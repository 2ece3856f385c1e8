/*
 * A Function0 that turns off focus on the header holder and returns Unit. ViewFocusListener
 * invokes it when a content-type chip gains focus.
 */
package app.tv.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CollapseAction implements Function0 {
    public final int type;
    public final HomeHeaderViewHolder owner;

    public CollapseAction(HomeHeaderViewHolder owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        // All three branches make the same call, so the type does not change the result.
        switch (this.type) {
            case 0:
                this.owner.setFocusEnabled(false);
                break;
            case 1:
                this.owner.setFocusEnabled(false);
                break;
            default:
                this.owner.setFocusEnabled(false);
                break;
        }
        return Unit.INSTANCE;
    }
}
