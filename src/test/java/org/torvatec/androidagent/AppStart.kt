package org.torvatec.androidagent

import android.os.Looper
import android.view.ViewGroup
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.torvatec.androidagent.databinding.ActivityMainBinding

/**
 * Starts the app with Robolectric as its host: launches MainActivity, types the manager's host
 * and port (and a CA file, if given) into the main screen, presses Start, creates the service the
 * activity asked for, and prints the status line every few seconds.
 *
 *   mvn -B test -Dtest=AppStart -Dagent.host=127.0.0.1 -Dagent.port=6514 -Dagent.seconds=30
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ui = ActivityMainBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        ui.hostInput.setText(System.getProperty("agent.host", "127.0.0.1"))
        ui.portInput.setText(System.getProperty("agent.port", "6514"))
        System.getProperty("agent.caFile")?.let { ui.customCaInput.setText(File(it).readText()) }
        ui.startStopButton.performClick()
        val service = runStartedAgentService()
        val end = System.currentTimeMillis() + System.getProperty("agent.seconds", "30").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
            println("statusText: ${ui.statusText.text}")
            Thread.sleep(3000)
        }
        service.destroy()
    }
}
