package api;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

public final class ErrorResult extends BasePendingResult {
   public final Status status;

   public ErrorResult(Status status) {
      super(null);
      this.status = status;
   }

   @Override
   public final Result Z(Status failureStatus) {
      return this.status;
   }
}
