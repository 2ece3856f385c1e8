package app.player.ui;

import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class AudioTrackSelectListener implements Function1 {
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
    public final Object invoke(Object obj) {
        int kind = this.kind;
        int index = (Integer) obj;
        switch (kind) {
            case 0: {
                // tracks and labels are parallel lists. The same index picks the Pair of group and
                // track index, and its label.
                Pair entry = (Pair) ((List) this.tracks).get(index);
                s1.n1_2 trackGroup = (s1.n1_2) entry.getFirst();
                // The Pair's second must be a Number. intValue narrows it to an int.
                int trackIndex = ((Number) entry.getSecond()).intValue();
                PlayerTrackDialogs dialogs = this.handler;
                dialogs.trackController.selectAudioTrack(trackGroup, trackIndex);
                // The activity serves as toast context. Both kinds behave alike.
                Toast.makeText(dialogs.activity, "Audio track diubah ke: " + (String) this.labels.get(index), Toast.LENGTH_SHORT).show();
                break;
            }
            default: {
                Pair entry = (Pair) ((List) this.tracks).get(index);
                s1.n1_2 trackGroup = (s1.n1_2) entry.getFirst();
                int trackIndex = ((Number) entry.getSecond()).intValue();
                PlayerTrackDialogs dialogs = this.handler;
                dialogs.trackController.selectAudioTrack(trackGroup, trackIndex);
                Toast.makeText(dialogs.activity, "Audio track diubah ke: " + (String) this.labels.get(index), Toast.LENGTH_SHORT).show();
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
