package app.player.ui;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class TextViewHolder extends RecyclerView.ViewHolder {
    public final TextView binding;
    public final EpisodeAdapter adapter;

    public TextViewHolder(EpisodeAdapter episodeAdapter, TextView itemEpisodeBinding) {
        // The item layout's root is the TextView itself, and it becomes this holder's item view.
        super(itemEpisodeBinding);
        this.adapter = episodeAdapter;
        this.binding = itemEpisodeBinding;
    }
}
