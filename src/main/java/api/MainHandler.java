/*
 * Pairs a status-to-exception mapper with a Looper; the shared MAIN instance is built once in the
 * static initializer from a fresh ApiExceptionMapper and the main thread's looper.
 */
package api;

import android.os.Looper;

import com.google.android.gms.common.api.internal.ApiExceptionMapper;
import com.google.android.gms.common.api.internal.StatusExceptionMapper;

public final class MainHandler {
   public static final MainHandler MAIN;
   public final StatusExceptionMapper handler;
   public final Looper looper;

   static {
      StatusExceptionMapper config = new ApiExceptionMapper();
      Looper mainLooper = Looper.getMainLooper();
      MAIN = new MainHandler(config, mainLooper);
   }

   public MainHandler(StatusExceptionMapper handler, Looper looper) {
      this.handler = handler;
      this.looper = looper;
   }
}
