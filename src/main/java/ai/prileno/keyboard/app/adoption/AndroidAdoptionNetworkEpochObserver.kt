/*
 * Tells the caller whenever the default network appears, disappears or changes. start and close
 * are paired through the registered flag, so repeated calls of either one do nothing more.
 */
package ai.prileno.keyboard.app.adoption

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * Registers an unfiltered default-network callback and reports every network
 * availability, loss or capability change as a new network epoch.
 */
class AndroidAdoptionNetworkEpochObserver(
    context: Context,
    private val onNetworkEpochChanged: () -> Unit,
) : AutoCloseable {
    /**
     * May be null, in which case start returns false and close does nothing.
     */
    private val connectivityManager =
        context.applicationContext.getSystemService(ConnectivityManager::class.java)
    private var registered = false

    private val callback = object : ConnectivityManager.NetworkCallback() {
        // One network change can fire several of these callbacks, so a single change may count as
        // more than one epoch.
        override fun onAvailable(network: Network) = onNetworkEpochChanged()

        override fun onLost(network: Network) = onNetworkEpochChanged()

        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities,
        ) = onNetworkEpochChanged()
    }

    fun start(): Boolean {
        if (registered) return true
        val manager = connectivityManager ?: return false
        // Registration can throw. Any failure returns false and leaves registered unset, so a
        // later start can try again.
        return runCatching {
            manager.registerDefaultNetworkCallback(callback)
            registered = true
            true
        }.getOrDefault(false)
    }

    override fun close() {
        if (!registered) return
        // The flag is cleared before unregistering, so a failed unregister still leaves the
        // observer closed and free to register again.
        registered = false
        connectivityManager?.let { manager ->
            runCatching { manager.unregisterNetworkCallback(callback) }
        }
    }
}
