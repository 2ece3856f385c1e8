package app.player.ui;

import com.lordedex.app.data.model.UnifiedStream;

import java.util.Comparator;

public final class StreamComparator implements Comparator {
    public final int kind;
    public final Object comparatorOrTarget;
    public final Object dialogsOrScorer;

    /**
     * The comparator is cast to a5.a_2 in compare, so it must be an instance of that type.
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
                int compare = ((a5.a_2) this.comparatorOrTarget).compare(obj, obj2);
                // Normalised quality is consulted only on a tie, so the primary comparator always
                // decides first. Kinds 0 and 1 are identical.
                if (compare == 0) {
                    String quality = ((UnifiedStream) obj).getQuality();
                    compare = o7.a_2.r(PlayerTrackDialogs.normalizeQuality(quality), PlayerTrackDialogs.normalizeQuality(((UnifiedStream) obj2).getQuality()));
                }
                return compare;
            }
            case 1: {
                int compare2 = ((a5.a_2) this.comparatorOrTarget).compare(obj, obj2);
                if (compare2 == 0) {
                    String quality2 = ((UnifiedStream) obj).getQuality();
                    compare2 = o7.a_2.r(PlayerTrackDialogs.normalizeQuality(quality2), PlayerTrackDialogs.normalizeQuality(((UnifiedStream) obj2).getQuality()));
                }
                return compare2;
            }
            default: {
                // Kind 2 orders r_2 items by the score a gives each one against the fixed target.
                xa.r_2 first = (xa.r_2) obj;
                xa.r_2 other = (xa.r_2) obj2;
                ya.k_2 scorer = (ya.k_2) this.dialogsOrScorer;
                xa.r_2 target = (xa.r_2) this.comparatorOrTarget;
                // Float.compare ranks NaN above every number, so with the arguments reversed a NaN
                // score sorts first.
                float firstScore = scorer.a(first, target);
                // Higher scores sort first.
                return Float.compare(scorer.a(other, target), firstScore);
            }
        }
    }

    /**
     * Builds the score-based kind 2 comparator. No PlayerTrackDialogs is involved.
     */
    public StreamComparator(ya.k_2 scorer, xa.r_2 target) {
        this.kind = 2;
        this.dialogsOrScorer = scorer;
        this.comparatorOrTarget = target;
    }
}
