/*
 * Binds a video card. In TV mode it first sizes the paddings, margins and text of the card's
 * badges and labels from a profile chosen by the grid's column count, then posts a follow-up
 * layout step. In every mode it sets the cover's aspect ratio from the video's orientation.
 * Profile values are in dp; they are multiplied by screen density and then truncated to pixels.
 */
package app.tv.ui

import android.util.TypedValue
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binding.ItemVideoBinding
import com.lordedex.app.data.model.Video

class VideoCardViewHolder(
    private val adapter: VideoAdapter,
    val binding: ItemVideoBinding
) : RecyclerView.ViewHolder(binding.rootLayout) {

    /**
     * Converts the padding and max width from dp to px using density, truncating the result. For
     * example, padH 6 at density 1.5 gives 9 px and padV 5 gives 7 px. Text beyond maxLinesCount
     * ends in an ellipsis.
     */
    fun android.widget.TextView.applyTextStyle(
        padH: Int,
        padV: Int,
        textSizeSp: Float,
        maxWidthDp: Int,
        density: Float,
        maxLinesCount: Int
    ) {
        val px = (padH * density).toInt()
        val py = (padV * density).toInt()
        setPadding(px, py, px, py)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp)
        maxWidth = (maxWidthDp * density).toInt()
        maxLines = maxLinesCount
        ellipsize = android.text.TextUtils.TruncateAt.END
    }

    /** The adapter that bound this card. */
    val videoAdapter: VideoAdapter get() = adapter

    fun bind(video: Video) {
        if (adapter.isTvMode) {
            // The adapter's RecyclerView is tried first, then the card's parent. If neither has a
            // GridLayoutManager, spanCount falls back to 5.
            val layoutManager = (adapter.recyclerView?.layoutManager
                ?: (binding.rootLayout.parent as? RecyclerView)?.layoutManager) as? GridLayoutManager
            val spanCount = layoutManager?.spanCount ?: 5
            val density = binding.rootLayout.resources.displayMetrics.density
            // Denser grids get smaller paddings, margins and text
            val profile = when {
                spanCount >= 9 -> TvOverlayProfile(1, 4,  4,  4,  2, 2, 6.4f, 40, 66, 62,  4,  4, 2, 6.5f,  60,  0, 1,  8.8f,  0, 1, 7.4f)
                spanCount >= 8 -> TvOverlayProfile(1, 5,  4,  4,  2, 2, 6.8f, 44, 76, 72,  5,  5, 2, 7.0f,  68,  0, 1,  9.8f,  0, 1, 8.2f)
                spanCount >= 7 -> TvOverlayProfile(1, 5,  4,  4,  2, 2, 6.9f, 46, 80, 74,  5,  5, 2, 7.2f,  70,  0, 2, 10.7f,  0, 1, 8.8f)
                spanCount >= 6 -> TvOverlayProfile(2, 6,  5,  5,  2, 3, 7.3f, 50, 88, 82,  6,  6, 3, 7.5f,  76,  1, 3, 11.8f,  1, 2, 9.5f)
                else           -> TvOverlayProfile(2, 7,  6,  6,  3, 4, 8.3f, 56, 98, 92,  9,  8, 4, 9.0f,  92,  1, 4, 14.4f,  1, 3, 11.0f)
            }

            (binding.rootLayout as ConstraintLayout).setPadding(
                (profile.cardPadding * density).toInt(),
                (profile.cardPadding * density).toInt(),
                (profile.cardPadding * density).toInt(),
                (profile.cardPadding * density).toInt()
            )
            (binding.topBadgeRow as android.widget.LinearLayout).apply {
                // Margins are only set when the view sits directly in a ConstraintLayout; any
                // other layout params are left as they are.
                val badgeParams = layoutParams as? ConstraintLayout.LayoutParams
                if (badgeParams != null) {
                    badgeParams.setMarginStart((profile.badgeMargin * density).toInt())
                    badgeParams.topMargin = (profile.badgeMargin * density).toInt()
                    badgeParams.setMarginEnd((profile.badgeEndMargin * density).toInt())
                }
            }
            binding.scoreBadge.apply {
                val scoreParams = layoutParams as? ConstraintLayout.LayoutParams
                if (scoreParams != null) {
                    scoreParams.topMargin = (profile.badgeMargin * density).toInt()
                    scoreParams.setMarginEnd((profile.badgeMargin * density).toInt())
                }
            }
            (binding.progressBadge as android.widget.TextView).apply {
                val progressParams = layoutParams as? ConstraintLayout.LayoutParams
                if (progressParams != null) {
                    progressParams.setMarginStart((profile.progressMargin * density).toInt())
                    progressParams.bottomMargin = (profile.progressMargin * density).toInt()
                }
            }

            (binding.rowBadge as TextView).applyTextStyle(profile.labelPaddingH, profile.labelPaddingV, profile.labelTextSize, profile.rowBadgeMaxWidth, density, 1)
            (binding.lowerBadge as TextView).applyTextStyle(profile.labelPaddingH, profile.labelPaddingV, profile.labelTextSize, profile.lowerBadgeMaxWidth, density, 2)
            // All three label badges share the same padding and text size but each has its own max
            // width. Only the lower badge may wrap to two lines.
            binding.scoreBadge.applyTextStyle(profile.labelPaddingH, profile.labelPaddingV, profile.labelTextSize, profile.scoreMaxWidth, density, 1)
            (binding.progressBadge as TextView).applyTextStyle(profile.progressPaddingH, profile.progressPaddingV, profile.progressTextSize, profile.progressMaxWidth, density, 1)

            (binding.titleText as TextView).apply {
                val titleParams = layoutParams as? ConstraintLayout.LayoutParams
                if (titleParams != null) {
                    titleParams.topMargin = (profile.titleTopMargin * density).toInt()
                    titleParams.setMarginStart((profile.textSideMargin * density).toInt())
                    titleParams.setMarginEnd((profile.textSideMargin * density).toInt())
                }
                setTextSize(TypedValue.COMPLEX_UNIT_SP, profile.titleTextSize)
                // Extra spacing is truncated to whole pixels, and the multiplier of 1 leaves line
                // height otherwise unchanged.
                setLineSpacing((profile.titleLineSpacing * density).toInt().toFloat(), 1f)
            }
            (binding.sourceText as TextView).apply {
                val sourceParams = layoutParams as? ConstraintLayout.LayoutParams
                if (sourceParams != null) {
                    sourceParams.topMargin = (profile.sourceTopMargin * density).toInt()
                    sourceParams.setMarginStart((profile.textSideMargin * density).toInt())
                    sourceParams.setMarginEnd((profile.textSideMargin * density).toInt())
                }
                setTextSize(TypedValue.COMPLEX_UNIT_SP, profile.sourceTextSize)
            }
            // The lower badge's margins are set after its text style, using the shared badge
            // margin at the start and its own top margin.
            binding.lowerBadge.apply {
                (layoutParams as? ConstraintLayout.LayoutParams)?.let {
                    it.setMarginStart((profile.badgeMargin * density).toInt())
                    it.topMargin = (profile.lowerBadgeTopMargin * density).toInt()
                }
            }

            val cardView = binding.coverCard
            // Posting runs the runnable later on the UI thread. It receives the holder, adapter,
            // chosen profile and density, after the params above have been applied.
            cardView.post(DeferredLayoutRunnable(this, adapter, profile, density))
        }

        // This part runs in both TV and non-TV mode.
        val cardView = binding.coverCard
        val isLandscape = video.coverIsLandscape
        (cardView.layoutParams as? ConstraintLayout.LayoutParams)?.let {
            val wantRatio = if (isLandscape) "16:9" else "3:4"
            // Params are reassigned and a relayout is requested only when the ratio changes. For
            // example, a recycled holder that showed a 3:4 portrait cover is now binding a
            // landscape one.
            if (it.dimensionRatio != wantRatio) {
                it.dimensionRatio = wantRatio
                cardView.layoutParams = it
                cardView.requestLayout()
            }
        }
    }
}
