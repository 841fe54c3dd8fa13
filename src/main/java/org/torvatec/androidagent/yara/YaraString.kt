package org.torvatec.androidagent.yara

/** A named string within a rule, e.g. `$a1`, paired with its [pattern]. */
data class YaraString(
    val id: String,
    val pattern: YaraPattern,
)
