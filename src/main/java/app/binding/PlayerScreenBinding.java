/*
 * Gathers typed, non-null references to a large set of views under one root ConstraintLayout, so
 * callers reach each view through a named final field. The single constructor receives every view
 * as an argument and stores each in the field of the same name. Nothing else runs: there is no
 * lookup, validation or listener wiring, so the object is only as correct as the arguments it was
 * built with.
 */
package app.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.lordedex.app.ui.widget.OutlineTextView;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.ChipGroup;

public final class PlayerScreenBinding {
    /**
     * One of two ProgressBar fields, with bufferSpinner. Because they share a type, passing them
     * to the constructor in each other's slot compiles without complaint.
     */
    @NonNull
    public final ProgressBar loadingSpinner;
    @NonNull
    public final ProgressBar bufferSpinner;
    @NonNull
    public final View shadowView;
    @NonNull
    public final View dividerView;
    @NonNull
    public final View loadingOverlay;
    @NonNull
    public final View scrimView;
    @NonNull
    public final View bannerView;
    /**
     * One of five ImageButton fields, with backButton, playButton, favoriteButton and
     * downloadButton; the constructor takes them at scattered positions, so check each slot when
     * editing a call.
     */
    @NonNull
    public final ImageButton shareButton;
    @NonNull
    public final View gradientView;
    @NonNull
    public final ImageButton playButton;
    @NonNull
    public final ImageButton favoriteButton;
    @NonNull
    public final ImageView posterImage;
    @NonNull
    public final LinearLayout actionRow;
    /**
     * Typed as an appcompat AppCompatButton rather than an ImageButton, so callers can set its
     * text directly.
     */
    @NonNull
    public final AppCompatButton watchButton;
    @NonNull
    public final ImageButton downloadButton;
    /**
     * One of three OutlineTextView fields, with qualityBadge and statusBadge. The constructor
     * assigns it last, although its argument sits in the middle of the list.
     */
    @NonNull
    public final OutlineTextView yearBadge;
    /**
     * A Material ChipGroup, so chips added or checked through it follow that library's single- or
     * multi-selection rules.
     */
    @NonNull
    public final ChipGroup genreChips;
    @NonNull
    public final ConstraintLayout infoPanel;
    @NonNull
    public final ConstraintLayout castPanel;
    @NonNull
    public final ConstraintLayout sourcesPanel;
    @NonNull
    public final HorizontalScrollView tagScroll;
    @NonNull
    public final FrameLayout playerFrame;
    @NonNull
    public final LinearLayout tagRow;
    @NonNull
    public final TextView directorText;
    @NonNull
    public final TextView ratingText;
    @NonNull
    public final TextView titleText;
    @NonNull
    public final ImageButton backButton;
    @NonNull
    public final TextView countryText;
    @NonNull
    public final TextView languageText;
    /**
     * Five divider fields (leftDivider, rightDivider, topDivider, bottomDivider, navDivider) are
     * plain View references and are passed consecutively, so any View subclass fits and a swap
     * goes unnoticed.
     */
    @NonNull
    public final View leftDivider;
    @NonNull
    public final OutlineTextView qualityBadge;
    @NonNull
    public final View navDivider;
    @NonNull
    public final View bottomDivider;
    /**
     * Typed as the Media3 PlayerView, so callers can hand it a player without casting.
     */
    @NonNull
    public final PlayerView playerView;
    @NonNull
    public final TextView studioText;
    @NonNull
    public final FrameLayout videoContainer;
    @NonNull
    public final View headerDivider;
    @NonNull
    public final TextView genreText;
    @NonNull
    public final LinearLayout ratingRow;
    @NonNull
    public final OutlineTextView statusBadge;
    @NonNull
    public final ConstraintLayout detailsPanel;
    /**
     * A NestedScrollView from androidx core, which takes part in nested scrolling with its
     * children.
     */
    @NonNull
    public final NestedScrollView contentScroll;
    @NonNull
    public final TextView castText;
    @NonNull
    public final MaterialCardView summaryCard;
    @NonNull
    public final RecyclerView episodeList;
    @NonNull
    public final TextView synopsisText;
    @NonNull
    public final View errorView;
    @NonNull
    public final ConstraintLayout episodePanel;
    /**
     * The root passed to the constructor is kept, giving callers the whole view tree from this one
     * object.
     */
    @NonNull
    public final ConstraintLayout rootLayout;
    @NonNull
    public final TextView releaseText;
    @NonNull
    public final View topDivider;
    @NonNull
    public final FrameLayout errorContainer;
    @NonNull
    public final View rightDivider;
    @NonNull
    public final TextView durationText;
    @NonNull
    public final FrameLayout posterContainer;
    @NonNull
    public final View actionDivider;

    public PlayerScreenBinding(@NonNull ConstraintLayout rootLayout, @NonNull View shadowView,
            @NonNull View dividerView, @NonNull View scrimView, @NonNull ImageButton backButton,
            @NonNull View bannerView, @NonNull ImageButton shareButton, @NonNull FrameLayout videoContainer,
            @NonNull View gradientView, @NonNull ImageButton playButton, @NonNull ImageButton favoriteButton,
            @NonNull TextView titleText, @NonNull FrameLayout posterContainer, @NonNull LinearLayout actionRow,
            @NonNull View actionDivider, @NonNull AppCompatButton watchButton, @NonNull ImageButton downloadButton,
            @NonNull ChipGroup genreChips, @NonNull ConstraintLayout infoPanel,
            @NonNull ConstraintLayout castPanel, @NonNull ConstraintLayout sourcesPanel,
            @NonNull FrameLayout playerFrame, @NonNull View loadingOverlay, @NonNull ImageView posterImage,
            @NonNull LinearLayout tagRow, @NonNull HorizontalScrollView tagScroll,
            @NonNull MaterialCardView summaryCard, @NonNull ConstraintLayout detailsPanel,
            @NonNull LinearLayout ratingRow, @NonNull NestedScrollView contentScroll,
            @NonNull View headerDivider, @NonNull FrameLayout errorContainer,
            @NonNull ProgressBar loadingSpinner, @NonNull View errorView, @NonNull PlayerView playerView,
            @NonNull ProgressBar bufferSpinner, @NonNull ConstraintLayout episodePanel,
            @NonNull RecyclerView episodeList, @NonNull TextView synopsisText,
            @NonNull OutlineTextView yearBadge, @NonNull View navDivider, @NonNull View topDivider,
            @NonNull View bottomDivider, @NonNull View leftDivider, @NonNull View rightDivider,
            @NonNull TextView durationText, @NonNull TextView ratingText, @NonNull TextView castText,
            @NonNull TextView directorText, @NonNull TextView studioText, @NonNull TextView languageText,
            @NonNull OutlineTextView qualityBadge, @NonNull OutlineTextView statusBadge,
            @NonNull TextView genreText, @NonNull TextView releaseText, @NonNull TextView countryText) {
        // Each line writes a distinct final field once, so the order of these assignments has no
        // effect. A new final field needs its own line here or the class won't compile.
        this.shadowView = shadowView;
        this.dividerView = dividerView;
        this.loadingOverlay = loadingOverlay;
        this.scrimView = scrimView;
        this.bannerView = bannerView;
        this.shareButton = shareButton;
        this.gradientView = gradientView;
        this.playButton = playButton;
        this.favoriteButton = favoriteButton;
        this.posterImage = posterImage;
        this.actionRow = actionRow;
        this.watchButton = watchButton;
        this.downloadButton = downloadButton;
        this.genreChips = genreChips;
        this.infoPanel = infoPanel;
        this.castPanel = castPanel;
        this.sourcesPanel = sourcesPanel;
        this.tagScroll = tagScroll;
        this.playerFrame = playerFrame;
        this.tagRow = tagRow;
        this.directorText = directorText;
        this.ratingText = ratingText;
        this.titleText = titleText;
        this.backButton = backButton;
        this.countryText = countryText;
        this.languageText = languageText;
        this.leftDivider = leftDivider;
        this.qualityBadge = qualityBadge;
        this.navDivider = navDivider;
        this.bottomDivider = bottomDivider;
        this.playerView = playerView;
        this.studioText = studioText;
        this.videoContainer = videoContainer;
        this.headerDivider = headerDivider;
        this.genreText = genreText;
        this.ratingRow = ratingRow;
        this.statusBadge = statusBadge;
        this.detailsPanel = detailsPanel;
        this.contentScroll = contentScroll;
        this.castText = castText;
        this.summaryCard = summaryCard;
        this.episodeList = episodeList;
        this.synopsisText = synopsisText;
        this.errorView = errorView;
        this.episodePanel = episodePanel;
        this.rootLayout = rootLayout;
        this.releaseText = releaseText;
        this.topDivider = topDivider;
        this.errorContainer = errorContainer;
        this.rightDivider = rightDivider;
        this.durationText = durationText;
        this.posterContainer = posterContainer;
        this.actionDivider = actionDivider;
        this.loadingSpinner = loadingSpinner;
        this.bufferSpinner = bufferSpinner;
        this.yearBadge = yearBadge;
    }

}
