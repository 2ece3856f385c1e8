/*
 * Deferred action that calls PlayerActivity.playEpisode with a stored episode, a start position in
 * milliseconds and a play flag, all fixed when the action is built.
 */
package app.player.ui;

import com.lordedex.app.data.model.UnifiedEpisode;
import com.lordedex.app.ui.player.PlayerActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SeekPlayAction implements Function0 {
    public final long posMs;
    public final UnifiedEpisode targetEpisode;
    public final boolean wasPlaying;
    public final PlayerActivity activity;

    public SeekPlayAction(PlayerActivity playerActivity, UnifiedEpisode unifiedEpisode, long j, boolean z) {
        this.activity = playerActivity;
        this.targetEpisode = unifiedEpisode;
        // posMs and wasPlaying are captured at construction, so running the action later uses
        // those values, not the player's current state.
        this.posMs = j;
        this.wasPlaying = z;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int index = PlayerActivity.DEFAULT_INDEX;
        this.activity.playEpisode(this.targetEpisode, this.posMs, this.wasPlaying);
        return Unit.INSTANCE;
    }
}
