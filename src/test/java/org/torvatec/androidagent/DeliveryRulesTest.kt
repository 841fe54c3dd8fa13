/*
 * Tests the delivery layer against loopback sockets and fixed inputs. LogQueue and SyslogSender
 * are checked over plain TCP to a ServerSocket. SyslogFormatter's line layout, AgentCrypto's
 * encrypt/decrypt pair, and AuthdClient enrollment and TLS host checks are checked against a
 * one-shot TLS listener. Each event comes from event(), which pins the timestamp so formatted
 * lines can be compared exactly. The TLS tests share one PKCS12 key pair that authdStore creates
 * with keytool on first use and keeps under target/. Each authdReplying call opens a new listener
 * on its own free port.
 */
package org.torvatec.androidagent

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.security.KeyStore
import java.time.Instant
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.torvatec.androidagent.net.LogEvent
import org.torvatec.androidagent.net.LogQueue
import org.torvatec.androidagent.net.SyslogConfig
import org.torvatec.androidagent.net.SyslogFormatter
import org.torvatec.androidagent.net.SyslogSender
import org.torvatec.androidagent.net.TlsUtil
import org.torvatec.androidagent.wazuhagent.AgentCrypto
import org.torvatec.androidagent.wazuhagent.AuthdClient
import org.torvatec.androidagent.wazuhagent.EnrollmentException

/** The rules that syslog and agent-protocol delivery rest on. */
@RunWith(RobolectricTestRunner::class)
class DeliveryRulesTest {
    private val loopback = InetAddress.getLoopbackAddress()

    /**
     * The instant is fixed so the header timestamp can be asserted verbatim. The fields mix a
     * string and an int, so the JSON payload carries both kinds.
     */
    private fun event(msgId: String, severity: Int = 6) =
        LogEvent(Instant.parse("2026-01-02T03:04:05Z"), msgId, severity, mapOf("package_name" to "com.example", "n" to 1))

    @Test
    fun queueKeepsWhatCouldNotBeWrittenAndRemovesWhatWasSent() {
        val queue = LogQueue(RuntimeEnvironment.getApplication())
        listOf("one", "two").forEach { queue.enqueue(event(it)) }
        // A line cut short, as by a crash mid-write, is skipped and leaves with the events around it.
        File(RuntimeEnvironment.getApplication().filesDir, "pending_events.jsonl").appendText("{\"event_type\":\"cut\n")
        queue.enqueue(event("three"))
        // Binds a free port and closes it at once, so the sender gets an address where nothing
        // listens until receive() opens it.
        val port = ServerSocket(0, 50, loopback).use { it.localPort }
        val sender = SyslogSender(queue, SyslogConfig("127.0.0.1", port, false, false, "", "lab", 16))
        sender.start()
        try {
            Thread.sleep(1500)
            // After 1.5 s of failed connects nothing has gone out, and the queue counts four
            // lines: the three events plus the cut line.
            assertEquals(4, queue.size())
            assertEquals(0L, sender.sentCount)
            // Opens a listener on the same port, takes one connection and returns the word at
            // index 5 of each of the first [count] lines, which is the MSGID in the header layout
            // checked below. Returning closes the server and the connection, which is the hang-up
            // the later step relies on.
            fun receive(count: Int) = ServerSocket(port, 50, loopback).use { server ->
                server.accept().use { it.getInputStream().bufferedReader().lineSequence().take(count).map { l -> l.split(" ")[5] }.toList() }
            }
            // Only three lines arrive, in the order they were enqueued, so the cut line is never
            // sent.
            assertEquals(listOf("one", "two", "three"), receive(3))
            // A size of 0 means the cut line left the queue together with the sent events, while
            // sentCount counts only the three real ones.
            waitUntil("the queue to empty") { queue.size() == 0 && sender.sentCount == 3L }

            // The manager hung up: the next event waits for it instead of going into the dead socket.
            Thread.sleep(500)
            queue.enqueue(event("four"))
            Thread.sleep(1500)
            // 1.5 s later event four is still queued and unsent, rather than counted as delivered
            // into the closed connection.
            assertEquals(1, queue.size())
            assertEquals(listOf("four"), receive(1))
            waitUntil("the queue to empty") { queue.size() == 0 && sender.sentCount == 4L }
        } finally {
            sender.stop()
        }
    }

    @Test
    fun aBatchCutOffByNewSettingsStaysQueuedUntilSent() {
        val queue = LogQueue(RuntimeEnvironment.getApplication())
        queue.enqueue(event("one"))
        ServerSocket(0, 50, loopback).use { server ->
            val config = SyslogConfig("127.0.0.1", server.localPort, false, false, "", "lab", 16)
            val sender = SyslogSender(queue, config)
            // Settings saved just as the connection comes up close it under the batch.
            var saved = false
            // The flag limits the settings save to the first connect; cutting the reconnect as
            // well would keep the batch from ever getting through.
            sender.onStateChange = { connected, _ -> if (connected && !saved) { saved = true; sender.updateConfig(config) } }
            sender.start()
            try {
                // The first connection is the one the save cuts, so the test drops it and reads
                // "one" from the second.
                server.accept().close()
                server.accept().use { it.soTimeout = 5000; assertEquals("one", it.getInputStream().bufferedReader().readLine().split(" ")[5]) }
                // A sentCount of exactly 1 shows the cut batch is counted once, when it finally
                // goes out.
                waitUntil("the queue to empty") { queue.size() == 0 && sender.sentCount == 1L }
            } finally {
                sender.stop()
            }
        }
    }

    @Test
    fun syslogLinesCarryPriSanitisedHeaderAndJson() {
        // The expected PRI follows the syslog rule facility × 8 + severity: 16 × 8 + 5 = 133.
        val line = SyslogFormatter("lab phone\u00e9", 16).format(event("app installed", severity = 5))
        val parts = line.split(" ", limit = 8)
        // The hostname loses both the space and the non-ASCII é; index 4 is left unchecked.
        assertEquals(listOf("<133>1", "2026-01-02T03:04:05Z", "labphone", "TorvatecAndroidAgent"), parts.take(4))
        // The MSGID loses its space too, and "-" stands for empty structured data.
        assertEquals(listOf("appinstalled", "-"), parts.subList(5, 7))
        // Everything after the seventh space is the JSON event, which parses back with its msgId
        // and fields intact.
        val payload = LogEvent.fromJsonLine(parts[7])!!
        assertEquals("app installed", payload.msgId)
        assertEquals("com.example", payload.fields["package_name"])
        // A blank label falls back to android-device, and 10 × 8 + 2 gives PRI 82.
        assertTrue(SyslogFormatter(" ", 10).format(event("x", 2)).startsWith("<82>1 2026-01-02T03:04:05Z android-device "))
    }

    @Test
    fun agentCryptoRoundTripsOnlyWithTheAgentsKey() {
        val key = AgentCrypto.deriveKey("001", "lab", "0123456789abcdef")
        assertEquals(47, key.size)
        val blob = AgentCrypto.createEvent("x:tag:hello", "001", key)
        // Only this readable prefix is checked: the agent id between "!" marks, then the #AES:
        // marker.
        assertTrue(String(blob, Charsets.ISO_8859_1).startsWith("!001!#AES:"))
        // The decrypted text holds more than the message, so only its fixed tail with the message
        // is asserted.
        assertTrue(AgentCrypto.decryptEvent(blob, key)!!.endsWith("555551234567891:5555:x:tag:hello"))
        // A key derived from a different third argument gives null rather than an exception.
        assertNull(AgentCrypto.decryptEvent(blob, AgentCrypto.deriveKey("001", "lab", "fedcba9876543210")))
        // A blob one byte short also gives null.
        assertNull(AgentCrypto.decryptEvent(blob.copyOf(blob.size - 1), key))
    }

    /** A certificate for localhost alone, with no name for 127.0.0.1. */
    private val authdStore by lazy {
        // The keystore file is reused across runs, so keytool runs only when it is missing.
        val store = File("target/authd-test.p12")
        if (!store.exists()) {
            val keytool = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "a", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", store.path, "-storepass", "changeit",
            ).redirectErrorStream(true).start()
            // A non-zero exit fails the test here instead of later, when the file is loaded.
            assertEquals(0, keytool.waitFor())
        }
        KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "changeit".toCharArray()) } }
    }

    /** A TLS listener on loopback that answers one enrollment request with [reply]. */
    private fun authdReplying(reply: String): Int {
        val ks = authdStore
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, "changeit".toCharArray()) }
        val ctx = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        // The socket is bound before the port is returned, so the client cannot connect before
        // anything listens.
        val server = ctx.serverSocketFactory.createServerSocket(0, 1, loopback)
        Thread {
            // runCatching keeps a client that aborts the handshake from throwing on this thread,
            // where no test would see it.
            runCatching { server.use { s -> s.accept().use { c ->
                c.getInputStream().bufferedReader().readLine()
                c.getOutputStream().write("$reply\n".toByteArray())
            } } }
        }.start()
        return server.localPort
    }

    @Test
    fun authdErrorAndMalformedRepliesRaiseEnrollmentException() {
        // trustAll lets the localhost-only certificate through, so only reply parsing is under
        // test.
        val factory = TlsUtil.buildSocketFactory(null, trustAll = true)
        for ((reply, message) in listOf(
            "ERROR: Agent name already exists" to "ERROR: Agent name already exists",
            "OSSEC K:no quotes here" to "Unrecognized authd response: OSSEC K:no quotes here",
            "OSSEC K:'001 lab'" to "Unrecognized authd key fields: 001 lab",
        )) {
            val port = authdReplying(reply)
            // Each reply gets its own listener, and the exception message must match exactly.
            val e = assertThrows(EnrollmentException::class.java) { AuthdClient.enroll("127.0.0.1", port, "lab", null, factory) }
            assertEquals(message, e.message)
        }
    }

    @Test
    fun tlsRefusesACertificateThatDoesNotNameTheHost() {
        // The certificate's DER bytes are MIME-Base64 encoded and wrapped in PEM markers, so the
        // client trusts exactly this certificate.
        val pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(authdStore.getCertificate("a").encoded) + "\n-----END CERTIFICATE-----"
        assertThrows(SSLHandshakeException::class.java) {
            AuthdClient.enroll("127.0.0.1", authdReplying("OSSEC K:'001 lab any 0123'"), "lab", null, TlsUtil.buildSocketFactory(pem, false))
        }
        val queue = LogQueue(RuntimeEnvironment.getApplication())
        queue.enqueue(event("one"))
        // The same PEM and host check apply to the syslog sender; the listener's empty reply is
        // never reached.
        val sender = SyslogSender(queue, SyslogConfig("127.0.0.1", authdReplying(""), true, false, pem, "lab", 16))
        var error: String? = null
        sender.onStateChange = { _, e -> error = e }
        sender.start()
        try {
            // The refusal arrives through onStateChange, and nothing is counted as sent.
            waitUntil("the refusal") { error != null }
            assertEquals(0L, sender.sentCount)
        } finally {
            sender.stop()
        }
    }
}
