/*
 * Resolves the home screen's views from an inflated layout and exposes them as final fields. bind
 * looks up each child by id through RequiredViews.find, which throws naming the first missing
 * resource. It then casts the passed root itself to FrameLayout and hands everything to the
 * constructor. The constructor stores each view once under its layout-based name and again under
 * alias fields, so several fields can hold one object: tabs, streamingTabs, sourceTabs, tabLayout
 * and listView are the same TabLayout. Nothing changes after construction, and the binding keeps
 * no state beyond these references.
 */
package app.binding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.tabs.TabLayout;
import com.lordedex.app.R;

/**
 * Views of fragment_home: the touch header (banner, content-type and source tabs, category chips),
 * the video grid that TV mode also uses for its header row, the error and notice views, and the
 * source drawer over them.
 */
public final class FragmentHomeBinding {
    /**
     * The view bind received, not one looked up by id; contentView points to it as well.
     */
    @NonNull
    public final FrameLayout root;
    @NonNull
    public final AppBarLayout appbar;
    /**
     * Also reachable as grid, so code using grid works on this banner list.
     */
    @NonNull
    public final RecyclerView bannerList;
    @NonNull
    public final TabLayout contentTypeTabs;
    /**
     * One TabLayout behind five fields, so a listener added or a tab selected through any of them
     * acts on this same widget.
     */
    @NonNull
    public final TabLayout tabs;
    /** The source tabs under the name StreamingSelectRunnable uses. */
    public final TabLayout streamingTabs;
    @NonNull
    public final ImageButton drawerButton;
    /**
     * categoryRecycler refers to this same list of chips.
     */
    @NonNull
    public final RecyclerView categoryChips;
    @NonNull
    public final SwipeRefreshLayout swipeRefresh;
    /**
     * Shared with recyclerView, so an adapter set through either field replaces the one seen
     * through the other.
     */
    @NonNull
    public final RecyclerView videoRecycler;
    /**
     * actionPanel is this same LinearLayout, so hiding either field hides the one view.
     */
    @NonNull
    public final LinearLayout errorLayout;
    @NonNull
    public final TextView errorText;
    /**
     * Also stored as focusView and leftAction, so those three fields refer to one Button.
     */
    @NonNull
    public final Button retryButton;
    /**
     * rightAction refers to this same button.
     */
    @NonNull
    public final Button switchSourceButton;
    /**
     * Also loadingView; both fields show and hide one ProgressBar.
     */
    @NonNull
    public final ProgressBar loadingIndicator;
    @NonNull
    public final TextView hintBanner;
    @NonNull
    public final View drawerScrim;
    @NonNull
    public final MaterialCardView sourceDrawer;
    @NonNull
    public final TextView drawerTitle;
    @NonNull
    public final TextView drawerCount;
    @NonNull
    public final ImageButton drawerClose;
    /**
     * statusText holds this EditText widened to TextView, so text set through statusText appears
     * in the drawer's search field.
     */
    @NonNull
    public final EditText drawerSearch;
    @NonNull
    public final RecyclerView drawerList;

    // The same views under the names the home listeners and runnables use.
    @NonNull
    public final TabLayout sourceTabs;
    @NonNull
    public final TabLayout tabLayout;
    @NonNull
    public final RecyclerView categoryRecycler;
    @NonNull
    public final RecyclerView grid;
    @NonNull
    public final RecyclerView recyclerView;
    @NonNull
    public final TextView hintView;
    @NonNull
    public final ProgressBar loadingView;
    @NonNull
    public final Button focusView;
    @NonNull
    public final LinearLayout actionPanel;
    @NonNull
    public final Button leftAction;
    @NonNull
    public final Button rightAction;
    @NonNull
    public final TextView statusText;
    @NonNull
    public final View listView;
    @NonNull
    public final FrameLayout contentView;

    /**
     * All fields are final, so any new alias has to be assigned here. Each alias is assigned from
     * a parameter, which keeps it identical to its original whatever the order of the assignments.
     */
    public FragmentHomeBinding(@NonNull FrameLayout root, @NonNull AppBarLayout appbar,
            @NonNull RecyclerView bannerList, @NonNull TabLayout contentTypeTabs, @NonNull TabLayout tabs,
            @NonNull ImageButton drawerButton, @NonNull RecyclerView categoryChips,
            @NonNull SwipeRefreshLayout swipeRefresh, @NonNull RecyclerView videoRecycler,
            @NonNull LinearLayout errorLayout, @NonNull TextView errorText, @NonNull Button retryButton,
            @NonNull Button switchSourceButton, @NonNull ProgressBar loadingIndicator,
            @NonNull TextView hintBanner, @NonNull View drawerScrim, @NonNull MaterialCardView sourceDrawer,
            @NonNull TextView drawerTitle, @NonNull TextView drawerCount, @NonNull ImageButton drawerClose,
            @NonNull EditText drawerSearch, @NonNull RecyclerView drawerList) {
        this.root = root;
        this.appbar = appbar;
        this.bannerList = bannerList;
        this.contentTypeTabs = contentTypeTabs;
        this.tabs = tabs;
        // streamingTabs carries no @NonNull but receives the same non-null tabs argument.
        this.streamingTabs = tabs;
        this.drawerButton = drawerButton;
        this.categoryChips = categoryChips;
        this.swipeRefresh = swipeRefresh;
        this.videoRecycler = videoRecycler;
        this.errorLayout = errorLayout;
        this.errorText = errorText;
        this.retryButton = retryButton;
        this.switchSourceButton = switchSourceButton;
        this.loadingIndicator = loadingIndicator;
        this.hintBanner = hintBanner;
        this.drawerScrim = drawerScrim;
        this.sourceDrawer = sourceDrawer;
        this.drawerTitle = drawerTitle;
        this.drawerCount = drawerCount;
        this.drawerClose = drawerClose;
        this.drawerSearch = drawerSearch;
        this.drawerList = drawerList;
        this.sourceTabs = tabs;
        this.tabLayout = tabs;
        this.categoryRecycler = categoryChips;
        // grid is the banner list, while the video grid is reached as recyclerView.
        this.grid = bannerList;
        this.recyclerView = videoRecycler;
        this.hintView = hintBanner;
        this.loadingView = loadingIndicator;
        this.focusView = retryButton;
        this.actionPanel = errorLayout;
        this.leftAction = retryButton;
        this.rightAction = switchSourceButton;
        this.statusText = drawerSearch;
        // listView is the tabs widened to View, so only View methods are reachable through it.
        this.listView = tabs;
        this.contentView = root;
    }

    /** Every view is required; the first missing one is reported by its resource name. */
    @NonNull
    public static FragmentHomeBinding bind(@NonNull View rootView) {
        // Lookups run top to bottom, so when several ids are absent the exception names the first
        // absent one in this order.
        AppBarLayout appbar = RequiredViews.find(rootView, R.id.appbar);
        RecyclerView bannerList = RequiredViews.find(rootView, R.id.rv_banner);
        TabLayout contentTypeTabs = RequiredViews.find(rootView, R.id.tab_content_types);
        TabLayout tabs = RequiredViews.find(rootView, R.id.tab_layout);
        ImageButton drawerButton = RequiredViews.find(rootView, R.id.btn_source_drawer);
        RecyclerView categoryChips = RequiredViews.find(rootView, R.id.rv_category_chips);
        SwipeRefreshLayout swipeRefresh = RequiredViews.find(rootView, R.id.swipe_refresh);
        RecyclerView videoRecycler = RequiredViews.find(rootView, R.id.rv_video_grid);
        LinearLayout errorLayout = RequiredViews.find(rootView, R.id.layout_error);
        TextView errorText = RequiredViews.find(rootView, R.id.tv_error);
        Button retryButton = RequiredViews.find(rootView, R.id.btn_retry);
        Button switchSourceButton = RequiredViews.find(rootView, R.id.btn_switch_source);
        ProgressBar loadingIndicator = RequiredViews.find(rootView, R.id.progress_loading);
        TextView hintBanner = RequiredViews.find(rootView, R.id.tv_hint_banner);
        View drawerScrim = RequiredViews.find(rootView, R.id.view_source_drawer_scrim);
        MaterialCardView sourceDrawer = RequiredViews.find(rootView, R.id.card_source_drawer);
        TextView drawerTitle = RequiredViews.find(rootView, R.id.tv_source_drawer_title);
        TextView drawerCount = RequiredViews.find(rootView, R.id.tv_source_drawer_count);
        ImageButton drawerClose = RequiredViews.find(rootView, R.id.btn_source_drawer_close);
        EditText drawerSearch = RequiredViews.find(rootView, R.id.et_source_drawer_search);
        RecyclerView drawerList = RequiredViews.find(rootView, R.id.rv_source_drawer);
        // The root must itself be a FrameLayout; any other type fails with ClassCastException
        // after all lookups have succeeded.
        return new FragmentHomeBinding((FrameLayout) rootView, appbar, bannerList, contentTypeTabs, tabs,
                drawerButton, categoryChips, swipeRefresh, videoRecycler, errorLayout, errorText,
                retryButton, switchSourceButton, loadingIndicator, hintBanner, drawerScrim, sourceDrawer,
                drawerTitle, drawerCount, drawerClose, drawerSearch, drawerList);
    }
}
