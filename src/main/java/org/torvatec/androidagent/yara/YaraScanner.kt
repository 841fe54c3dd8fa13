package org.torvatec.androidagent.yara

import android.content.Context
import android.util.Log
import java.io.File
import java.time.Instant
import org.torvatec.androidagent.net.LogEvent
import org.torvatec.androidagent.net.Severity

/**
 * Loads rule sources (a bundled starter pack plus the user's custom rules) and
 * runs them over an APK's raw bytes.
 *
 * Rule parsing is cached across scans, keyed by the custom-rule source string,
 * so the rules are only re-parsed when the custom source changes.
 */
class YaraScanner(private val context: Context) {

    /**
     * Written without synchronization, so concurrent scans may each parse and overwrite the cache.
     */
    private var cachedRules: List<YaraRule>? = null
    private var cachedCustomSource: String? = null

    /**
     * Scans [apkPath] with all rules (bundled starter pack + any custom rules).
     * Returns one [LogEvent] per match. Returns an empty list if [apkPath] is
     * null/blank or the file is missing or unreadable.
     *
     * APKs larger than [MAX_SCAN_BYTES] are skipped (with an info log) rather
     * than read fully into memory.
     */
    fun scanApk(packageName: String, apkPath: String?, customRulesSource: String): List<LogEvent> {
        if (apkPath.isNullOrBlank()) return emptyList()
        return try {
            val file = File(apkPath)
            if (!file.exists() || !file.canRead()) return emptyList()
            // Checked before readBytes so a large APK is never loaded into memory; 150 MB is
            // 157,286,400 bytes.
            if (file.length() > MAX_SCAN_BYTES) {
                Log.i(TAG, "Skipping YARA scan of $packageName: APK is ${file.length()} bytes, over the $MAX_SCAN_BYTES cap")
                return emptyList()
            }
            val bytes = file.readBytes()
            val rules = rules(customRulesSource)
            YaraEngine.scan(rules, bytes).map { match -> toEvent(packageName, match) }
        } catch (e: Exception) {
            // Any failure, including parse or engine errors, yields no events rather than aborting
            // the caller.
            Log.e(TAG, "YARA scan of $packageName failed", e)
            emptyList()
        }
    }

    private fun rules(customRulesSource: String): List<YaraRule> {
        val cached = cachedRules
        // The cache is reused only when the custom source string is equal; the bundled asset is
        // read once, so changes to it are not picked up until this scanner is recreated.
        if (cached != null && cachedCustomSource == customRulesSource) return cached
        val rules = mutableListOf<YaraRule>()
        try {
            val bundled = context.assets.open(BUNDLED_RULES_ASSET).bufferedReader().use { it.readText() }
            // Lenient parsing drops a bad rule and keeps the others, so one malformed rule does
            // not disable the whole pack.
            rules.addAll(YaraParser.parseRulesLenient(bundled) { name, e ->
                Log.w(TAG, "Skipping bundled rule $name: ${e.message}")
            })
        } catch (e: Exception) {
            // A missing or unreadable asset leaves only the custom rules, and that result is still
            // cached.
            Log.e(TAG, "Failed to load bundled YARA rules", e)
        }
        // A blank custom source adds no rules, and the bundled rules alone are still cached under
        // that source.
        if (customRulesSource.isNotBlank()) {
            rules.addAll(YaraParser.parseRulesLenient(customRulesSource) { name, e ->
                Log.w(TAG, "Skipping custom rule $name: ${e.message}")
            })
        }
        cachedRules = rules
        cachedCustomSource = customRulesSource
        return rules
    }

    /**
     * Tags and matched string ids go out as lists; a missing description becomes an empty string.
     */
    private fun toEvent(packageName: String, match: YaraMatch): LogEvent {
        return LogEvent(
            timestamp = Instant.now(),
            msgId = "yara_match",
            severity = severityFor(match.rule.meta["severity"]),
            fields = mapOf(
                "package_name" to packageName,
                "rule_name" to match.rule.name,
                "rule_tags" to match.rule.tags,
                "rule_description" to (match.rule.meta["description"] ?: ""),
                "matched_strings" to match.matchedStringIds,
            ),
        )
    }

    // Maps common meta severity values onto the 0-7 syslog severity scale;
    // missing or unknown values default to 4 (Warning).
    private fun severityFor(metaSeverity: String?): Int = when (metaSeverity?.lowercase()) {
        "critical" -> Severity.EMERGENCY
        "high" -> Severity.CRITICAL
        "medium" -> Severity.WARNING
        "low" -> Severity.NOTICE
        "info" -> Severity.INFO
        else -> Severity.WARNING
    }

    companion object {
        private const val TAG = "YaraScanner"
        private const val BUNDLED_RULES_ASSET = "yara_rules/android_starter.yar"

        /** Largest APK size (150 MB) that is read into memory for scanning. */
        const val MAX_SCAN_BYTES = 150L * 1024 * 1024
    }
}
