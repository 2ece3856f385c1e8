/*
 * Reacts to a view's layout changes by running one branch, chosen by a type code fixed at
 * construction, and each branch treats the stored target as a different class. Branch 1 sizes and
 * shifts a SearchView's dropdown to line up with an anchor view. The default branch fits an
 * overlay drawable to a panel host's anchor view while that view is visible.
 */
package app.listeners;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.widget.SearchView;

import com.lordedex.app.R;

import app.ui.anim.OverlayHost;
import drawable.OverlayDrawable;
import panel.PanelHost;
import widget.ViewDirectionHelper;

public final class AnchoredLayoutListener implements View.OnLayoutChangeListener {
    /**
     * Matched against the switch cases. target must be an instance of the class that case casts
     * to, or the first layout change throws a ClassCastException.
     */
    public final int type;
    public final Object target;

    public AnchoredLayoutListener(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
            int oldRight, int oldBottom) {
        switch (this.type) {
            case 0:
                throw null;
            case 1:
                SearchView searchView = (SearchView) this.target;
                AutoCompleteTextView autoCompleteTextView = searchView.D;
                View dropDownAnchor = searchView.L;
                // Runs only once the anchor is wider than one pixel; at 0 or 1 the dropdown keeps
                // its previous width and offset.
                if (dropDownAnchor.getWidth() > 1) {
                    Resources resources = searchView.getContext().getResources();
                    int paddingLeft = searchView.F.getPaddingLeft();
                    Rect dropDownPadding = new Rect();
                    boolean isRtl = ViewDirectionHelper.isLayoutRtl(searchView);
                    int iconOffset = 0;
                    // When e0 is set, the icon width plus the text's left padding, both appcompat
                    // dimensions, are added to iconOffset; otherwise it stays 0.
                    if (searchView.e0) {
                        iconOffset =
                                resources.getDimensionPixelSize(R.dimen.abc_dropdownitem_icon_width) +
                                        resources.getDimensionPixelSize(R.dimen.abc_dropdownitem_text_padding_left);
                    }
                    autoCompleteTextView.getDropDownBackground().getPadding(dropDownPadding);
                    int horizontalOffset;
                    if (!isRtl) {
                        // Example: paddingLeft 16, background left padding 8 and iconOffset 0 give
                        // 16 − 8 = 8. In right-to-left layouts only the background padding is
                        // cancelled, giving −8.
                        horizontalOffset = paddingLeft - (dropDownPadding.left + iconOffset);
                    } else {
                        horizontalOffset = -dropDownPadding.left;
                    }
                    autoCompleteTextView.setDropDownHorizontalOffset(horizontalOffset);
                    // Example: anchor width 300 with paddings 8 and 8, iconOffset 0 and
                    // paddingLeft 16 gives 300 + 8 + 8 + 0 − 16 = 300.
                    autoCompleteTextView.setDropDownWidth(
                            dropDownAnchor.getWidth() + dropDownPadding.left + dropDownPadding.right + iconOffset
                                    - paddingLeft);
                    return;
                }
                return;
            default:
                OverlayHost host = (PanelHost) this.target;
                View anchorView = host.anchorView;
                // 0 is View.VISIBLE; an invisible or gone anchor leaves the overlay untouched.
                if (anchorView.getVisibility() == 0) {
                    OverlayDrawable overlay = host.overlayDrawable;
                    if (overlay != null) {
                        Rect bounds = new Rect();
                        // getDrawingRect gives the anchor's visible area in its own coordinates,
                        // shifted by its scroll, and those become the overlay's bounds.
                        anchorView.getDrawingRect(bounds);
                        overlay.setBounds(bounds);
                        overlay.updateAnchor(anchorView, null);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
