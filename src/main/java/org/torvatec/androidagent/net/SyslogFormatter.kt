package org.torvatec.androidagent.net

import android.os.Process
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Formats [LogEvent]s as RFC 5424 syslog lines carrying a JSON payload.
 *
 * Line shape: `<PRI>VERSION TIMESTAMP HOST APP PROCID MSGID - {json}`
 */
class SyslogFormatter(
  private val hostname: String,
  private val facility: Int,
  private val appName: String = "TorvatecAndroidAgent"
) {
  /**
   * Computed once per formatter, since the pid stays the same for the life of the process.
   */
  private val procId: String = Process.myPid().toString()
  private val timestampFormatter: DateTimeFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME

  fun format(event: LogEvent): String {
    // PRI is facility * 8 + severity; facility 16 with severity 6 gives "<134>".
    val pri = facility * 8 + event.severity
    // Always rendered in UTC, so the offset prints as "Z" whatever the device time zone.
    val ts = event.timestamp.atOffset(ZoneOffset.UTC).format(timestampFormatter)
    val host = sanitize(hostname.ifBlank { "android-device" })
    val msgId = sanitize(event.msgId).ifBlank { "event" }
    val json = event.toJson()
    return "<$pri>1 $ts $host $appName $procId $msgId - $json"
  }

  /** RFC 5424 header fields must be printable ASCII with no spaces. */
  private fun sanitize(value: String): String =
    value.filter { it.code in 33..126 }.take(48).ifBlank { "-" }
}
