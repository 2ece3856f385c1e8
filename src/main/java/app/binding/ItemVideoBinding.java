/*
 * Holds the views of one video card, passed in by whoever inflates it, and exposes them under two
 * sets of names. The constructor stores the ten layout-based fields, then points thirteen alias
 * fields at nine of those same objects; imgThumbnail has no alias. Changing a view through an
 * alias changes what the original field shows, because both hold one object.
 */
package app.binding;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.card.MaterialCardView;

/**
 * Views of item_video, one video card of the home grid: the cover card with its image and the
 * badges over it (episode row, status, play count, watch progress), then title and source.
 */
public final class ItemVideoBinding {
    @NonNull
    public final ConstraintLayout rootLayout;
    @NonNull
    public final MaterialCardView cardThumbnail;
    @NonNull
    public final ImageView imgThumbnail;
    @NonNull
    public final LinearLayout layoutMetaRow;
    @NonNull
    public final TextView tvDuration;
    @NonNull
    public final TextView tvEpisodeMeta;
    @NonNull
    public final TextView tvProgress;
    @NonNull
    public final TextView tvSource;
    @NonNull
    public final TextView tvStatusMeta;
    @NonNull
    public final TextView tvTitle;

    // The same views under the names the card holder and its deferred layout pass use.
    @NonNull
    public final ConstraintLayout root;
    @NonNull
    public final MaterialCardView coverCard;
    @NonNull
    public final MaterialCardView card;
    @NonNull
    public final LinearLayout topBadgeRow;
    @NonNull
    public final TextView scoreBadge;
    @NonNull
    public final TextView scoreView;
    @NonNull
    public final TextView progressBadge;
    @NonNull
    public final TextView rowBadge;
    @NonNull
    public final TextView lowerBadge;
    @NonNull
    public final TextView statusView;
    @NonNull
    public final TextView label;
    @NonNull
    public final TextView titleText;
    @NonNull
    public final TextView sourceText;

    /**
     * Aliases are assigned from the parameters, not from fields, so their place among the
     * assignments does not affect the result.
     */
    public ItemVideoBinding(@NonNull ConstraintLayout rootLayout, @NonNull MaterialCardView cardThumbnail,
            @NonNull ImageView imgThumbnail, @NonNull LinearLayout layoutMetaRow, @NonNull TextView tvDuration,
            @NonNull TextView tvEpisodeMeta, @NonNull TextView tvProgress, @NonNull TextView tvSource,
            @NonNull TextView tvStatusMeta, @NonNull TextView tvTitle) {
        this.rootLayout = rootLayout;
        this.cardThumbnail = cardThumbnail;
        this.imgThumbnail = imgThumbnail;
        this.layoutMetaRow = layoutMetaRow;
        this.tvDuration = tvDuration;
        this.tvEpisodeMeta = tvEpisodeMeta;
        this.tvProgress = tvProgress;
        this.tvSource = tvSource;
        this.tvStatusMeta = tvStatusMeta;
        this.tvTitle = tvTitle;
        this.root = rootLayout;
        // coverCard and card are both cardThumbnail.
        this.coverCard = cardThumbnail;
        this.card = cardThumbnail;
        this.topBadgeRow = layoutMetaRow;
        // scoreBadge and scoreView are both the duration view, so text written through either
        // replaces the duration text.
        this.scoreBadge = tvDuration;
        this.scoreView = tvDuration;
        this.progressBadge = tvProgress;
        this.rowBadge = tvEpisodeMeta;
        // lowerBadge, statusView and label all share tvStatusMeta; for example, after
        // setText("Ended") through label, statusView.getText() returns "Ended".
        this.lowerBadge = tvStatusMeta;
        this.statusView = tvStatusMeta;
        this.label = tvStatusMeta;
        this.titleText = tvTitle;
        this.sourceText = tvSource;
    }
}
