/*
 * Enrolls an agent over TLS. It opens a plain socket with a connect timeout, layers TLS over it,
 * sends one request line with the name and an optional password, and reads one reply line. It then
 * parses the id, name and key from the quoted part of that reply.
 */
package org.torvatec.androidagent.wazuhagent

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Enrollment client for the torvatec-authd daemon (TLS).
 */
object AuthdClient {
    fun enroll(
        host: String,
        port: Int,
        agentName: String,
        password: String?,
        sslSocketFactory: SSLSocketFactory,
        timeoutMs: Int = 15000,
    ): EnrollmentResult {
        val rawSocket = Socket()
        // This timeout covers only the connect. soTimeout below governs the handshake and the
        // read.
        rawSocket.connect(InetSocketAddress(host, port), timeoutMs)

        // Passing true here makes closing the TLS socket also close rawSocket.
        val socket = sslSocketFactory.createSocket(rawSocket, host, port, true) as SSLSocket
        socket.soTimeout = timeoutMs
        // The certificate must also name the host. Android's TLS hands the trust-all manager, a
        // plain X509TrustManager, no socket, so trust-all still accepts any host.
        socket.sslParameters = socket.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
        try {
            socket.startHandshake()

            // A null or blank password gives the name-only request.
            val request = if (!password.isNullOrBlank()) {
                "OSSEC PASS: $password OSSEC A:'$agentName'\n"
            } else {
                "OSSEC A:'$agentName'\n"
            }
            socket.outputStream.write(request.toByteArray(Charsets.UTF_8))
            socket.outputStream.flush()

            val response = BufferedReader(
                InputStreamReader(socket.inputStream, Charsets.UTF_8),
            ).readLine() ?: throw EnrollmentException("No response from authd")

            if (response.startsWith("ERROR")) {
                throw EnrollmentException(response)
            }
            // Expected format: ...'<id> <name> <ip> <key>'
            val parts = response.split("'")
            if (parts.size < 2) {
                throw EnrollmentException("Unrecognized authd response: $response")
            }
            val fields = parts[1].trim().split(" ")
            if (fields.size < 4) {
                throw EnrollmentException("Unrecognized authd key fields: ${parts[1]}")
            }
            return EnrollmentResult(
                agentId = fields[0],
                agentName = fields[1],
                agentKey = fields[3],
            )
        } finally {
            // Close errors are ignored so that any exception from the try block still propagates.
            try { socket.close() } catch (_: Exception) {}
            try { rawSocket.close() } catch (_: Exception) {}
        }
    }
}
