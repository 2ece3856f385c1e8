/*
 * Checked exception that wraps a Status; its message is "code: message", or "code: " when the
 * status has no message.
 */
package api;

import com.google.android.gms.common.api.Status;

public class ApiException extends Exception {
   public final Status status;

   public ApiException(Status status) {
      super(status.getStatusCode() + ": " + (status.getStatusMessage() == null ? "" : status.getStatusMessage()));
      this.status = status;
   }
}
