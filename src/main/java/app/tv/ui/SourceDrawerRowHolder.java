/*
 * Caches the card, title, lock icon and badge of a source drawer row, looked up once when the
 * holder is created, next to the adapter that owns it.
 */
package app.tv.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lordedex.app.R;
import com.google.android.material.card.MaterialCardView;


public final class SourceDrawerRowHolder extends RecyclerView.ViewHolder {
    public final SourceDrawerAdapter adapter;
    public final MaterialCardView card;
    public final TextView title;
    public final ImageView lockIcon;
    public final TextView badge;

    public SourceDrawerRowHolder(SourceDrawerAdapter adapter, View view) {
        super(view);
        this.adapter = adapter;
        // findViewById returns null for an id the inflated layout lacks, so any of these fields
        // can be null.
        card = (MaterialCardView) view.findViewById(R.id.card_source_drawer_row);
        title = (TextView) view.findViewById(R.id.tv_source_drawer_row_title);
        lockIcon = (ImageView) view.findViewById(R.id.iv_source_drawer_row_lock);
        badge = (TextView) view.findViewById(R.id.tv_source_drawer_row_badge);
    }
}
