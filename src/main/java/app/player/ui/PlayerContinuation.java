/*
 * Continuation object for PlayerActivity.resolveEpisodeSource: on resume it stores the result,
 * sets the sign bit of label and calls that method again with null and itself as the continuation.
 */
package app.player.ui;

import com.lordedex.app.ui.player.PlayerActivity;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class PlayerContinuation extends ContinuationImpl {
    public final PlayerActivity activity;
    public Integer I$0;
    public int label;
    public Object result;
    public String L$0;
    public Object L$1;

    public PlayerContinuation(PlayerActivity playerActivity, ContinuationImpl continuation) {
        super(continuation);
        this.activity = playerActivity;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // OR-ing in the bit leaves the lower bits of label as they were.
        this.label |= Integer.MIN_VALUE;
        int index = PlayerActivity.DEFAULT_INDEX;
        return this.activity.resolveEpisodeSource(null, this);
    }
}
