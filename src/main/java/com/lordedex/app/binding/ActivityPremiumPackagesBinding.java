/*
 * Inflates the premium packages layout and finds its views once, keeping them in final fields for
 * the screen to fill. The constructor is private, so inflate is the only way to get an instance:
 * it inflates the layout without a parent, casts the root to FrameLayout and passes it to the
 * constructor, which looks up each child by id through RequiredViews.find. The views form two
 * groups: the plan picker (active plan text, loading bar, message, plan container) and the payment
 * panel (QR image, number, total and expiry rows, countdown, progress text, and cancel and back
 * buttons).
 */
package com.lordedex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.lordedex.app.R;

import app.binding.RequiredViews;

/**
 * View binding of activity_premium_packages: the plan picker and the payment (QRIS) panel.
 */
public final class ActivityPremiumPackagesBinding implements ViewBinding {
    /**
     * Kept private and reachable only through getRoot, unlike the child views, which are public.
     */
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final ImageButton btnClose;
    @NonNull
    public final TextView titleTextView;
    @NonNull
    public final TextView subtitleTextView;
    @NonNull
    public final ScrollView scrollRoot;
    @NonNull
    public final LinearLayout planPickerSection;
    @NonNull
    public final TextView activePlanTextView;
    @NonNull
    public final ProgressBar planLoading;
    @NonNull
    public final TextView planMessageTextView;
    @NonNull
    public final LinearLayout planContainer;
    /**
     * The fields from here on are the payment panel's views; like all the others, they are found
     * by id under rootView.
     */
    @NonNull
    public final LinearLayout paymentSection;
    @NonNull
    public final TextView paymentTitleTextView;
    @NonNull
    public final TextView paymentMessageTextView;
    @NonNull
    public final ImageView qrImageView;
    @NonNull
    public final TextView qrisHint;
    /**
     * Each of the number, total and expiry lines is held as a row container, a label text and a
     * value text, so a row and its value are separate fields.
     */
    @NonNull
    public final LinearLayout paymentNumberRow;
    @NonNull
    public final TextView numberLabelTextView;
    @NonNull
    public final TextView paymentNumberTextView;
    @NonNull
    public final LinearLayout paymentTotalRow;
    @NonNull
    public final TextView totalLabelTextView;
    @NonNull
    public final TextView paymentTotalTextView;
    @NonNull
    public final LinearLayout paymentExpiresRow;
    @NonNull
    public final TextView expiresLabelTextView;
    @NonNull
    public final TextView paymentExpiresTextView;
    @NonNull
    public final TextView paymentCountdown;
    @NonNull
    public final TextView paymentProgressLabel;
    @NonNull
    public final TextView paymentCancelButton;
    @NonNull
    public final TextView paymentBackButton;

    /**
     * Looks up every child by id under rootView in field order; this constructor does no check of
     * its own and leaves a missing id to RequiredViews.find.
     */
    private ActivityPremiumPackagesBinding(@NonNull FrameLayout rootView) {
        this.rootView = rootView;
        btnClose = RequiredViews.find(rootView, R.id.btn_premium_close);
        titleTextView = RequiredViews.find(rootView, R.id.tv_premium_title);
        subtitleTextView = RequiredViews.find(rootView, R.id.tv_premium_subtitle);
        scrollRoot = RequiredViews.find(rootView, R.id.scroll_premium_root);
        planPickerSection = RequiredViews.find(rootView, R.id.layout_plan_picker_section);
        activePlanTextView = RequiredViews.find(rootView, R.id.tv_premium_active_plan);
        planLoading = RequiredViews.find(rootView, R.id.progress_premium_plans);
        planMessageTextView = RequiredViews.find(rootView, R.id.tv_premium_plan_message);
        planContainer = RequiredViews.find(rootView, R.id.layout_plan_container);
        paymentSection = RequiredViews.find(rootView, R.id.layout_payment_section);
        paymentTitleTextView = RequiredViews.find(rootView, R.id.tv_payment_title);
        paymentMessageTextView = RequiredViews.find(rootView, R.id.tv_payment_message);
        qrImageView = RequiredViews.find(rootView, R.id.img_payment_qr);
        qrisHint = RequiredViews.find(rootView, R.id.tv_qris_hint);
        paymentNumberRow = RequiredViews.find(rootView, R.id.layout_payment_number_row);
        numberLabelTextView = RequiredViews.find(rootView, R.id.tv_payment_number_label);
        paymentNumberTextView = RequiredViews.find(rootView, R.id.tv_payment_number);
        paymentTotalRow = RequiredViews.find(rootView, R.id.layout_payment_total_row);
        totalLabelTextView = RequiredViews.find(rootView, R.id.tv_payment_total_label);
        paymentTotalTextView = RequiredViews.find(rootView, R.id.tv_payment_total);
        paymentExpiresRow = RequiredViews.find(rootView, R.id.layout_payment_expires_row);
        expiresLabelTextView = RequiredViews.find(rootView, R.id.tv_payment_expires_label);
        paymentExpiresTextView = RequiredViews.find(rootView, R.id.tv_payment_expires);
        paymentCountdown = RequiredViews.find(rootView, R.id.tv_payment_countdown);
        paymentProgressLabel = RequiredViews.find(rootView, R.id.tv_payment_progress);
        paymentCancelButton = RequiredViews.find(rootView, R.id.btn_payment_cancel);
        paymentBackButton = RequiredViews.find(rootView, R.id.btn_payment_back);
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with a null parent and attachToRoot false, so the root comes back detached and its
     * layout_ attributes are not applied; the caller must attach it, for example with
     * setContentView(binding.getRoot()). The cast throws ClassCastException if the layout's root
     * element is not a FrameLayout.
     */
    @NonNull
    public static ActivityPremiumPackagesBinding inflate(@NonNull LayoutInflater inflater) {
        return new ActivityPremiumPackagesBinding((FrameLayout) inflater.inflate(R.layout.activity_premium_packages, null, false));
    }
}
