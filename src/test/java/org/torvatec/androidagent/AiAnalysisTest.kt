package org.torvatec.androidagent

import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.io.IOException
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import org.torvatec.androidagent.claude.ClaudeClient
import org.torvatec.androidagent.ui.AiAnalysisActivity

/** AiAnalysisActivity against the manager's REST API and Claude stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AiAnalysisTest {
    companion object {
        private val pem = File("target/api-test-ca.pem")
        private lateinit var manager: StubProcess
        private lateinit var claude: StubProcess

        @BeforeClass @JvmStatic
        fun startStubs() {
            manager = StubProcess.manager(pem, "--serve", "api", "--api-user", "analyst", "--api-password", "pw")
            claude = StubProcess("ClaudeStub.java", "--port", "0")
            System.setProperty(ClaudeClient.BASE_URL_PROPERTY, "http://127.0.0.1:${claude.port("claude")}")
        }

        @AfterClass @JvmStatic
        fun stopStubs() {
            System.clearProperty(ClaudeClient.BASE_URL_PROPERTY)
            manager.close()
            claude.close()
        }
    }

    private val settings = SettingsStore(RuntimeEnvironment.getApplication())

    private fun open(password: String, apiKey: String = "test-key", port: String = manager.port("api").toString()):
        ActivityController<AiAnalysisActivity> {
        settings.customCaPem = pem.readText()
        val controller = Robolectric.buildActivity(AiAnalysisActivity::class.java).setup()
        val a = controller.get()
        a.findViewById<EditText>(R.id.apiHostInput).setText("127.0.0.1")
        a.findViewById<EditText>(R.id.apiPortInput).setText(port)
        a.findViewById<EditText>(R.id.apiUsernameInput).setText("analyst")
        a.findViewById<EditText>(R.id.apiPasswordInput).setText(password)
        a.findViewById<EditText>(R.id.claudeApiKeyInput).setText(apiKey)
        return controller
    }

    private fun analyze(controller: ActivityController<AiAnalysisActivity>): String {
        val status = controller.get().findViewById<TextView>(R.id.analysisStatusText)
        controller.get().findViewById<TextView>(R.id.fetchAndAnalyzeButton).performClick()
        waitUntil("the analysis to end") { status.text.startsWith("Done") || status.text.startsWith("Failed") }
        return status.text.toString()
    }

    @Test
    fun fetchesTheManagerLogAndShowsTheReport() {
        val controller = open("pw")
        val status = analyze(controller)
        val raw = controller.get().findViewById<TextView>(R.id.rawLogsText).text.toString().lines()
        assertEquals("Done — analyzed ${raw.size} log entries.", status)
        assertTrue(raw[0], raw[0].matches(Regex("""\[.+] \[info] api: User analyst authenticated""")))
        assertTrue(raw.last().endsWith("[info] manager: Manager stand-in started"))
        val report = controller.get().findViewById<TextView>(R.id.analysisResultText).text.toString()
        assertTrue(report, report.startsWith("Log report (stand-in, no model): ${raw.size} log lines."))
    }

    @Test
    fun errorRepliesReachTheStatus() {
        assertEquals(
            "Failed: Torvatec API: failed to authenticate (HTTP 401): Invalid credentials",
            analyze(open("wrong")),
        )
        val e = assertThrows(IOException::class.java) { ClaudeClient.analyze("", "claude-opus-5", "system", "user") }
        assertEquals("Claude API error (HTTP 401): x-api-key header is required", e.message)
    }

    @Test
    fun settingsAreSavedWithTheirFallbacks() {
        val controller = open("pw", port = "not a port")
        val a = controller.get()
        a.findViewById<EditText>(R.id.logFetchLimitInput).setText("9000")
        a.findViewById<EditText>(R.id.claudeModelInput).setText(" ")
        controller.pause()
        assertEquals(55000, settings.torvatecApiPort)
        assertEquals(5000, settings.logFetchLimit)
        assertEquals("claude-opus-5", settings.claudeModel)
        a.findViewById<EditText>(R.id.logFetchLimitInput).setText("0")
        controller.resume().pause()
        assertEquals(1, settings.logFetchLimit)
    }

    @Test
    fun aBlankFieldAsksForItAndSendsNothing() {
        val controller = open("")
        controller.get().findViewById<TextView>(R.id.fetchAndAnalyzeButton).performClick()
        assertEquals("Fill in the Torvatec API and Claude fields first", ShadowToast.getTextOfLatestToast())
        assertEquals("", controller.get().findViewById<TextView>(R.id.analysisStatusText).text.toString())
    }
}
