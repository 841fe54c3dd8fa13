package org.torvatec.androidagent.yara

/** Count modifier in `N of them` conditions. */
sealed class OfCount { object Any : OfCount(); object All : OfCount(); data class N(val n: Int) : OfCount() }
