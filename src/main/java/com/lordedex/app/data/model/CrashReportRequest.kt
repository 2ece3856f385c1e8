package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * isFatal defaults to true and severity to SEVERITY_FATAL, and nothing keeps the two in step. A
 * non-fatal report must override both, or it goes out marked fatal.
 */
data class CrashReportRequest(
    @field:b_2("eventId") val eventId: String? = null,
    @field:b_2("message") val message: String,
    @field:b_2("appVersion") val appVersion: String,
    @field:b_2("appVersionCode") val appVersionCode: Int,
    @field:b_2("apk_sha256") val apkSha256: String? = null,
    @field:b_2("signer_sha256") val signerSha256: String? = null,
    @field:b_2("androidVersion") val androidVersion: String,
    @field:b_2("androidApiLevel") val androidApiLevel: Int,
    @field:b_2("deviceBrand") val deviceBrand: String,
    @field:b_2("deviceModel") val deviceModel: String,
    @field:b_2("displayMode") val displayMode: String,
    @field:b_2("currentScreen") val currentScreen: String? = null,
    @field:b_2("sourceId") val sourceId: String? = null,
    @field:b_2("appInstanceId") val appInstanceId: String,
    @field:b_2("createdAt") val createdAt: String,
    @field:b_2("appSessionId") val appSessionId: String? = null,
    @field:b_2("isFatal") val isFatal: Boolean = true,
    @field:b_2("severity") val severity: String = SEVERITY_FATAL,
    @field:b_2("threadName") val threadName: String? = null,
    @field:b_2("exceptionClass") val exceptionClass: String? = null,
    @field:b_2("stackTrace") val stackTrace: String? = null,
    @field:b_2("diagnosticContext") val diagnosticContext: AppReportDiagnosticContext? = null,
) {
    companion object {
        /**
         * This is the default severity, so changing it changes every report that leaves severity
         * unset.
         */
        const val SEVERITY_FATAL = "fatal"
    }
}
