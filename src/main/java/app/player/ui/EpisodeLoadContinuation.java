/*
 * Continuation holding the suspended state of PlayerActivity.fetchDownloadSource: two strings, an
 * episode, a flag, the last result and the resume label. On resume, invokeSuspend stores the
 * incoming result, marks the label and calls fetchDownloadSource again with null arguments and
 * itself, so that function reads its state back from these fields.
 */
package app.player.ui;

import com.lordedex.app.data.model.UnifiedEpisode;
import com.lordedex.app.ui.player.PlayerActivity;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class EpisodeLoadContinuation extends ContinuationImpl {
    public String L$0;
    public String L$1;
    public UnifiedEpisode L$2;
    public boolean Z$0;
    public Object result;
    public int label;
    public final PlayerActivity this$0;

    public EpisodeLoadContinuation(PlayerActivity playerActivity, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = playerActivity;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Flag the continuation as resumed before re-entering the suspend function.
        this.label |= Integer.MIN_VALUE;
        int stateFlags = PlayerActivity.stateFlags;
        return this.this$0.fetchDownloadSource(null, null, false, this);
    }
}
