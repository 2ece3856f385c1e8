/*
 * Static one-line wrappers around newer platform and JDK calls: toolbar title margins, LocaleList
 * access, device-protected storage, crypto patterns, SNI host names, extended trust managers and
 * default network callbacks. It also has helpers that fill request headers and helpers that stop
 * executors. Each header helper uses putIfAbsent, so a value the caller already put in the map is
 * kept. The cast helpers throw ClassCastException when the value has another type.
 */
package appbar;

import android.content.Context;
import android.media.MediaCodec;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.LocaleList;
import android.widget.Toolbar;

import java.net.Socket;
import java.util.Collection;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

public abstract class PlatformCompat {
   public static int getTitleMarginBottom(Toolbar toolbar) {
      return toolbar.getTitleMarginBottom();
   }

   public static void addUserAgentHeader(LinkedHashMap headers) {
      // Adds a desktop browser User-Agent only when the map has none; an existing entry wins.
      headers.putIfAbsent("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/146.0.0.0 Safari/537.36");
   }

   public static void checkServerTrusted(X509ExtendedTrustManager manager, X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
      manager.checkServerTrusted(chain, authType, socket);
   }

   public static void addAcceptHeader(LinkedHashMap headers) {
      // Asks for JSON first, then plain text, then any type.
      headers.putIfAbsent("Accept", "application/json, text/plain, */*");
   }

   public static int localeListSize(LocaleList list) {
      return list.size();
   }

   public static int getTitleMarginTop(Toolbar toolbar) {
      return toolbar.getTitleMarginTop();
   }

   public static Context createDeviceProtectedContext(Context context) {
      // The returned context keeps its files in device-protected storage, which can be read before
      // the user unlocks the device.
      return context.createDeviceProtectedStorageContext();
   }

   public static MediaCodec.CryptoInfo.Pattern createCryptoPattern(int encryptBlocks, int skipBlocks) {
      // The pattern is encryptBlocks encrypted blocks followed by skipBlocks clear blocks,
      // repeated across the data.
      return new MediaCodec.CryptoInfo.Pattern(encryptBlocks, skipBlocks);
   }

   public static LocaleList asLocaleList(Object value) {
      // A null value passes through as null.
      return (LocaleList)value;
   }

   /**
    * Returns whatever the function yields for the engine and the protocol list;
    * applySocketFunction does the same for a socket.
    */
   public static Object applyEngineFunction(BiFunction function, SSLEngine engine, List protocols) {
      return function.apply(engine, protocols);
   }

   public static Object applySocketFunction(BiFunction function, SSLSocket socket, List protocols) {
      return function.apply(socket, protocols);
   }

   public static String localeListToString(LocaleList list) {
      return list.toString();
   }

   public static Locale.Category getFormatCategory() {
      return Locale.Category.FORMAT;
   }

   public static Locale getFormatLocale() {
      // Reads the default locale for the FORMAT category, which can differ from the plain default
      // locale.
      return Locale.getDefault(Locale.Category.FORMAT);
   }

   public static Locale localeListGet(LocaleList list, int index) {
      return list.get(index);
   }

   public static Spliterator spliteratorOf(Collection items) {
      // Spliterators adds SIZED from the collection; ORDERED, NONNULL and IMMUTABLE are declared
      // and not checked, so the caller must not change the collection or hold nulls in it.
      return Spliterators.spliterator(items, Spliterator.ORDERED | Spliterator.NONNULL | Spliterator.IMMUTABLE);
   }

   public static SNIHostName newSNIHostName(String hostName) {
      // The constructor throws IllegalArgumentException for an invalid host name.
      return new SNIHostName(hostName);
   }

   public static SNIServerName asSNIServerName(Object value) {
      return (SNIServerName)value;
   }

   public static X509ExtendedTrustManager asExtendedTrustManager(X509TrustManager manager) {
      return (X509ExtendedTrustManager)manager;
   }

   public static void noop() {
   }

   public static void registerDefaultNetworkCallback(ConnectivityManager manager, ConnectivityManager.NetworkCallback callback) {
      manager.registerDefaultNetworkCallback(callback);
   }

   public static void registerNetworkCallbackCompat(ConnectivityManager manager, ConnectivityManager.NetworkCallback callback) {
      // Registers the callback for the system default network, the same call
      // registerDefaultNetworkCallback makes.
      manager.registerDefaultNetworkCallback(callback);
   }

   public static void addRefererHeader(String referer, LinkedHashMap headers) {
      // Referer comes from the caller and, like the other headers, is set only when absent.
      headers.putIfAbsent("Referer", referer);
   }

   public static void addOriginHeader(LinkedHashMap headers) {
      // Origin is a fixed site string, set only when absent.
      headers.putIfAbsent("Origin", "https://www.youku.tv");
   }

   public static void checkClientTrusted(X509ExtendedTrustManager manager, X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
      manager.checkClientTrusted(chain, authType, socket);
   }

   // Shuts the executor down and waits for termination, restoring the interrupt flag if interrupted.
   public static void awaitExecutorShutdown(ExecutorService wrapper) {
      ExecutorService executor = wrapper;
      // Shutting down the common ForkJoinPool has no effect, so above API level 23 it is skipped;
      // at 23 or lower, or for any other executor, the wait runs.
      if (Build.VERSION.SDK_INT <= 23 || wrapper != ForkJoinPool.commonPool()) {
         boolean terminated = executor.isTerminated();
         if (!terminated) {
            wrapper.shutdown();
            boolean interrupted = false;

            // Waits in one-day slices until termination. The first interrupt calls shutdownNow to
            // stop running tasks and drop queued ones; later interrupts are absorbed and the loop
            // keeps waiting.
            while(!terminated) {
               try {
                  terminated = executor.awaitTermination(1L, TimeUnit.DAYS);
               } catch (InterruptedException e) {
                  if (!interrupted) {
                     wrapper.shutdownNow();
                     interrupted = true;
                  }
               }
            }

            // The flag is restored only after termination, so the interrupt is kept but does not
            // cut the wait short.
            if (interrupted) {
               Thread.currentThread().interrupt();
            }
         }
      }
   }

   // Shuts the executor down and waits for termination, restoring the interrupt flag if interrupted.
   public static void awaitExecutorShutdownQuietly(ExecutorService wrapper) {
      ExecutorService executor = wrapper;
      // Same common-pool guard and wait loop as awaitExecutorShutdown.
      if (Build.VERSION.SDK_INT <= 23 || wrapper != ForkJoinPool.commonPool()) {
         boolean terminated = executor.isTerminated();
         if (!terminated) {
            wrapper.shutdown();
            boolean interrupted = false;

            while(!terminated) {
               try {
                  terminated = executor.awaitTermination(1L, TimeUnit.DAYS);
               } catch (InterruptedException e) {
                  if (!interrupted) {
                     wrapper.shutdownNow();
                     interrupted = true;
                  }
               }
            }

            if (interrupted) {
               Thread.currentThread().interrupt();
            }
         }
      }
   }

   public static boolean localeListIsEmpty(LocaleList list) {
      return list.isEmpty();
   }

   public static boolean isExtendedTrustManager(X509TrustManager manager) {
      // Lets callers check first, because asExtendedTrustManager throws ClassCastException for a
      // plain X509TrustManager.
      return manager instanceof X509ExtendedTrustManager;
   }

   public static int localeListHashCode(LocaleList list) {
      return list.hashCode();
   }
}
