/*
 * Maps the login, account-status and device-link exchange replies onto AuthCurrentUserData,
 * passing on user and its provider.
 */
package com.lordedex.app.data.model

fun AuthLoginResponseData.toCurrentUser(): AuthCurrentUserData {
    return AuthCurrentUserData(
        isAuthenticated = user != null,
        provider = user?.provider,
        user = user,
    )
}

fun AuthAccountStatusData.toCurrentUser(): AuthCurrentUserData {
    return AuthCurrentUserData(
        isAuthenticated = isAuthenticated && user != null,
        provider = user?.provider,
        user = user,
    )
}

fun AuthDeviceLinkExchangeResponseData.toCurrentUser(): AuthCurrentUserData {
    return AuthCurrentUserData(
        isAuthenticated = user != null,
        provider = user?.provider,
        user = user,
    )
}
