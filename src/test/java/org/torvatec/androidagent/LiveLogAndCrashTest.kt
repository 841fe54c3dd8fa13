/*
 * Tests two app-wide paths through Robolectric. LiveLogActivity lists events already queued when
 * it opens, adds ones queued later, and empties on Clear. AgentApplication.onCreate installs a
 * crash handler that queues an agent_crash event before passing the throwable to whichever handler
 * was installed before it.
 */
package org.torvatec.androidagent

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.torvatec.androidagent.net.LiveLogBus
import org.torvatec.androidagent.net.LogEvent
import org.torvatec.androidagent.net.LogQueue
import org.torvatec.androidagent.ui.LiveLogActivity

@RunWith(RobolectricTestRunner::class)
class LiveLogAndCrashTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun liveLogShowsQueuedEventsAndClears() {
        // LiveLogBus is reached statically, so it is cleared first to keep events from other tests
        // out of the item counts.
        LiveLogBus.clear()
        LogQueue(app).enqueue(LogEvent(Instant.now(), "before_open", 6, emptyMap()))
        val activity = Robolectric.buildActivity(LiveLogActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.liveLogRecyclerView)
        // The event queued before the screen opened is already listed.
        assertEquals(1, list.adapter!!.itemCount)

        LogQueue(app).enqueue(LogEvent(Instant.now(), "while_open", 6, emptyMap()))
        // The later event shows up asynchronously, so the test polls while the main looper runs.
        waitUntil("the live event") { list.adapter!!.itemCount == 2 }

        activity.findViewById<Button>(R.id.clearLiveLogButton).performClick()
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(View.VISIBLE, activity.findViewById<TextView>(R.id.liveLogEmptyText).visibility)
    }

    @Test
    fun crashIsQueuedBeforeThePreviousHandlerRuns() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        var seen: Throwable? = null
        var queuedFirst = false
        try {
            Thread.setDefaultUncaughtExceptionHandler { _, e ->
                seen = e
                // This records whether the crash event was already queued when the earlier handler
                // is called.
                queuedFirst = queued().any { it.msgId == "agent_crash" }
            }
            (app as AgentApplication).onCreate()
            val boom = IllegalStateException("boom")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
            assertSame(boom, seen)
            assertEquals(true, queuedFirst)
            // single() also shows the crash was queued exactly once; the field holds the
            // throwable's toString().
            assertEquals("java.lang.IllegalStateException: boom", queued().single().fields["exception"])
        } finally {
            // The default handler is JVM-wide, so it is restored even when an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }
}
