/*
 * Continuation object for PlayerActivity.prepareDownload: on resume it saves the result, sets the
 * sign bit of label and calls prepareDownload again with itself as the continuation. This class
 * never writes the stream field.
 */
package app.player.ui;

import com.lordedex.app.data.model.UnifiedStream;
import com.lordedex.app.ui.player.PlayerActivity;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StreamContinuation extends ContinuationImpl {
    public final PlayerActivity activity;
    public int label;
    public Object result;
    public UnifiedStream stream;

    public StreamContinuation(PlayerActivity playerActivity, ContinuationImpl continuation) {
        super(continuation);
        this.activity = playerActivity;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // OR-ing in the bit leaves the lower bits of label unchanged.
        this.label |= Integer.MIN_VALUE;
        return PlayerActivity.prepareDownload(this.activity, this);
    }
}
