package org.torvatec.androidagent.net

/**
 * Tunable parameters for the TCP/TLS syslog delivery.
 *
 * `customCaPem` - if non-blank, the TLS socket trusts this CA in addition to the system CAs.
 *
 * `trustAllCerts` - accepts any server certificate; only for testing against certs whose CA
 * we don't have locally. Never enable it in production.
 */
data class SyslogConfig(
  val host: String,
  val port: Int,
  val useTls: Boolean,
  val trustAllCerts: Boolean,
  val customCaPem: String,
  val hostnameLabel: String,
  val facility: Int
)
