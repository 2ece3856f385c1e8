/*
 * Describes an available app update as parsed by Gson, and compares it with the running version
 * code to decide whether an update exists and whether it must be forced.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as JsonFieldName

data class AppUpdateInfo(
    @JsonFieldName("latest_version_code")
    val latestVersionCode: Int = 0,

    @JsonFieldName("latest_version_name")
    val latestVersionName: String? = null,

    @JsonFieldName("minimum_supported_code")
    val minimumSupportedCode: Int? = null,

    @JsonFieldName("force_update")
    val forceUpdate: Boolean = false,

    @JsonFieldName("update_url")
    val updateUrl: String? = null,

    @JsonFieldName("package_name")
    val packageName: String? = null,

    @JsonFieldName("apk_sha256")
    val apkSha256: String? = null,

    @JsonFieldName("signer_sha256")
    val signerSha256: String? = null,

    @JsonFieldName("title")
    val title: String? = null,

    @JsonFieldName("message")
    val message: String? = null,

    @JsonFieldName("changelog")
    val changelog: List<String>? = null
) {
    /**
     * Strictly greater: equal codes mean no update, so with the default latest code of 0, any
     * current code of 0 or more reports none.
     */
    fun hasUpdate(currentCode: Int): Boolean = latestVersionCode > currentCode

    /**
     * A null minimum counts as 0; forced when current is below the minimum, or when force_update
     * is set and a newer build exists, e.g. minimum 5 and current 4 gives true.
     */
    fun isForceUpdate(currentCode: Int): Boolean =
        (minimumSupportedCode ?: 0) > currentCode || (forceUpdate && hasUpdate(currentCode))
}
