/*
 * Describes an entitlement reply as Gson reads it, mapping snake_case JSON keys to camelCase
 * fields, with helpers that answer access questions from it.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName

data class PaymentEntitlementResponseData(
    val active: Boolean = false,
    val entitled: Boolean = false,
    @SerializedName("reason")
    val reason: String? = null,
    val access: PaymentAccessData? = null,
    @SerializedName("active_until")
    val activeUntil: String? = null,
    @SerializedName("device_limit")
    val deviceLimit: Int? = null,
    @SerializedName("device_count")
    val deviceCount: Int? = null,
    val device: PaymentDeviceData? = null,
    val devices: List<PaymentDeviceData> = emptyList(),
    val entitlements: List<PaymentEntitlementData> = emptyList(),
) {
    /**
     * Comparing with true turns a missing access block or a null flag into false, so only an
     * explicit true grants download; the two checks below follow the same rule.
     */
    fun allowsDownload(): Boolean = access?.download == true

    fun allowsStreaming(): Boolean = access?.streaming == true

    fun hidesDonationPopup(): Boolean = access?.hideDonationPopup == true

    /**
     * True only when inactive and the reason matches ignoring case, e.g. "DEVICE_LIMIT_REACHED"
     * with active false; a null reason gives false.
     */
    val isDeviceLimitReached: Boolean
        get() = !active && reason.equals("device_limit_reached", ignoreCase = true)
}
