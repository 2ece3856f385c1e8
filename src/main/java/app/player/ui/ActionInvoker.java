/*
 * Function that runs the action at an integer index of a list. For kind 1 the list holds Function0
 * items directly; for every other kind it holds pairs whose second value is the Function0 to run.
 */
package app.player.ui;

import java.util.ArrayList;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ActionInvoker implements Function1<Object, Unit> {
    public final int kind;
    public final ArrayList actions;

    public ActionInvoker(int i, ArrayList arrayList) {
        this.kind = i;
        this.actions = arrayList;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Unit invoke(Object obj) {
        int kind = this.kind;
        // The argument must be an Integer within the list's bounds, or the cast or get throws.
        int index = (Integer) obj;
        switch (kind) {
            case 0:
                ((Function0) ((Pair) this.actions.get(index)).getSecond()).invoke();
                break;
            case 1:
                ((Function0) this.actions.get(index)).invoke();
                break;
            default:
                ((Function0) ((Pair) this.actions.get(index)).getSecond()).invoke();
                break;
        }
        return Unit.INSTANCE;
    }
}
