package app.auth;

import java.util.Comparator;
import java.util.Locale;

import app.state.AppState;
import app.util.BuilderFinisher;

public final class CaseInsensitiveNameComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        // Both names are lowercased in the US locale, so the order doesn't depend on the device
        // language; other item types throw ClassCastException.
        return AppState.compareValues(BuilderFinisher.lowercase(Locale.US, "US", ((DetectedApp) a).displayName, Locale.US,
                "toLowerCase(...)"), BuilderFinisher.lowercase(Locale.US, "US", ((DetectedApp) b).displayName, Locale.US, "toLowerCase(...)"));
    }
}
