package app.player.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PlayerCommandAction implements Function0 {
    public final int kind;
    public final PlayerTrackDialogs handler;

    public PlayerCommandAction(PlayerTrackDialogs playerTrackDialogs, int i) {
        this.kind = i;
        this.handler = playerTrackDialogs;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                PlayerTrackDialogs dialogs = this.handler;
                // Kinds 0 and 1 are identical. They select with no group and index -1, then notify
                // onSubtitleSelected with null.
                dialogs.trackController.selectSubtitleTrack(null, -1);
                dialogs.onSubtitleSelected.invoke(null);
                break;
            }
            case 1: {
                PlayerTrackDialogs dialogs = this.handler;
                dialogs.trackController.selectSubtitleTrack(null, -1);
                dialogs.onSubtitleSelected.invoke(null);
                break;
            }
            case 2:
                // Kinds 2 and 3 hand off to the activity's subtitle search and file picker.
                this.handler.activity.openSubtitleSearch();
                break;
            case 3:
                this.handler.activity.openSubtitleFilePicker();
                break;
            case 4:
                // Kinds 4 and 5, and any other value including negative ones, all run
                // onExtraAction.
                this.handler.onExtraAction.invoke();
                break;
            case 5:
                this.handler.onExtraAction.invoke();
                break;
            default:
                this.handler.onExtraAction.invoke();
                break;
        }
        return Unit.INSTANCE;
    }
}
