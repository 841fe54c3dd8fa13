package org.torvatec.androidagent.collectors

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.time.Instant
import org.json.JSONObject
import org.torvatec.androidagent.net.LogEvent
import org.torvatec.androidagent.net.Severity

/**
 * Compares the installed packages with the set seen on the previous run, which is kept in the
 * app's private storage so a restart does not report every app again. The first run only records.
 */
class InstalledAppsCollector(private val context: Context) {

    private data class AppState(val versionName: String, val versionCode: Long, val lastUpdateTime: Long)

    private val stateFile = File(context.filesDir, "installed_apps_state.json")

    fun collectDeltasAndMaybeSnapshot(isSnapshot: Boolean): List<LogEvent> {
        val current = installedApps()
        val previous = loadState()
        val events = mutableListOf<LogEvent>()
        if (previous != null) {
            for ((pkg, app) in current) {
                val old = previous[pkg]
                when {
                    old == null -> events.add(appEvent("app_installed", pkg, app))
                    old != app -> events.add(appEvent("app_updated", pkg, app))
                }
            }
            for ((pkg, app) in previous) {
                if (pkg !in current) events.add(appEvent("app_removed", pkg, app))
            }
        }
        saveState(current)
        if (isSnapshot) {
            events.add(
                LogEvent(
                    Instant.now(), "installed_apps_snapshot", Severity.INFO,
                    mapOf(
                        "package_count" to current.size,
                        "packages" to current.map { (pkg, app) ->
                            mapOf("package_name" to pkg, "version_name" to app.versionName, "version_code" to app.versionCode)
                        },
                    ),
                )
            )
        }
        return events
    }

    private fun appEvent(type: String, pkg: String, app: AppState) = LogEvent(
        Instant.now(), type, Severity.NOTICE,
        mapOf("package_name" to pkg, "version_name" to app.versionName, "version_code" to app.versionCode),
    )

    private fun installedApps(): Map<String, AppState> =
        context.packageManager.getInstalledPackages(0).associate {
            it.packageName to AppState(it.versionName ?: "", PackageInfoCompat.getLongVersionCode(it), it.lastUpdateTime)
        }

    private fun loadState(): Map<String, AppState>? {
        if (!stateFile.exists()) return null
        return try {
            val json = JSONObject(stateFile.readText())
            json.keys().asSequence().associateWith { pkg ->
                val o = json.getJSONObject(pkg)
                AppState(o.getString("version_name"), o.getLong("version_code"), o.getLong("last_update_time"))
            }
        } catch (_: Exception) { null }
    }

    private fun saveState(apps: Map<String, AppState>) {
        val json = JSONObject()
        for ((pkg, app) in apps) {
            json.put(pkg, JSONObject()
                .put("version_name", app.versionName)
                .put("version_code", app.versionCode)
                .put("last_update_time", app.lastUpdateTime))
        }
        stateFile.writeText(json.toString())
    }
}
