package com.lordedex.app.auth

/**
 * The client a Google sign-in nonce is issued to (AuthNonceRequest): clientId is the app instance
 * id of this installation, deviceId its device type ("android_tv" or "android_mobile") and
 * platform the UI mode in use ("tv" or "mobile").
 */
data class ClientInfo(
    val clientId: String,
    val deviceId: String,
    val platform: String
)
