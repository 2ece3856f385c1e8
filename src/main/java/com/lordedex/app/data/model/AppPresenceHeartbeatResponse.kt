/*
 * Heartbeat reply with an accepted flag and an online count, both null when the keys are missing.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName

data class AppPresenceHeartbeatResponse(
    @SerializedName("accepted") val accepted: Boolean? = null,
    @SerializedName("online_count") val onlineCount: Int? = null
)
