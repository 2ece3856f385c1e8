/*
 * A RecyclerView holder that keeps a banner binding together with the VideoAdapter that presents
 * it.
 */
package app.tv.ui;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import banner.BannerBinding;
import app.ui.favorite.VideoAdapter;

public final class ContentViewHolder extends RecyclerView.ViewHolder {
    public final VideoAdapter presenter;
    public final BannerBinding binding;

    public ContentViewHolder(VideoAdapter presenter, BannerBinding binding) {
        // The binding's root becomes itemView and is cast to ConstraintLayout, so any other root
        // type throws ClassCastException.
        super((ConstraintLayout) binding.root);
        this.presenter = presenter;
        this.binding = binding;
    }
}
