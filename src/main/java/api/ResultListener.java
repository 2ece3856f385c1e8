/*
 * Callback that is handed a Result through onResult.
 */
package api;

public interface ResultListener {
   void onResult(Result result);
}
