/*
 * Finds no views itself: whoever creates it passes all nineteen in constructor order, and each
 * field then keeps that reference for the binding's life, since none can be reassigned.
 */
package app.binding;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.card.MaterialCardView;

/**
 * Holds the child views of the TV download summary row (item_download_header_tv). Every field is
 * final, non-null and assigned once in the constructor.
 */
public final class DownloadHeaderBinding {
    @NonNull
    public final LinearLayout root;
    @NonNull
    public final TextView btnBackToSeries;
    @NonNull
    public final MaterialCardView cardHeaderPoster;
    @NonNull
    public final MaterialCardView cardStoragePanel;
    @NonNull
    public final ImageView ivHeaderPoster;
    /**
     * Typed as a LinearLayout, not a button class, so code reaching the pause control gets only
     * layout and View methods; the same holds for layoutBtnResumeAll.
     */
    @NonNull
    public final LinearLayout layoutBtnPauseAll;
    @NonNull
    public final LinearLayout layoutBtnResumeAll;
    @NonNull
    public final LinearLayout layoutControls;
    @NonNull
    public final LinearLayout layoutStatBadges;
    /**
     * A plain ProgressBar: its range comes from the layout or from whoever sets its max, not from
     * this class.
     */
    @NonNull
    public final ProgressBar pbStorage;
    @NonNull
    public final TextView tvCollectionBadge;
    @NonNull
    public final TextView tvDeleteSelected;
    @NonNull
    public final TextView tvEditMode;
    @NonNull
    public final TextView tvHeaderSubtitle;
    @NonNull
    public final TextView tvHeaderTitle;
    @NonNull
    public final TextView tvReadyBadge;
    @NonNull
    public final TextView tvSelectAll;
    @NonNull
    public final TextView tvStorageInfo;
    @NonNull
    public final TextView tvStoragePercentage;

    /**
     * Ten parameters are TextViews and five are LinearLayouts, so swapped arguments still compile;
     * for example, passing tvHeaderTitle and tvHeaderSubtitle in each other's places puts the
     * title in the subtitle view.
     */
    public DownloadHeaderBinding(@NonNull LinearLayout root, @NonNull TextView btnBackToSeries,
            @NonNull MaterialCardView cardHeaderPoster, @NonNull MaterialCardView cardStoragePanel,
            @NonNull ImageView ivHeaderPoster, @NonNull LinearLayout layoutBtnPauseAll,
            @NonNull LinearLayout layoutBtnResumeAll, @NonNull LinearLayout layoutControls,
            @NonNull LinearLayout layoutStatBadges, @NonNull ProgressBar pbStorage,
            @NonNull TextView tvCollectionBadge, @NonNull TextView tvDeleteSelected,
            @NonNull TextView tvEditMode, @NonNull TextView tvHeaderSubtitle,
            @NonNull TextView tvHeaderTitle, @NonNull TextView tvReadyBadge,
            @NonNull TextView tvSelectAll, @NonNull TextView tvStorageInfo,
            @NonNull TextView tvStoragePercentage) {
        // The @NonNull marks are not enforced at run time; a null argument is stored and only
        // fails when a caller uses that field.
        this.root = root;
        this.btnBackToSeries = btnBackToSeries;
        this.cardHeaderPoster = cardHeaderPoster;
        this.cardStoragePanel = cardStoragePanel;
        this.ivHeaderPoster = ivHeaderPoster;
        this.layoutBtnPauseAll = layoutBtnPauseAll;
        this.layoutBtnResumeAll = layoutBtnResumeAll;
        this.layoutControls = layoutControls;
        this.layoutStatBadges = layoutStatBadges;
        this.pbStorage = pbStorage;
        this.tvCollectionBadge = tvCollectionBadge;
        this.tvDeleteSelected = tvDeleteSelected;
        this.tvEditMode = tvEditMode;
        this.tvHeaderSubtitle = tvHeaderSubtitle;
        this.tvHeaderTitle = tvHeaderTitle;
        this.tvReadyBadge = tvReadyBadge;
        this.tvSelectAll = tvSelectAll;
        this.tvStorageInfo = tvStorageInfo;
        this.tvStoragePercentage = tvStoragePercentage;
    }
}
