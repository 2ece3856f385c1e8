/*
 * Holds optional references to the parts of one card-style item. The fields are typed broadly
 * (View, ViewGroup, TextView), so three constructors can accept different concrete widget types
 * for the same slots. Each constructor copies its arguments straight into the same nine fields,
 * and any of them may be null, so readers must check a field before use.
 */
package app.binding;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.card.MaterialCardView;

public final class CardItemBinding {
    @Nullable
    public final ViewGroup thumbnailBox;
    @Nullable
    public final ViewGroup infoBox;
    @Nullable
    public final View posterView;
    @Nullable
    public final View badgeView;
    @Nullable
    public final TextView titleText;
    @Nullable
    public final TextView subtitleText;
    @Nullable
    public final View progressView;
    @Nullable
    public final View headerBar;
    @Nullable
    public final View menuButton;

    /**
     * Takes infoBox as a CardView and headerBar as a TextView. headerBar is stored in a View
     * field, so code reading it needs a cast before calling TextView methods.
     */
    public CardItemBinding(@Nullable ConstraintLayout thumbnailBox, @Nullable CardView infoBox,
            @Nullable ImageView posterView, @Nullable ImageView badgeView, @Nullable TextView titleText,
            @Nullable TextView subtitleText, @Nullable TextView progressView,
            @Nullable TextView headerBar, @Nullable View menuButton) {
        this.thumbnailBox = thumbnailBox;
        this.infoBox = infoBox;
        this.posterView = posterView;
        this.badgeView = badgeView;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.progressView = progressView;
        this.headerBar = headerBar;
        this.menuButton = menuButton;
    }

    /**
     * Differs from the first constructor in taking infoBox as a MaterialCardView and headerBar,
     * fifth in the list, as a LinearLayout. If every argument is an untyped null, none of the
     * three constructors is most specific, so such a call only compiles with casts.
     */
    public CardItemBinding(@Nullable ConstraintLayout thumbnailBox,
            @Nullable MaterialCardView infoBox, @Nullable ImageView posterView,
            @Nullable ImageView badgeView, @Nullable LinearLayout headerBar,
            @Nullable TextView titleText, @Nullable TextView subtitleText,
            @Nullable TextView progressView, @Nullable View menuButton) {
        this.thumbnailBox = thumbnailBox;
        this.infoBox = infoBox;
        this.posterView = posterView;
        this.badgeView = badgeView;
        this.headerBar = headerBar;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.progressView = progressView;
        this.menuButton = menuButton;
    }

    /**
     * Starts with headerBar and accepts broader types for posterView, badgeView and progressView.
     * A ViewGroup can fill the posterView slot here, but not through the other two constructors,
     * which require an ImageView.
     */
    public CardItemBinding(@Nullable LinearLayout headerBar,
            @Nullable ViewGroup thumbnailBox, @Nullable LinearLayout infoBox,
            @Nullable ViewGroup posterView, @Nullable View badgeView,
            @Nullable View progressView, @Nullable View menuButton, @Nullable TextView titleText,
            @Nullable TextView subtitleText) {
        this.headerBar = headerBar;
        this.thumbnailBox = thumbnailBox;
        this.infoBox = infoBox;
        this.posterView = posterView;
        this.badgeView = badgeView;
        this.progressView = progressView;
        this.menuButton = menuButton;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
    }

}
