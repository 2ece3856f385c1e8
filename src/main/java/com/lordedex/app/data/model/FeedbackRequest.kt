/*
 * Describes the JSON body of a feedback submission: the user's category and message, plus app
 * build, device, display and install details. Gson maps each field to the JSON key in its
 * annotation, so renaming a property does not change the wire format.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Parameters defaulting to null (the two hashes, currentScreen, sourceId) may be left out by
 * callers. The two hash keys are snake_case while every other key is camelCase.
 */
data class FeedbackRequest(
    @field:SerializedName("category")
    val category: String,

    @field:SerializedName("message")
    val message: String,

    @field:SerializedName("appVersion")
    val appVersion: String,

    @field:SerializedName("appVersionCode")
    val appVersionCode: Int,

    @field:SerializedName("apk_sha256")
    val apkSha256: String? = null,

    @field:SerializedName("signer_sha256")
    val signerSha256: String? = null,

    @field:SerializedName("androidVersion")
    val androidVersion: String,

    @field:SerializedName("androidApiLevel")
    val androidApiLevel: Int,

    @field:SerializedName("deviceBrand")
    val deviceBrand: String,

    @field:SerializedName("deviceModel")
    val deviceModel: String,

    @field:SerializedName("displayMode")
    val displayMode: String,

    @field:SerializedName("currentScreen")
    val currentScreen: String? = null,

    @field:SerializedName("sourceId")
    val sourceId: String? = null,

    @field:SerializedName("appInstanceId")
    val appInstanceId: String,

    @field:SerializedName("createdAt")
    val createdAt: String
)
