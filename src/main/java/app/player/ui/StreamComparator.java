/*
 * Comparator with two uses. Kinds 0 and 1 order UnifiedStream items with a wrapped comparator and
 * break ties by their normalised quality strings. Kind 2, created by the two-argument constructor,
 * scores each item against a fixed target and sorts by descending score. The two fields change
 * role depending on the kind.
 */
package app.player.ui;

import com.lordedex.app.data.model.UnifiedStream;

import java.util.Comparator;

public final class StreamComparator implements Comparator {
    public final int kind;
    public final Object comparatorOrTarget;
    public final Object dialogsOrScorer;

    /**
     * The comparator decides first; the normalised quality only breaks ties.
     */
    public StreamComparator(Comparator comparator, PlayerTrackDialogs playerTrackDialogs, int i) {
        this.kind = i;
        this.comparatorOrTarget = comparator;
        this.dialogsOrScorer = playerTrackDialogs;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0: {
                int compare = ((Comparator) this.comparatorOrTarget).compare(obj, obj2);
                if (compare == 0) {
                    String quality = ((UnifiedStream) obj).getQuality();
                    // compareValues puts null before non-null, so on a tie a stream whose
                    // normalised quality is null sorts ahead of one that has a value.
                    compare = kotlin.comparisons.ComparisonsKt.compareValues(PlayerTrackDialogs.Companion.normalizeQuality(quality), PlayerTrackDialogs.Companion.normalizeQuality(((UnifiedStream) obj2).getQuality()));
                }
                return compare;
            }
            case 1: {
                int compare2 = ((Comparator) this.comparatorOrTarget).compare(obj, obj2);
                if (compare2 == 0) {
                    String quality2 = ((UnifiedStream) obj).getQuality();
                    compare2 = kotlin.comparisons.ComparisonsKt.compareValues(PlayerTrackDialogs.Companion.normalizeQuality(quality2), PlayerTrackDialogs.Companion.normalizeQuality(((UnifiedStream) obj2).getQuality()));
                }
                return compare2;
            }
            default: {
                // Kind 2 orders items by the score the scorer gives each one against the fixed target.
                Object first = obj;
                Object other = obj2;
                kotlin.jvm.functions.Function2<Object, Object, Float> scorer = (kotlin.jvm.functions.Function2<Object, Object, Float>) this.dialogsOrScorer;
                Object target = this.comparatorOrTarget;
                // The scorer runs once for each item on every comparison, and the scores are not
                // cached.
                float firstScore = scorer.invoke(first, target);
                // Higher scores sort first.
                return Float.compare(scorer.invoke(other, target), firstScore);
            }
        }
    }

    public StreamComparator(kotlin.jvm.functions.Function2<Object, Object, Float> scorer, Object target) {
        // This constructor always sets kind 2 and stores the scorer and target in the fields that
        // the other kinds use for the dialogs and the comparator.
        this.kind = 2;
        this.dialogsOrScorer = scorer;
        this.comparatorOrTarget = target;
    }
}
