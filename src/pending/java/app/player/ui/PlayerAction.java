package app.player.ui;

import com.lordedex.app.data.model.UnifiedEpisode;
import com.lordedex.app.ui.player.PlayerActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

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
        // Kind 0 plays the episode argument through the default-argument helper and returns Unit.
        // Any other kind returns whatever b gives for the string argument.
        switch (this.kind) {
            case 0:
                PlayerActivity.playEpisode$default((PlayerActivity) this.target, (UnifiedEpisode) this.argument, 0L, 6);
                return Unit.INSTANCE;
            default:
                return ((xb.i_2) this.target).b((String) this.argument);
        }
    }
}
