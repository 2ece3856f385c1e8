/*
 * Crash reports are built as one flat data object that Gson turns into a JSON body, holding
 * device, app build, session and failure details. Each @field:SerializedName puts the JSON key on
 * the backing field, where Gson reads it, so renaming a Kotlin property leaves the wire key
 * unchanged.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only the identity, version, device, display mode and timestamp fields lack defaults. isFatal and
 * severity both default to a fatal report but are set separately, so a non-fatal report must
 * override both.
 */
data class CrashReportRequest(
    @field:SerializedName("eventId") val eventId: String? = null,
    @field:SerializedName("message") val message: String,
    @field:SerializedName("appVersion") val appVersion: String,
    @field:SerializedName("appVersionCode") val appVersionCode: Int,
    @field:SerializedName("apk_sha256") val apkSha256: String? = null,
    @field:SerializedName("signer_sha256") val signerSha256: String? = null,
    @field:SerializedName("androidVersion") val androidVersion: String,
    @field:SerializedName("androidApiLevel") val androidApiLevel: Int,
    @field:SerializedName("deviceBrand") val deviceBrand: String,
    @field:SerializedName("deviceModel") val deviceModel: String,
    @field:SerializedName("displayMode") val displayMode: String,
    @field:SerializedName("currentScreen") val currentScreen: String? = null,
    @field:SerializedName("sourceId") val sourceId: String? = null,
    @field:SerializedName("appInstanceId") val appInstanceId: String,
    @field:SerializedName("createdAt") val createdAt: String,
    @field:SerializedName("appSessionId") val appSessionId: String? = null,
    @field:SerializedName("isFatal") val isFatal: Boolean = true,
    @field:SerializedName("severity") val severity: String = SEVERITY_FATAL,
    @field:SerializedName("threadName") val threadName: String? = null,
    @field:SerializedName("exceptionClass") val exceptionClass: String? = null,
    @field:SerializedName("stackTrace") val stackTrace: String? = null,
    @field:SerializedName("diagnosticContext") val diagnosticContext: AppReportDiagnosticContext? = null,
) {
    companion object {
        const val SEVERITY_FATAL = "fatal"
    }
}
