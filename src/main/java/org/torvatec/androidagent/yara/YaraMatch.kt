package org.torvatec.androidagent.yara

/** One rule that fired during a scan. */
data class YaraMatch(val rule: YaraRule, val matchedStringIds: List<String>)
