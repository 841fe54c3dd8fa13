package org.torvatec.androidagent.collectors

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.time.Instant
import org.torvatec.androidagent.net.LogEvent
import org.torvatec.androidagent.net.Severity

/** Turns each connectivity change into a "network_state" event. */
class NetworkStateReceiver(private val onEvent: (LogEvent) -> Unit) : BroadcastReceiver() {

    companion object {
        @Suppress("DEPRECATION")
        fun intentFilter() = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
        val transport = when {
            caps == null -> "none"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            else -> "other"
        }
        val connected = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        onEvent(
            LogEvent(
                Instant.now(), "network_state", if (connected) Severity.INFO else Severity.NOTICE,
                mapOf("connected" to connected, "transport" to transport),
            )
        )
    }
}
