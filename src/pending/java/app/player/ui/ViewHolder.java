package app.player.ui;

import android.view.View;

import app.scroll.n1_2;
import app.work2.i_2;

public final class ViewHolder extends n1_2 {
    public final i_2 binding;
    public final EpisodeListAdapter adapter;

    public ViewHolder(EpisodeListAdapter episodeListAdapter, i_2 itemEpisodeListBinding) {
        // The binding's p field becomes this holder's item view for the adapter.
        super((View) itemEpisodeListBinding.p);
        this.adapter = episodeListAdapter;
        this.binding = itemEpisodeListBinding;
    }
}
