/*
 * Describes how keys for a title are obtained, either through a license server (URL, method,
 * parameters, headers, challenge parameter) or through ClearKey material given as an object or a
 * Base64 string. Gson maps mostly snake_case JSON keys onto these properties, and the Kotlin
 * defaults leave absent lists and maps empty and other fields null.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as JsonFieldName

data class UnifiedDrmInfo(
    @JsonFieldName("type")
    val type: String? = null,
    @JsonFieldName("systems")
    val systems: List<String> = emptyList(),
    @JsonFieldName("license_url")
    val licenseUrl: String? = null,
    @JsonFieldName("license_request_url")
    val licenseRequestUrl: String? = null,
    @JsonFieldName("license_method")
    val licenseMethod: String? = null,
    @JsonFieldName("license_params")
    val licenseParams: Map<String, String> = emptyMap(),
    @JsonFieldName("license_headers")
    val licenseHeaders: Map<String, String> = emptyMap(),
    @JsonFieldName("challenge_param")
    val challengeParam: String? = null,
    @JsonFieldName("certificate_request_value")
    val certificateRequestValue: String? = null,
    @JsonFieldName("profile")
    val profile: String? = null,
    @JsonFieldName("clear_key")
    val clearKey: UnifiedClearKey? = null,
    @JsonFieldName("clear_key_json_base64")
    val clearKeyJsonBase64: String? = null,
    @JsonFieldName("notes")
    val notes: String? = null,
    @JsonFieldName("multiQualityKeys")
    val multiQualityKeys: Boolean? = null
)
