package org.torvatec.androidagent.wazuhagent

import android.os.Build

/**
 * Keep-alive Torvatec émulé, présenté comme un agent Linux.
 * Première ligne: description de l'hôte avec des séparateurs ` |`.
 */
object KeepAliveBuilder {
    private const val STATIC_CHECKSUM = "abcdef0123456789abcdef0123456789"

    /** Construit le message keep-alive Torvatec (sans son préfixe `!id!#AES:`). */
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
        // Deuxième ligne: « <merged_sum> merged.mg ».
        return "$line\n$mergedChecksum merged.mg"
    }
}
