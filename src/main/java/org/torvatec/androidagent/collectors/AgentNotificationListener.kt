package org.torvatec.androidagent.collectors

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import java.time.Instant
import org.torvatec.androidagent.SettingsStore
import org.torvatec.androidagent.net.LogEvent
import org.torvatec.androidagent.net.LogQueue
import org.torvatec.androidagent.net.Severity

/**
 * Runs once the user grants notification access. While collectNotifications is on, each posted
 * notification becomes a "notification_posted" event; its title and text only with
 * includeNotificationText.
 */
class AgentNotificationListener : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val settings = SettingsStore(applicationContext)
        if (!settings.collectNotifications) return
        val fields = mutableMapOf<String, Any?>(
            "package_name" to sbn.packageName,
            "notification_id" to sbn.id,
            "category" to sbn.notification.category,
        )
        if (settings.includeNotificationText) {
            val extras = sbn.notification.extras
            fields["title"] = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
            fields["text"] = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
        }
        LogQueue(applicationContext).enqueue(LogEvent(Instant.now(), "notification_posted", Severity.INFO, fields))
    }
}
