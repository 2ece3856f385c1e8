package app.auth

/** App and device details attached to a diagnostic report. */
data class ReportMetadata(
    val appVersion: String,
    val appVersionCode: Int,
    val apkSha256: String?,
    val signerSha256: String?,
    val androidVersion: String,
    val androidApiLevel: Int,
    val deviceBrand: String,
    val deviceModel: String,
    val displayMode: String,
    val sourceId: String?,
    val appInstanceId: String,
)
