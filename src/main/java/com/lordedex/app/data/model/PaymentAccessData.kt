/*
 * Holds feature-access flags that Gson reads from JSON.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as JsonFieldName

/**
 * Only showPremiumPackages is nullable, so an unset value stays distinct from false.
 */
data class PaymentAccessData(
    @JsonFieldName("hide_donation_popup")
    val hideDonationPopup: Boolean = false,
    val streaming: Boolean = false,
    val download: Boolean = false,
    @JsonFieldName("show_premium_packages")
    val showPremiumPackages: Boolean? = null
)
