/*
 * Installs a process-wide uncaught-exception handler that records a crash as a critical log event
 * on the given queue. It then passes the same thread and throwable to the handler that was
 * installed before it, so the earlier crash behaviour still runs.
 */
package org.torvatec.androidagent.util

import java.io.PrintWriter
import java.io.StringWriter
import java.time.Instant
import org.torvatec.androidagent.net.LogEvent
import org.torvatec.androidagent.net.LogQueue
import org.torvatec.androidagent.net.Severity

object CrashCatcher {
    fun install(queue: LogQueue) {
        // This is read before it is replaced so the chain is kept. It may be null, in which case
        // nothing runs after the event is queued.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val sw = StringWriter()
                throwable.printStackTrace(PrintWriter(sw))
                // Recorded as an agent error class (not a system log).
                queue.enqueue(
                    LogEvent(
                        Instant.now(),
                        "agent_crash",
                        Severity.CRITICAL,
                        mapOf(
                            "thread" to thread.name,
                            "exception" to throwable.toString(),
                            "stack_trace" to sw.toString().take(4000),
                        ),
                    ),
                )
            } catch (_: Exception) {
                // Do not interfere with the crash.
            } finally {
                // This is in finally, so a failing stack-trace capture or enqueue still reaches
                // the earlier handler.
                previous?.uncaughtException(thread, throwable)
            }
        }
    }
}
