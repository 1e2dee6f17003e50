/*
 * Turns ConnectivityManager default-network callbacks into cold flows. Each collection registers
 * its own callback and unregisters it when the collector stops.
 */
package network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import co.valmera.app.ValmeraApplication
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** The live class's connectivity watch: whether the internet is reachable, and whether a network is up. */
class ConnectivityObserver {

    class NetworkState(val available: Boolean)

    /** True while the default network can reach the internet, false once it is lost. */
    fun internetAvailability(): Flow<Boolean> = watch(ValmeraApplication.context, validated = true) { it }

    fun networkAvailability(context: Context): Flow<NetworkState> = watch(context) { NetworkState(it) }

    /**
     * Nothing is emitted until the system calls back. When validated is true, a network that has
     * the internet capability but is not yet validated yields false; without the flag, the same
     * network yields true.
     */
    private fun <T> watch(context: Context, validated: Boolean = false, map: (Boolean) -> T): Flow<T> = callbackFlow {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                trySend(
                    map(
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                            (!validated || caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                    )
                )
            }

            // A lost default network maps to false in either mode.
            override fun onLost(network: Network) {
                trySend(map(false))
            }
        }
        manager.registerDefaultNetworkCallback(callback)
        // Keeps the flow open until the collector cancels, then removes the callback.
        awaitClose { manager.unregisterNetworkCallback(callback) }
    }
}
