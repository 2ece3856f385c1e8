/*
 * Plain holder for one banner's views, with no inflate method or getRoot; whoever inflates
 * item_banner looks up the five children and passes them in with the root.
 */
package banner;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Holds the child views of one home banner (item_banner). Every field is final, non-null and
 * assigned once in the constructor.
 */
public final class BannerBinding {
    @NonNull
    public final ConstraintLayout root;
    @NonNull
    public final ImageView imgBanner;
    @NonNull
    public final ImageView imgBannerBg;
    @NonNull
    public final TextView tvBannerDesc;
    @NonNull
    public final TextView tvBannerKicker;
    @NonNull
    public final TextView tvBannerTitle;

    /**
     * imgBanner and imgBannerBg share a type, as do the three text views, so swapped arguments
     * still compile and the mistake only shows on screen.
     */
    public BannerBinding(@NonNull ConstraintLayout root, @NonNull ImageView imgBanner,
            @NonNull ImageView imgBannerBg, @NonNull TextView tvBannerDesc,
            @NonNull TextView tvBannerKicker, @NonNull TextView tvBannerTitle) {
        this.root = root;
        this.imgBanner = imgBanner;
        this.imgBannerBg = imgBannerBg;
        this.tvBannerDesc = tvBannerDesc;
        this.tvBannerKicker = tvBannerKicker;
        this.tvBannerTitle = tvBannerTitle;
    }
}
