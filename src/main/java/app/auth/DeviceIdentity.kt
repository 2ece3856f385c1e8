package app.auth

/** The device details sent with a Google account login (GoogleAccountLoginRequest). */
data class DeviceIdentity(
    val appInstanceId: String,
    val deviceId: String?,
    val deviceName: String?,
    val deviceModel: String?,
    val manufacturer: String?,
    val osVersion: String?,
    val appVersion: String?,
    val platform: String?,
    val locale: String?
)
