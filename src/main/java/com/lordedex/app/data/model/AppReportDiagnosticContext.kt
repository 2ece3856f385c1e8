package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * Every field is nullable with a null default, so any subset can be supplied; episodeNumber is the
 * only Int.
 */
data class AppReportDiagnosticContext(
    @b_2("screenState") val screenState: String? = null,
    @b_2("playerTitle") val playerTitle: String? = null,
    @b_2("providerName") val providerName: String? = null,
    @b_2("videoUrlHost") val videoUrlHost: String? = null,
    @b_2("contentId") val contentId: String? = null,
    @b_2("episodeId") val episodeId: String? = null,
    @b_2("episodeNumber") val episodeNumber: Int? = null,
    @b_2("buildFlavor") val buildFlavor: String? = null,
    @b_2("buildType") val buildType: String? = null
)
