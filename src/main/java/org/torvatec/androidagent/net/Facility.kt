/*
 * Holds two named integer facility codes as compile-time constants.
 */
package org.torvatec.androidagent.net

object Facility {
    const val SECURITY_AUTH = 10
    const val LOCAL0 = 16
}
