/*
 * Continuation object for PlayerActivity.resolveStreamUrl: on resume it stores the result, sets
 * the sign bit of label and calls that method again with itself as the continuation.
 */
package app.player.ui;

import com.lordedex.app.ui.player.PlayerActivity;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ActivityContinuation extends ContinuationImpl {
    public final PlayerActivity activity;
    public int label;
    public Object result;

    public ActivityContinuation(PlayerActivity playerActivity, ContinuationImpl continuation) {
        super(continuation);
        this.activity = playerActivity;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // OR-ing in the sign bit leaves the lower bits of label unchanged.
        this.label |= Integer.MIN_VALUE;
        return PlayerActivity.resolveStreamUrl(this.activity, null, null, null, this);
    }
}
