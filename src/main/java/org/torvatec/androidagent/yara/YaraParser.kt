/*
 * Turns YARA rule source text into YaraRule objects for YaraEngine, using a hand-written
 * recursive-descent parser over one Cursor whose position is the only mutable state. parseRules
 * and parseRulesLenient call parseRule repeatedly, and parseRule hands each `meta:`, `strings:` or
 * `condition:` section to its own parser, all advancing the same Cursor. Conditions are parsed by
 * precedence, from parseOr through parseAnd and parseNot down to parsePrimary. Most helpers skip
 * whitespace and comments before reading, so callers rarely need to. Syntax outside the supported
 * subset throws YaraParseException: the strict entry point passes it on, and the lenient one
 * reports it and resumes at the next `rule` identifier.
 */
package org.torvatec.androidagent.yara

// ---- Hex-digit helpers ----
internal fun isHexDigit(c: Char): Boolean = c.isDigit() || c in 'a'..'f' || c in 'A'..'F'
/**
 * Maps one hex digit to 0..15, for example 'c' gives 12. It throws on any other character, and
 * this is what rejects a bad `\x` escape in quoted strings, because that path does not call
 * isHexDigit first.
 */
internal fun hexVal(c: Char): Int = when (c) {
    in '0'..'9' -> c - '0'
    in 'a'..'f' -> c - 'a' + 10
    in 'A'..'F' -> c - 'A' + 10
    else -> throw YaraParseException("Invalid hex digit '$c'")
}

/**
 * Holds no fields, and each parse call builds its own Cursor, so separate calls share no position.
 */
object YaraParser {

    /**
     * Strict mode: the first exception from parseRule reaches the caller and no rules are
     * returned. A source holding only whitespace and comments yields an empty list.
     */
    fun parseRules(source: String): List<YaraRule> {
        val p = Cursor(source)
        val rules = mutableListOf<YaraRule>()
        // Skipping here and after each rule lets trailing whitespace or comments reach eof() and
        // end the loop, rather than being parsed as another rule.
        p.skipWsAndComments()
        while (!p.eof()) {
            rules.add(parseRule(p))
            p.skipWsAndComments()
        }
        return rules
    }

    /**
     * Like [parseRules] but never stops at the first error: on a rule that can't be parsed it
     * reports it via [onError] and skips ahead to the next `rule` keyword and keeps going.
     */
    fun parseRulesLenient(source: String, onError: (String, Exception) -> Unit = { _, _ -> }): List<YaraRule> {
        val p = Cursor(source)
        val rules = mutableListOf<YaraRule>()
        p.skipWsAndComments()
        var index = 0
        while (!p.eof()) {
            // Because whitespace was just skipped, start is the offset of the rule's first token,
            // which makes it usable in the error label.
            val start = p.pos
            try {
                rules.add(parseRule(p))
            } catch (e: Exception) {
                // index counts every attempt, failed or not, so "rule#2" means the third rule
                // tried.
                onError("rule#$index near offset $start", e)
                // Recovery resumes from wherever the failed parse left the cursor, which may be
                // partway through the bad rule.
                if (!p.skipToNextRuleKeyword()) break   // no further "rule" keyword — give up
            }
            index++
            p.skipWsAndComments()
        }
        return rules
    }

    private fun parseRule(p: Cursor): YaraRule {
        // expectIdent reads a whole identifier before comparing it, so `rules` or `ruleset` fail
        // here instead of matching as a prefix.
        p.expectIdent("rule")
        val name = p.parseIdentRaw()
        val tags = mutableListOf<String>()
        p.skipWsAndComments()
        if (p.peek() == ':') {                         // optional `: tag1 tag2`
            p.advance()
            p.skipWsAndComments()
            // Tags are read until '{'. At EOF peek() is null, so parseIdentRaw throws instead of
            // looping forever.
            while (p.peek() != '{') {
                tags.add(p.parseIdentRaw())
                p.skipWsAndComments()
            }
        }
        p.expectChar('{')
        var meta: Map<String, String> = emptyMap()
        var strings: List<YaraString> = emptyList()
        // Sections may come in any order and may repeat. A later section of the same kind replaces
        // the earlier value, and condition stays null until one is seen.
        var condition: CondNode? = null
        p.skipWsAndComments()
        // At EOF peek() is null, so parseIdentRaw throws and the loop cannot run forever.
        while (p.peek() != '}') {
            val section = p.parseIdentRaw()
            p.skipWsAndComments()
            p.expectChar(':')
            when (section) {
                "meta" -> {
                    meta = parseMetaSection(p)
                    p.skipWsAndComments()
                }
                "strings" -> {
                    strings = parseStringsSection(p)
                    p.skipWsAndComments()
                }
                "condition" -> {
                    val knownIds = strings.map { it.id }
                    condition = parseCondition(p, knownIds)
                    p.skipWsAndComments()
                }
                else -> throw YaraParseException("Unknown section '$section' (expected meta/strings/condition)")
            }
        }
        p.expectChar('}')
        // This is checked only after the closing brace, so structural errors in the body are
        // reported first.
        if (condition == null) throw YaraParseException("Rule '$name' has no condition: section")
        return YaraRule(name, tags, meta, strings, condition)
    }

    // ---------------- meta ----------------

    private fun parseMetaSection(p: Cursor): Map<String, String> {
        // LinkedHashMap keeps source order. A repeated key takes the later value but keeps its
        // first position.
        val out = LinkedHashMap<String, String>()
        p.skipWsAndComments()
        // The section ends at '}' or at the next section keyword. atSectionKeyword only peeks, so
        // parseRule still reads that keyword. A meta key spelled `strings` or `condition` would
        // therefore end the section.
        while (p.peek() != '}' && !p.atSectionKeyword()) {
            val key = p.parseIdentRaw()
            p.skipWsAndComments()
            p.expectChar('=')
            p.skipWsAndComments()
            // Quoted values are unescaped, and true and false are kept as text. Anything else must
            // look like a number and is stored raw, for example "-3.5". An unquoted word other
            // than true or false fails in parseNumberRaw.
            val value = when {
                p.peek() == '"' -> p.parseQuotedString()
                p.matchIdentAhead("true")  -> p.parseIdentRaw()
                p.matchIdentAhead("false") -> p.parseIdentRaw()
                else -> p.parseNumberRaw()
            }
            out[key] = value
            p.skipWsAndComments()
        }
        return out
    }

    // ---------------- strings ----------------

    private fun parseStringsSection(p: Cursor): List<YaraString> {
        val out = mutableListOf<YaraString>()
        p.skipWsAndComments()
        while (p.peek() != '}' && !p.atSectionKeyword()) {
            p.expectChar('$')
            // The '$' is kept as part of the id so it equals the "$"+identifier form built in
            // condition parsing, for example `$a`.
            val id = "$" + p.parseIdentRaw()
            p.skipWsAndComments()
            p.expectChar('=')
            p.skipWsAndComments()
            val pat = when (p.peek()) {
                '"'  -> parseTextPattern(p)
                '{'  -> parseHexPattern(p)
                '/'  -> parseRegexPattern(p)
                else -> throw YaraParseException("Expected string, hex block, or regex after $id =")
            }
            out.add(YaraString(id, pat))
            p.skipWsAndComments()
        }
        return out
    }

    private fun parseTextPattern(p: Cursor): YaraPattern.Text {
        val text = p.parseQuotedString()
        p.skipWsAndComments()
        var ascii = false
        var wide = false
        var nocase = false
        var fullword = false
        // Only identifiers from this list count as modifiers, so the next string's '$' or a
        // section keyword ends the loop. Modifiers may come in any order and may repeat.
        while (p.matchIdentAhead("ascii") || p.matchIdentAhead("wide") || p.matchIdentAhead("nocase") ||
               p.matchIdentAhead("fullword") ||   // unsupported modifiers are recognised here and rejected below:
               p.matchIdentAhead("xor") || p.matchIdentAhead("base64") || p.matchIdentAhead("base64wide") ||
               p.matchIdentAhead("private")) {
            val mod = p.parseIdentRaw()
            when (mod) {
                "ascii"    -> ascii = true
                "wide"     -> wide = true
                "nocase"   -> nocase = true
                "fullword" -> fullword = true
                else       -> throw YaraParseException("Unsupported string modifier '$mod'")
            }
            p.skipWsAndComments()
        }
        // YARA default: if no ascii/wide specified, you get ascii.
        if (!ascii && !wide) ascii = true
        val bytes = mutableListOf<ByteArray>()
        // ISO_8859_1 encodes each char up to U+00FF as one byte, so a `\xHH` escape becomes
        // exactly that byte. Higher chars cannot be encoded and get the charset's replacement
        // byte.
        if (ascii) bytes.add(text.toByteArray(Charsets.ISO_8859_1))
        if (wide) bytes.add(textToUtf16LeBytes(text))
        return YaraPattern.Text(bytes, nocase, fullword)
    }

    /**
     * Writes each UTF-16 code unit low byte first, for example "Ab" becomes 41 00 62 00. A
     * surrogate pair is written unit by unit, which gives the same bytes as standard UTF-16LE.
     */
    private fun textToUtf16LeBytes(text: String): ByteArray {
        val out = ByteArray(text.length * 2)
        for (i in text.indices) {
            val c = text[i]
            out[i * 2]     = (c.code and 0xFF).toByte()
            out[i * 2 + 1] = ((c.code shr 8) and 0xFF).toByte()
        }
        return out
    }

    /**
     * bytes and wildcards grow in step, so index i of one describes index i of the other. A
     * wildcard stores 0, which findHex ignores because the mask is true there.
     */
    private fun parseHexPattern(p: Cursor): YaraPattern.Hex {
        p.expectChar('{')
        val bytes = mutableListOf<Byte>()
        val wildcards = mutableListOf<Boolean>()
        p.skipWsAndComments()
        while (p.peek() != '}') {
            when {
                p.peek() == '?' -> {
                    p.advance()
                    // Only the full-byte "??" is accepted. A '?' followed by anything else is
                    // rejected.
                    if (p.peek() == '?') {
                        p.advance()
                        bytes.add(0)
                        wildcards.add(true)
                    } else {
                        throw YaraParseException("Nibble-level hex wildcards ('4?') aren't supported, only full-byte '??'")
                    }
                }
                p.peek() != null && isHexDigit(p.peek()!!) -> {
                    // h1 cannot be null, since peek() was just checked. h2 is null only at EOF.
                    // The two digits must be adjacent, so "4 1" fails because h2 is a space.
                    val h1 = p.advance() ?: throw YaraParseException("Truncated hex byte in hex string")
                    val h2 = p.advance() ?: throw YaraParseException("Truncated hex byte in hex string")
                    if (!isHexDigit(h2)) throw YaraParseException("Truncated hex byte in hex string")
                    // For example, "E9" gives (14 shl 4) or 9 = 233, which toByte() stores as -23.
                    bytes.add(((hexVal(h1) shl 4) or hexVal(h2)).toByte())
                    wildcards.add(false)
                }
                p.peek() == '[' || p.peek() == '(' -> {
                    throw YaraParseException("Hex jump ranges / alternations aren't supported in this subset")
                }
                else -> throw YaraParseException("Unexpected character '${p.peek()}' in hex string")
            }
            p.skipWsAndComments()
        }
        p.expectChar('}')
        // An empty needle could never match, since findHex returns -1 for it. An all-"??" block is
        // accepted and, in YaraEngine, matches at offset 0 whenever the content is at least that
        // long.
        if (bytes.isEmpty()) throw YaraParseException("Empty hex string")
        return YaraPattern.Hex(bytes.toByteArray(), wildcards.toBooleanArray())
    }

    private fun parseRegexPattern(p: Cursor): YaraPattern.Regex {
        p.expectChar('/')
        val sb = StringBuilder()
        // A backslash and the char after it are copied together, so `\/` does not end the literal
        // and the regex engine receives the escape unchanged. The body is otherwise passed through
        // as written.
        while (true) {
            val c = p.advance() ?: throw YaraParseException("Unterminated regex literal")
            if (c == '\\') {
                sb.append(c)
                val next = p.advance() ?: throw YaraParseException("Unterminated regex escape")
                sb.append(next)
                continue
            }
            if (c == '/') break
            sb.append(c)
        }
        p.skipWsAndComments()
        // Optional flags after the closing slash.
        var nocase = false
        // Flags may appear in any order. `nocase` becomes IGNORE_CASE, and YaraEngine later runs
        // the regex on the content decoded as Latin-1.
        while (true) {
            when {
                p.matchIdentAhead("nocase") -> { p.parseIdentRaw(); nocase = true }
                p.matchIdentAhead("fullword") -> {
                    p.parseIdentRaw()
                    throw YaraParseException("'fullword' on regex patterns isn't supported")
                }
                else -> break
            }
            p.skipWsAndComments()
        }
        val opts = if (nocase) setOf(RegexOption.IGNORE_CASE) else emptySet()
        // Wrapping the syntax error keeps YaraParseException the one error type callers see for
        // bad patterns.
        val regex = try {
            Regex(sb.toString(), opts)
        } catch (e: Exception) {
            throw YaraParseException("Invalid regex /$sb/: ${e.message}")
        }
        return YaraPattern.Regex(regex)
    }

    // ---------------- condition (precedence: or < and < not) ----------------

    private fun parseCondition(p: Cursor, knownIds: List<String>): CondNode = parseOr(p, knownIds)

    /**
     * The loop builds left-nested nodes, for example `a or b or c` becomes Or(Or(a, b), c).
     * YaraEngine evaluates these with short-circuit ||.
     */
    private fun parseOr(p: Cursor, ids: List<String>): CondNode {
        var lhs = parseAnd(p, ids)
        p.skipWsAndComments()
        // matchIdentAhead compares whole identifiers, so a word such as `orx` is not taken as
        // `or`.
        while (p.matchIdentAhead("or")) {
            p.parseIdentRaw()
            p.skipWsAndComments()
            val rhs = parseAnd(p, ids)
            lhs = CondNode.Or(lhs, rhs)
            p.skipWsAndComments()
        }
        return lhs
    }

    private fun parseAnd(p: Cursor, ids: List<String>): CondNode {
        var lhs = parseNot(p, ids)
        p.skipWsAndComments()
        while (p.matchIdentAhead("and")) {
            p.parseIdentRaw()
            p.skipWsAndComments()
            val rhs = parseNot(p, ids)
            lhs = CondNode.And(lhs, rhs)
            p.skipWsAndComments()
        }
        return lhs
    }

    /**
     * Recursing allows `not not $a`. Because parseAnd calls this, `not $a and $b` parses as
     * And(Not($a), $b).
     */
    private fun parseNot(p: Cursor, ids: List<String>): CondNode {
        p.skipWsAndComments()
        if (p.matchIdentAhead("not")) {
            p.parseIdentRaw()
            p.skipWsAndComments()
            return CondNode.Not(parseNot(p, ids))
        }
        return parsePrimary(p, ids)
    }

    private fun parsePrimary(p: Cursor, ids: List<String>): CondNode {
        p.skipWsAndComments()
        val c = p.peek() ?: throw YaraParseException("Unexpected end of condition")
        when {
            // A parenthesised group restarts at parseOr, so the full precedence applies inside it.
            c == '(' -> {
                p.advance()
                val inner = parseOr(p, ids)
                p.skipWsAndComments()
                p.expectChar(')')
                return inner
            }
            c == '$' -> {
                p.advance()
                val id = "$" + p.parseIdentRaw()
                // The id is not checked against the rule's strings. YaraEngine evaluates a StrRef
                // to an undeclared id as false, because that id never enters the matched set.
                return CondNode.StrRef(id)
            }
            // parseNumberRaw also accepts '.', so "1.5 of them" reaches toInt() and throws
            // NumberFormatException rather than YaraParseException.
            c.isDigit() -> {
                // `N of ...`
                val n = p.parseNumberRaw().toInt()
                p.skipWsAndComments()
                p.expectIdent("of")
                p.skipWsAndComments()
                return parseOfTarget(p, OfCount.N(n), ids)
            }
        }
        // Any other start character, such as '#' or '@', makes parseIdentRaw throw here.
        val ident = p.parseIdentRaw()
        return when (ident) {
            "all" -> {
                p.skipWsAndComments(); p.expectIdent("of"); p.skipWsAndComments()
                parseOfTarget(p, OfCount.All, ids)
            }
            "any" -> {
                p.skipWsAndComments(); p.expectIdent("of"); p.skipWsAndComments()
                parseOfTarget(p, OfCount.Any, ids)
            }
            "filesize" -> parseSizeCmp(p)
            "true"  -> CondNode.BoolLit(true)
            "false" -> CondNode.BoolLit(false)
            else -> throw YaraParseException(
                "Unsupported condition term '$ident' (rule references and YARA-module fields aren't supported)"
            )
        }
    }

    /**
     * `them` leaves ids null, so YaraEngine counts every declared string at scan time.
     */
    private fun parseOfTarget(p: Cursor, count: OfCount, ids: List<String>): CondNode {
        p.skipWsAndComments()
        if (p.matchIdentAhead("them")) {
            p.parseIdentRaw()
            return CondNode.OfThem(count, null)
        }
        p.expectChar('(')
        val targets = mutableListOf<String>()
        p.skipWsAndComments()
        // Entries may be separated by commas or by whitespace, and a trailing comma is allowed, so
        // `($a $b,)` gives [$a, $b]. At EOF expectChar('$') throws.
        while (p.peek() != ')') {
            p.expectChar('$')
            val name = "$" + p.parseIdentRaw()
            // '*' is detected only directly after the name. With a space before it, the error
            // comes from expectChar('$') on the next pass.
            if (p.peek() == '*') {
                throw YaraParseException("Wildcard string-set references (\$a*) aren't supported")
            }
            targets.add(name)
            p.skipWsAndComments()
            if (p.peek() == ',') { p.advance(); p.skipWsAndComments() }
        }
        p.expectChar(')')
        return CondNode.OfThem(count, targets)
    }

    private fun parseSizeCmp(p: Cursor): CondNode.SizeCmp {
        p.skipWsAndComments()
        val op = when {
            // The two-char operators are tried first, so "<=" is not read as "<" followed by a
            // stray "=".
            p.peekAhead("<=") -> { p.advanceN(2); "<=" }
            p.peekAhead(">=") -> { p.advanceN(2); ">=" }
            p.peekAhead("==") -> { p.advanceN(2); "==" }
            p.peek() == '<' -> { p.advance(); "<" }
            p.peek() == '>' -> { p.advance(); ">" }
            else -> throw YaraParseException("Expected comparison operator after 'filesize'")
        }
        p.skipWsAndComments()
        val number = p.parseNumberRaw()
        // The unit is read without skipping whitespace, so it must touch the number. For example,
        // "10kb" gives 10 * 1024 = 10240, while "10 KB" leaves "KB" to fail later as an unknown
        // section.
        val unit = if (p.peek()?.isLetter() == true) p.parseIdentRaw().uppercase() else ""
        val multiplier = when (unit) {
            "", "B" -> 1L
            "KB" -> 1024L
            "MB" -> 1024L * 1024
            "GB" -> 1024L * 1024 * 1024
            else -> throw YaraParseException("Unknown size unit '$unit'")
        }
        // Decimal text such as "1.5" throws NumberFormatException in toLong(). The Long product is
        // not checked, so an oversized value wraps.
        return CondNode.SizeCmp(op, number.toLong() * multiplier)
    }

    // ---------------- cursor ----------------

    private class Cursor(private val s: String) {
        /**
         * Public so that parseRulesLenient can record where a failing rule started.
         */
        var pos: Int = 0

        fun eof(): Boolean = pos >= s.length
        fun peek(): Char? = if (pos < s.length) s[pos] else null
        fun peekAhead(literal: String): Boolean =
            s.regionMatches(pos, literal, 0, literal.length, ignoreCase = false)
        fun advance(): Char? = if (pos < s.length) s[pos++] else null
        fun advanceN(n: Int) { repeat(n) { advance() } }

        /**
         * A `//` comment runs up to the newline, which the next pass then skips as whitespace. A
         * lone '/' stops skipping, which is what lets regex literals be seen by peek().
         */
        fun skipWsAndComments() {
            while (pos < s.length) {
                val c = s[pos]
                when {
                    c.isWhitespace() -> pos++
                    c == '/' && pos + 1 < s.length && s[pos + 1] == '/' -> {
                        while (pos < s.length && s[pos] != '\n') pos++
                    }
                    c == '/' && pos + 1 < s.length && s[pos + 1] == '*' -> {
                        pos += 2
                        while (pos + 1 < s.length && !(s[pos] == '*' && s[pos + 1] == '/')) pos++
                        pos = minOf(pos + 2, s.length)
                    }
                    else -> return
                }
            }
        }

        fun expectChar(c: Char) {
            skipWsAndComments()
            if (peek() != c) {
                throw YaraParseException("Expected '$c' at offset $pos, found '${peek()}'")
            }
            pos++
        }

        /**
         * The offset in the error message points just past the wrong identifier.
         */
        fun expectIdent(word: String) {
            skipWsAndComments()
            val got = parseIdentRaw()
            if (got != word) {
                throw YaraParseException("Expected '$word' at offset $pos, found '$got'")
            }
        }

        /**
         * Lookahead: whitespace and comments skipped before save stay consumed, but the identifier
         * does not. When no identifier is present it returns false instead of throwing.
         */
        fun matchIdentAhead(word: String): Boolean {
            skipWsAndComments()
            val save = pos
            val matched = try {
                val got = parseIdentRaw()
                got == word
            } catch (_: Exception) { false }
            pos = save
            return matched
        }

        fun atSectionKeyword(): Boolean =
            matchIdentAhead("meta") || matchIdentAhead("strings") || matchIdentAhead("condition")

        /**
         * An identifier starts with a letter or underscore, followed by letters, digits or
         * underscores. Char.isLetter also accepts non-ASCII letters.
         */
        fun parseIdentRaw(): String {
            skipWsAndComments()
            val start = pos
            if (pos >= s.length || !(s[pos].isLetter() || s[pos] == '_')) {
                throw YaraParseException("Expected identifier at offset $pos, found '${peek()}'")
            }
            while (pos < s.length && (s[pos].isLetterOrDigit() || s[pos] == '_')) pos++
            return s.substring(start, pos)
        }

        /**
         * Only the shape is checked, so text like "-" or "1.2.3" is returned as is and conversion
         * is left to callers.
         */
        fun parseNumberRaw(): String {
            skipWsAndComments()
            val start = pos
            if (pos < s.length && s[pos] == '-') pos++
            while (pos < s.length && (s[pos].isDigit() || s[pos] == '.')) pos++
            if (pos == start) throw YaraParseException("Expected number at offset $pos")
            return s.substring(start, pos)
        }

        /**
         * Supports `\n`, `\r`, `\t`, `\\`, `\"` and `\xHH`. Any other escaped char is kept without
         * its backslash, so "\q" gives "q". A `\xHH` escape becomes a char up to U+00FF, which
         * ISO_8859_1 maps back to that byte.
         */
        fun parseQuotedString(): String {
            expectChar('"')
            val sb = StringBuilder()
            while (true) {
                val c = advance() ?: throw YaraParseException("Unterminated string literal")
                if (c == '\\') {
                    val next = advance() ?: throw YaraParseException("Unterminated escape in string literal")
                    sb.append(when (next) {
                        'n' -> '\n'; 'r' -> '\r'; 't' -> '\t'
                        '\\' -> '\\'; '"' -> '"'
                        'x' -> {
                            val h1 = advance() ?: throw YaraParseException("Bad \\x escape")
                            val h2 = advance() ?: throw YaraParseException("Bad \\x escape")
                            ((hexVal(h1) shl 4) or hexVal(h2)).toChar()
                        }
                        else -> next
                    })
                    continue
                }
                if (c == '"') break
                sb.append(c)
            }
            return sb.toString()
        }

        /** Advance forward until the start of a `rule` keyword (for error recovery). Returns true if one was found, false at EOF. */
        fun skipToNextRuleKeyword(): Boolean {
            // On success, pos is left on the 'r' after any skipped whitespace, ready for
            // parseRule. On failure, pos is at the end, so the caller's eof() check ends its loop.
            while (pos < s.length) {
                if (matchIdentAhead("rule")) return true
                pos++
            }
            return false
        }
    }
}
