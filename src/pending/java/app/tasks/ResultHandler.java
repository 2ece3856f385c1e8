package app.tasks;

import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

public final class ResultHandler extends w7.d_2 {

    public ResultHandler(Looper looper, int i) {
        super(looper, i);
    }

    @Override
    public final void handleMessage(Message message) {
        int what = message.what;
        if (what != 1) {
            // Code 2 completes the pending result with Status.v.
            if (what == 2) {
                ((BasePendingResult) message.obj).a0(Status.v);
                return;
            } else {
                // Unknown codes are logged with a fresh Exception for a stack trace, never thrown.
                Log.wtf("BasePendingResult", a0.d_2.m(what, "Don't know how to handle message: "), new Exception());
                return;
            }
        }
        Pair pair = (Pair) message.obj;
        if (pair.first != null) {
            throw new ClassCastException();
        }
        g7.k_2 result = (g7.k_2) pair.second;
        try {
            throw null;
        } catch (RuntimeException e) {
            ThreadLocalDefault threadLocalDefault = BasePendingResult.k;
            throw e;
        }
    }

}
