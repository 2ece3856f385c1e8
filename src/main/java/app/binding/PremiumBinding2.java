/*
 * Inflates the account screen and resolves its views in one step. inflate inflates
 * fragment_account without attaching it, adds the root to parent only when attachToParent is true,
 * and casts that root to ScrollView. The private constructor then fetches all twenty-six child
 * views with RequiredViews.find, so a layout lacking any of them fails during inflate with the
 * missing resource name. getRoot satisfies ViewBinding by returning the stored ScrollView.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lordedex.app.R;
import com.google.android.material.card.MaterialCardView;

/**
 * View binding of fragment_account (the account screen of AccountFragment).
 */
public final class PremiumBinding2 implements ViewBinding {
    /**
     * Kept private and read only through getRoot, the one ViewBinding member.
     */
    @NonNull
    private final ScrollView rootView;
    @NonNull
    public final TextView tvAccountHeroBadge;
    @NonNull
    public final MaterialCardView cardAccountHeroShell;
    @NonNull
    public final LinearLayout layoutAccountHeroBody;
    @NonNull
    public final View viewAccountAvatarGlow;
    @NonNull
    public final FrameLayout layoutAccountAvatarFrame;
    @NonNull
    public final MaterialCardView cardAccountAvatar;
    @NonNull
    public final ImageView imgProfile;
    @NonNull
    public final LinearLayout layoutAccountAvatarSupporterMark;
    @NonNull
    public final TextView tvUsername;
    @NonNull
    public final TextView tvAccountSubtitle;
    @NonNull
    public final LinearLayout layoutAccountSupporterRow;
    @NonNull
    public final TextView tvAccountRespectBadge;
    @NonNull
    public final MaterialCardView cardAccountSupporterPanel;
    /**
     * The two channel entries are TextViews while the other btn fields are LinearLayouts, so a
     * click listener on one of those covers the whole row layout.
     */
    @NonNull
    public final TextView btnTelegramChannel;
    @NonNull
    public final TextView btnWhatsappChannel;
    @NonNull
    public final LinearLayout btnLinkTv;
    @NonNull
    public final View viewAccountLinkTvDivider;
    @NonNull
    public final LinearLayout btnHistory;
    @NonNull
    public final LinearLayout btnSupportLordedex;
    @NonNull
    public final LinearLayout btnPremiumPackages;
    @NonNull
    public final View viewAccountPremiumDivider;
    @NonNull
    public final LinearLayout btnFeedback;
    @NonNull
    public final LinearLayout btnAccountLogout;
    @NonNull
    public final View viewAccountLogoutDivider;
    @NonNull
    public final LinearLayout btnHelp;
    @NonNull
    public final FrameLayout layoutAccountLogoutLoading;

    /**
     * Private, so inflate is the only way to get an instance. Lookups run in field order; the
     * first absent id throws NullPointerException and no binding is returned.
     */
    private PremiumBinding2(@NonNull ScrollView rootView) {
        this.rootView = rootView;
        // Each line fills a final field, so every field must be assigned exactly once in this
        // constructor or the class does not compile.
        tvAccountHeroBadge = RequiredViews.find(rootView, R.id.tv_account_hero_badge);
        cardAccountHeroShell = RequiredViews.find(rootView, R.id.card_account_hero_shell);
        layoutAccountHeroBody = RequiredViews.find(rootView, R.id.layout_account_hero_body);
        viewAccountAvatarGlow = RequiredViews.find(rootView, R.id.view_account_avatar_glow);
        layoutAccountAvatarFrame = RequiredViews.find(rootView, R.id.layout_account_avatar_frame);
        cardAccountAvatar = RequiredViews.find(rootView, R.id.card_account_avatar);
        imgProfile = RequiredViews.find(rootView, R.id.img_profile);
        layoutAccountAvatarSupporterMark = RequiredViews.find(rootView, R.id.layout_account_avatar_supporter_mark);
        tvUsername = RequiredViews.find(rootView, R.id.tv_username);
        tvAccountSubtitle = RequiredViews.find(rootView, R.id.tv_account_subtitle);
        layoutAccountSupporterRow = RequiredViews.find(rootView, R.id.layout_account_supporter_row);
        tvAccountRespectBadge = RequiredViews.find(rootView, R.id.tv_account_respect_badge);
        cardAccountSupporterPanel = RequiredViews.find(rootView, R.id.card_account_supporter_panel);
        btnTelegramChannel = RequiredViews.find(rootView, R.id.btn_telegram_channel);
        btnWhatsappChannel = RequiredViews.find(rootView, R.id.btn_whatsapp_channel);
        btnLinkTv = RequiredViews.find(rootView, R.id.btn_link_tv);
        viewAccountLinkTvDivider = RequiredViews.find(rootView, R.id.view_account_link_tv_divider);
        btnHistory = RequiredViews.find(rootView, R.id.btn_history);
        btnSupportLordedex = RequiredViews.find(rootView, R.id.btn_support_lordedex);
        btnPremiumPackages = RequiredViews.find(rootView, R.id.btn_premium_packages);
        viewAccountPremiumDivider = RequiredViews.find(rootView, R.id.view_account_premium_divider);
        btnFeedback = RequiredViews.find(rootView, R.id.btn_feedback);
        btnAccountLogout = RequiredViews.find(rootView, R.id.btn_account_logout);
        viewAccountLogoutDivider = RequiredViews.find(rootView, R.id.view_account_logout_divider);
        btnHelp = RequiredViews.find(rootView, R.id.btn_help);
        layoutAccountLogoutLoading = RequiredViews.find(rootView, R.id.layout_account_logout_loading);
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        // Returns the same ScrollView that inflate created; it is never replaced because the field
        // is final.
        return rootView;
    }

    @NonNull
    public static PremiumBinding2 inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing parent with false lets the inflater build layout params from parent without
        // adding the view, so attachment is decided below.
        View root = inflater.inflate(R.layout.fragment_account, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // The layout's root must be a ScrollView, otherwise the cast throws ClassCastException;
        // when attachToParent is true, the view is already in parent by this point.
        return new PremiumBinding2((ScrollView) root);
    }
}
