/*
 * Tests two collectors inside AgentForegroundService and AgentNotificationListener through the
 * events they queue. The YARA scan runs over newly installed packages, using the bundled rules
 * plus custom rules from SettingsStore. Posted notifications are queued as events shaped by the
 * collectNotifications and includeNotificationText settings. Packages are installed through
 * Robolectric's package manager with a plain file as their APK, and the service is destroyed after
 * each test.
 */
package org.torvatec.androidagent

import android.app.Notification
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.torvatec.androidagent.collectors.AgentNotificationListener

@RunWith(RobolectricTestRunner::class)
class YaraAndNotificationsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = SettingsStore(app)
    private var service: ServiceController<AgentForegroundService>? = null

    @After
    fun tearDown() {
        service?.destroy()
    }

    /** Installs a package whose APK file holds [content]. */
    private fun install(pkg: String, content: String) {
        // The file is registered as the package's sourceDir, so the scan reads [content] from it.
        val apk = File(app.cacheDir, "$pkg.apk").apply { writeText("PK\u0003\u0004 classes.dex $content") }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; sourceDir = apk.path }
        })
    }

    @Test
    fun newAppsAreScannedWithBundledAndCustomRules() {
        // Each "${'$'}" writes a literal $ into the rule text. Broken uses the unsupported xor
        // modifier, and the other rule must still work.
        settings.customYaraRules = """
            rule Broken { strings: ${'$'}a = "x" xor condition: ${'$'}a }
            rule Custom_Marker : custom { meta: severity = "low" strings: ${'$'}m = "EVIL-MARKER" condition: ${'$'}m }
        """
        service = Robolectric.buildService(AgentForegroundService::class.java).create()
        // Waiting for the snapshot means the installs below happen after the service has taken
        // stock of existing apps.
        waitForEvent("installed_apps_snapshot")
        install("com.example.instrumented", "lib/arm64-v8a/libfrida-gadget.so")
        install("com.example.marked", "EVIL-MARKER")
        install("com.example.clean", "nothing to see")
        // Advancing the main looper's clock by 15 minutes lets work scheduled on it for the
        // installed packages run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))

        val frida = waitForEvent("yara_match") { it.fields["package_name"] == "com.example.instrumented" }
        assertEquals("Frida_Gadget_Embedded", frida.fields["rule_name"])
        // The bundled rule yields severity 2.
        assertEquals(2, frida.severity)
        val custom = waitForEvent("yara_match") { it.fields["package_name"] == "com.example.marked" }
        assertEquals("Custom_Marker", custom.fields["rule_name"])
        // meta severity "low" becomes event severity 5.
        assertEquals(5, custom.severity)
        // A missing event can only be checked after a pause, since scanning runs asynchronously.
        Thread.sleep(300)
        assertFalse(queued().any { it.msgId == "yara_match" && it.fields["package_name"] == "com.example.clean" })
    }

    private fun post(title: String) {
        val notification = Notification.Builder(app, "chat")
            .setContentTitle(title).setContentText("the code is 1234").build()
        // A fresh listener is created for each post, so the settings are read at post time.
        val listener = Robolectric.buildService(AgentNotificationListener::class.java).create().get()
        listener.onNotificationPosted(
            StatusBarNotification("com.chat", "com.chat", 7, null, 1000, 0, notification, Process.myUserHandle(), null, 0L)
        )
    }

    @Test
    fun postedNotificationsFollowTheSettings() {
        post("no text")
        val bare = waitForEvent("notification_posted")
        assertEquals("com.chat", bare.fields["package_name"])
        // By default only metadata is kept, and the notification text is left out.
        assertFalse(bare.fields.containsKey("text"))

        settings.includeNotificationText = true
        post("with text")
        // The title filter skips the first event, which is still in the queue.
        val full = waitForEvent("notification_posted") { it.fields["title"] == "with text" }
        assertEquals("the code is 1234", full.fields["text"])

        settings.collectNotifications = false
        post("off")
        // With collection off, the third post adds nothing, and the count stays at the two events
        // from before.
        assertEquals(2, queued().count { it.msgId == "notification_posted" })
    }
}
