package org.torvatec.androidagent.net

import android.os.Handler
import android.os.Looper
import java.util.Collections
import java.util.LinkedHashSet
import kotlin.collections.ArrayDeque

/**
 * Singleton broadcast bus for [LogEvent] instances.
 *
 * Every event enqueued via [LogQueue] is republished here so any observers can
 * subscribe without coupling to the queue itself. Observers should call
 * [removeListener] when they are done to avoid leaking.
 *
 * [publish] may be called from any thread. Listeners are invoked on the main
 * thread so UI code can mutate views directly without an extra hop. The most
 * recent [MAX_BUFFERED] events are kept in a ring buffer so a screen that
 * subscribes after some events have already been published can still replay
 * the recent history via [recent].
 */
object LiveLogBus {
    private const val MAX_BUFFERED = 500

    private val mainHandler = Handler(Looper.getMainLooper())
    private val buffer = ArrayDeque<LogEvent>(MAX_BUFFERED)
    private val listeners = Collections.synchronizedSet(LinkedHashSet<(LogEvent) -> Unit>())

    /** Publishes [event] to the in-memory buffer and to all registered listeners. */
    @Synchronized
    fun publish(event: LogEvent) {
        buffer.addLast(event)
        // Keeps the buffer at MAX_BUFFERED; the 501st event pushes out the oldest.
        while (buffer.size > MAX_BUFFERED) buffer.removeFirst()
        // Listeners are copied under the set's own lock, which add and remove take, so neither the
        // copy nor the main-thread loop sees a set being changed.
        val snapshot = synchronized(listeners) { listeners.toList() }
        // With no listeners nothing is posted, though the event still stays in the replay buffer.
        if (snapshot.isEmpty()) return
        // A listener added after this post does not get this event, but can still read it through
        // recent().
        mainHandler.post {
            for (listener in snapshot) listener(event)
        }
    }

    /** Returns a snapshot of the buffered events in arrival order (oldest first). */
    @Synchronized
    fun recent(): List<LogEvent> = buffer.toList()

    /**
     * Not synchronized on the bus; the synchronized set alone guards adding and removing.
     */
    fun addListener(listener: (LogEvent) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (LogEvent) -> Unit) {
        listeners.remove(listener)
    }

    /** Clears the in-memory replay buffer. Listeners are not affected. */
    @Synchronized
    fun clear() {
        buffer.clear()
    }
}
