/*
 * Orders DetectedApp items by display name, lowercased with Locale.US so that sorting ignores case
 * and gives the same order under any device locale.
 */
package app.auth;

import java.util.Comparator;
import java.util.Locale;

import kotlin.comparisons.ComparisonsKt;

public final class CaseInsensitiveNameComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        return ComparisonsKt.compareValues(((DetectedApp) a).getDisplayName().toLowerCase(Locale.US),
                ((DetectedApp) b).getDisplayName().toLowerCase(Locale.US));
    }
}
