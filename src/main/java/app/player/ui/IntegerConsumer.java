/*
 * Function that casts its argument to Integer, forwards it to a PlayerCallback and returns Unit;
 * every kind does the same. A non-Integer argument throws ClassCastException.
 */
package app.player.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class IntegerConsumer implements Function1 {
    public final int kind;
    public final PlayerCallback onSpeedSelected;

    public IntegerConsumer(PlayerCallback playerCallback, int i) {
        this.kind = i;
        onSpeedSelected = playerCallback;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        int kind = this.kind;
        Integer value = (Integer) obj;
        switch (kind) {
            case 0:
                // A null argument passes the cast and reaches the callback unchanged.
                onSpeedSelected.invoke(value);
                break;
            default:
                onSpeedSelected.invoke(value);
                break;
        }
        return Unit.INSTANCE;
    }
}
