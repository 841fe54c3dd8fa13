/*
 * Collects the manager API and Claude settings from a form, stores them, and on a button press
 * runs a background thread. That thread signs in to the manager REST API, fetches recent manager
 * log entries, shows them raw, and sends them with a fixed system prompt to ClaudeClient.analyze,
 * then shows the returned report. Form values go to SettingsStore in onPause and before each run,
 * and the run reads them back from the store, so it uses the parsed and clamped values. The worker
 * never touches views directly and posts every update through mainHandler. A partial wake lock
 * covers the run and is released in finally.
 */
package org.torvatec.androidagent.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.torvatec.androidagent.R
import org.torvatec.androidagent.SettingsStore
import org.torvatec.androidagent.claude.ClaudeClient
import org.torvatec.androidagent.wazuhapi.TorvatecApiClient

/**
 * On-device log analysis: pull Torvatec manager logs via the manager's own REST
 * API, then hand them to the Claude API for a natural-language health /
 * security summary — all directly from the phone, no separate backend.
 *
 * The user supplies the API credentials themselves. Uses a WakeLock around
 * fetch+analyze since this can take a while.
 */
class AiAnalysisActivity : AppCompatActivity() {

    /**
     * Created in onCreate. It is the shared store that the form writes to and that each run reads
     * its inputs from.
     */
    private lateinit var settings: SettingsStore
    /**
     * Bound to the main looper, so the worker thread uses it to update views.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private lateinit var apiHostInput: EditText
    private lateinit var apiPortInput: EditText
    private lateinit var apiUsernameInput: EditText
    private lateinit var apiPasswordInput: EditText
    private lateinit var logFetchLimitInput: EditText
    private lateinit var claudeApiKeyInput: EditText
    private lateinit var claudeModelInput: EditText
    private lateinit var fetchAndAnalyzeButton: Button
    private lateinit var analysisStatusText: TextView
    private lateinit var analysisResultText: TextView
    private lateinit var rawLogsText: TextView

    companion object {
        /**
         * The raw string starts right after the opening quotes, so the prompt begins and ends with
         * a newline. It is passed unchanged as the system prompt on every run.
         */
        private const val SYSTEM_PROMPT = """
You are a security analyst reviewing Torvatec SIEM manager log entries for an
Android companion app's user. Analyze the provided log entries and produce a
concise report covering:

1. Overall health/status of the manager (any errors, connection issues,
   rule/decoder problems, agent connectivity issues).
2. Any security-relevant findings: authentication failures, unusual agent
   behavior, configuration problems, or anything indicating a misconfigured
   or compromised environment.
3. Notable patterns or repeated entries worth the user's attention.
4. A short prioritized list of recommended next steps, if any are warranted.

If nothing concerning is present, say so plainly rather than manufacturing
findings. Base every claim strictly on the provided log text — do not invent
timestamps, hosts, or events not present in the input. Keep the report
readable on a phone screen: use short headings and bullet points, not long
paragraphs.
"""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ai_analysis)

        settings = SettingsStore(applicationContext)

        apiHostInput = findViewById(R.id.apiHostInput)
        apiPortInput = findViewById(R.id.apiPortInput)
        apiUsernameInput = findViewById(R.id.apiUsernameInput)
        apiPasswordInput = findViewById(R.id.apiPasswordInput)
        logFetchLimitInput = findViewById(R.id.logFetchLimitInput)
        claudeApiKeyInput = findViewById(R.id.claudeApiKeyInput)
        claudeModelInput = findViewById(R.id.claudeModelInput)
        fetchAndAnalyzeButton = findViewById(R.id.fetchAndAnalyzeButton)
        analysisStatusText = findViewById(R.id.analysisStatusText)
        analysisResultText = findViewById(R.id.analysisResultText)
        rawLogsText = findViewById(R.id.rawLogsText)

        // Must run after every findViewById above, because it writes into those fields.
        loadSettingsIntoUi()

        fetchAndAnalyzeButton.setOnClickListener { onFetchAndAnalyzeClicked() }
    }

    override fun onPause() {
        super.onPause()
        // Saves the form whenever the screen leaves the foreground, so edits persist even when the
        // button was never pressed.
        saveUiIntoSettings()
    }

    private fun loadSettingsIntoUi() {
        // A blank saved API host falls back to managerHost. For example, an empty API host with
        // manager host set shows the manager host here.
        apiHostInput.setText(settings.torvatecApiHost.ifBlank { settings.managerHost })
        apiPortInput.setText(settings.torvatecApiPort.toString())
        apiUsernameInput.setText(settings.torvatecApiUsername)
        apiPasswordInput.setText(settings.torvatecApiPassword)
        logFetchLimitInput.setText(settings.logFetchLimit.toString())
        claudeApiKeyInput.setText(settings.claudeApiKey)
        claudeModelInput.setText(settings.claudeModel)
    }

    private fun saveUiIntoSettings() {
        settings.torvatecApiHost = apiHostInput.text.toString().trim()
        // Input that is not a number, such as "abc" or an empty field, is stored as 55000. Numeric
        // values are stored with no range check.
        settings.torvatecApiPort = apiPortInput.text.toString().trim().toIntOrNull() ?: 55000
        settings.torvatecApiUsername = apiUsernameInput.text.toString().trim()
        // Unlike the other text fields, the password is stored untrimmed, so surrounding spaces
        // are kept.
        settings.torvatecApiPassword = apiPasswordInput.text.toString()
        // Blank or non-numeric input gives 200. Numbers are clamped to 1..5000, so "9000" becomes
        // 5000 and "0" becomes 1.
        settings.logFetchLimit = logFetchLimitInput.text.toString().trim().toIntOrNull()?.coerceIn(1, 5000) ?: 200
        settings.claudeApiKey = claudeApiKeyInput.text.toString().trim()
        // A blank model field stores the default model name instead of an empty string.
        settings.claudeModel = claudeModelInput.text.toString().trim().ifBlank { "claude-opus-5" }
    }

    private fun onFetchAndAnalyzeClicked() {
        // Saving first makes the check and the run see the current, normalized form values.
        saveUiIntoSettings()
        if (!settings.isAiAnalysisConfigured()) {
            Toast.makeText(this, "Fill in the Torvatec API and Claude fields first", Toast.LENGTH_LONG).show()
            return
        }

        // Disabling the button prevents overlapping runs. The empty, success and failure paths
        // below each enable it again.
        fetchAndAnalyzeButton.isEnabled = false
        analysisStatusText.text = "Authenticating to Torvatec API…"
        analysisResultText.text = ""
        rawLogsText.text = ""

        // Copying the values on the main thread gives the worker a fixed snapshot, even if a later
        // onPause rewrites the settings.
        val torvatecHost = settings.torvatecApiHost
        val torvatecPort = settings.torvatecApiPort
        val torvatecUser = settings.torvatecApiUsername
        val torvatecPass = settings.torvatecApiPassword
        val limit = settings.logFetchLimit
        val claudeKey = settings.claudeApiKey
        val claudeModel = settings.claudeModel
        val trustAll = settings.trustAllCerts
        // A blank CA becomes null, so the client gets no custom CA.
        val caPem = settings.customCaPem.ifBlank { null }

        val pm = getSystemService(POWER_SERVICE) as PowerManager
        val wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TorvatecMobileAgent:AiAnalysis")
        // 4 × 60 × 1000 = 240000 ms. The lock drops on its own after four minutes even if the
        // worker is still running.
        wakeLock.acquire(4 * 60 * 1000L)

        Thread {
            try {
                // The token from this call is passed to the log fetch. Any exception thrown here
                // skips straight to the catch.
                val token = TorvatecApiClient.authenticate(
                    host = torvatecHost,
                    port = torvatecPort,
                    username = torvatecUser,
                    password = torvatecPass,
                    trustAllCerts = trustAll,
                    customCaPem = caPem,
                )
                setStatus("Fetching last $limit manager log entries…")
                val logs = TorvatecApiClient.fetchManagerLogs(
                    host = torvatecHost,
                    port = torvatecPort,
                    token = token,
                    limit = limit,
                    trustAllCerts = trustAll,
                    customCaPem = caPem,
                )
                // Raw logs are shown before analysis, so they stay visible even if the Claude call
                // fails.
                val rawText = if (logs.isEmpty()) "(no log entries returned)" else logs.joinToString("\n")
                mainHandler.post { rawLogsText.text = rawText }

                if (logs.isEmpty()) {
                    setStatus("No log entries to analyze.")
                    mainHandler.post {
                        analysisResultText.text = "Nothing to analyze — the manager returned no log entries."
                        fetchAndAnalyzeButton.isEnabled = true
                    }
                    // This returns without calling Claude. Because the return is inside try,
                    // finally still releases the wake lock.
                    return@Thread
                }

                setStatus("Sending ${logs.size} entries to Claude ($claudeModel)…")
                val analysis = ClaudeClient.analyze(
                    apiKey = claudeKey,
                    model = claudeModel,
                    systemPrompt = SYSTEM_PROMPT,
                    userMessage = buildUserPrompt(logs),
                )
                mainHandler.post {
                    analysisResultText.text = analysis
                    analysisStatusText.text = "Done — analyzed ${logs.size} log entries."
                    fetchAndAnalyzeButton.isEnabled = true
                }
            } catch (e: Exception) {
                mainHandler.post {
                    analysisStatusText.text = "Failed: ${e.message}"
                    fetchAndAnalyzeButton.isEnabled = true
                    Toast.makeText(this@AiAnalysisActivity, "Failed: ${e.message}", Toast.LENGTH_LONG).show()
                }
            } finally {
                // The isHeld check skips release when the timeout has already let the lock go.
                if (wakeLock.isHeld) wakeLock.release()
            }
        }.start()
    }

    /**
     * Can be called from any thread, because the change is posted to the main looper.
     */
    private fun setStatus(text: String) {
        mainHandler.post { analysisStatusText.text = text }
    }

    /**
     * Builds a count header followed by one entry per line using LogEntry.toString(). With 3
     * entries, it starts "Below are 3 recent log entries…" and is followed by three lines.
     */
    private fun buildUserPrompt(logs: List<TorvatecApiClient.LogEntry>): String {
        return "Below are ${logs.size} recent log entries from a Torvatec manager's /manager/logs API " +
            "(the manager's own ossec.log, not indexed agent alerts), newest first.\n\n" +
            logs.joinToString("\n") { it.toString() }
    }
}
