package app.player.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class TrackSelectAction implements Function0 {
    public final int kind;
    public final SubtitleTrackOption request;
    public final PlayerTrackDialogs handler;

    public TrackSelectAction(SubtitleTrackOption subtitleTrackOption, PlayerTrackDialogs playerTrackDialogs, int i) {
        this.kind = i;
        this.request = subtitleTrackOption;
        this.handler = playerTrackDialogs;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                // Both kinds are identical. Non-external options select by group and index
                // directly. External ones try several lookups in order.
                SubtitleTrackOption option = this.request;
                boolean isExternal = option.isExternal;
                int trackIndex = option.trackIndex;
                s1.n1_2 trackGroup = option.trackGroup;
                String label = option.label;
                PlayerTrackDialogs dialogs = this.handler;
                if (isExternal) {
                    // An external option that has a group is selected like an embedded one.
                    if (trackGroup != null) {
                        dialogs.trackController.selectSubtitleTrack(trackGroup, trackIndex);
                        dialogs.onSubtitleSelected.invoke(label);
                    } else {
                        Number externalIndex = option.externalIndex;
                        // The numeric id is tried next. On success it notifies and returns, so the
                        // fallbacks below never run.
                        if (externalIndex != null) {
                            int intValue = externalIndex.intValue();
                            if (dialogs.trackController.selectSubtitleById(intValue)) {
                                dialogs.onSubtitleSelected.invoke(label);
                                return Unit.INSTANCE;
                            }
                        }
                        // Then label, then language, both using the label string. The || stops at
                        // the first match.
                        if (dialogs.trackController.selectSubtitleByLabel(label) || dialogs.trackController.selectSubtitleByLanguage(label)) {
                            // When every lookup fails, no notification is sent.
                            dialogs.onSubtitleSelected.invoke(label);
                        }
                    }
                } else {
                    // trackGroup may be null here. It is passed through unchecked.
                    dialogs.trackController.selectSubtitleTrack(trackGroup, trackIndex);
                    dialogs.onSubtitleSelected.invoke(label);
                }
                return Unit.INSTANCE;
            }
            default: {
                SubtitleTrackOption option = this.request;
                boolean isExternal = option.isExternal;
                int trackIndex = option.trackIndex;
                s1.n1_2 trackGroup = option.trackGroup;
                String label = option.label;
                PlayerTrackDialogs dialogs = this.handler;
                if (isExternal) {
                    if (trackGroup != null) {
                        dialogs.trackController.selectSubtitleTrack(trackGroup, trackIndex);
                        dialogs.onSubtitleSelected.invoke(label);
                    } else {
                        Number externalIndex = option.externalIndex;
                        if (externalIndex != null) {
                            int intValue = externalIndex.intValue();
                            if (dialogs.trackController.selectSubtitleById(intValue)) {
                                dialogs.onSubtitleSelected.invoke(label);
                                return Unit.INSTANCE;
                            }
                        }
                        if (dialogs.trackController.selectSubtitleByLabel(label) || dialogs.trackController.selectSubtitleByLanguage(label)) {
                            dialogs.onSubtitleSelected.invoke(label);
                        }
                    }
                } else {
                    dialogs.trackController.selectSubtitleTrack(trackGroup, trackIndex);
                    dialogs.onSubtitleSelected.invoke(label);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
