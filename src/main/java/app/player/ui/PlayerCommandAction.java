/*
 * Runs subtitle and extra commands against a PlayerTrackDialogs handler, chosen by kind: turning
 * subtitles off, opening subtitle search, opening a subtitle file picker, or running the handler's
 * extra action.
 */
package app.player.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PlayerCommandAction implements Function0<Unit> {
    public final int kind;
    public final PlayerTrackDialogs handler;

    public PlayerCommandAction(PlayerTrackDialogs playerTrackDialogs, int i) {
        this.kind = i;
        this.handler = playerTrackDialogs;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Unit invoke() {
        switch (this.kind) {
            case 0: {
                PlayerTrackDialogs dialogs = this.handler;
                // Kinds 0 and 1 both clear the track with a null group and index -1, then report
                // null to the selection callback.
                dialogs.getPlayerManager().setSubtitleTrack(null, -1);
                dialogs.getOnSubtitleSelected().invoke(null);
                break;
            }
            case 1: {
                PlayerTrackDialogs dialogs = this.handler;
                dialogs.getPlayerManager().setSubtitleTrack(null, -1);
                dialogs.getOnSubtitleSelected().invoke(null);
                break;
            }
            case 2:
                this.handler.getActivity().openSubtitleSearch();
                break;
            case 3:
                this.handler.getActivity().openSubtitleFilePicker();
                break;
            case 4:
                // Kind 4 and every higher kind run the same extra action.
                this.handler.getOnExtraAction().invoke();
                break;
            case 5:
                this.handler.getOnExtraAction().invoke();
                break;
            default:
                this.handler.getOnExtraAction().invoke();
                break;
        }
        return Unit.INSTANCE;
    }
}
