/*
 * Main-looper handler for pending-result messages, dispatched on message.what. Code 1 delivers a
 * result to its callback, and code 2 is handled as commented below. Any other code is logged
 * through Log.wtf.
 */
package app.tasks;

import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import app.telemetry.MainThreadHandler;

public final class ResultHandler extends MainThreadHandler {

    public ResultHandler(Looper looper, int i) {
        super(looper, i);
    }

    @Override
    public final void handleMessage(Message message) {
        int what = message.what;
        if (what != 1) {
            // Code 2 completes the pending result with Status.RESULT_TIMEOUT.
            if (what == 2) {
                ((BasePendingResult) message.obj).forceFailureUnlessReady(Status.RESULT_TIMEOUT);
                return;
            } else {
                // The fresh Exception is attached so the log carries a stack trace of where the
                // unknown code was handled.
                Log.wtf("BasePendingResult", "Don't know how to handle message: " + what, new Exception());
                return;
            }
        }
        // For code 1, obj must be a Pair of callback and result; any other type throws
        // ClassCastException.
        Pair pair = (Pair) message.obj;
        ResultCallback callback = (ResultCallback) pair.first;
        Result result = (Result) pair.second;
        try {
            // A null callback drops the result without error.
            if (callback != null) {
                callback.onResult(result);
            }
        } catch (RuntimeException e) {
            throw e;
        }
    }

}
