package app.player.ui;

import com.lordedex.app.data.model.UnifiedEpisode;
import com.lordedex.app.ui.player.PlayerActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class PlayerAction implements Function0 {
    public final int kind;
    public final Object target;
    public final Object argument;

    public PlayerAction(Object obj, int i, Object obj2) {
        this.kind = i;
        this.target = obj;
        this.argument = obj2;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Kind 0 plays the episode argument from the start and returns Unit.
        // Any other kind returns whatever the target function gives for the string argument.
        switch (this.kind) {
            case 0:
                ((PlayerActivity) this.target).playEpisode((UnifiedEpisode) this.argument, 0L, true);
                return Unit.INSTANCE;
            default:
                return ((Function1) this.target).invoke((String) this.argument);
        }
    }
}
