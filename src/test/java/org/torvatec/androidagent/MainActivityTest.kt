/*
 * Drives MainActivity through its view binding and checks the effects on SettingsStore, on service
 * start and stop requests, and on the status texts. Tests that need a running agent use
 * startAgent(), which points it at a port with no listener. runStartedAgentService then plays the
 * host's part of starting and binding AgentForegroundService, and tearDown destroys that service.
 */
package org.torvatec.androidagent

import android.view.ViewGroup
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import org.torvatec.androidagent.databinding.ActivityMainBinding

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = SettingsStore(app)
    private var service: ServiceController<AgentForegroundService>? = null

    private fun open(): Pair<ActivityController<MainActivity>, ActivityMainBinding> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val content = controller.get().findViewById<ViewGroup>(android.R.id.content)
        // The binding is attached to the layout root the activity already inflated, so it drives
        // the views on screen.
        return controller to ActivityMainBinding.bind(content.getChildAt(0))
    }

    /**
     * The free port is closed again at once, so connections to it are refused.
     */
    private fun closedPort(): Int = ServerSocket(0).use { it.localPort }

    @After
    fun tearDown() {
        service?.destroy()
    }

    @Test
    fun settingsAreShownAgainAfterTheScreenIsRecreated() {
        val (first, ui) = open()
        ui.hostInput.setText("manager.example")
        ui.portInput.setText("not a port")
        ui.tlsSwitch.isChecked = false
        ui.agentProtocolSwitch.isChecked = true
        ui.agentPortInput.setText("4514")
        ui.customYaraRulesInput.setText("rule r { condition: true }")
        ui.fullSystemLogsSwitch.isChecked = true
        // The activity is destroyed and a new one opened, so every value below must come back from
        // saved settings.
        first.pause().stop().destroy()

        val (_, again) = open()
        assertEquals("manager.example", again.hostInput.text.toString())
        // The text that is not a port is not kept; the field shows 6514 instead.
        assertEquals("6514", again.portInput.text.toString())
        assertFalse(again.tlsSwitch.isChecked)
        assertTrue(again.agentProtocolSwitch.isChecked)
        assertEquals("4514", again.agentPortInput.text.toString())
        assertEquals("rule r { condition: true }", again.customYaraRulesInput.text.toString())
        assertTrue(again.fullSystemLogsSwitch.isChecked)
        // Turning the agent-protocol switch on is stored as the TORVATEC_AGENT transport mode.
        assertEquals(TransportMode.TORVATEC_AGENT, settings.transportMode)
    }

    @Test
    fun startWithoutAHostStartsNothing() {
        val (_, ui) = open()
        ui.startStopButton.performClick()
        // Without a host, no start request is made, the enabled flag stays off, and a toast names
        // the host.
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(settings.agentEnabled)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("host"))
    }

    private fun startAgent(): ActivityMainBinding {
        val (_, ui) = open()
        ui.hostInput.setText("127.0.0.1")
        // No listener is on this port, so events cannot be delivered and stay queued; the status
        // check below relies on that.
        ui.portInput.setText(closedPort().toString())
        ui.tlsSwitch.isChecked = false
        ui.startStopButton.performClick()
        // The service controller is kept so tearDown can destroy it.
        service = runStartedAgentService()
        return ui
    }

    @Test
    fun startRunsAndBindsTheServiceAndStopEndsIt() {
        val ui = startAgent()
        assertTrue(settings.agentEnabled)
        // A non-zero queue count in the status shows the bound service is reporting back to the
        // screen.
        waitUntil("status with the queue") { ui.statusText.text.contains(Regex("queue: [1-9]")) }
        assertEquals("Stop agent", ui.startStopButton.text.toString())

        ui.startStopButton.performClick()
        assertFalse(settings.agentEnabled)
        assertEquals("Agent stopped", ui.statusText.text.toString())
        // Stop ends the service through a stop request for AgentForegroundService.
        assertEquals(AgentForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun testEventReachesTheQueue() {
        val ui = startAgent()
        ui.testEventButton.performClick()
        waitForEvent("test_event")
    }

    @Test
    fun failedEnrollmentShowsItsMessage() {
        val (_, ui) = open()
        ui.hostInput.setText("127.0.0.1")
        // Enrollment against a closed authd port fails at connect time, and the failure text
        // carries the word "refused".
        ui.authdPortInput.setText(closedPort().toString())
        ui.enrollButton.performClick()
        waitUntil("the enrollment failure") { ui.enrollmentStatusText.text.startsWith("Enrollment failed: ") }
        assertTrue(ui.enrollmentStatusText.text.contains("refused"))
        assertFalse(settings.isEnrolled)
    }
}
