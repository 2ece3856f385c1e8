/*
 * Pending result built with no client that resolves any failure to the Status fixed at
 * construction.
 */
package api;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

public final class ErrorResult extends BasePendingResult {
   public final Status status;

   public ErrorResult(Status status) {
      super((com.google.android.gms.common.api.GoogleApiClient) null);
      this.status = status;
   }

   /**
    * The failure status passed in is ignored and the stored one is returned, so every failure
    * reports the same status.
    */
   @Override
   protected final com.google.android.gms.common.api.Result createFailedResult(Status failureStatus) {
      return this.status;
   }
}
