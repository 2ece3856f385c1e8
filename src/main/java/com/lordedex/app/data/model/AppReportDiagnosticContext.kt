/*
 * Optional diagnostic details attached to an app report, covering screen state, player, provider,
 * content, episode and build information.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so callers can fill in only what they know. The JSON keys stay
 * camelCase and match the property names exactly.
 */
data class AppReportDiagnosticContext(
    @SerializedName("screenState") val screenState: String? = null,
    @SerializedName("playerTitle") val playerTitle: String? = null,
    @SerializedName("providerName") val providerName: String? = null,
    @SerializedName("videoUrlHost") val videoUrlHost: String? = null,
    @SerializedName("contentId") val contentId: String? = null,
    @SerializedName("episodeId") val episodeId: String? = null,
    @SerializedName("episodeNumber") val episodeNumber: Int? = null,
    @SerializedName("buildFlavor") val buildFlavor: String? = null,
    @SerializedName("buildType") val buildType: String? = null
)
