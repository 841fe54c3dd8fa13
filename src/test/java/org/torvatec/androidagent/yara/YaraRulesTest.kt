/*
 * Tests YaraParser and YaraEngine directly, with no Android involved. Rule source is parsed into
 * rules whose tags, meta, strings and condition tree are checked field by field. Constructs
 * outside the supported subset must raise YaraParseException, while lenient parsing drops only the
 * bad rules. Scans over small byte arrays check conditions, counts, filesize and text modifiers,
 * and matches are listed in the order the rules appear in the source.
 */
package org.torvatec.androidagent.yara

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The subset of YARA that the scan rests on: parsing, conditions and text matching. */
class YaraRulesTest {
    private fun matches(source: String, content: String): List<String> =
        YaraEngine.scan(YaraParser.parseRules(source), content.toByteArray(Charsets.ISO_8859_1)).map { it.rule.name }

    @Test
    fun parserReadsSectionsModifiersAndHex() {
        val rule = YaraParser.parseRules(
            """
            // comment
            rule Sample : tag1 tag2 {
                meta: description = "d" severity = "high" score = 5 active = true
                strings:
                    ${'$'}t = "Ab\x41" ascii wide nocase fullword
                    ${'$'}h = { 4A ?? 90 }  /* block comment */
                    ${'$'}r = /fo+/ nocase
                condition: ${'$'}t or (${'$'}h and ${'$'}r)
            }
            """
        ).single()
        assertEquals(listOf("tag1", "tag2"), rule.tags)
        // Every meta value is stored as a string, including the number 5 and the boolean true.
        assertEquals(mapOf("description" to "d", "severity" to "high", "score" to "5", "active" to "true"), rule.meta)
        assertEquals(listOf("\$t", "\$h", "\$r"), rule.strings.map { it.id })
        val text = rule.strings[0].pattern as YaraPattern.Text
        // The \x41 escape becomes A. With ascii plus wide, there are two variants: the plain
        // bytes, and each byte followed by a zero.
        assertEquals(listOf("AbA", "A\u0000b\u0000A\u0000"), text.variants.map { String(it, Charsets.ISO_8859_1) })
        assertTrue(text.nocase && text.fullword)
        val hex = rule.strings[1].pattern as YaraPattern.Hex
        assertArrayEquals(byteArrayOf(0x4A, 0, 0x90.toByte()), hex.bytes)
        // The ?? wildcard keeps byte 0 with its mask bit set, so that position matches anything.
        assertArrayEquals(booleanArrayOf(false, true, false), hex.mask)
        assertTrue((rule.strings[2].pattern as YaraPattern.Regex).pattern.containsMatchIn("FOOO"))
        // The parentheses make the and-pair a single operand of or.
        assertEquals(CondNode.Or(CondNode.StrRef("\$t"), CondNode.And(CondNode.StrRef("\$h"), CondNode.StrRef("\$r"))), rule.condition)
    }

    @Test
    fun parserRejectsWhatTheSubsetLacks() {
        // Each body uses one construct outside the subset: xor, a nibble wildcard, a jump,
        // fullword on a regex, a wildcard string set, a module call, a missing condition, and an
        // unknown size unit.
        for (body in listOf(
            """strings: ${'$'}a = "x" xor condition: ${'$'}a""",
            """strings: ${'$'}a = { 4? } condition: ${'$'}a""",
            """strings: ${'$'}a = { 4A [2-4] 90 } condition: ${'$'}a""",
            """strings: ${'$'}a = /x/ fullword condition: ${'$'}a""",
            """strings: ${'$'}a = "x" condition: any of (${'$'}a*)""",
            """strings: ${'$'}a = "x" condition: pe.is_dll""",
            """strings: ${'$'}a = "x" """,
            """strings: ${'$'}a = "x" condition: filesize < 10 TB""",
        )) {
            assertThrows(body, YaraParseException::class.java) { YaraParser.parseRules("rule r { $body }") }
        }
    }

    @Test
    fun lenientParsingSkipsBadRulesAndKeepsTheRest() {
        val errors = mutableListOf<String>()
        val rules = YaraParser.parseRulesLenient(
            """
            rule First { condition: true }
            rule Bad { strings: ${'$'}a = "x" base64 condition: ${'$'}a }
            rule Last { condition: false }
            """
        ) { name, _ -> errors.add(name) }
        // Bad (base64 modifier) is dropped, the others keep their order, and the error callback
        // runs once.
        assertEquals(listOf("First", "Last"), rules.map { it.name })
        assertEquals(1, errors.size)
    }

    @Test
    fun conditionsCombineStringsCountsAndFilesize() {
        val strings = """strings: ${'$'}a = "alpha" ${'$'}b = "beta" ${'$'}c = "gamma" """
        val rules = listOf(
            "AndNot" to "\$a and not \$c", "Or" to "\$c or \$b", "Two" to "2 of them", "Three" to "3 of them",
            "All" to "all of (\$a, \$b)", "AllThem" to "all of them", "Any" to "any of (\$c, \$b)",
            "Small" to "filesize < 1KB", "Exact" to "filesize == 10", "Big" to "filesize >= 1MB",
        ).joinToString("\n") { (name, cond) -> "rule $name { $strings condition: $cond }" }
        // "alpha, beta" holds $a and $b only and is 11 bytes. So Three, AllThem, Exact (11 ≠ 10)
        // and Big fail, while Small (11 < 1KB) matches.
        assertEquals(listOf("AndNot", "Or", "Two", "All", "Any", "Small"), matches(rules, "alpha, beta"))
        // With all three strings present, AndNot fails because of $c, and Three and AllThem now
        // match.
        assertEquals(listOf("Or", "Two", "Three", "All", "AllThem", "Any", "Small"), matches(rules, "alpha beta gamma"))
        // "0123456789" is exactly 10 bytes, and "not false" leaves the comparison unchanged.
        assertEquals(listOf("Exact"), matches("rule Exact { condition: filesize == 10 and not false }", "0123456789"))
    }

    @Test
    fun textMatchingHonoursNocaseFullwordAndWide() {
        val rules = """
            rule Plain { strings: ${'$'}a = "Secret" condition: ${'$'}a }
            rule NoCase { strings: ${'$'}a = "Secret" nocase condition: ${'$'}a }
            rule Word { strings: ${'$'}a = "key" fullword condition: ${'$'}a }
            rule Wide { strings: ${'$'}a = "pw" wide condition: ${'$'}a }
            rule Hex { strings: ${'$'}a = { 70 ?? 77 } condition: ${'$'}a }
        """
        // Plain is case-sensitive, so only NoCase finds "SECRET".
        assertEquals(listOf("NoCase"), matches(rules, "a SECRET here"))
        // "key" inside "monkey" is not a whole word, but " key." is, since a space and a period
        // bound it.
        assertEquals(listOf("Plain", "NoCase", "Word"), matches(rules, "monkey Secret key."))
        // A trailing s and a leading underscore both count as word characters, so neither "key" is
        // whole.
        assertEquals(emptyList<String>(), matches(rules, "keys monkey_key"))
        // Bytes 0xC2 and 0xA0 are not word characters, so they bound "key".
        assertEquals(listOf("Word"), matches(rules, "\u00C2key\u00A0"))
        // The input is "pw" in wide form. Hex matches too, because 0x70 and 0x77 are ASCII p and
        // w, with the zero byte in the ?? slot.
        assertEquals(listOf("Wide", "Hex"), matches(rules, "p\u0000w\u0000"))
    }
}
