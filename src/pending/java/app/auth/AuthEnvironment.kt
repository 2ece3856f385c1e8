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
)
