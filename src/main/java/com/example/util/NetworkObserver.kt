/*
 * Reads connectivity from the system ConnectivityManager in two ways: a one-off check of the
 * active network's internet capability, and a cold flow of default-network events. Each collector
 * of the flow registers its own callback, and that callback is unregistered when collection ends.
 */
package com.example.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow

class NetworkObserver(context: Context) {
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * The safe call together with == true turns missing capabilities into false.
     */
    fun isCurrentlyConnected(): Boolean =
        connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

    fun isOnline() = callbackFlow {
        val callback = object : ConnectivityManager.NetworkCallback() {
            // Emits true on onAvailable and false on onLost, and nothing until one of them is
            // called.
            override fun onAvailable(network: Network) { trySend(true) }

            override fun onLost(network: Network) { trySend(false) }
        }
        connectivityManager.registerDefaultNetworkCallback(callback)
        awaitClose { connectivityManager.unregisterNetworkCallback(callback) }
    }
}
