/*
 * Gathers the phone screen's views once so callers use fields instead of lookups. bind finds each
 * required view by id, casts the given root to ConstraintLayout and hands all eight views to the
 * constructor. The constructor stores them and also points three alias fields at the same objects,
 * so a change made through an alias shows on the original view.
 */
package app.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.card.MaterialCardView;
import com.lordedex.app.R;

/**
 * Views of activity_main, the phone screen: top bar with the search, history and favorites
 * buttons, the fragment container, the exit hint card and the bottom navigation.
 */
public final class ActivityMainBinding {
    @NonNull
    public final ConstraintLayout root;
    @NonNull
    public final TextView appTitle;
    @NonNull
    public final ImageButton btnSearch;
    @NonNull
    public final ImageButton btnHistory;
    @NonNull
    public final ImageButton btnFavorite;
    @NonNull
    public final FrameLayout fragmentContainer;
    @NonNull
    public final MaterialCardView exitHintCard;
    @NonNull
    public final BottomNavigationView bottomNav;

    // The same views under the names the main-screen listeners use.
    @NonNull
    public final BottomNavigationView navView;
    /**
     * Despite its name this is the bottom navigation itself; anything set through tvProgress
     * changes bottomNav.
     */
    @NonNull
    public final BottomNavigationView tvProgress;
    /**
     * The exit hint card again: hiding layoutMetaRow hides exitHintCard.
     */
    @NonNull
    public final MaterialCardView layoutMetaRow;

    public ActivityMainBinding(@NonNull ConstraintLayout root, @NonNull TextView appTitle,
            @NonNull ImageButton btnSearch, @NonNull ImageButton btnHistory, @NonNull ImageButton btnFavorite,
            @NonNull FrameLayout fragmentContainer, @NonNull MaterialCardView exitHintCard,
            @NonNull BottomNavigationView bottomNav) {
        this.root = root;
        this.appTitle = appTitle;
        this.btnSearch = btnSearch;
        this.btnHistory = btnHistory;
        this.btnFavorite = btnFavorite;
        this.fragmentContainer = fragmentContainer;
        this.exitHintCard = exitHintCard;
        this.bottomNav = bottomNav;
        this.navView = bottomNav;
        this.tvProgress = bottomNav;
        this.layoutMetaRow = exitHintCard;
    }

    /** Every view is required; the first missing one is reported by its resource name. */
    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Lookups run in this order, so with both tv_main_title and bottom_nav missing, the title
        // is the one reported.
        TextView appTitle = RequiredViews.find(rootView, R.id.tv_main_title);
        ImageButton btnSearch = RequiredViews.find(rootView, R.id.btn_main_search);
        ImageButton btnHistory = RequiredViews.find(rootView, R.id.btn_main_history);
        ImageButton btnFavorite = RequiredViews.find(rootView, R.id.btn_main_favorite);
        FrameLayout fragmentContainer = RequiredViews.find(rootView, R.id.fragment_container);
        MaterialCardView exitHintCard = RequiredViews.find(rootView, R.id.card_exit_hint);
        BottomNavigationView bottomNav = RequiredViews.find(rootView, R.id.bottom_nav);
        // The root must be a ConstraintLayout; any other root type fails this cast with
        // ClassCastException.
        return new ActivityMainBinding((ConstraintLayout) rootView, appTitle, btnSearch, btnHistory,
                btnFavorite, fragmentContainer, exitHintCard, bottomNav);
    }
}
