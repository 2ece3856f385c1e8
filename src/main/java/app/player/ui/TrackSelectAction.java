/*
 * Applies a chosen subtitle option to the player through PlayerTrackDialogs and reports the
 * option's persisted label to the selection callback. Embedded tracks, and side-loaded tracks that
 * carry a media3 group, are selected by group and track index. Side-loaded tracks without a group
 * are tried by side-loaded index, then by label, then by label with a fallback, and the first
 * success stops the search. Every kind runs the same steps.
 */
package app.player.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class TrackSelectAction implements Function0<Unit> {
    public final int kind;
    public final SubtitleTrackOption request;
    public final PlayerTrackDialogs handler;

    public TrackSelectAction(SubtitleTrackOption subtitleTrackOption, PlayerTrackDialogs playerTrackDialogs, int i) {
        this.kind = i;
        this.request = subtitleTrackOption;
        this.handler = playerTrackDialogs;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Unit invoke() {
        switch (this.kind) {
            case 0: {
                SubtitleTrackOption option = this.request;
                boolean isExternal = option.isSideLoaded();
                int trackIndex = option.getTrackIndex();
                androidx.media3.common.TrackGroup trackGroup = option.getGroup();
                // The same persisted label is used for both label searches and for every callback
                // call.
                String label = option.getPersistedLabel();
                PlayerTrackDialogs dialogs = this.handler;
                if (isExternal) {
                    // A group is enough to select even a side-loaded track directly, so the index
                    // and label searches below are skipped.
                    if (trackGroup != null) {
                        dialogs.getPlayerManager().setSubtitleTrack(trackGroup, trackIndex);
                        dialogs.getOnSubtitleSelected().invoke(label);
                    } else {
                        Number externalIndex = option.getSideLoadedIndex();
                        // A null side-loaded index skips the index attempt and goes straight to
                        // the label searches.
                        if (externalIndex != null) {
                            int intValue = externalIndex.intValue();
                            // On success the method returns here, so the label searches never run
                            // and the callback fires just once.
                            if (dialogs.getPlayerManager().selectSubtitleByIndex(intValue)) {
                                dialogs.getOnSubtitleSelected().invoke(label);
                                return Unit.INSTANCE;
                            }
                        }
                        // The || short-circuits, so the fallback search runs only when the exact
                        // label search fails; if both fail, nothing is reported to the callback.
                        if (dialogs.getPlayerManager().selectSubtitleByLabel(label) || dialogs.getPlayerManager().selectSubtitleByLabelOrDefault(label)) {
                            dialogs.getOnSubtitleSelected().invoke(label);
                        }
                    }
                } else {
                    // Options that are not side-loaded always go through setSubtitleTrack and
                    // always report the label.
                    dialogs.getPlayerManager().setSubtitleTrack(trackGroup, trackIndex);
                    dialogs.getOnSubtitleSelected().invoke(label);
                }
                return Unit.INSTANCE;
            }
            default: {
                // Same steps as kind 0.
                SubtitleTrackOption option = this.request;
                boolean isExternal = option.isSideLoaded();
                int trackIndex = option.getTrackIndex();
                androidx.media3.common.TrackGroup trackGroup = option.getGroup();
                String label = option.getPersistedLabel();
                PlayerTrackDialogs dialogs = this.handler;
                if (isExternal) {
                    if (trackGroup != null) {
                        dialogs.getPlayerManager().setSubtitleTrack(trackGroup, trackIndex);
                        dialogs.getOnSubtitleSelected().invoke(label);
                    } else {
                        Number externalIndex = option.getSideLoadedIndex();
                        if (externalIndex != null) {
                            int intValue = externalIndex.intValue();
                            if (dialogs.getPlayerManager().selectSubtitleByIndex(intValue)) {
                                dialogs.getOnSubtitleSelected().invoke(label);
                                return Unit.INSTANCE;
                            }
                        }
                        if (dialogs.getPlayerManager().selectSubtitleByLabel(label) || dialogs.getPlayerManager().selectSubtitleByLabelOrDefault(label)) {
                            dialogs.getOnSubtitleSelected().invoke(label);
                        }
                    }
                } else {
                    dialogs.getPlayerManager().setSubtitleTrack(trackGroup, trackIndex);
                    dialogs.getOnSubtitleSelected().invoke(label);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
