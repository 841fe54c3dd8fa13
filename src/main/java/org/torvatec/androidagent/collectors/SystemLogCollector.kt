package org.torvatec.androidagent.collectors

import java.time.Instant
import org.torvatec.androidagent.net.LogEvent
import org.torvatec.androidagent.net.Severity

/**
 * Reads the device log with `logcat -d` and returns the lines newer than a cursor, as one
 * "system_log" event, with the newest line's timestamp as the next cursor.
 */
object SystemLogCollector {
    // "2026-12-12 07:47:05.123": the prefix that `-v year` gives every line.
    private val TIMESTAMP = Regex("""^\d{4}-\d{2}-\d{2} \d{2}:\d{2}:\d{2}\.\d{3}""")

    fun collect(sinceTimestamp: String): Pair<LogEvent?, String?> {
        val output = try {
            val process = ProcessBuilder("logcat", "-d", "-v", "threadtime", "-v", "year")
                .redirectErrorStream(true).start()
            val text = process.inputStream.bufferedReader().use { it.readText() }
            if (process.waitFor() != 0) return null to null
            text
        } catch (_: Exception) {
            return null to null
        }
        // The fixed-width timestamps sort as text, so a string comparison orders them.
        val newer = output.lineSequence()
            .mapNotNull { line -> TIMESTAMP.find(line)?.value?.takeIf { it > sinceTimestamp }?.let { it to line } }
            .toList()
        if (newer.isEmpty()) return null to null
        val event = LogEvent(
            Instant.now(), "system_log", Severity.INFO,
            mapOf("line_count" to newer.size, "lines" to newer.map { it.second }),
        )
        return event to newer.maxOf { it.first }
    }
}
