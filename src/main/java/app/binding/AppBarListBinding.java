/*
 * Holds non-null references to the views of an app bar above a list, copied once from the
 * constructor's arguments into public final fields. Three extra fields are not separate views:
 * they reuse views already held under other names.
 */
package app.binding;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

public final class AppBarListBinding {
    @NonNull
    public final ImageView heroImage;
    @NonNull
    public final TextView titleText;
    @NonNull
    public final TextView subtitleText;
    @NonNull
    public final LinearLayout headerRow;
    @NonNull
    public final RecyclerView itemList;
    @NonNull
    public final TextView metaText;
    @NonNull
    public final TextView footerText;
    @NonNull
    public final AppBarLayout appBar;
    /** The history screen's names (its layout ids) for the edit chip, select-all and delete buttons. */
    @NonNull
    public final TextView tvEditMode;
    /**
     * Refers to the same object as metaText, so text or listeners set through either name land on
     * one view.
     */
    @NonNull
    public final TextView tvSelectAll;
    /**
     * Refers to the same object as titleText; it has no constructor argument of its own.
     */
    @NonNull
    public final TextView tvDeleteSelected;

    public AppBarListBinding(@NonNull CoordinatorLayout rootLayout, @NonNull AppBarLayout appBar,
            @NonNull LinearLayout headerRow, @NonNull RecyclerView itemList, @NonNull ImageView heroImage,
            @NonNull TextView titleText, @NonNull TextView subtitleText, @NonNull TextView metaText,
            @NonNull TextView footerText) {
        this.appBar = appBar;
        this.headerRow = headerRow;
        this.itemList = itemList;
        this.heroImage = heroImage;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.metaText = metaText;
        this.footerText = footerText;
        // These lines read the parameters rather than the fields, so they don't depend on the
        // assignments above, and a caller can't give the three aliases views of their own.
        this.tvEditMode = subtitleText;
        this.tvSelectAll = metaText;
        this.tvDeleteSelected = titleText;
    }

}
