/*
 * RecyclerView holder that keeps an ItemEpisodeBinding and the EpisodeListAdapter it belongs to,
 * so binding code can reach both through the holder.
 */
package app.player.ui;

import androidx.recyclerview.widget.RecyclerView;

import com.lordedex.app.databinding.ItemEpisodeBinding;

public final class ViewHolder extends RecyclerView.ViewHolder {
    public final ItemEpisodeBinding binding;
    public final EpisodeListAdapter adapter;

    public ViewHolder(EpisodeListAdapter episodeListAdapter, ItemEpisodeBinding itemEpisodeListBinding) {
        // The binding's root becomes this holder's item view for the adapter.
        super(itemEpisodeListBinding.root);
        // Both fields are final and set once, for the life of the holder.
        this.adapter = episodeListAdapter;
        this.binding = itemEpisodeListBinding;
    }
}
