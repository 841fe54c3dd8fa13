package org.torvatec.androidagent.wazuhagent

import android.util.Log
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import org.torvatec.androidagent.net.LogQueue

/**
 * Plays the role of a Torvatec agent towards a manager.
 *
 * It sends the agent startup message, then streams the queued log events to the
 * manager as encrypted remoted `x:` events and periodically sends a client keep-alive.
 *
 * Events are only removed from the front of the [LogQueue] after they have been
 * written to the socket.
 */
class TorvatecAgentConnection(
    private val queue: LogQueue,
    private val host: String,
    private val port: Int,
    private val identity: AgentIdentity,
    private val keepAliveMessageProvider: () -> String,
    private val keepAliveIntervalMs: Long = 10_000L,
    /** Tag used when wrapping log events into remoted `x:` messages. */
    private val locationTag: String = "torvatec-android-agent",
) {
    /** Listener: (connected, errorMessage) — errorMessage is null on connect and the failure message otherwise. */
    var onStateChange: ((Boolean, String?) -> Unit)? = null

    @Volatile var isConnected = false
        private set
    var sentCount: Long = 0
        private set

    @Volatile private var running = false
    private var thread: Thread? = null
    private var socket: Socket? = null
    private var out: OutputStream? = null
    private val writeLock = Any()
    private var readerThread: Thread? = null

    /**
     * Does nothing while a loop is already running, so repeated calls never start a second
     * connection thread.
     */
    fun start() {
        if (running) return
        running = true
        thread = Thread({ loop() }, "torvatec-agent-connection").apply {
            isDaemon = true
            start()
        }
    }

    /**
     * Clears the flag first so both loops exit. Closing the socket unblocks pending reads and
     * writes, and the interrupt wakes any sleep.
     */
    fun stop() {
        running = false
        closeQuietly()
        thread?.interrupt()
        readerThread?.interrupt()
        thread = null
        readerThread = null
    }

    private fun loop() {
        var backoffMs = 1_000L
        while (running) {
            try {
                connect()
                // Always send the startup message before anything else.
                sendFrame(AgentCrypto.createEvent("#!-agent startup ", identity.agentId, identity.encryptionKey))
                // Starting at zero makes the first keep-alive go out right after the startup
                // frame.
                var lastKeepAlive = 0L

                while (running && isConnected) {
                    val now = System.currentTimeMillis()
                    if (now - lastKeepAlive >= keepAliveIntervalMs) {
                        val keepAlive = AgentCrypto.createEvent(
                            keepAliveMessageProvider(), identity.agentId, identity.encryptionKey,
                        )
                        sendFrame(keepAlive)
                        lastKeepAlive = now
                    }

                    val batch = queue.peekBatch(20)
                    if (batch.isNotEmpty()) {
                        var sent = 0
                        for (entry in batch) {
                            // Wrap as a remoted log event: "x:<location>:<json event>"
                            val msg = "x:$locationTag:${entry.toJson()}"
                            val frame = AgentCrypto.createEvent(msg, identity.agentId, identity.encryptionKey)
                            sendFrame(frame)
                            sent++
                        }
                        // Entries leave the queue only after the whole batch is written. If a send
                        // fails mid-batch, the entries already written stay queued and are sent
                        // again after reconnecting.
                        queue.removeFront(sent)
                        sentCount += sent
                    } else {
                        // An interrupt from stop() during this sleep ends the loop through the
                        // InterruptedException branch.
                        Thread.sleep(500)
                    }
                }
                // Backoff resets only when the inner loop ends without an exception.
                backoffMs = 1_000L
            } catch (e: InterruptedException) {
                break
            } catch (e: Exception) {
                Log.w(TAG, "Connection loop error: ${e.message}")
                closeQuietly()
                onStateChange?.invoke(false, e.message)
                try {
                    Thread.sleep(backoffMs)
                } catch (ie: InterruptedException) {
                    break
                }
                // Delays double after each failure: 1 s, 2 s, 4 s and so on, capped at 60 s.
                backoffMs = minOf(backoffMs * 2, 60_000L)
            }
        }
        closeQuietly()
    }

    private fun connect() {
        // Closing the previous socket also ends its reader thread, since its blocked read then
        // fails.
        closeQuietly()
        val s = Socket()
        s.connect(InetSocketAddress(host, port), 10_000)
        // Zero means reads block with no timeout. The reader ends only on close, error or a
        // rejected length.
        s.soTimeout = 0
        socket = s
        out = s.getOutputStream()
        isConnected = true
        onStateChange?.invoke(true, null)
        Log.i(TAG, "Connected to $host:$port as agent ${identity.agentId}")

        // Read and acknowledge incoming manager frames on a separate thread.
        val rt = Thread({ readLoop(s) }, "torvatec-agent-reader").apply {
            isDaemon = true
            start()
        }
        readerThread = rt
    }

    /** Best-effort read of manager replies; control messages are acknowledged. */
    private fun readLoop(s: Socket) {
        try {
            val input = DataInputStream(s.getInputStream())
            val lenBuf = ByteArray(4)
            while (running && !s.isClosed) {
                input.readFully(lenBuf)
                // Little-endian: bytes 0x10 0x00 0x00 0x00 give 16. A set top bit yields a
                // negative Int.
                val len = (lenBuf[0].toInt() and 0xFF) or
                    ((lenBuf[1].toInt() and 0xFF) shl 8) or
                    ((lenBuf[2].toInt() and 0xFF) shl 16) or
                    ((lenBuf[3].toInt() and 0xFF) shl 24)
                // Rejects zero, negative and over-10,000,000-byte lengths. This stops only the
                // reader; the socket stays open.
                if (len <= 0 || len > 10_000_000) break
                val payload = ByteArray(len)
                input.readFully(payload)
                val decrypted = AgentCrypto.decryptEvent(payload, identity.encryptionKey)
                if (decrypted != null && decrypted.startsWith("#!-")) {
                    // Acknowledge using our current agent id.
                    try {
                        val ack = AgentCrypto.createEvent(
                            "#!-agent ack ", identity.agentId, identity.encryptionKey,
                        )
                        sendFrame(ack)
                    } catch (_: Exception) {
                    }
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "Reader loop ended: ${e.message}")
        }
    }

    private fun sendFrame(event: ByteArray) {
        // Both the connection thread and the reader thread write, so the lock keeps each header
        // and event together as one frame.
        synchronized(writeLock) {
            // Throws after closeQuietly() has cleared out, which sends the main loop into its
            // reconnect path.
            val o = out ?: throw IllegalStateException("Not connected")
            // 4-byte little-endian length prefix, then the encrypted event.
            val len = event.size
            val header = byteArrayOf(
                (len and 0xFF).toByte(),
                ((len shr 8) and 0xFF).toByte(),
                ((len shr 16) and 0xFF).toByte(),
                ((len shr 24) and 0xFF).toByte(),
            )
            o.write(header)
            o.write(event)
            o.flush()
        }
    }

    private fun closeQuietly() {
        isConnected = false
        try { out?.flush() } catch (_: Exception) {}
        try { out?.close() } catch (_: Exception) {}
        try { socket?.close() } catch (_: Exception) {}
        out = null
        socket = null
    }

    companion object {
        private const val TAG = "TorvatecAgentConnection"
    }
}
