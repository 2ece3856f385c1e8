package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * Both fields default to null, so a null accepted is distinct from false.
 */
data class AppPresenceHeartbeatResponse(
    @b_2("accepted") val accepted: Boolean? = null,
    @b_2("online_count") val onlineCount: Int? = null
)
