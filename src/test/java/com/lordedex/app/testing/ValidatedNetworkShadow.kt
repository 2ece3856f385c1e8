package com.lordedex.app.testing

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The test device is online: Robolectric's default network lacks the INTERNET and VALIDATED
 * capabilities, so Media3's download manager (requirement: network) would keep every download
 * queued. Registered for all tests in robolectric.properties.
 */
@Implements(ConnectivityManager::class)
class ValidatedNetworkShadow : ShadowConnectivityManager() {
    @Implementation
    override fun getNetworkCapabilities(network: Network?): NetworkCapabilities? =
        super.getNetworkCapabilities(network)?.also { caps ->
            val shadow = Shadow.extract<ShadowNetworkCapabilities>(caps)
            shadow.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadow.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
}
