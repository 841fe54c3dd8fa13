package org.torvatec.androidagent

import android.app.Application
import org.torvatec.androidagent.net.LogQueue
import org.torvatec.androidagent.util.CrashCatcher

/**
 * Application subclass, so onCreate runs before any activity, service or receiver starts.
 */
class AgentApplication : Application() {
    override fun onCreate() {
        // Call the superclass first, before installing the crash handler.
        super.onCreate()
        // Instalar captura de crashes antes que cualquier otra cosa
        CrashCatcher.install(LogQueue(this))
    }
}
