package api;

import android.os.Looper;

import handler.DrmConfig;

public final class MainHandler {
   /**
    * Built once during class initialization and bound to the main looper. Every use of MAIN shares
    * this one instance.
    */
   public static final MainHandler MAIN;
   public final DrmConfig handler;
   public final Looper looper;

   static {
      DrmConfig config = new DrmConfig(10);
      Looper mainLooper = Looper.getMainLooper();
      MAIN = new MainHandler(config, mainLooper);
   }

   public MainHandler(DrmConfig handler, Looper looper) {
      this.handler = handler;
      this.looper = looper;
   }
}
