package org.torvatec.androidagent.yara

/** Thrown when source text cannot be parsed. */
class YaraParseException(message: String) : Exception(message)
