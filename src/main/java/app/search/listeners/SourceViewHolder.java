/*
 * Holds the views of one source-drawer row and styles its card from two flags: whether the row is
 * the current source and whether it has focus. The constructor looks up the card, title, lock icon
 * and badge once, so binding code can reuse them.
 */
package app.search.listeners;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.scroll.BaseViewHolder;

import com.lordedex.app.R;
import com.lordedex.app.ui.search.SearchActivity;
import com.google.android.material.card.MaterialCardView;

import androidx.core.content.ContextCompat;

import app.tv.ui.SourceDrawerAdapter;

public final class SourceViewHolder extends BaseViewHolder {

    public final MaterialCardView card;
    public final TextView titleView;
    public final ImageView lockIcon;
    public final TextView badgeView;
    public final SourceDrawerAdapter model;

    public SourceViewHolder(SourceDrawerAdapter model, View view) {
        super(view);
        this.model = model;
        this.card = view.findViewById(R.id.card_source_drawer_row);
        this.titleView = view.findViewById(R.id.tv_source_drawer_row_title);
        this.lockIcon = view.findViewById(R.id.iv_source_drawer_row_lock);
        this.badgeView = view.findViewById(R.id.tv_source_drawer_row_badge);
    }

    public static void applyCardStyle(SourceViewHolder sourceViewHolder, boolean isCurrentSource, SearchActivity searchActivity, boolean isFocused) {
        // Current source outranks focus, so a focused current row keeps the current color; only a
        // non-current row shows the focus shade.
        sourceViewHolder.card.setCardBackgroundColor(Color.parseColor(isCurrentSource ? "#183246" : isFocused ? "#142331" : "#101820"));
        // Accent stroke when focused or current, otherwise a fixed muted color.
        sourceViewHolder.card.setStrokeColor(isFocused ? ContextCompat.getColor(searchActivity, R.color.secondary_accent) : isCurrentSource ? ContextCompat.getColor(searchActivity, R.color.secondary_accent) : Color.parseColor("#243A4B"));
        int i = SearchActivity.DEFAULT_SPAN;
        // Focused rows get a 2 dp stroke and other rows 1 dp, converted to pixels by the activity.
        sourceViewHolder.card.setStrokeWidth(searchActivity.dpToPx(isFocused ? 2 : 1));
    }
}
