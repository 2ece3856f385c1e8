/*
 * Handles a choice from an audio track list. The integer index picks a pair of media3 TrackGroup
 * and track number from tracks, and the player manager switches to that track. A short toast then
 * shows the entry at the same index in labels. Because tracks and labels are read with one index,
 * they must line up entry for entry. Every kind runs the same steps.
 */
package app.player.ui;

import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class AudioTrackSelectListener implements Function1<Object, Unit> {
    public final int kind;
    public final Object tracks;
    public final PlayerTrackDialogs handler;
    public final ArrayList labels;

    public AudioTrackSelectListener(List list, PlayerTrackDialogs playerTrackDialogs, ArrayList arrayList, int i) {
        this.kind = i;
        this.tracks = list;
        this.handler = playerTrackDialogs;
        this.labels = arrayList;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Unit invoke(Object obj) {
        int kind = this.kind;
        int index = (Integer) obj;
        switch (kind) {
            case 0: {
                // tracks must be a List of Pair values whose first value is a TrackGroup and whose
                // second is a Number; any other shape fails the casts.
                Pair entry = (Pair) ((List) this.tracks).get(index);
                androidx.media3.common.TrackGroup trackGroup = (androidx.media3.common.TrackGroup) entry.getFirst();
                int trackIndex = ((Number) entry.getSecond()).intValue();
                PlayerTrackDialogs dialogs = this.handler;
                dialogs.getPlayerManager().setAudioTrack(trackGroup, trackIndex);
                // An index past the end of labels throws here, after the track has already been
                // switched.
                Toast.makeText(dialogs.getActivity(), "Audio track diubah ke: " + (String) this.labels.get(index), Toast.LENGTH_SHORT).show();
                break;
            }
            default: {
                Pair entry = (Pair) ((List) this.tracks).get(index);
                androidx.media3.common.TrackGroup trackGroup = (androidx.media3.common.TrackGroup) entry.getFirst();
                int trackIndex = ((Number) entry.getSecond()).intValue();
                PlayerTrackDialogs dialogs = this.handler;
                dialogs.getPlayerManager().setAudioTrack(trackGroup, trackIndex);
                Toast.makeText(dialogs.getActivity(), "Audio track diubah ke: " + (String) this.labels.get(index), Toast.LENGTH_SHORT).show();
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
