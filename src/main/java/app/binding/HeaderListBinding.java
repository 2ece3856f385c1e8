/*
 * Holds non-null references to a poster ImageView, a LinearLayout, four TextViews and a
 * RecyclerView, copied from the constructor's arguments into public final fields for callers to
 * read.
 */
package app.binding;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

public final class HeaderListBinding {
    @NonNull
    public final LinearLayout buttonRow;
    @NonNull
    public final ImageView posterImage;
    @NonNull
    public final TextView ratingText;
    @NonNull
    public final TextView titleText;
    @NonNull
    public final TextView subtitleText;
    @NonNull
    public final TextView durationText;
    @NonNull
    public final RecyclerView episodeList;

    public HeaderListBinding(@NonNull CoordinatorLayout rootLayout, @NonNull ImageView posterImage,
            @NonNull LinearLayout buttonRow, @NonNull RecyclerView episodeList, @NonNull TextView titleText,
            @NonNull TextView subtitleText, @NonNull TextView ratingText, @NonNull TextView durationText) {
        this.buttonRow = buttonRow;
        this.posterImage = posterImage;
        this.episodeList = episodeList;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.ratingText = ratingText;
        this.durationText = durationText;
    }

}
