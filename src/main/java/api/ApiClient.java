/*
 * Declares the contract for a client of a remote service: availability, connection and sign-in
 * checks, account validation with scopes, the feature list and minimum APK version, disconnecting,
 * and fetching the remote service through progress callbacks.
 */
package api;

import java.util.Set;

import app.bridge.DelegateWrapper;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.BaseGmsClient.ConnectionProgressReportCallbacks;
import com.google.android.gms.common.internal.IAccountAccessor;

public interface ApiClient {
   boolean isAvailable();

   Set getScopes();

   void setAccountName(String accountName);

   void setCallbacks(DelegateWrapper callbacks);

   void validateAccount(IAccountAccessor binding, Set scopes);

   int getMinApkVersion();

   boolean isConnecting();

   Feature[] getAvailableFeatures();

   void disconnect();

   String getEndpointPackageName();

   void checkConnected();

   boolean requiresSignIn();

   void getRemoteService(ConnectionProgressReportCallbacks formatter);
}
