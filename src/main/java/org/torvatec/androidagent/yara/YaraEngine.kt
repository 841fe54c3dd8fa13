package org.torvatec.androidagent.yara

/**
 * Pure-JVM engine that evaluates a set of [rules] against [content].
 *
 * Text strings use a byte-wise search with optional case folding and word
 * boundaries, hex strings use byte-level sliding-window with wildcards, regex
 * strings use `Regex` on the Latin-1 decoded content.  The condition AST is
 * evaluated per-rule after all string presences are known.
 */
object YaraEngine {

    /**
     * Scans [content] against every rule in [rules] and returns the subset
     * that fires.  Rules whose condition evaluates to false are skipped
     * (not included in the result).
     */
    fun scan(rules: List<YaraRule>, content: ByteArray): List<YaraMatch> {
        val out = ArrayList<YaraMatch>()
        // Lazy, so content is decoded only when a rule has a regex string; Latin-1 maps each byte
        // to one char, keeping offsets equal.
        val asLatin1: String by lazy { String(content, Charsets.ISO_8859_1) }

        for (rule in rules) {
            // Holds the ids of strings present in content; per rule, so ids never leak between
            // rules.
            val matched = LinkedHashSet<String>()

            for (s in rule.strings) {
                val present = when (val p = s.pattern) {
                    is YaraPattern.Text ->
                        p.variants.any { variant -> findText(content, variant, p.nocase, p.fullword) >= 0 }
                    is YaraPattern.Hex ->
                        findHex(content, p.bytes, p.mask) >= 0
                    is YaraPattern.Regex ->
                        p.pattern.containsMatchIn(asLatin1)
                }
                if (present) matched.add(s.id)
            }

            val allIds = rule.strings.map { it.id }
            if (evalCondition(rule.condition, matched, allIds, content.size.toLong())) {
                // Filtering allIds reports matches in declaration order, not detection order.
                out.add(YaraMatch(rule, allIds.filter { matched.contains(it) }))
            }
        }
        return out
    }

    private fun evalCondition(
        node: CondNode,
        matched: Set<String>,
        allIds: List<String>,
        filesize: Long,
    ): Boolean = when (node) {
        is CondNode.StrRef -> matched.contains(node.id)
        is CondNode.BoolLit -> node.v
        is CondNode.Not -> !evalCondition(node.n, matched, allIds, filesize)
        is CondNode.And -> evalCondition(node.a, matched, allIds, filesize) &&
            evalCondition(node.b, matched, allIds, filesize)
        is CondNode.Or -> evalCondition(node.a, matched, allIds, filesize) ||
            evalCondition(node.b, matched, allIds, filesize)
        is CondNode.OfThem -> {
            // `of them` (null ids) scans all declared strings;
            // an explicit list scans only the listed IDs.
            val searchIds = node.ids ?: allIds
            val nMatched = searchIds.count { matched.contains(it) }
            when (val c = node.count) {
                // An empty id list never satisfies `all`, since 0 == 0 alone would fire.
                OfCount.All -> nMatched == searchIds.size && searchIds.isNotEmpty()
                // With an empty id list nMatched is 0, so `any` is false too.
                OfCount.Any -> nMatched >= 1
                is OfCount.N -> nMatched >= c.n
            }
        }
        is CondNode.SizeCmp -> when (node.op) {
            "<" -> filesize < node.bytes
            "<=" -> filesize <= node.bytes
            ">" -> filesize > node.bytes
            ">=" -> filesize >= node.bytes
            "==" -> filesize == node.bytes
            else -> false
        }
    }

    /**
     * Finds [needle] in [content]; positions where [mask] is true are
     * wildcards.  A needle made only of wildcards matches at offset 0.
     */
    fun findHex(content: ByteArray, needle: ByteArray, mask: BooleanArray): Int {
        if (needle.isEmpty() || needle.size > content.size) return -1
        val end = content.size
        val nlen = needle.size
        // The first non-wildcard byte is the anchor for a cheap pre-check before the full compare.
        val first = (0 until nlen).indexOfFirst { !mask[it] }
        // Reached only after the size check, so an all-wildcard needle always fits at offset 0.
        if (first == -1) return 0
        val firstByte = needle[first]
        var i = 0
        // Keeps i + nlen within bounds, so content[i + j] never overruns. With 10 bytes and a
        // 4-byte needle, the last start is 6.
        while (i + nlen <= end) {
            if (content[i + first] == firstByte) {
                var ok = true
                for (j in 0 until nlen) {
                    if (!mask[j] && content[i + j] != needle[j]) { ok = false; break }
                }
                if (ok) return i
            }
            i++
        }
        return -1
    }

    /**
     * Finds [needle] in [haystack] using case-insensitive (nocase) and/or
     * word-boundary (fullword) constraints.
     *
     * [fullword]: The match must not be immediately preceded or followed by an
     * alphanumeric character or underscore.
     */
    fun findText(haystack: ByteArray, needle: ByteArray, nocase: Boolean, fullword: Boolean): Int {
        if (needle.isEmpty() || needle.size > haystack.size) return -1
        val end = haystack.size
        val nlen = needle.size
        val firstByte =
            if (nocase) foldByte(needle[0]) else needle[0]
        var i = 0
        while (i + nlen <= end) {
            val hb = if (nocase) foldByte(haystack[i]) else haystack[i]
            if (hb == firstByte) {
                var ok = true
                // Starts at 1 because the first byte was already compared against firstByte.
                for (j in 1 until nlen) {
                    val hb2 = if (nocase) foldByte(haystack[i + j]) else haystack[i + j]
                    val nb = if (nocase) foldByte(needle[j]) else needle[j]
                    if (hb2 != nb) { ok = false; break }
                }
                // A hit failing the boundary test does not stop the search; later occurrences are
                // still tried.
                if (ok && (!fullword || isWordBoundaryMatch(haystack, i, nlen))) return i
            }
            i++
        }
        return -1
    }

    private inline fun isWordBoundaryMatch(
        haystack: ByteArray,
        start: Int,
        len: Int,
    ): Boolean {
        val prevOk = start == 0 || !isWordByte(haystack[start - 1])
        // The buffer edges count as boundaries, so a match at either end can be fullword.
        val nextOk = start + len >= haystack.size || !isWordByte(haystack[start + len])
        return prevOk && nextOk
    }

    private inline fun isWordByte(b: Byte): Boolean {
        val c = b.toInt().toChar()
        // A byte above 0x7F is negative here and never a word byte, whatever char it would extend to.
        return b >= 0 && (c.isLetterOrDigit() || c == '_')
    }

    private inline fun foldByte(b: Byte): Byte {
        val c = b.toInt().toChar()
        // Only ASCII A to Z is folded; all other bytes, including those above 0x7F, compare
        // exactly.
        return if (c in 'A'..'Z') (c.code + 32).toByte() else b
    }
}
