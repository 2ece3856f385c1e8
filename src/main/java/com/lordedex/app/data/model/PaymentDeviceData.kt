/*
 * Describes one app instance tied to payment access: its type, its status and its first and last
 * seen times, kept as raw strings.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as JsonFieldName

data class PaymentDeviceData(
    @JsonFieldName("app_instance_id")
    val appInstanceId: String? = null,
    @JsonFieldName("device_type")
    val deviceType: String? = null,
    val status: String? = null,
    @JsonFieldName("first_seen_at")
    val firstSeenAt: String? = null,
    @JsonFieldName("last_seen_at")
    val lastSeenAt: String? = null
)
