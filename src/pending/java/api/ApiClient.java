package api;

import java.util.Set;

import app.bridge.DelegateWrapper;

import client.SearchBinding;
import client.IssueFormatter;

import common.TvLinkClickListener;

/**
 * Client lifecycle contract. getScopes and validateAccount use raw Sets, so their element type is
 * agreed only by convention.
 */
public interface ApiClient {
   boolean isAvailable();

   Set getScopes();

   void setAccountName(String accountName);

   void setCallbacks(DelegateWrapper callbacks);

   void validateAccount(SearchBinding binding, Set scopes);

   int getMinApkVersion();

   boolean isConnecting();

   TvLinkClickListener[] getAvailableFeatures();

   void disconnect();

   String getEndpointPackageName();

   void checkConnected();

   boolean requiresSignIn();

   void getRemoteService(IssueFormatter formatter);
}
