/*
 * Anything that exposes a Status for the outcome of an operation.
 */
package api;

import com.google.android.gms.common.api.Status;

public interface Result {
   Status getStatus();
}
