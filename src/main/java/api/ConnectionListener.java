/*
 * Callback pair that is told when a connection comes up or is suspended with a cause code.
 */
package api;

public interface ConnectionListener {
   void onConnectionSuspended(int cause);

   void onConnected();
}
