/*
 * Signals a rejected, empty or unparsable enrollment reply.
 */
package org.torvatec.androidagent.wazuhagent

class EnrollmentException(message: String) : Exception(message)
