package org.torvatec.androidagent.yara

/** Boolean expression tree for `condition:`. */
sealed class CondNode {
    /** References a string by identifier, e.g. `$a`. */
    data class StrRef(val id: String) : CondNode()
    /** Counts matched strings among [ids], or among all declared strings when [ids] is null. */
    data class OfThem(val count: OfCount, val ids: List<String>?) : CondNode()
    /** Filesize comparison. */
    data class SizeCmp(val op: String, val bytes: Long) : CondNode()
    /** Constant `true`/`false`. */
    data class BoolLit(val v: Boolean) : CondNode()
    /**
     * Not, And and Or take their operands in full; precedence and grouping are fixed by how the
     * tree is built, not at evaluation.
     */
    data class Not(val n: CondNode) : CondNode()
    data class And(val a: CondNode, val b: CondNode) : CondNode()
    data class Or(val a: CondNode, val b: CondNode) : CondNode()
}
