/*
 * Pairs a ConnectionResult with the request code it belongs to.
 */
package app.tasks;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.Preconditions;

public final class ApiKeyHolder {

    public final ConnectionResult key;

    public final int requestCode;

    public ApiKeyHolder(ConnectionResult key, int requestCode) {
        // Null keys are rejected at construction, so key is never null afterwards.
        Preconditions.checkNotNull(key);
        this.key = key;
        this.requestCode = requestCode;
    }

}
