/*
 * Sizes the cells of the home grid so that the first item takes a full row.
 */
package app.tv.ui;

import androidx.recyclerview.widget.GridLayoutManager;

import com.lordedex.app.ui.widget.TvHomeGridLayoutManager;

public final class HomeSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    public final TvHomeGridLayoutManager layoutManager;

    public HomeSpanSizeLookup(TvHomeGridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    // The first item spans the whole row.
    @Override
    public final int getSpanSize(int position) {
        // For example, with a span count of 4, position 0 gets 4 spans and later positions get 1
        // each, which fits four items per row. The span count is read on every call, so a changed
        // count is used right away.
        return position == 0 ? layoutManager.getSpanCount() : 1;
    }
}
