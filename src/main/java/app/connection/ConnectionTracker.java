/*
 * Wraps service binding and unbinding so that common failures do not propagate. bindSafely first
 * refuses intents whose explicit target package is marked stopped, then binds with a fixed flag
 * set. It uses the executor-based overload on API 29 and above when an executor is supplied.
 * unbindSafely discards the exceptions that unbinding can raise.
 */
package app.connection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.NoSuchElementException;
import java.util.concurrent.Executor;

import com.google.android.gms.common.wrappers.Wrappers;

public final class ConnectionTracker {
   public static final Object lock = new Object();
   public static volatile ConnectionTracker instance;

   /**
    * Swallows errors such as the IllegalArgumentException raised for a connection that is not
    * registered, so calling it twice or without a prior bind throws nothing and the caller gets no
    * signal.
    */
   public final void unbindSafely(Context context, ServiceConnection connection) {
      try {
         context.unbindService(connection);
      } catch (IllegalArgumentException | IllegalStateException | NoSuchElementException ignored) {
      }

   }

   public final boolean bindSafely(Context context, String name, Intent intent, ServiceConnection connection, Executor executor) {
      ComponentName component = intent.getComponent();
      boolean allowed;
      // Intents with no explicit component skip the stopped check and are always allowed.
      if(component == null) {
         allowed = true;
      } else {
         String packageName = component.getPackageName();
         // The result of this comparison is not used.
         "com.google.android.gms".equals(packageName);
         boolean stopped;
         try {
            // 0x200000 is ApplicationInfo.FLAG_STOPPED
            stopped = (Wrappers.packageManager(context).getApplicationInfo(packageName, 0).flags & 2097152) != 0;
         } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed counts as not stopped, which leaves bindService to
            // report the failure.
            stopped = false;
         }

         if(stopped) {
            Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
            allowed = false;
         } else {
            allowed = true;
         }
      }

      boolean bound;
      if(!allowed) {
         bound = false;
      } else {
         Executor bindExecutor = executor;
         if(executor == null) {
            bindExecutor = null;
         }

         if(Build.VERSION.SDK_INT >= 29 && bindExecutor != null) {
            bound = context.bindService(intent, 4225, bindExecutor, connection);
         } else {
            bound = context.bindService(intent, connection, 4225);
         }
      }

      return bound;
   }
}
