/*
 * Holds a device-link scan result: optional codes plus raw text.
 */
package app.auth

data class ParsedDeviceLinkPayload(
    val deviceCode: String? = null,
    val userCode: String? = null,
    val rawValue: String
)
