/*
 * Action that reports the opposite latency mode to a callback, working from the mode captured when
 * the action was built.
 */
package app.player.ui;

import app.player2.LatencyMode;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class LiveEdgeToggle implements Function0 {
    public final LatencyMode currentMode;
    public final PlayerCallback onLatencyModeChanged;
    public final PlayerTrackDialogs dialogs;

    public LiveEdgeToggle(PlayerCallback playerCallback, PlayerTrackDialogs playerTrackDialogs, LatencyMode latencyMode) {
        this.onLatencyModeChanged = playerCallback;
        this.dialogs = playerTrackDialogs;
        this.currentMode = latencyMode;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        LatencyMode liveEdge = LatencyMode.LIVE_EDGE;
        // LIVE_EDGE becomes STABLE, and any other mode, STABLE included, becomes LIVE_EDGE. The
        // captured mode is final, so calling the action twice reports the same result both times.
        LatencyMode nextMode = this.currentMode == liveEdge ? LatencyMode.STABLE : liveEdge;
        this.onLatencyModeChanged.invoke(nextMode);
        return Unit.INSTANCE;
    }
}
