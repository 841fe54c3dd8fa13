/*
 * Delivers events end to end to a separate manager process on loopback and enrolls with it through
 * the UI. One process serves the whole class: it starts before the first test with the enrollment
 * password s3cret and writes the certificate that the tests install as the custom CA. Each test
 * writes SettingsStore first and then creates AgentForegroundService, so the service starts with
 * those settings. The tests then read the manager's printed lines through await, which scans every
 * line seen so far.
 */
package org.torvatec.androidagent

import android.view.ViewGroup
import java.io.File
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.torvatec.androidagent.databinding.ActivityMainBinding

/** Events delivered end to end to the manager stand-in, and enrollment with it. */
@RunWith(RobolectricTestRunner::class)
class ManagerDeliveryTest {
    companion object {
        private val pem = File("target/manager-test-ca.pem")
        private lateinit var manager: StubProcess

        @BeforeClass @JvmStatic
        fun startManager() {
            // StubProcess.manager returns only after the PEM line, so the certificate file exists
            // before any test reads it.
            manager = StubProcess.manager(pem, "--password", "s3cret")
        }

        @AfterClass @JvmStatic
        fun stopManager() = manager.close()
    }

    private val settings = SettingsStore(RuntimeEnvironment.getApplication())
    private var service: ServiceController<AgentForegroundService>? = null

    @After
    fun tearDown() {
        service?.destroy()
    }

    /**
     * The controller is kept so tearDown can destroy the service after each test.
     */
    private fun startService(): AgentForegroundService =
        Robolectric.buildService(AgentForegroundService::class.java).create().also { service = it }.get()

    @Test
    fun syslogOverTlsWithTheCustomCa() {
        settings.managerHost = "127.0.0.1"
        settings.managerPort = manager.port("syslog-tls")
        // The manager's own certificate serves as the CA, so the TLS connection verifies without
        // trust-all.
        settings.customCaPem = pem.readText()
        settings.deviceLabel = "pixel-lab"
        val agent = startService()
        agent.enqueueTestEvent()
        // The line must carry PRI 134, the device label as hostname and the test event in the JSON
        // payload.
        manager.await("the test event") { it.startsWith("SYSLOG <134>1 ") && it.contains(" pixel-lab ") && it.contains("\"event_type\":\"test_event\"") }
        // At least two events are sent, so something besides the test event also goes out, and the
        // queue ends empty.
        waitUntil("the sent count") { agent.isConnected() && agent.sentCount() >= 2 && agent.queueSize() == 0 }
    }

    private fun enroll(password: String): ActivityMainBinding {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ui = ActivityMainBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        ui.hostInput.setText("127.0.0.1")
        ui.authdPortInput.setText(manager.port("authd").toString())
        ui.customCaInput.setText(pem.readText())
        ui.deviceLabelInput.setText("pixel-lab")
        ui.enrollPasswordInput.setText(password)
        ui.enrollButton.performClick()
        // Enrollment counts as over once the button is enabled again, whatever the outcome.
        waitUntil("enrollment to end") { ui.enrollButton.isEnabled }
        return ui
    }

    @Test
    fun enrollmentStoresTheIdentityOrShowsTheRefusal() {
        // The wrong password runs first; the status then shows the manager's refusal text
        // verbatim.
        assertEquals("Enrollment failed: ERROR: Invalid password", enroll("wrong").enrollmentStatusText.text.toString())
        val ui = enroll("s3cret")
        assertTrue(settings.isEnrolled)
        assertEquals("pixel-lab", settings.agentName)
        assertEquals("Enrolled as pixel-lab (agent ${settings.agentId})", ui.enrollmentStatusText.text.toString())
    }

    @Test
    fun agentProtocolSendsStartupKeepAliveAndEvents() {
        enroll("s3cret")
        val id = settings.agentId
        settings.transportMode = TransportMode.TORVATEC_AGENT
        settings.agentProtocolPort = manager.port("agent")
        val agent = startService()
        agent.enqueueTestEvent()
        // await searches all lines printed so far, so these three checks do not prove that
        // startup, keep-alive and event arrive in this order.
        manager.await("the startup") { it.startsWith("AGENT $id startup: ") }
        manager.await("a keep-alive") { it.startsWith("AGENT $id keep-alive: #!-Linux |pixel-lab |") }
        manager.await("the test event") { it.startsWith("AGENT $id event: x:torvatec-android-agent:") && it.contains("test_event") }
        waitUntil("the sent count") { agent.isConnected() && agent.sentCount() >= 2 }
    }

    @Test
    fun agentProtocolWithoutEnrollmentSendsNothing() {
        settings.managerHost = "127.0.0.1"
        settings.transportMode = TransportMode.TORVATEC_AGENT
        settings.agentProtocolPort = manager.port("agent")
        val agent = startService()
        // Without enrollment the service records the error as soon as it is created, and it
        // neither connects nor sends.
        assertEquals("Not enrolled - enroll in the app first", agent.lastError)
        assertEquals(false, agent.isConnected())
        assertEquals(0L, agent.sentCount())
    }
}
