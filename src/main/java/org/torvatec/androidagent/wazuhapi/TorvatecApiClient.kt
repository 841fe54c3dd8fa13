package org.torvatec.androidagent.wazuhapi

import android.util.Base64
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import javax.net.ssl.HttpsURLConnection
import org.json.JSONException
import org.json.JSONObject
import org.torvatec.androidagent.net.TlsUtil

/**
 * Minimal client for the Torvatec Server REST API.
 *
 * - Authenticates via the Basic-auth endpoint to obtain a JWT token.
 * - Fetches the Torvatec manager logs from the `/manager/logs` endpoint.
 *
 * Uses plain [HttpURLConnection].
 */
object TorvatecApiClient {

    /** A single parsed line from the Torvatec manager log files. */
    data class LogEntry(
        val timestamp: String,
        val level: String,
        val tag: String,
        val description: String,
    ) {
        /**
         * For example "[t] [info] wazuh-db: started".
         */
        override fun toString(): String = "[$timestamp] [$level] $tag: $description"
    }

    /**
     * Exchange [username]/[password] for a JWT token via
     * `POST /security/user/authenticate`.
     *
     * @throws TorvatecApiException when the request fails.
     */
    @Throws(
        IOException::class,
        KeyManagementException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        CertificateException::class,
        JSONException::class,
    )
    fun authenticate(
        host: String,
        port: Int,
        username: String,
        password: String,
        trustAllCerts: Boolean,
        customCaPem: String?,
    ): String {
        val url = URL("https://$host:$port/security/user/authenticate")
        val conn = openConnection(url, trustAllCerts, customCaPem)
        try {
            conn.requestMethod = "POST"
            // Sends "user:pass" as UTF-8 Base64, for example "a:b" becomes "YTpi". NO_WRAP keeps
            // line breaks out of the header value.
            val basic = Base64.encodeToString("$username:$password".toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            conn.setRequestProperty("Authorization", "Basic $basic")
            // The POST carries no body; the credentials travel only in the header.
            conn.doOutput = false

            val response = readResponse(conn, "authenticate")
            val root = JSONObject(response)
            val data = root.getJSONObject("data")
            return data.getString("token")
        } finally {
            // Runs on success and on any exception, including a TorvatecApiException.
            conn.disconnect()
        }
    }

    /**
     * Fetch recent manager logs via `GET /manager/logs`, newest first.
     *
     * @param limit maximum number of entries to return, clamped to 1..5000.
     * @return list of [LogEntry]; empty if the server returned none.
     * @throws TorvatecApiException when the request fails.
     */
    @Throws(
        IOException::class,
        KeyManagementException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        CertificateException::class,
        JSONException::class,
    )
    fun fetchManagerLogs(
        host: String,
        port: Int,
        token: String,
        limit: Int,
        trustAllCerts: Boolean,
        customCaPem: String?,
    ): List<LogEntry> {
        // For example 0 becomes 1 and 10000 becomes 5000.
        val safeLimit = limit.coerceIn(1, 5000)
        val url = URL("https://$host:$port/manager/logs?limit=$safeLimit&sort=-timestamp")
        val conn = openConnection(url, trustAllCerts, customCaPem)
        try {
            conn.requestMethod = "GET"
            conn.setRequestProperty("Authorization", "Bearer $token")

            val response = readResponse(conn, "fetch manager logs")
            val root = JSONObject(response)
            val affected = root.getJSONObject("data")
                .getJSONArray("affected_items")
            // Missing fields become "". A non-object array item throws JSONException.
            return (0 until affected.length()).map { i ->
                val item = affected.getJSONObject(i)
                LogEntry(
                    timestamp = item.optString("timestamp", ""),
                    level = item.optString("level", ""),
                    tag = item.optString("tag", ""),
                    description = item.optString("description", ""),
                )
            }
        } finally {
            conn.disconnect()
        }
    }

    private fun openConnection(
        url: URL,
        trustAllCerts: Boolean,
        customCaPem: String?,
    ): HttpURLConnection {
        val conn = url.openConnection() as HttpURLConnection
        // The URLs built here are always https, so the custom socket factory always applies. The
        // default hostname verifier is kept when none is returned.
        if (conn is HttpsURLConnection) {
            conn.sslSocketFactory = TlsUtil.buildSocketFactory(customCaPem, trustAllCerts)
            TlsUtil.buildHostnameVerifier(trustAllCerts)?.let { conn.hostnameVerifier = it }
        }
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        conn.setRequestProperty("Content-Type", "application/json")
        return conn
    }

    private fun readResponse(conn: HttpURLConnection, action: String): String {
        // Reading the code sends the request.
        val code = conn.responseCode
        // errorStream can be null, and then the body is "".
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
        if (code !in 200..299) {
            // Prefer the "detail" field of a JSON error body, else the raw body.
            val detail = try {
                val obj = JSONObject(body)
                val arr = obj.optJSONArray("detail")
                if (arr != null) {
                    arr.toString()
                } else {
                    obj.optString("detail", body)
                }
            } catch (_: Exception) {
                body
            }
            throw TorvatecApiException("Torvatec API: failed to $action (HTTP $code): ${detail.ifBlank { "no details" }}")
        }
        return body
    }

    /** Thrown when the Torvatec API returns a non-success response. */
    class TorvatecApiException(message: String) : IOException(message)
}
