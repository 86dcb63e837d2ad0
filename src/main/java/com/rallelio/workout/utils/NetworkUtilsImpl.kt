/*
 * Checks on demand whether any network is connected, keeping no listener or cached state. From
 * Lollipop it maps every entry of allNetworks through getNetworkInfo and stops at the first
 * connected one; before that it scans allNetworkInfo for the CONNECTED state.
 */
package com.rallelio.workout.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import com.rallelio.workout.utils.interfaces.INetworkUtils

@Suppress("DEPRECATION")
class NetworkUtilsImpl(private val context: Context) : INetworkUtils {
    override fun isConnected(): Boolean {
        val mgr: ConnectivityManager? =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mgr?.allNetworks?.let { networks ->
                val result: NetworkInfo? = networks.filterNotNull()
                    .asSequence()
                    .map(mgr::getNetworkInfo)
                    .find { it?.isConnected ?: false }

                // Returning inside let ends the call here whenever allNetworks is non-null, so an
                // empty array gives false.
                return result != null
            }
        } else {
            val networks: Array<NetworkInfo>? = mgr?.allNetworkInfo
            networks?.forEach { info: NetworkInfo ->
                if (info.state == NetworkInfo.State.CONNECTED) {
                    return true
                }
            }
        }

        return false
    }
}
