package org.torvatec.androidagent.collectors

import android.content.Context
import android.os.Build
import java.time.Instant
import org.torvatec.androidagent.net.LogEvent
import org.torvatec.androidagent.net.Severity

/** Describes the device the agent runs on, as one "device_info" event. */
object DeviceInfoCollector {
    fun collect(context: Context): LogEvent = LogEvent(
        timestamp = Instant.now(),
        msgId = "device_info",
        severity = Severity.INFO,
        fields = mapOf(
            "manufacturer" to Build.MANUFACTURER,
            "brand" to Build.BRAND,
            "model" to Build.MODEL,
            "device" to Build.DEVICE,
            "android_release" to Build.VERSION.RELEASE,
            "sdk_int" to Build.VERSION.SDK_INT,
            "security_patch" to Build.VERSION.SECURITY_PATCH,
            "fingerprint" to Build.FINGERPRINT,
            "supported_abis" to Build.SUPPORTED_ABIS.toList(),
            "app_package" to context.packageName,
        ),
    )
}
