package app.tv.ui;

import com.google.android.material.card.MaterialCardView;

import app.scroll.n1_2;
import seriesbinding.ItemDownloadSeriesBinding;

/**
 * Holder for one download series row. The binding's card becomes the item view passed to the base
 * holder.
 */
public final class SourceDrawerViewHolder extends n1_2 {
    public final DownloadSeriesAdapter presenter;
    public final ItemDownloadSeriesBinding binding;

    public SourceDrawerViewHolder(DownloadSeriesAdapter presenter, ItemDownloadSeriesBinding binding) {
        super((MaterialCardView) binding.card);
        this.presenter = presenter;
        this.binding = binding;
    }
}
