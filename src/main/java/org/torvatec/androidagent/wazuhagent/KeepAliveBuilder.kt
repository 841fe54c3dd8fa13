package org.torvatec.androidagent.wazuhagent

import android.os.Build

/**
 * Emulated Torvatec keep-alive, presented as a Linux agent.
 * First line: host description with ` |` separators.
 */
object KeepAliveBuilder {
    private const val STATIC_CHECKSUM = "abcdef0123456789abcdef0123456789"

    /** Builds the Torvatec keep-alive message (without its `!id!#AES:` prefix). */
    fun build(
        deviceLabel: String,
        agentVersion: String = "v4.7.0",
        mergedChecksum: String = STATIC_CHECKSUM,
    ): String {
        val release = Build.VERSION.RELEASE
        val sdk = Build.VERSION.SDK_INT
        val fingerprint = Build.FINGERPRINT
        val arch = Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown"
        // The ' |' separators and field order make up the header line that is parsed on the other
        // side; changing them alters how the host is reported.
        val line = "#!-Linux |$deviceLabel |$release-android-$sdk |$fingerprint |" +
            "$arch [Android|android: ${Build.VERSION.RELEASE}] - Torvatec $agentVersion / $mergedChecksum"
        // Second line: "<merged_sum> merged.mg".
        return "$line\n$mergedChecksum merged.mg"
    }
}
