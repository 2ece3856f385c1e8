package api;

import common.ContentLengthProbe;

/**
 * Single-method callback that receives one result object per invocation.
 */
public interface ResultListener {
   void onResult(ContentLengthProbe result);
}
