/*
 * Continuation holding the suspended state of PlayerActivity.fetchVideoSource: two strings, an
 * episode, a flag, the last result and the resume label. On resume it stores the result, marks the
 * label and re-enters fetchVideoSource through its static form, passing the activity and itself.
 */
package app.player.ui;

import com.lordedex.app.data.model.UnifiedEpisode;
import com.lordedex.app.ui.player.PlayerActivity;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StaticLoadContinuation extends ContinuationImpl {
    public String L$0;
    public String L$1;
    public UnifiedEpisode L$2;
    public boolean Z$0;
    public Object result;
    public int label;
    public final PlayerActivity this$0;

    public StaticLoadContinuation(PlayerActivity playerActivity, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = playerActivity;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Flag the continuation as resumed before re-entering the suspend function.
        this.label |= Integer.MIN_VALUE;
        return PlayerActivity.fetchVideoSource(this.this$0, null, null, false, this);
    }
}
