/*
 * Installs crash capture when the application process starts, giving CrashCatcher a LogQueue built
 * from this Application.
 */
package org.torvatec.androidagent

import android.app.Application
import org.torvatec.androidagent.net.LogQueue
import org.torvatec.androidagent.util.CrashCatcher

class AgentApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Install crash capture before anything else
        CrashCatcher.install(LogQueue(this))
    }
}
