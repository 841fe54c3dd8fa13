package org.torvatec.androidagent

/**
 * Where events are sent.
 *
 * - [SYSLOG]: forwards events to a syslog collector.
 * - [TORVATEC_AGENT]: enrolls with torvatec-authd and sends events over the Torvatec agent protocol.
 */
enum class TransportMode {
    /**
     * The enum name is persisted via transportMode. Renaming a constant makes stored values fall
     * back to SYSLOG.
     */
    SYSLOG,
    TORVATEC_AGENT,
}
