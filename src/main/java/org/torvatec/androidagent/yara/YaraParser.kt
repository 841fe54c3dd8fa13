package org.torvatec.androidagent.yara

// ---- Hex-digit helpers ----
internal fun isHexDigit(c: Char): Boolean = c.isDigit() || c in 'a'..'f' || c in 'A'..'F'
/**
 * Callers should check isHexDigit first; anything else throws YaraParseException.
 */
internal fun hexVal(c: Char): Int = when (c) {
    in '0'..'9' -> c - '0'
    in 'a'..'f' -> c - 'a' + 10
    in 'A'..'F' -> c - 'A' + 10
    else -> throw YaraParseException("Invalid hex digit '$c'")
}
