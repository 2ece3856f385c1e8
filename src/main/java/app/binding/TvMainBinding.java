/*
 * Holds the TV sidebar screen's views, supplied by the caller, under layout-based names and a
 * second set of alias names. The constructor stores sixteen views, then assigns twelve aliases
 * that point at those same objects. The sidebar code and the named fields therefore drive one set
 * of widgets.
 */
package app.binding;

import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Views of activity_tv_sidebar: the collapsible sidebar with its six destinations and the
 * fragment container beside it.
 */
public final class TvMainBinding {
    @NonNull
    public final ConstraintLayout root;
    @NonNull
    public final LinearLayout navSearch;
    @NonNull
    public final FrameLayout fragmentContainer;
    @NonNull
    public final LinearLayout navAccount;
    @NonNull
    public final LinearLayout navDownload;
    @NonNull
    public final LinearLayout navFavorite;
    @NonNull
    public final LinearLayout navHistory;
    @NonNull
    public final LinearLayout navHome;
    @NonNull
    public final LinearLayout sidebar;
    @NonNull
    public final TextView tvAppTitle;
    @NonNull
    public final TextView tvNavAccount;
    @NonNull
    public final TextView tvNavDownload;
    @NonNull
    public final TextView tvNavFavorite;
    @NonNull
    public final TextView tvNavHistory;
    @NonNull
    public final TextView tvNavHome;
    @NonNull
    public final TextView tvNavSearch;

    // The same views under the names the sidebar listeners and runnables use.
    @NonNull
    public final TextView navItem1;
    @NonNull
    public final TextView navItem2;
    @NonNull
    public final TextView navItem3;
    @NonNull
    public final TextView navItem4;
    @NonNull
    public final TextView navItem5;
    @NonNull
    public final TextView navItem6;
    @NonNull
    public final TextView navItem7;
    @NonNull
    public final LinearLayout navView;
    @NonNull
    public final LinearLayout contentContainer;
    @NonNull
    public final FrameLayout focusTarget;
    @NonNull
    public final FrameLayout defaultFocusTarget;
    @NonNull
    public final FrameLayout contentView;

    /**
     * No lookup or check happens here; every argument is stored as given. Aliases read parameters,
     * so their order among the assignments does not matter.
     */
    public TvMainBinding(@NonNull ConstraintLayout root, @NonNull LinearLayout navSearch,
            @NonNull FrameLayout fragmentContainer, @NonNull LinearLayout navAccount,
            @NonNull LinearLayout navDownload, @NonNull LinearLayout navFavorite,
            @NonNull LinearLayout navHistory, @NonNull LinearLayout navHome, @NonNull LinearLayout sidebar,
            @NonNull TextView tvAppTitle, @NonNull TextView tvNavAccount, @NonNull TextView tvNavDownload,
            @NonNull TextView tvNavFavorite, @NonNull TextView tvNavHistory, @NonNull TextView tvNavHome,
            @NonNull TextView tvNavSearch) {
        this.root = root;
        this.navSearch = navSearch;
        this.fragmentContainer = fragmentContainer;
        this.navAccount = navAccount;
        this.navDownload = navDownload;
        this.navFavorite = navFavorite;
        this.navHistory = navHistory;
        this.navHome = navHome;
        this.sidebar = sidebar;
        this.tvAppTitle = tvAppTitle;
        this.tvNavAccount = tvNavAccount;
        this.tvNavDownload = tvNavDownload;
        this.tvNavFavorite = tvNavFavorite;
        this.tvNavHistory = tvNavHistory;
        this.tvNavHome = tvNavHome;
        this.tvNavSearch = tvNavSearch;
        // navItem1 to navItem6 are the label TextViews in the order home, download, history,
        // favorite, account, search, which differs from the parameter order. navItem7 is the app
        // title rather than a destination label, so stepping through navItem1 to navItem7 visits
        // six labels and then the title.
        this.navItem1 = tvNavHome;
        this.navItem2 = tvNavDownload;
        this.navItem3 = tvNavHistory;
        this.navItem4 = tvNavFavorite;
        this.navItem5 = tvNavAccount;
        this.navItem6 = tvNavSearch;
        this.navItem7 = tvAppTitle;
        // navView is the home row LinearLayout itself, not its label.
        this.navView = navHome;
        // contentContainer is the sidebar, while the fragment host is reached through the three
        // fields below.
        this.contentContainer = sidebar;
        // focusTarget, defaultFocusTarget and contentView are one FrameLayout, so requesting focus
        // on either focus field targets the fragment container.
        this.focusTarget = fragmentContainer;
        this.defaultFocusTarget = fragmentContainer;
        this.contentView = fragmentContainer;
    }
}
