/*
 * Holds the sizes for a TV video card overlay as final primitives: 17 integer dp values and 4
 * float sp text sizes, covering padding, badges, the progress label, the title and the source
 * line. Its equals, hashCode and toString cover all 21 fields in constructor order, so two
 * profiles built from the same numbers compare equal. The getters expose the same values under a
 * second set of names. Callers convert dp to pixels themselves, as DeferredLayoutRunnable does by
 * multiplying by density.
 */
package app.tv.ui;

import util.Helpers;

public final class TvOverlayProfile {
    public final int rootPaddingDp;
    /**
     * DeferredLayoutRunnable doubles this margin, turns it into pixels and subtracts it from the
     * card width to get the status badge's width floor.
     */
    public final int badgeMarginDp;
    public final int badgeEndMarginDp;
    public final int badgePaddingHorizontalDp;
    public final int badgePaddingVerticalDp;
    public final int badgeSpacingDp;
    /**
     * Text sizes are floats in sp, and they are the only fields equals compares with
     * Float.compare.
     */
    public final float badgeTextSizeSp;
    public final int badgeMaxWidthDp;
    /**
     * Lower dp bound on the status badge width; the card width minus twice the badge margin wins
     * when it is larger.
     */
    public final int statusMaxWidthDp;
    /**
     * Lower dp bound on the score badge width; 58% of the card width wins when it is larger.
     */
    public final int scoreMaxWidthDp;
    public final int progressMarginDp;
    public final int progressPaddingHorizontalDp;
    public final int progressPaddingVerticalDp;
    public final float progressTextSizeSp;
    public final int progressMaxWidthDp;
    public final int titleTopMarginDp;
    public final int titleHorizontalMarginDp;
    public final float titleTextSizeSp;
    public final int titleLineSpacingExtraDp;
    public final int sourceTopMarginDp;
    public final float sourceTextSizeSp;

    /**
     * Takes all 21 values by position, so two swapped ints still compile. The same order drives
     * equals, hashCode and toString.
     */
    public TvOverlayProfile(int rootPaddingDp, int badgeMarginDp, int badgeEndMarginDp, int badgePaddingHorizontalDp, int badgePaddingVerticalDp, int badgeSpacingDp, float badgeTextSizeSp, int badgeMaxWidthDp, int statusMaxWidthDp, int scoreMaxWidthDp, int progressMarginDp, int progressPaddingHorizontalDp, int progressPaddingVerticalDp, float progressTextSizeSp, int progressMaxWidthDp, int titleTopMarginDp, int titleHorizontalMarginDp, float titleTextSizeSp, int titleLineSpacingExtraDp, int sourceTopMarginDp, float sourceTextSizeSp) {
        this.rootPaddingDp = rootPaddingDp;
        this.badgeMarginDp = badgeMarginDp;
        this.badgeEndMarginDp = badgeEndMarginDp;
        this.badgePaddingHorizontalDp = badgePaddingHorizontalDp;
        this.badgePaddingVerticalDp = badgePaddingVerticalDp;
        this.badgeSpacingDp = badgeSpacingDp;
        this.badgeTextSizeSp = badgeTextSizeSp;
        this.badgeMaxWidthDp = badgeMaxWidthDp;
        this.statusMaxWidthDp = statusMaxWidthDp;
        this.scoreMaxWidthDp = scoreMaxWidthDp;
        this.progressMarginDp = progressMarginDp;
        this.progressPaddingHorizontalDp = progressPaddingHorizontalDp;
        this.progressPaddingVerticalDp = progressPaddingVerticalDp;
        this.progressTextSizeSp = progressTextSizeSp;
        this.progressMaxWidthDp = progressMaxWidthDp;
        this.titleTopMarginDp = titleTopMarginDp;
        this.titleHorizontalMarginDp = titleHorizontalMarginDp;
        this.titleTextSizeSp = titleTextSizeSp;
        this.titleLineSpacingExtraDp = titleLineSpacingExtraDp;
        this.sourceTopMarginDp = sourceTopMarginDp;
        this.sourceTextSizeSp = sourceTextSizeSp;
    }

    /**
     * Two profiles are equal only when every field matches. The same reference is true at once,
     * and null or another type gives false.
     */
    public final boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof TvOverlayProfile)) {
                return false;
            }
            TvOverlayProfile tvOverlayProfile = (TvOverlayProfile) other;
            // Float.compare counts NaN as equal to NaN and 0.0f as different from -0.0f, unlike
            // ==.
            if (!(this.rootPaddingDp == tvOverlayProfile.rootPaddingDp && this.badgeMarginDp == tvOverlayProfile.badgeMarginDp && this.badgeEndMarginDp == tvOverlayProfile.badgeEndMarginDp && this.badgePaddingHorizontalDp == tvOverlayProfile.badgePaddingHorizontalDp && this.badgePaddingVerticalDp == tvOverlayProfile.badgePaddingVerticalDp && this.badgeSpacingDp == tvOverlayProfile.badgeSpacingDp && Float.compare(this.badgeTextSizeSp, tvOverlayProfile.badgeTextSizeSp) == 0 && this.badgeMaxWidthDp == tvOverlayProfile.badgeMaxWidthDp && this.statusMaxWidthDp == tvOverlayProfile.statusMaxWidthDp && this.scoreMaxWidthDp == tvOverlayProfile.scoreMaxWidthDp && this.progressMarginDp == tvOverlayProfile.progressMarginDp && this.progressPaddingHorizontalDp == tvOverlayProfile.progressPaddingHorizontalDp && this.progressPaddingVerticalDp == tvOverlayProfile.progressPaddingVerticalDp && Float.compare(this.progressTextSizeSp, tvOverlayProfile.progressTextSizeSp) == 0 && this.progressMaxWidthDp == tvOverlayProfile.progressMaxWidthDp && this.titleTopMarginDp == tvOverlayProfile.titleTopMarginDp && this.titleHorizontalMarginDp == tvOverlayProfile.titleHorizontalMarginDp && Float.compare(this.titleTextSizeSp, tvOverlayProfile.titleTextSizeSp) == 0 && this.titleLineSpacingExtraDp == tvOverlayProfile.titleLineSpacingExtraDp && this.sourceTopMarginDp == tvOverlayProfile.sourceTopMarginDp && Float.compare(this.sourceTextSizeSp, tvOverlayProfile.sourceTextSizeSp) == 0)) {
                return false;
            }
        }
        return true;
    }

    public final int hashCode() {
        // Folds the fields in order with the usual multiply-by-31 scheme. At each of the first
        // three float fields the running value goes through Helpers.INSTANCE.mixFloatHash, and the
        // last float's raw bits are added at the end. For rootPaddingDp 8 and badgeMarginDp 4 the
        // first step gives 8 * 31 + 4 = 252, and int overflow simply wraps.
        return Float.floatToIntBits(this.sourceTextSizeSp) + (((Helpers.INSTANCE.mixFloatHash((((Helpers.INSTANCE.mixFloatHash(((((((Helpers.INSTANCE.mixFloatHash((((((this.rootPaddingDp * 31 + this.badgeMarginDp) * 31 + this.badgeEndMarginDp) * 31 + this.badgePaddingHorizontalDp) * 31 + this.badgePaddingVerticalDp) * 31 + this.badgeSpacingDp) * 31, this.badgeTextSizeSp, 31) + this.badgeMaxWidthDp) * 31 + this.statusMaxWidthDp) * 31 + this.scoreMaxWidthDp) * 31 + this.progressMarginDp) * 31 + this.progressPaddingHorizontalDp) * 31 + this.progressPaddingVerticalDp) * 31, this.progressTextSizeSp, 31) + this.progressMaxWidthDp) * 31 + this.titleTopMarginDp) * 31 + this.titleHorizontalMarginDp) * 31, this.titleTextSizeSp, 31) + this.titleLineSpacingExtraDp) * 31 + this.sourceTopMarginDp) * 31);
    }

    public final String toString() {
        // Prints every field as name=value in constructor order, e.g.
        // TvOverlayProfile(rootPaddingDp=8, badgeMarginDp=4, ...).
        StringBuilder sb = new StringBuilder("TvOverlayProfile(rootPaddingDp=");
        sb.append(this.rootPaddingDp);
        sb.append(", badgeMarginDp=");
        sb.append(this.badgeMarginDp);
        sb.append(", badgeEndMarginDp=");
        sb.append(this.badgeEndMarginDp);
        sb.append(", badgePaddingHorizontalDp=");
        sb.append(this.badgePaddingHorizontalDp);
        sb.append(", badgePaddingVerticalDp=");
        sb.append(this.badgePaddingVerticalDp);
        sb.append(", badgeSpacingDp=");
        sb.append(this.badgeSpacingDp);
        sb.append(", badgeTextSizeSp=");
        sb.append(this.badgeTextSizeSp);
        sb.append(", badgeMaxWidthDp=");
        sb.append(this.badgeMaxWidthDp);
        sb.append(", statusMaxWidthDp=");
        sb.append(this.statusMaxWidthDp);
        sb.append(", scoreMaxWidthDp=");
        sb.append(this.scoreMaxWidthDp);
        sb.append(", progressMarginDp=");
        sb.append(this.progressMarginDp);
        sb.append(", progressPaddingHorizontalDp=");
        sb.append(this.progressPaddingHorizontalDp);
        sb.append(", progressPaddingVerticalDp=");
        sb.append(this.progressPaddingVerticalDp);
        sb.append(", progressTextSizeSp=");
        sb.append(this.progressTextSizeSp);
        sb.append(", progressMaxWidthDp=");
        sb.append(this.progressMaxWidthDp);
        sb.append(", titleTopMarginDp=");
        sb.append(this.titleTopMarginDp);
        sb.append(", titleHorizontalMarginDp=");
        sb.append(this.titleHorizontalMarginDp);
        sb.append(", titleTextSizeSp=");
        sb.append(this.titleTextSizeSp);
        sb.append(", titleLineSpacingExtraDp=");
        sb.append(this.titleLineSpacingExtraDp);
        sb.append(", sourceTopMarginDp=");
        sb.append(this.sourceTopMarginDp);
        sb.append(", sourceTextSizeSp=");
        sb.append(this.sourceTextSizeSp);
        sb.append(')');
        return sb.toString();
    }

    // The same sizes under the names VideoCardViewHolder reads.
    public final int getCardPadding() {
        return this.rootPaddingDp;
    }

    public final int getBadgeMargin() {
        return this.badgeMarginDp;
    }

    public final int getBadgeEndMargin() {
        return this.badgeEndMarginDp;
    }

    /**
     * Label means the badges here, so the label paddings are the badge paddings.
     */
    public final int getLabelPaddingH() {
        return this.badgePaddingHorizontalDp;
    }

    public final int getLabelPaddingV() {
        return this.badgePaddingVerticalDp;
    }

    /**
     * The lower badge's top margin is the badge spacing value.
     */
    public final int getLowerBadgeTopMargin() {
        return this.badgeSpacingDp;
    }

    /**
     * The label text size is the badge text size in sp.
     */
    public final float getLabelTextSize() {
        return this.badgeTextSizeSp;
    }

    /**
     * The row badge's maximum is badgeMaxWidthDp, separate from the status and score limits.
     */
    public final int getRowBadgeMaxWidth() {
        return this.badgeMaxWidthDp;
    }

    /**
     * This is the same value DeferredLayoutRunnable uses as the status badge's width floor.
     */
    public final int getLowerBadgeMaxWidth() {
        return this.statusMaxWidthDp;
    }

    public final int getScoreMaxWidth() {
        return this.scoreMaxWidthDp;
    }

    public final int getProgressMargin() {
        return this.progressMarginDp;
    }

    public final int getProgressPaddingH() {
        return this.progressPaddingHorizontalDp;
    }

    public final int getProgressPaddingV() {
        return this.progressPaddingVerticalDp;
    }

    public final float getProgressTextSize() {
        return this.progressTextSizeSp;
    }

    public final int getProgressMaxWidth() {
        return this.progressMaxWidthDp;
    }

    public final int getTitleTopMargin() {
        return this.titleTopMarginDp;
    }

    /**
     * The text side margin is the title's horizontal margin.
     */
    public final int getTextSideMargin() {
        return this.titleHorizontalMarginDp;
    }

    public final float getTitleTextSize() {
        return this.titleTextSizeSp;
    }

    /**
     * Returns an int dp value, unlike the float sp text sizes.
     */
    public final int getTitleLineSpacing() {
        return this.titleLineSpacingExtraDp;
    }

    public final int getSourceTopMargin() {
        return this.sourceTopMarginDp;
    }

    /**
     * The last of the 21 values, in sp like the other text sizes.
     */
    public final float getSourceTextSize() {
        return this.sourceTextSizeSp;
    }
}
