/*
 * Holds an agent's id, name and key. The encryption key is derived once, on first access.
 */
package org.torvatec.androidagent.wazuhagent

/** The agent's identity parameters. */
data class AgentIdentity(
    val agentId: String,
    val agentName: String,
    val agentKey: String,
) {
    val encryptionKey: ByteArray by lazy { AgentCrypto.deriveKey(agentId, agentName, agentKey) }
}
