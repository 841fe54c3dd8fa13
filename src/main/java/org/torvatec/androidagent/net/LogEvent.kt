/*
 * Carries one log event and converts it to and from a single JSON line. toJson nests fields under
 * data beside event_type, timestamp and severity. fromJsonLine reads that shape back, defaults
 * severity to INFO, and returns null for any line that fails to parse.
 */
package org.torvatec.androidagent.net

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

data class LogEvent(
    val timestamp: Instant,
    val msgId: String,
    val severity: Int,
    val fields: Map<String, Any?>
) {
    fun toJson(): String {
        val json = JSONObject()
        json.put("event_type", msgId)
        json.put("timestamp", timestamp.toString())
        json.put("severity", severity)
        val data = JSONObject()
        fields.forEach { (k, v) -> data.put(k, toJsonValue(v)) }
        json.put("data", data)
        return json.toString()
    }

    private fun toJsonValue(v: Any?): Any = when (v) {
        // Storing JSONObject.NULL keeps a null-valued key present, since putting null into a
        // JSONObject removes the key.
        null -> JSONObject.NULL
        is List<*> -> JSONArray().also { arr -> v.forEach { arr.put(toJsonValue(it)) } }
        is Map<*, *> -> JSONObject().also { obj -> v.forEach { (k, value) -> obj.put("$k", toJsonValue(value)) } }
        else -> v
    }

    companion object {
        fun fromJsonLine(line: String): LogEvent? = try {
            val json = JSONObject(line)
            val dataJson = json.getJSONObject("data")
            val fields = mutableMapOf<String, Any?>()
            // Values keep their org.json types, so nested lists and maps come back as JSONArray
            // and JSONObject.
            dataJson.keys().forEach { key -> fields[key] = dataJson.get(key) }
            LogEvent(
                timestamp = Instant.parse(json.getString("timestamp")),
                msgId = json.getString("event_type"),
                severity = json.optInt("severity", Severity.INFO),
                fields = fields
            )
        } catch (_: Exception) { null }
    }
}
