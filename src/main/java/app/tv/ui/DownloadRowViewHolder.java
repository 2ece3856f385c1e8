/*
 * Holds a download row's binding and launches the player for a downloaded item. It packs the book
 * id, source, title, optional episode id and chapter number into the intent.
 */
package app.tv.ui;

import android.content.Intent;

import com.lordedex.app.data.repository.DownloadItem;
import com.lordedex.app.ui.player.PlayerActivity;
import com.google.android.material.card.MaterialCardView;

import androidx.recyclerview.widget.RecyclerView;

import viewbinding.DownloadItemBinding;

public final class DownloadRowViewHolder extends RecyclerView.ViewHolder {
    public final DownloadListAdapter presenter;
    public final DownloadItemBinding binding;

    public DownloadRowViewHolder(DownloadListAdapter presenter, DownloadItemBinding binding) {
        super((MaterialCardView) binding.root);
        this.presenter = presenter;
        this.binding = binding;
    }

    public final void openPlayer(DownloadItem item) {
        // Both the intent and the launch use the card's own context, so no separate context has to
        // be passed in.
        Intent intent = new Intent(((MaterialCardView) binding.root).getContext(), PlayerActivity.class);
        intent.putExtra("extra_book_id", item.getBookId());
        intent.putExtra("extra_source", item.getSource());
        intent.putExtra("extra_video_title", item.getTitle());
        String episodeId = item.getEpisodeId();
        // A null episode id is left out of the intent, so the player finds the extra absent rather
        // than null.
        if (episodeId != null) {
            intent.putExtra("extra_episode_id", episodeId);
        }
        // The chapter number is sent under the start-episode key.
        intent.putExtra("extra_start_episode", item.getChapterNum());
        ((MaterialCardView) binding.root).getContext().startActivity(intent);
    }
}
