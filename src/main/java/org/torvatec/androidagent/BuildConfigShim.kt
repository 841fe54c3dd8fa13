package org.torvatec.androidagent

// App version name.
object BuildConfigShim {
    /**
     * Single source for the version string, kept as a compile-time constant.
     */
    const val VERSION_NAME = "0.1.0"
}
