package org.torvatec.androidagent

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Build
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The collectors, run as AgentForegroundService starts and schedules them. */
@RunWith(RobolectricTestRunner::class)
class CollectorsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = SettingsStore(app)
    private var controller: ServiceController<AgentForegroundService>? = null

    private fun startService(): AgentForegroundService =
        Robolectric.buildService(AgentForegroundService::class.java).create().also { controller = it }.get()

    @After
    fun tearDown() {
        controller?.destroy()
    }

    private fun advance(minutes: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))

    @Test
    fun deviceInfoIsCollectedAtStart() {
        startService()
        val event = waitForEvent("device_info")
        assertEquals(Build.MODEL, event.fields["model"])
        assertEquals(Build.VERSION.SDK_INT, event.fields["sdk_int"])
    }

    @Test
    fun installedAppsReportsInstallsAndRemovalsAfterTheFirstRun() {
        startService()
        waitForEvent("installed_apps_snapshot")
        assertTrue(queued().none { it.msgId == "app_installed" })

        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.newapp"; versionName = "1.2"
        })
        advance(15)
        waitForEvent("app_installed") { it.fields["package_name"] == "com.example.newapp" }

        shadowOf(app.packageManager).deletePackage("com.example.newapp")
        advance(15)
        waitForEvent("app_removed") { it.fields["package_name"] == "com.example.newapp" }
    }

    @Test
    fun systemLogAdvancesItsCursor() {
        val log = File(System.getenv("LOGCAT_FILE"))
        log.writeText(
            "--------- beginning of main\n" +
                "2026-12-01 10:00:00.000  100  100 I Boot: first\n" +
                "2026-12-01 10:00:01.500  100  100 W Boot: second\n"
        )
        settings.collectFullSystemLogs = true
        startService()
        val first = waitForEvent("system_log")
        assertEquals(2, first.fields["line_count"])
        assertEquals("2026-12-01 10:00:01.500", settings.lastSystemLogTimestamp)

        log.appendText("2026-12-01 10:05:00.000  100  100 E Boot: third\n")
        advance(5)
        val second = waitForEvent("system_log") { it.fields["line_count"] == 1 }
        assertTrue(second.fields["lines"].toString().contains("third"))
        assertFalse(second.fields["lines"].toString().contains("second"))
        waitUntil("the cursor to move") { settings.lastSystemLogTimestamp == "2026-12-01 10:05:00.000" }
    }

    @Test
    fun networkAndBatteryBroadcastsBecomeEvents() {
        startService()
        @Suppress("DEPRECATION")
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        app.sendBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
        )
        waitForEvent("network_state")
        val battery = waitForEvent("battery_status")
        assertEquals(42, battery.fields["level_percent"])
        assertEquals(true, battery.fields["charging"])
        assertEquals("usb", battery.fields["plug_type"])
    }

    @Test
    fun switchedOffCollectorsQueueNothing() {
        settings.collectBattery = false
        settings.collectDeviceInfo = false
        startService()
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 5))
        waitForEvent("installed_apps_snapshot")
        assertTrue(queued().none { it.msgId == "battery_status" || it.msgId == "device_info" })
    }
}
