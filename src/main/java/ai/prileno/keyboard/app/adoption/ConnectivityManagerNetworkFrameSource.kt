package ai.prileno.keyboard.app.adoption

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

private class ConnectivityManagerNetworkFrameSource(
    private val connectivityManager: ConnectivityManager?,
) : AndroidAdoptionNetworkFrameSource {
    override fun freeze(): AdoptionNetworkCapabilityFrame {
        // With no manager or no active network there is nothing to observe, so
        // hasCapabilitiesObservation is false and every flag is false.
        val active: Network = connectivityManager?.activeNetwork ?: return AdoptionNetworkCapabilityFrame(
            hasCapabilitiesObservation = false,
            hasCapabilities = false,
            hasInternetCapability = false,
            hasValidatedCapability = false,
        )
        // Capabilities can be null even for the active network, for example when the network
        // disappears between the two calls. The observation still happened, so it is kept as true.
        val capabilities = connectivityManager.getNetworkCapabilities(active)
            ?: return AdoptionNetworkCapabilityFrame(
                hasCapabilitiesObservation = true,
                hasCapabilities = false,
                hasInternetCapability = false,
                hasValidatedCapability = false,
            )
        // Both flags are read from one capabilities object, so they describe the same moment.
        return AdoptionNetworkCapabilityFrame(
            hasCapabilitiesObservation = true,
            hasCapabilities = true,
            hasInternetCapability = capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET,
            ),
            hasValidatedCapability = capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            ),
        )
    }
}
