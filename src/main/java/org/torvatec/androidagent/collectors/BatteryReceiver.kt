package org.torvatec.androidagent.collectors

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import java.time.Instant
import org.torvatec.androidagent.net.LogEvent
import org.torvatec.androidagent.net.Severity

/** Turns each battery broadcast into a "battery_status" event. */
class BatteryReceiver(private val onEvent: (LogEvent) -> Unit) : BroadcastReceiver() {

    companion object {
        fun intentFilter() = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
        val plug = when (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)) {
            BatteryManager.BATTERY_PLUGGED_AC -> "ac"
            BatteryManager.BATTERY_PLUGGED_USB -> "usb"
            BatteryManager.BATTERY_PLUGGED_WIRELESS -> "wireless"
            0 -> "none"
            else -> "other"
        }
        onEvent(
            LogEvent(
                Instant.now(), "battery_status", Severity.INFO,
                mapOf(
                    "level_percent" to if (level >= 0 && scale > 0) level * 100 / scale else -1,
                    "charging" to (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL),
                    "plug_type" to plug,
                ),
            )
        )
    }
}
