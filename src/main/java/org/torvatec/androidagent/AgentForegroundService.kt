/*
 * Runs a foreground service that keeps a low-priority status notification up and starts one
 * network transport, picked by the stored transport mode. It feeds a shared LogQueue from two
 * broadcast receivers and from three self-rescheduling runnables on a dedicated HandlerThread.
 * onCreate must build the queue and settings before it starts the transport, receivers and
 * collectors, because all of them read those fields. The transport's state callback writes
 * lastConnected and lastError and redraws the notification, while bound clients read status
 * through the public accessors. onDestroy enqueues a stop event, stops whichever transport exists,
 * unregisters the receivers and quits the collector thread.
 */
package org.torvatec.androidagent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import java.time.Instant

import org.torvatec.androidagent.collectors.BatteryReceiver
import org.torvatec.androidagent.collectors.DeviceInfoCollector
import org.torvatec.androidagent.collectors.InstalledAppsCollector
import org.torvatec.androidagent.collectors.NetworkStateReceiver
import org.torvatec.androidagent.collectors.SystemLogCollector
import org.torvatec.androidagent.net.LogEvent
import org.torvatec.androidagent.net.LogQueue
import org.torvatec.androidagent.net.Severity
import org.torvatec.androidagent.net.SyslogConfig
import org.torvatec.androidagent.net.SyslogSender
import org.torvatec.androidagent.wazuhagent.KeepAliveBuilder
import org.torvatec.androidagent.wazuhagent.TorvatecAgentConnection
import org.torvatec.androidagent.yara.YaraScanner

/**
 * Owns the LogQueue, the active transport, and all collectors. Exposes itself
 * to bound clients via a local Binder.
 */
class AgentForegroundService : Service() {

    companion object {
        private const val CHANNEL_ID = "torvatec_agent_status"
        private const val NOTIFICATION_ID = 1

        // Periodic collection intervals.
        private const val DEVICE_INFO_INTERVAL_MS = 30L * 60 * 1000        // 30 min
        /**
         * The apps runnable ticks every 15 minutes and takes a snapshot only when strictly more
         * than 24 hours have passed. With exact ticks, 96 ticks give exactly 24 hours, which is
         * not greater, so the snapshot lands on the 97th tick after the previous one.
         */
        private const val APPS_CHECK_INTERVAL_MS = 15L * 60 * 1000          // 15 min (delta check)
        private const val SNAPSHOT_INTERVAL_MS = 24L * 60 * 60 * 1000       // 24 hr (full snapshot)
        private const val SYSTEM_LOG_CHECK_INTERVAL_MS = 5L * 60 * 1000     // 5 min
    }

    /**
     * Hands back the service object itself, so only clients in the same process can use it, and
     * they call its public methods directly.
     */
    inner class LocalBinder : Binder() {
        val service: AgentForegroundService get() = this@AgentForegroundService
    }

    private val binder = LocalBinder()

    private lateinit var queue: LogQueue
    private lateinit var settings: SettingsStore
    private lateinit var installedAppsCollector: InstalledAppsCollector
    private lateinit var yaraScanner: YaraScanner
    /**
     * Set only in SYSLOG mode. At most one of syslogSender and agentConnection is created per
     * onCreate, and the accessors below try syslogSender first.
     */
    private var syslogSender: SyslogSender? = null

    // Wire-protocol client (used when SettingsStore.transportMode == TORVATEC_AGENT).
    private var agentConnection: TorvatecAgentConnection? = null

    private var networkReceiver: NetworkStateReceiver? = null
    private var batteryReceiver: BatteryReceiver? = null

    private var handlerThread: HandlerThread? = null
    private var handler: Handler? = null

    // Updated by the transport's state-change callback.
    @Volatile var lastConnected: Boolean = false
        private set
    @Volatile var lastError: String? = null
        private set

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onCreate() {
        super.onCreate()
        queue = LogQueue(applicationContext)
        settings = SettingsStore(applicationContext)
        installedAppsCollector = InstalledAppsCollector(applicationContext)
        yaraScanner = YaraScanner(applicationContext)

        createNotificationChannel()
        // Promotes the service to the foreground before any transport or collector work begins.
        startForeground(NOTIFICATION_ID, buildNotification("Starting…"))

        startTransport()
        registerReceivers()
        startPeriodicCollectors()

        // One-shot at startup.
        queue.enqueue(
            LogEvent(Instant.now(), severity = Severity.NOTICE, msgId = "agent_started",
                    fields = mapOf("version" to BuildConfigShim.VERSION_NAME))
        )
    }

    override fun onDestroy() {
        // Enqueued before the transports are stopped, while the sender is still running.
        queue.enqueue(
            LogEvent(Instant.now(), severity = Severity.NOTICE, msgId = "agent_stopped", fields = emptyMap())
        )
        syslogSender?.stop()
        agentConnection?.stop()
        unregisterReceivers()
        // quitSafely delivers messages that are already due and drops the delayed reschedules,
        // which ends the three collector loops.
        handlerThread?.quitSafely()
        super.onDestroy()
    }

    // Pushes the current settings to the syslog transport, if one is running.
    fun reloadConfig() {
        // Only the syslog sender accepts live config. The agent-protocol connection keeps its
        // host, port and label until the service is recreated.
        syslogSender?.updateConfig(currentSyslogConfig())
        // Switching transport protocols needs a full re-init of the service.
    }

    fun enqueueTestEvent() {
        queue.enqueue(
            LogEvent(
                Instant.now(),
                severity = Severity.INFO,
                msgId = "test_event",
                fields = mapOf("message" to "Manual test event from Torvatec Android Agent")
            )
        )
    }

    fun queueSize(): Int = queue.size()
    /**
     * Uses the syslog count if that sender exists, otherwise the agent connection's count, and 0
     * when neither was started, for example when not enrolled.
     */
    fun sentCount(): Long = syslogSender?.sentCount ?: agentConnection?.sentCount ?: 0L
    fun isConnected(): Boolean = syslogSender?.isConnected() ?: agentConnection?.isConnected ?: false

    private fun deviceLabel(): String =
        settings.deviceLabel.ifBlank {
            // A blank label falls back to ANDROID_ID, and to the literal "android-device" if that
            // lookup returns null.
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "android-device"
        }

    // ───── Transport lifecycle ─────

    private fun startTransport() {
        when (settings.transportMode) {
            TransportMode.SYSLOG -> {
                syslogSender = SyslogSender(queue, currentSyslogConfig()).also {
                    it.onStateChange = { connected, err ->
                        lastConnected = connected
                        lastError = err
                        updateNotification()
                    }
                    it.start()
                }
            }
            TransportMode.TORVATEC_AGENT -> {
                // Without an identity, no connection is made. agentConnection stays null, so
                // isConnected() reports false, and the notification shows the enroll message.
                val identity = settings.agentIdentity()
                if (identity == null) {
                    lastConnected = false
                    lastError = "Not enrolled - enroll in the app first"
                    updateNotification()
                    return
                }
                // Captured once, so the keep-alive provider keeps the label from startup even if
                // the setting changes later.
                val label = deviceLabel()
                agentConnection = TorvatecAgentConnection(
                    queue = queue,
                    host = settings.managerHost,
                    port = settings.agentProtocolPort,
                    identity = identity,
                    keepAliveMessageProvider = { KeepAliveBuilder.build(label) },
                ).also {
                    it.onStateChange = { connected, err ->
                        lastConnected = connected
                        lastError = err
                        updateNotification()
                    }
                    it.start()
                }
            }
            else -> {
                // Other transport modes are not started here.
            }
        }
    }

    /**
     * Reads every setting afresh on each call, which is what lets reloadConfig push edited values.
     */
    private fun currentSyslogConfig(): SyslogConfig = SyslogConfig(
        host = settings.managerHost,
        port = settings.managerPort,
        useTls = settings.useTls,
        trustAllCerts = settings.trustAllCerts,
        customCaPem = settings.customCaPem,
        hostnameLabel = deviceLabel(),
        facility = settings.syslogFacility,
    )

    // ───── Broadcast receivers ─────

    private fun registerReceivers() {
        // The setting is checked on each broadcast, so toggling collection takes effect without
        // registering the receiver again.
        networkReceiver = NetworkStateReceiver {
            if (settings.collectNetworkState) queue.enqueue(it)
        }
        ContextCompat.registerReceiver(
            this, networkReceiver, NetworkStateReceiver.intentFilter(),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        batteryReceiver = BatteryReceiver {
            if (settings.collectBattery) queue.enqueue(it)
        }
        ContextCompat.registerReceiver(
            this, batteryReceiver, BatteryReceiver.intentFilter(),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    private fun unregisterReceivers() {
        // Each unregister has its own try, so a failure on the first, such as an
        // IllegalArgumentException for a receiver that was never registered, does not skip the
        // second.
        try { networkReceiver?.let { unregisterReceiver(it) } } catch (_: Exception) {}
        try { batteryReceiver?.let { unregisterReceiver(it) } } catch (_: Exception) {}
    }

    // ───── Periodic collectors (off-UI thread) ─────

    private fun startPeriodicCollectors() {
        // All three collectors share this one thread and run one after another, so a slow
        // collector delays the others' next runs.
        val thread = HandlerThread("torvatec-agent-collectors").also { it.start() }
        handlerThread = thread
        handler = Handler(thread.looper).also { h ->
            // Device info — every 30 minutes
            h.post(object : Runnable {
                override fun run() {
                    if (settings.collectDeviceInfo) {
                        queue.enqueue(DeviceInfoCollector.collect(applicationContext))
                    }
                    // Reschedules even when collection is off, so turning the setting on is picked
                    // up within one interval.
                    h.postDelayed(this, DEVICE_INFO_INTERVAL_MS)
                }
            })

            // Installed apps — delta every 15 min, snapshot every 24 hr
            h.post(object : Runnable {
                // Starting at 0 makes the first run after each service creation a full snapshot,
                // because now minus 0 far exceeds 24 hours.
                private var lastSnapshot = 0L
                override fun run() {
                    val now = System.currentTimeMillis()
                    if (settings.collectInstalledApps) {
                        val isSnapshot = (now - lastSnapshot) > SNAPSHOT_INTERVAL_MS
                        if (isSnapshot) lastSnapshot = now
                        val deltas = installedAppsCollector.collectDeltasAndMaybeSnapshot(isSnapshot)
                        for (event in deltas) {
                            queue.enqueue(event)
                        }
                        // The YARA scan runs only when installed-app collection is also on, and
                        // only after the delta events are queued.
                        if (settings.collectYaraScan) scanNewOrUpdatedApks(deltas)
                    }
                    h.postDelayed(this, APPS_CHECK_INTERVAL_MS)
                }
            })

            // Optional full system log ingestion — every 5 min
            h.post(object : Runnable {
                override fun run() {
                    if (settings.collectFullSystemLogs) {
                        // The cursor is kept in settings, so ingestion resumes from the last
                        // stored timestamp across service restarts.
                        val (event, newTimestamp) = SystemLogCollector.collect(
                            sinceTimestamp = settings.lastSystemLogTimestamp
                        )
                        if (event != null) queue.enqueue(event)
                        // The cursor moves only when the collector returns a new timestamp. A null
                        // result leaves it unchanged, and the next run uses the same start point.
                        if (newTimestamp != null) settings.lastSystemLogTimestamp = newTimestamp
                    }
                    h.postDelayed(this, SYSTEM_LOG_CHECK_INTERVAL_MS)
                }
            })
        }
    }

    // ───── YARA integration hook ─────

    /**
     * Scans the APK of every newly installed or updated package found in
     * [deltaEvents] ("app_installed" / "app_updated") and enqueues any rule
     * hits as events.
     */
    private fun scanNewOrUpdatedApks(deltaEvents: List<LogEvent>) {
        val customRules = settings.customYaraRules
        // Only install and update deltas are scanned. Removals and snapshot events are ignored.
        for (event in deltaEvents.filter { it.msgId == "app_installed" || it.msgId == "app_updated" }) {
            // Events whose package_name is missing or not a String are skipped.
            val pkg = event.fields["package_name"] as? String ?: continue
            // If the package lookup throws, for example because the app was removed after the
            // delta was taken, sourceDir is null and is passed on to the scanner as is.
            val sourceDir = try {
                applicationContext.packageManager.getApplicationInfo(pkg, 0).sourceDir
            } catch (e: Exception) { null }
            val hits = yaraScanner.scanApk(pkg, sourceDir, customRules)
            for (hit in hits) queue.enqueue(hit)
        }
    }

    // ───── Notifications ─────

    private fun createNotificationChannel() {
        // IMPORTANCE_LOW keeps the ongoing notification silent. Creating a channel that already
        // exists is allowed on each onCreate.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Torvatec Agent Status",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Shows that the Torvatec Android Agent is actively monitoring this device."
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun buildNotification(status: String): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Torvatec Agent — monitoring active")
            .setContentText(status)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

    private fun updateNotification() {
        // The port shown follows the transport mode, so it matches the port the active connection
        // uses.
        val port = if (settings.transportMode == TransportMode.TORVATEC_AGENT)
            settings.agentProtocolPort else settings.managerPort
        // For example, connected with host h and managerPort 514 in SYSLOG mode, this shows
        // "Connected to h:514". When disconnected with no error, it shows "Reconnecting…
        // (waiting)".
        val text = if (lastConnected) "Connected to ${settings.managerHost}:$port"
        else "Reconnecting… (${lastError ?: "waiting"})"
        getSystemService(NotificationManager::class.java)
            .notify(NOTIFICATION_ID, buildNotification(text))
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. onCreate then runs
     * the whole startup again, including a fresh snapshot.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int =
        START_STICKY
}
