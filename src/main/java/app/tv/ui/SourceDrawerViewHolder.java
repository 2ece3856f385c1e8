/*
 * Wraps a download series item binding, uses its root card as the row view, and keeps the adapter
 * that created it.
 */
package app.tv.ui;

import com.google.android.material.card.MaterialCardView;

import androidx.recyclerview.widget.RecyclerView;
import app.binding.ItemDownloadSeriesBinding;

public final class SourceDrawerViewHolder extends RecyclerView.ViewHolder {
    public final DownloadSeriesAdapter presenter;
    public final ItemDownloadSeriesBinding binding;

    public SourceDrawerViewHolder(DownloadSeriesAdapter presenter, ItemDownloadSeriesBinding binding) {
        super((MaterialCardView) binding.root);
        this.presenter = presenter;
        this.binding = binding;
    }
}
