package org.torvatec.androidagent.yara

/** One YARA rule: named strings plus a boolean `condition` expression tree. */
data class YaraRule(
    val name: String,
    val tags: List<String>,
    val meta: Map<String, String>,
    val strings: List<YaraString>,
    val condition: CondNode,
)
