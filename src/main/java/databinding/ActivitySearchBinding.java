/*
 * Holds the search screen's views, found once from the inflated activity_search layout. Both
 * inflate overloads end in bind, which casts the root to ConstraintLayout and hands it to the
 * private constructor. The constructor resolves each layout id through RequiredViews.find and then
 * points a second set of fields at some of those same view objects. Both names therefore reach one
 * view, and a change made through either is seen through the other, because the alias fields are
 * plain references and no view is created twice.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.lordedex.app.R;

import app.binding.RequiredViews;
import com.lordedex.app.ui.widget.DpadChipGroup;
import com.lordedex.app.ui.widget.SourceDrawerRecyclerView;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.tabs.TabLayout;

/**
 * View binding of activity_search (the search screen). The same 34 views are also described by
 * app.binding.SearchScreenBinding under other names; this class carries the layout's id names and,
 * for the listeners, those other names too.
 */
public final class ActivitySearchBinding implements ViewBinding {
    /**
     * Only reachable through getRoot and the rootLayout alias, which both return this same object.
     */
    @NonNull
    private final ConstraintLayout rootView;
    @NonNull
    public final Toolbar toolbar;
    @NonNull
    public final MaterialCardView layoutSearchInputShell;
    @NonNull
    public final SearchView searchView;
    @NonNull
    public final LinearLayout layoutSearchChrome;
    @NonNull
    public final MaterialCardView layoutRecentSearchShell;
    @NonNull
    public final HorizontalScrollView scrollRecentSearches;
    @NonNull
    public final ChipGroup chipGroupRecentSearches;
    @NonNull
    public final MaterialCardView cardSearchContentTypeShell;
    @NonNull
    public final TabLayout tabSearchContentTypeLayout;
    @NonNull
    public final MaterialCardView layoutFilterShell;
    @NonNull
    public final ScrollView scrollChips;
    @NonNull
    public final DpadChipGroup chipGroupFilter;
    @NonNull
    public final LinearLayout layoutSearchMobileSourceShortcutsShell;
    @NonNull
    public final HorizontalScrollView scrollSearchRecentSources;
    @NonNull
    public final LinearLayout layoutSearchRecentSourcesTrack;
    @NonNull
    public final MaterialCardView btnSearchSourceDrawerHandle;
    @NonNull
    public final ImageView ivSearchSourceDrawerHandle;
    @NonNull
    public final TextView tvSearchSourceDrawerCount;
    @NonNull
    public final TextView tvSearchSourceNotice;
    @NonNull
    public final RecyclerView rvSearchResults;
    @NonNull
    public final ProgressBar progressBar;
    @NonNull
    public final TextView tvEmptyState;
    @NonNull
    public final View viewSearchSourceDrawerScrim;
    @NonNull
    public final MaterialCardView cardSearchSourceDrawer;
    @NonNull
    public final TextView tvSearchSourceDrawerSubtitle;
    @NonNull
    public final AppCompatEditText etSearchSourceDrawerSearch;
    @NonNull
    public final TextView tvSearchSourceDrawerEmpty;
    /**
     * Typed as the app's own RecyclerView subclass, unlike the other lists; the sourceList alias
     * below refers to this same object.
     */
    @NonNull
    public final SourceDrawerRecyclerView rvSearchSourceDrawerList;
    @NonNull
    public final View viewTvSearchSourceDrawerScrim;
    @NonNull
    public final MaterialCardView cardTvSearchSourceDrawer;
    @NonNull
    public final TextView tvTvSearchSourceDrawerSubtitle;
    @NonNull
    public final TextView tvTvSearchSourceDrawerEmpty;
    /**
     * The TV drawer grid is a plain RecyclerView, and the historyList alias below points at it,
     * not at any list of the phone drawer.
     */
    @NonNull
    public final RecyclerView rvTvSearchSourceDrawerGrid;

    // The same views under the names app.binding.SearchScreenBinding gives them, which the search
    // listeners use.
    @NonNull
    public final HorizontalScrollView chipScroll;
    /**
     * emptyState is the layout_search_chrome LinearLayout, not the tv_empty_state text view; see
     * its assignment in the constructor.
     */
    @NonNull
    public final LinearLayout emptyState;
    @NonNull
    public final DpadChipGroup filterChips;
    @NonNull
    public final ScrollView scrollRoot;
    @NonNull
    public final SourceDrawerRecyclerView sourceList;
    @NonNull
    public final RecyclerView historyList;
    @NonNull
    public final ChipGroup sourceChips;
    @NonNull
    public final MaterialCardView promoCard;
    @NonNull
    public final ConstraintLayout rootLayout;

    /**
     * Resolves all layout ids under rootView first and only then fills the alias fields. Java
     * requires this order, because a blank final field cannot be read before it is assigned. Each
     * lookup searches rootView's subtree, so the view passed in must be an activity_search root.
     */
    private ActivitySearchBinding(@NonNull ConstraintLayout rootView) {
        this.rootView = rootView;
        toolbar = RequiredViews.find(rootView, R.id.toolbar);
        layoutSearchInputShell = RequiredViews.find(rootView, R.id.layout_search_input_shell);
        searchView = RequiredViews.find(rootView, R.id.search_view);
        layoutSearchChrome = RequiredViews.find(rootView, R.id.layout_search_chrome);
        layoutRecentSearchShell = RequiredViews.find(rootView, R.id.layout_recent_search_shell);
        scrollRecentSearches = RequiredViews.find(rootView, R.id.scroll_recent_searches);
        chipGroupRecentSearches = RequiredViews.find(rootView, R.id.chip_group_recent_searches);
        cardSearchContentTypeShell = RequiredViews.find(rootView, R.id.card_search_content_type_shell);
        tabSearchContentTypeLayout = RequiredViews.find(rootView, R.id.tab_search_content_type_layout);
        layoutFilterShell = RequiredViews.find(rootView, R.id.layout_filter_shell);
        scrollChips = RequiredViews.find(rootView, R.id.scroll_chips);
        chipGroupFilter = RequiredViews.find(rootView, R.id.chip_group_filter);
        layoutSearchMobileSourceShortcutsShell = RequiredViews.find(rootView, R.id.layout_search_mobile_source_shortcuts_shell);
        scrollSearchRecentSources = RequiredViews.find(rootView, R.id.scroll_search_recent_sources);
        layoutSearchRecentSourcesTrack = RequiredViews.find(rootView, R.id.layout_search_recent_sources_track);
        btnSearchSourceDrawerHandle = RequiredViews.find(rootView, R.id.btn_search_source_drawer_handle);
        ivSearchSourceDrawerHandle = RequiredViews.find(rootView, R.id.iv_search_source_drawer_handle);
        tvSearchSourceDrawerCount = RequiredViews.find(rootView, R.id.tv_search_source_drawer_count);
        tvSearchSourceNotice = RequiredViews.find(rootView, R.id.tv_search_source_notice);
        rvSearchResults = RequiredViews.find(rootView, R.id.rv_search_results);
        progressBar = RequiredViews.find(rootView, R.id.progress_bar);
        tvEmptyState = RequiredViews.find(rootView, R.id.tv_empty_state);
        viewSearchSourceDrawerScrim = RequiredViews.find(rootView, R.id.view_search_source_drawer_scrim);
        cardSearchSourceDrawer = RequiredViews.find(rootView, R.id.card_search_source_drawer);
        tvSearchSourceDrawerSubtitle = RequiredViews.find(rootView, R.id.tv_search_source_drawer_subtitle);
        etSearchSourceDrawerSearch = RequiredViews.find(rootView, R.id.et_search_source_drawer_search);
        tvSearchSourceDrawerEmpty = RequiredViews.find(rootView, R.id.tv_search_source_drawer_empty);
        rvSearchSourceDrawerList = RequiredViews.find(rootView, R.id.rv_search_source_drawer_list);
        viewTvSearchSourceDrawerScrim = RequiredViews.find(rootView, R.id.view_tv_search_source_drawer_scrim);
        cardTvSearchSourceDrawer = RequiredViews.find(rootView, R.id.card_tv_search_source_drawer);
        tvTvSearchSourceDrawerSubtitle = RequiredViews.find(rootView, R.id.tv_tv_search_source_drawer_subtitle);
        tvTvSearchSourceDrawerEmpty = RequiredViews.find(rootView, R.id.tv_tv_search_source_drawer_empty);
        rvTvSearchSourceDrawerGrid = RequiredViews.find(rootView, R.id.rv_tv_search_source_drawer_grid);
        // From here on nothing is looked up: each alias copies a reference set above, and its
        // declared type matches the field it copies.
        chipScroll = scrollRecentSearches;
        emptyState = layoutSearchChrome;
        filterChips = chipGroupFilter;
        scrollRoot = scrollChips;
        sourceList = rvSearchSourceDrawerList;
        historyList = rvTvSearchSourceDrawerGrid;
        sourceChips = chipGroupRecentSearches;
        // promoCard is the search input card, layout_search_input_shell.
        promoCard = layoutSearchInputShell;
        rootLayout = rootView;
    }

    /**
     * Satisfies ViewBinding by returning the exact view that bind received, typed as
     * ConstraintLayout.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Same as the three-argument form with a null parent and no attach, so the returned root has
     * no parent yet.
     */
    @NonNull
    public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * With attachToParent true, parent must not be null, or addView throws NullPointerException.
     * With false, parent only serves to build the root's layout params.
     */
    @NonNull
    public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Always inflates with attach false, so LayoutInflater returns the layout's own root
        // rather than the parent, which bind needs. Adding to the parent happens next, and only
        // when asked.
        View root = inflater.inflate(R.layout.activity_search, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The cast throws ClassCastException for a root that is not a ConstraintLayout, and every id
     * lookup then runs under this view.
     */
    @NonNull
    public static ActivitySearchBinding bind(@NonNull View rootView) {
        return new ActivitySearchBinding((ConstraintLayout) rootView);
    }
}
