/*
 * Gathers non-null references to the views of a search layout under one root ConstraintLayout. The
 * constructor receives every view and stores each in the field of the same name, with no lookup or
 * checks. Callers then use the fields to reach the query input, chip groups, cards, lists, scroll
 * views, tab and tool bars and status texts.
 */
package app.binding;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.lordedex.app.ui.widget.DpadChipGroup;
import com.lordedex.app.ui.widget.SourceDrawerRecyclerView;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.tabs.TabLayout;

public final class SearchScreenBinding {
    /**
     * One of seven MaterialCardView fields, with searchCard, filterCard, sortCard, resultsCard,
     * historyCard and promoCard. Since all share a type, the compiler can't catch one passed in
     * another's slot.
     */
    @NonNull
    public final MaterialCardView clearCard;
    @NonNull
    public final ImageView clearIcon;
    /**
     * chipScroll and tabScroll are both HorizontalScrollView and are passed next to each other, so
     * their order in a constructor call needs care.
     */
    @NonNull
    public final HorizontalScrollView chipScroll;
    @NonNull
    public final MaterialCardView resultsCard;
    @NonNull
    public final HorizontalScrollView tabScroll;
    @NonNull
    public final View overlayView;
    @NonNull
    public final RecyclerView resultList;
    @NonNull
    public final ProgressBar searchSpinner;
    /**
     * One of seven TextView fields. The constructor takes them together near the end, ordered
     * header, count, hint, message, error, status, footer, which differs from the field order.
     */
    @NonNull
    public final TextView headerText;
    @NonNull
    public final MaterialCardView searchCard;
    @NonNull
    public final LinearLayout emptyState;
    @NonNull
    public final View dividerView;
    @NonNull
    public final ScrollView scrollRoot;
    /**
     * Declared as SourceDrawerRecyclerView, unlike resultList and historyList, so a plain
     * RecyclerView can't be passed in this slot.
     */
    @NonNull
    public final SourceDrawerRecyclerView sourceList;
    @NonNull
    public final TextView statusText;
    @NonNull
    public final TextView countText;
    /**
     * An appcompat AppCompatEditText held separately from searchView, so the layout has two
     * distinct text entry views.
     */
    @NonNull
    public final AppCompatEditText queryInput;
    @NonNull
    public final MaterialCardView sortCard;
    /**
     * Typed as DpadChipGroup while sourceChips is a plain ChipGroup, so the two can't be swapped
     * in a constructor call.
     */
    @NonNull
    public final DpadChipGroup filterChips;
    @NonNull
    public final MaterialCardView promoCard;
    @NonNull
    public final ConstraintLayout rootLayout;
    @NonNull
    public final TextView messageText;
    @NonNull
    public final LinearLayout resultBox;
    @NonNull
    public final LinearLayout suggestionBox;
    @NonNull
    public final MaterialCardView historyCard;
    @NonNull
    public final TextView errorText;
    @NonNull
    public final ChipGroup sourceChips;
    @NonNull
    public final RecyclerView historyList;
    @NonNull
    public final TextView footerText;
    @NonNull
    public final TextView hintText;
    @NonNull
    public final MaterialCardView filterCard;
    /**
     * The appcompat SearchView, the same class that AnchoredLayoutListener's type 1 branch casts
     * its target to.
     */
    @NonNull
    public final SearchView searchView;
    @NonNull
    public final TabLayout tabLayout;
    @NonNull
    public final Toolbar toolbar;

    public SearchScreenBinding(@NonNull ConstraintLayout rootLayout, @NonNull MaterialCardView searchCard,
            @NonNull MaterialCardView filterCard, @NonNull MaterialCardView sortCard,
            @NonNull MaterialCardView clearCard,
            @NonNull DpadChipGroup filterChips, @NonNull ChipGroup sourceChips,
            @NonNull AppCompatEditText queryInput, @NonNull ImageView clearIcon,
            @NonNull MaterialCardView resultsCard, @NonNull MaterialCardView historyCard,
            @NonNull LinearLayout emptyState,
            @NonNull MaterialCardView promoCard, @NonNull LinearLayout suggestionBox,
            @NonNull LinearLayout resultBox,
            @NonNull ProgressBar searchSpinner, @NonNull RecyclerView resultList,
            @NonNull SourceDrawerRecyclerView sourceList, @NonNull RecyclerView historyList,
            @NonNull ScrollView scrollRoot, @NonNull HorizontalScrollView chipScroll,
            @NonNull HorizontalScrollView tabScroll, @NonNull SearchView searchView,
            @NonNull TabLayout tabLayout, @NonNull Toolbar toolbar, @NonNull TextView headerText,
            @NonNull TextView countText, @NonNull TextView hintText, @NonNull TextView messageText,
            @NonNull TextView errorText, @NonNull TextView statusText, @NonNull TextView footerText,
            @NonNull View dividerView, @NonNull View overlayView) {
        // Each line writes one distinct final field once; the order has no effect, but every field
        // must be assigned here or the class won't compile.
        this.searchCard = searchCard;
        this.filterCard = filterCard;
        this.sortCard = sortCard;
        this.clearCard = clearCard;
        this.filterChips = filterChips;
        this.sourceChips = sourceChips;
        this.queryInput = queryInput;
        this.clearIcon = clearIcon;
        this.resultsCard = resultsCard;
        this.historyCard = historyCard;
        this.emptyState = emptyState;
        this.promoCard = promoCard;
        this.suggestionBox = suggestionBox;
        this.resultBox = resultBox;
        this.searchSpinner = searchSpinner;
        this.resultList = resultList;
        this.sourceList = sourceList;
        this.historyList = historyList;
        this.scrollRoot = scrollRoot;
        this.chipScroll = chipScroll;
        this.tabScroll = tabScroll;
        this.searchView = searchView;
        this.tabLayout = tabLayout;
        this.toolbar = toolbar;
        this.rootLayout = rootLayout;
        this.headerText = headerText;
        this.countText = countText;
        this.hintText = hintText;
        this.messageText = messageText;
        this.errorText = errorText;
        this.statusText = statusText;
        this.footerText = footerText;
        this.dividerView = dividerView;
        this.overlayView = overlayView;
    }

}
