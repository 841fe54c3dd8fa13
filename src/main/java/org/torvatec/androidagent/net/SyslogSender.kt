package org.torvatec.androidagent.net

import android.util.Log
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import javax.net.ssl.SSLSocket
import kotlin.math.min

/**
 * Delivers queued syslog lines to the manager over a single persistent TCP (or TLS) connection.
 *
 * Key properties:
 *  - One long-lived connection instead of one per event -> no TLS handshake on every log.
 *  - Store-and-forward: a batch is removed from the queue ONLY after it was written to the
 *    socket successfully.
 *  - On any error the socket is closed and reconnected with exponential backoff.
 *  - Graceful shutdown: `running=false` causes the loop to exit; waiting writes are
 *    interrupted by closing the socket.
 */
class SyslogSender(
  private val queue: LogQueue,
  private var config: SyslogConfig
) {
  private var socket: Socket? = null
  private var out: OutputStream? = null
  private var thread: Thread? = null

  @Volatile private var running = false

  @Volatile private var connected = false

  var onStateChange: ((connected: Boolean, error: String?) -> Unit)? = null

  var sentCount: Long = 0
    private set

  fun updateConfig(newConfig: SyslogConfig) {
    config = newConfig        // loop() reads the current config at each iteration
    closeQuietly()            // force a reconnect with the new properties
  }

  fun isConnected(): Boolean = connected

  fun start() {
    // A second start() while the loop runs is ignored, so only one sender thread exists.
    if (running) return
    running = true
    // Daemon thread, so it never keeps the process alive on its own.
    thread = Thread(::loop, "torvatec-syslog-sender").apply {
      isDaemon = true
      start()
    }
  }

  fun stop() {
    running = false
    closeQuietly()
    thread?.interrupt()
    thread = null
  }

  private fun loop() {
    var backoffMs = 1_000L
    while (running) {
      try {
        if (config.host.isBlank()) {
          // Not configured yet: wait instead of burning CPU; events keep accumulating in the queue.
          Thread.sleep(RETRY_DELAY_MS)
          continue
        }

        ensureConnected()

        // Peek only: events stay queued until removeFront below, so a failed write resends the
        // whole batch.
        val batch = queue.peekBatch(BATCH_SIZE)
        if (batch.isEmpty()) {
          Thread.sleep(IDLE_POLL_MS)
          continue
        }

        val formatter = SyslogFormatter(config.hostnameLabel, config.facility)
        // updateConfig or stop on another thread closes the stream: the writes then fail and the
        // batch stays queued, instead of being counted as sent.
        val stream = out ?: throw IOException("Connection closed")
        // Counts lines handed to the stream; removeFront runs only if every write and the flush
        // succeed.
        var written = 0
        for (event in batch) {
          val line = formatter.format(event) + "\n"
          stream.write(line.toByteArray(Charsets.UTF_8))
          written++
        }
        // The stream is buffered; without the flush, lines could still sit in memory when they are
        // removed from the queue.
        stream.flush()

        // Only advance the queue after a successful write to the socket.
        queue.removeFront(written)
        sentCount += written
        // Any successful batch resets the backoff to its starting value.
        backoffMs = 1_000L
      } catch (_: InterruptedException) {
        // stop() interrupts a sleeping loop; this ends the thread instead of counting it as an
        // error.
        break
      } catch (e: Exception) {
        Log.w(TAG, "Send loop error: ${e.message}")
        closeQuietly()
        onStateChange?.invoke(false, e.message)
        try {
          Thread.sleep(backoffMs)
        } catch (_: InterruptedException) {
          break
        }
        // Doubles per consecutive failure: 1s, 2s, 4s, 8s, 16s, 32s, then capped at 60s.
        backoffMs = min(backoffMs * 2, MAX_BACKOFF_MS)
      }
    }
    closeQuietly()
  }

  private fun ensureConnected() {
    // Reuse the socket only if it is open, marked connected and the peer has not hung up;
    // otherwise rebuild from the current config.
    if (connected && socket?.isConnected == true && socket?.isClosed == false && !peerClosed()) {
      return
    }
    closeQuietly()
    val plain = Socket().apply {
      connect(InetSocketAddress(config.host, config.port), CONNECT_TIMEOUT_MS)
      // Also bounds reads; peerClosed lowers it to 1 ms and then restores this value.
      soTimeout = WRITE_TIMEOUT_MS
    }
    socket = if (config.useTls) {
      (TlsUtil.buildSocketFactory(
        customCaPem = config.customCaPem.ifBlank { null },
        trustAll = config.trustAllCerts
      ).createSocket(plain, config.host, config.port, true) as SSLSocket).also {
        // Outside trust-all mode the certificate must also name the manager host.
        if (!config.trustAllCerts) it.sslParameters = it.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
        it.startHandshake()
      }
    } else {
      plain
    }
    // Buffering lets a batch go out in a few writes instead of one per line.
    out = (socket ?: plain).getOutputStream().buffered()
    // Set only after connect and any TLS handshake succeeded; an exception leaves it false.
    connected = true
    onStateChange?.invoke(true, null)
    Log.i(TAG, "Connected to ${config.host}:${config.port} (tls=${config.useTls})")
  }

  /**
   * The manager never writes on this connection, so a read that ends means it hung up. Without
   * this check the next batch would still be written once into the dead socket and be lost.
   */
  private fun peerClosed(): Boolean {
    val s = socket ?: return true
    return try {
      // A 1 ms read timeout means no data but still open; -1 means end of stream.
      s.soTimeout = 1
      s.getInputStream().read() == -1
    } catch (_: SocketTimeoutException) {
      false
    } finally {
      s.soTimeout = WRITE_TIMEOUT_MS
    }
  }

  /**
   * Safe to call repeatedly; each step swallows its own error so the fields are always cleared.
   */
  private fun closeQuietly() {
    connected = false
    try { out?.flush() } catch (_: Exception) {}
    try { out?.close() } catch (_: Exception) {}
    try { socket?.close() } catch (_: Exception) {}
    out = null
    socket = null
  }

  companion object {
    private const val TAG = "SyslogSender"
    private const val BATCH_SIZE = 50
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val WRITE_TIMEOUT_MS = 15_000

    private const val IDLE_POLL_MS = 1_000L
    private const val RETRY_DELAY_MS = 2_000L
    private const val MAX_BACKOFF_MS = 60_000L
  }
}
