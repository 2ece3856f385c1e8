package app.auth

/** Immutable snapshot of device and build details. */
data class AuthEnvironment(
    val appInstanceId: String,
    val deviceType: String,
    val uiMode: String,
    val manufacturer: String,
    val brand: String,
    val model: String,
    val androidSdkInt: Int,
    val androidRelease: String,
    val locale: String
) {
    // The field names UserAuthTokenManager.getDeviceInfo builds it with
    constructor(
        androidSdkInt: Int,
        appInstanceId: String,
        deviceType: String,
        displayMode: String,
        manufacturer: String,
        brand: String,
        model: String,
        androidVersion: String,
        locale: String
    ) : this(appInstanceId, deviceType, displayMode, manufacturer, brand, model, androidSdkInt, androidVersion, locale)
}
