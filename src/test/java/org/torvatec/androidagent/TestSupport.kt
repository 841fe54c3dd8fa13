package org.torvatec.androidagent

import android.content.ComponentName
import android.os.Looper
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.torvatec.androidagent.net.LogEvent
import org.torvatec.androidagent.net.LogQueue

/** Events waiting in the app's LogQueue. */
fun queued(): List<LogEvent> = LogQueue(RuntimeEnvironment.getApplication()).peekBatch(10_000)

/** Runs the main looper and polls [check] until it is true or [seconds] have passed. */
fun waitUntil(what: String, seconds: Long = 15, check: () -> Boolean) {
    // nanoTime is used so wall-clock changes cannot shorten or stretch the wait.
    val end = System.nanoTime() + Duration.ofSeconds(seconds).toNanos()
    while (System.nanoTime() < end) {
        // The main looper is idled each round so posted UI work runs; without it, checks on views
        // would never change.
        shadowOf(Looper.getMainLooper()).idle()
        if (check()) return
        Thread.sleep(50)
    }
    fail("Timed out waiting for $what")
}

/** Waits for the first queued event of [msgId] that [match] accepts. */
fun waitForEvent(msgId: String, match: (LogEvent) -> Boolean = { true }): LogEvent {
    var found: LogEvent? = null
    waitUntil("a queued $msgId event") {
        // found is set inside the check so the matched event is returned without a second query.
        found = queued().firstOrNull { it.msgId == msgId && match(it) }
        found != null
    }
    return found!!
}

/**
 * The host's part once the app has asked for AgentForegroundService: creates and starts it, as
 * Android would, and hands its binder to the connections that the app bound.
 */
fun runStartedAgentService(): ServiceController<AgentForegroundService> {
    val app = RuntimeEnvironment.getApplication()
    val intent = shadowOf(app).nextStartedService ?: error("the app started no service")
    // startCommand(0, 1) passes no flags and start ID 1.
    val controller = Robolectric.buildService(AgentForegroundService::class.java, intent).create().startCommand(0, 1)
    val binder = controller.get().onBind(intent)
    // Runs looper work posted during create before the binder is handed out.
    shadowOf(Looper.getMainLooper()).idle()
    val name = ComponentName(app, AgentForegroundService::class.java)
    // The binder goes to every binding the app made.
    shadowOf(app).boundServiceConnections.forEach { it.onServiceConnected(name, binder) }
    return controller
}
