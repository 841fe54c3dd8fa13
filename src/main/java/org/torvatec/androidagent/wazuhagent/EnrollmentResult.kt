package org.torvatec.androidagent.wazuhagent

/** Identity returned by authd enrollment (agentKey raw, as on the Torvatec side). */
data class EnrollmentResult(
    val agentId: String,
    val agentName: String,
    val agentKey: String,
)
