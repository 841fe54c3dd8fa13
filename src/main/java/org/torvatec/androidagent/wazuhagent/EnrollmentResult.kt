package org.torvatec.androidagent.wazuhagent

/** Identité renvoyée par l'enrôlement authd (agentKey brut côté Torvatec). */
data class EnrollmentResult(
    val agentId: String,
    val agentName: String,
    val agentKey: String,
)
