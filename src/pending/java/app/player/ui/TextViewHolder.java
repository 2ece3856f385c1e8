package app.player.ui;

import android.widget.TextView;

import app.scroll.n1_2;
import app.scroll.v0_2;

public final class TextViewHolder extends n1_2 {
    public final v0_2 binding;
    public final EpisodeAdapter adapter;

    public TextViewHolder(EpisodeAdapter episodeAdapter, v0_2 itemEpisodeBinding) {
        // The binding's p field must be a TextView. It becomes this holder's item view.
        super((TextView) itemEpisodeBinding.p);
        this.adapter = episodeAdapter;
        this.binding = itemEpisodeBinding;
    }
}
