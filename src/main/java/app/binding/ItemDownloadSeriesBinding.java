/*
 * Groups the seven views of one download series row so an adapter can reach the checkbox, delete
 * icon, poster, title and episode count as fields. The caller supplies every view through the
 * constructor; the class does no lookup of its own.
 */
package app.binding;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.card.MaterialCardView;

/**
 * Holds the child views of one download series row (item_download_series). Every field is final,
 * non-null and assigned once in the constructor.
 */
public final class ItemDownloadSeriesBinding {
    @NonNull
    public final MaterialCardView root;
    @NonNull
    public final ImageView btnDeleteSeries;
    @NonNull
    public final CheckBox cbSelect;
    @NonNull
    public final LinearLayout contentLayout;
    @NonNull
    public final ImageView ivPoster;
    @NonNull
    public final TextView tvEpisodeCount;
    @NonNull
    public final TextView tvSeriesTitle;

    public ItemDownloadSeriesBinding(@NonNull MaterialCardView root, @NonNull ImageView btnDeleteSeries,
            @NonNull CheckBox cbSelect, @NonNull LinearLayout contentLayout, @NonNull ImageView ivPoster,
            @NonNull TextView tvEpisodeCount, @NonNull TextView tvSeriesTitle) {
        this.root = root;
        this.btnDeleteSeries = btnDeleteSeries;
        this.cbSelect = cbSelect;
        this.contentLayout = contentLayout;
        this.ivPoster = ivPoster;
        this.tvEpisodeCount = tvEpisodeCount;
        this.tvSeriesTitle = tvSeriesTitle;
    }
}
