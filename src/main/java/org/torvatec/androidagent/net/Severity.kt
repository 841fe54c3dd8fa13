/*
 * Names eight severity levels as integer constants, from EMERGENCY at 0 through DEBUG at 7.
 */
package org.torvatec.androidagent.net

object Severity {
    const val EMERGENCY = 0
    const val ALERT = 1
    const val CRITICAL = 2
    const val ERROR = 3
    const val WARNING = 4
    const val NOTICE = 5
    const val INFO = 6
    const val DEBUG = 7
}
