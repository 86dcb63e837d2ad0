/*
 * Publishes whether the device has a network as a LiveData<Boolean> that listens only while
 * observed. onActive posts the current state from activeNetworkInfo and registers networkCallback,
 * and onInactive unregisters it. In between, the callback posts true when a network becomes
 * available and false when one is lost.
 */
package com.rallelio.workout.utils

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Build
import androidx.lifecycle.LiveData

@Suppress("DEPRECATION")
class ConnectivityLiveData(private val connectivityManager: ConnectivityManager) :
    LiveData<Boolean>() {
    constructor(application: Application) : this(application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)

    override fun onActive() {
        super.onActive()
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        postValue(activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting)

        // From API 24 only the default network is tracked; earlier versions register a plain
        // NetworkRequest, so callbacks come for each matching network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
        } else {
            val builder = NetworkRequest.Builder()
            connectivityManager.registerNetworkCallback(builder.build(), networkCallback)
        }
    }

    override fun onInactive() {
        super.onInactive()
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            postValue(true)
        }

        override fun onLost(network: Network) {
            postValue(false)
        }
    }
}
