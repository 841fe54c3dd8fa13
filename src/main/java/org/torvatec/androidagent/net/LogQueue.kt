package org.torvatec.androidagent.net

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** Thread-safe JSON-lines file queue of pending events. */
class LogQueue(context: Context) {
    private val file = File(context.filesDir, "pending_events.jsonl")
    private val lock = ReentrantLock()

    var droppedCount: Long = 0
        private set

    fun enqueue(event: LogEvent) {
        lock.withLock {
            try {
                file.appendText(event.toJson() + "\n")
                trimIfNeeded()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to enqueue event", e)
            }
        }
        // Republished outside the lock, even if persisting failed
        LiveLogBus.publish(event)
    }

    /**
     * Lines that fail to parse are skipped, so up to max events come back however many bad lines
     * lie between them.
     */
    fun peekBatch(max: Int): List<LogEvent> = lock.withLock {
        if (!file.exists()) return@withLock emptyList()
        file.bufferedReader().useLines { lines ->
            lines.mapNotNull { LogEvent.fromJsonLine(it) }.take(max).toList()
        }
    }

    fun size(): Int = lock.withLock {
        if (!file.exists()) return@withLock 0
        file.bufferedReader().useLines { it.count() }
    }

    /**
     * Removes the first count events that peekBatch returned, with the bad lines it skipped
     * before and after them.
     */
    fun removeFront(count: Int) = lock.withLock {
        if (!file.exists() || count <= 0) return@withLock
        var events = 0
        val remaining = file.bufferedReader().useLines { lines ->
            lines.dropWhile { LogEvent.fromJsonLine(it) == null || ++events <= count }.toList()
        }
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.bufferedWriter().use { w -> remaining.forEach { w.write(it); w.newLine() } }
        // Writing to a temp file and renaming keeps a half-written queue from replacing the real
        // one; the rename result is not checked.
        tmp.renameTo(file)
    }

    private fun trimIfNeeded() {
        // The line count is only checked once the file passes 20 MiB, so a small file is never
        // trimmed, however many lines it has.
        if (file.length() <= MAX_FILE_BYTES) return
        val lines = file.bufferedReader().useLines { it.toList() }
        if (lines.size <= MAX_LINES) return
        // With 20,005 lines, the 5 oldest are dropped and added to droppedCount.
        val dropped = lines.size - MAX_LINES
        droppedCount += dropped
        val kept = lines.drop(dropped)
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.bufferedWriter().use { w -> kept.forEach { w.write(it); w.newLine() } }
        tmp.renameTo(file)
        Log.w(TAG, "Queue exceeded bounds, dropped $dropped oldest events")
    }

    companion object {
        private const val TAG = "LogQueue"
        private const val MAX_LINES = 20_000
        private const val MAX_FILE_BYTES = 20L * 1024 * 1024
    }
}
