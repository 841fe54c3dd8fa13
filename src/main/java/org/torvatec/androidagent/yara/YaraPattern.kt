package org.torvatec.androidagent.yara

/**
 * Strings/patterns supported by our pragmatic YARA subset. We deliberately
 * avoid the full YARA spec — these are the three forms, with the two modifiers,
 * that the scanner understands.
 */
sealed class YaraPattern {
    /** `$name = "literal"` plus optional `nocase` / `fullword` modifiers. */
    data class Text(
        /** The literal bytes to search for, one [ByteArray] per match alternative. */
        val variants: List<ByteArray>,
        val nocase: Boolean,
        val fullword: Boolean,
    ) : YaraPattern()

    /**
     * `$name = { 4A 75 ?? ?? 90 }` — a space-separated byte sequence where
     * `??` matches any byte.
     *
     * [bytes]/[mask] are parallel arrays: [mask]`[i]` is true for a `??`
     * wildcard, false for a concrete byte (must equal [bytes]`[i]`).
     */
    data class Hex(val bytes: ByteArray, val mask: BooleanArray) : YaraPattern()

    /**
     * `$name = /regex/` — a best-effort mapping of a YARA regex onto a
     * Kotlin [kotlin.text.Regex]. See [YaraParser] for the supported subset.
     */
    data class Regex(val pattern: kotlin.text.Regex) : YaraPattern()
}
