package ai.prileno.keyboard.app.adoption

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

internal class ConnectivityManagerNetworkFrameSource(
    private val connectivityManager: ConnectivityManager?,
) : AndroidAdoptionNetworkFrameSource {
    override fun freeze(): AdoptionNetworkCapabilityFrame {
        // With no manager or no active network there is nothing to observe, so
        // activeNetworkPresent is false and every flag is false.
        val active: Network = connectivityManager?.activeNetwork ?: return AdoptionNetworkCapabilityFrame(
            activeNetworkPresent = false,
            capabilitiesAvailable = false,
            hasInternet = false,
            isValidated = false,
        )
        // Capabilities can be null even for the active network, for example when the network
        // disappears between the two calls. The network was still active, so activeNetworkPresent stays true.
        val capabilities = connectivityManager.getNetworkCapabilities(active)
            ?: return AdoptionNetworkCapabilityFrame(
                activeNetworkPresent = true,
                capabilitiesAvailable = false,
                hasInternet = false,
                isValidated = false,
            )
        // Both flags are read from one capabilities object, so they describe the same moment.
        return AdoptionNetworkCapabilityFrame(
            activeNetworkPresent = true,
            capabilitiesAvailable = true,
            hasInternet = capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET,
            ),
            isValidated = capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            ),
        )
    }
}
