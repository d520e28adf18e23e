/*
 * Reports network reachability to Sentry through Android's ConnectivityManager.
 * getConnectionStatus asks for the active network on each call. The observer path instead
 * registers a default-network callback once, on the first successful add. It then feeds callback
 * events into AndroidSentryObservedNetworkState and notifies observers whenever that state returns
 * a status. The observer set, the registration flag, the closed flag and the observed state are
 * all changed under stateLock. After close, adds fail and callbacks do nothing.
 */
package ai.prileno.keyboard.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import io.sentry.IConnectionStatusProvider

internal class AndroidSentryConnectionStatusProvider(
    context: Context
) : IConnectionStatusProvider {
    /**
     * This is null if the service is unavailable; getConnectionStatus then returns UNKNOWN and no
     * observer can be added.
     */
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    private val stateLock = Any()
    /**
     * A linked set ignores duplicate observers and notifies in registration order.
     */
    private val observers = linkedSetOf<IConnectionStatusProvider.IConnectionStatusObserver>()
    private val observedNetworkState = AndroidSentryObservedNetworkState()
    private var callbackRegistered = false
    private var closed = false

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // Only records the network; no observer is notified here, because status changes arrive
        // through the capability, loss and unavailable events.
        override fun onAvailable(network: Network) {
            synchronized(stateLock) {
                if (!closed) {
                    observedNetworkState.onAvailable(network.networkHandle)
                }
            }
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            notifyObserversIfChanged {
                observedNetworkState.onCapabilitiesChanged(
                    networkHandle = network.networkHandle,
                    hasInternetCapability = networkCapabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_INTERNET
                    )
                )
            }
        }

        override fun onLost(network: Network) {
            notifyObserversIfChanged {
                observedNetworkState.onLost(network.networkHandle)
            }
        }

        override fun onUnavailable() {
            notifyObserversIfChanged {
                observedNetworkState.onUnavailable()
            }
        }
    }

    /**
     * A missing manager or missing capabilities gives UNKNOWN, no active network gives
     * DISCONNECTED, and otherwise the INTERNET capability decides; any exception also gives
     * UNKNOWN.
     */
    override fun getConnectionStatus(): IConnectionStatusProvider.ConnectionStatus = runCatching {
        val manager = connectivityManager ?: return@runCatching IConnectionStatusProvider.ConnectionStatus.UNKNOWN
        val network = manager.activeNetwork
            ?: return@runCatching IConnectionStatusProvider.ConnectionStatus.DISCONNECTED
        val capabilities = manager.getNetworkCapabilities(network)
            ?: return@runCatching IConnectionStatusProvider.ConnectionStatus.UNKNOWN

        statusForInternetCapability(
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        )
    }.getOrDefault(IConnectionStatusProvider.ConnectionStatus.UNKNOWN)

    override fun getConnectionType(): String? = null

    override fun addConnectionStatusObserver(observer: IConnectionStatusProvider.IConnectionStatusObserver): Boolean {
        val manager = connectivityManager ?: return false
        synchronized(stateLock) {
            if (closed) {
                return false
            }
            observers.add(observer)
            if (callbackRegistered) {
                return true
            }

            return try {
                // Registered at most once per provider; removing every observer later does not
                // unregister it, and only close() does.
                manager.registerDefaultNetworkCallback(networkCallback)
                callbackRegistered = true
                true
            } catch (throwable: Throwable) {
                // A failed registration takes the observer back out, so a false return leaves it
                // unsubscribed.
                observers.remove(observer)
                false
            }
        }
    }

    override fun removeConnectionStatusObserver(observer: IConnectionStatusProvider.IConnectionStatusObserver) {
        synchronized(stateLock) {
            observers.remove(observer)
        }
    }

    override fun close() {
        synchronized(stateLock) {
            if (closed) {
                return
            }
            // Set before unregistering, so callbacks that arrive later see closed under the lock
            // and are ignored; unregister errors are swallowed and the flag is cleared anyway.
            closed = true
            if (callbackRegistered) {
                runCatching {
                    connectivityManager?.unregisterNetworkCallback(networkCallback)
                }
                callbackRegistered = false
            }
            observers.clear()
        }
    }

    // Observers are notified outside the lock, using a snapshot taken while holding it.
    private fun notifyObserversIfChanged(
        update: () -> IConnectionStatusProvider.ConnectionStatus?
    ) {
        val pendingNotification = synchronized(stateLock) {
            if (closed) {
                return
            }
            // A null from update means nothing changed, so no notification is sent.
            update()?.let { status -> status to observers.toList() }
        }
        pendingNotification?.let { (status, currentObservers) ->
            for (observer in currentObservers) {
                // Each observer's exception is swallowed, so the remaining observers are still
                // notified.
                runCatching {
                    observer.onConnectionStatusChanged(status)
                }
            }
        }
    }

    companion object {
        internal fun statusForInternetCapability(
            hasInternetCapability: Boolean
        ): IConnectionStatusProvider.ConnectionStatus =
            if (hasInternetCapability) {
                IConnectionStatusProvider.ConnectionStatus.CONNECTED
            } else {
                IConnectionStatusProvider.ConnectionStatus.DISCONNECTED
            }
    }
}
