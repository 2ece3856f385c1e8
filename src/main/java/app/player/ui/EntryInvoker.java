/*
 * Function that looks up a Pair by integer index in a list and hands its two values to a
 * SelectionLambda; every kind does the same.
 */
package app.player.ui;

import java.util.ArrayList;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class EntryInvoker implements Function1 {
    public final int kind;
    public final ArrayList entries;
    public final SelectionLambda consumer;

    public EntryInvoker(ArrayList arrayList, SelectionLambda selectionLambda, int i) {
        this.kind = i;
        entries = arrayList;
        consumer = selectionLambda;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        int kind = this.kind;
        int index = (Integer) obj;
        switch (kind) {
            case 0: {
                // An index outside the list throws here, before the consumer is called.
                Pair entry = (Pair) this.entries.get(index);
                Object second = entry.getSecond();
                Object first = entry.getFirst();
                // The order is swapped: the pair's second value is passed first and its first
                // value second, so a pair (a, b) arrives as (b, a).
                consumer.invoke(second, first);
                break;
            }
            default: {
                Pair entry = (Pair) this.entries.get(index);
                Object second = entry.getSecond();
                Object first = entry.getFirst();
                consumer.invoke(second, first);
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
