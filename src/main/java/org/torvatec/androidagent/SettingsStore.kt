/*
 * Keeps each agent setting as a typed property over one SharedPreferences instance, chosen once at
 * construction as either an encrypted store or a plain one. Each getter reads its key with a fixed
 * default, so a value that was never stored reads as that default. Each setter writes with
 * apply(), so the change is queued rather than written before the call returns. The checks
 * isConfigured, isEnrolled and isAiAnalysisConfigured each combine several properties, and
 * clearEnrollment removes the three identity keys together.
 */
package org.torvatec.androidagent

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.torvatec.androidagent.net.Facility
import org.torvatec.androidagent.wazuhagent.AgentIdentity

/**
 * Persists configuration using EncryptedSharedPreferences (AES-256-GCM via MasterKey).
 * Falls back to plain SharedPreferences if the encrypted store can't be created.
 */
class SettingsStore(context: Context) {

    /**
     * The try covers both key creation and store creation, so a failure in either yields the plain
     * file. The two files have different names, so values saved in one are not seen through the
     * other if the path taken changes between launches.
     */
    private val prefs: SharedPreferences = try {
        // The library holds this master key in the Android Keystore; the AES-256-GCM scheme is the
        // only one requested here.
        val key = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        // Preference names are encrypted deterministically with AES-256-SIV, so the same key name
        // always maps to the same stored entry; values are encrypted with AES-256-GCM.
        EncryptedSharedPreferences.create(
            context,
            "torvatec_agent_settings",
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (e: Exception) {
        // Only the exception message is logged, not the stack trace.
        Log.w("SettingsStore", "Falling back to unencrypted prefs: ${e.message}")
        context.getSharedPreferences("torvatec_agent_settings_plain", Context.MODE_PRIVATE)
    }

    /**
     * The elvis maps a null from getString to an empty string, so callers never see null; every
     * String property here except claudeModel follows this pattern.
     */
    var managerHost: String
        get() = prefs.getString(KEY_HOST, "") ?: ""
        set(v) = prefs.edit().putString(KEY_HOST, v).apply()

    /**
     * The default 6514 is used until a port is stored. The same getter default applies to
     * authdPort (1515), agentProtocolPort (1514) and torvatecApiPort (55000).
     */
    var managerPort: Int
        get() = prefs.getInt(KEY_PORT, 6514)
        set(v) = prefs.edit().putInt(KEY_PORT, v).apply()

    /**
     * Reads true until a value is stored.
     */
    var useTls: Boolean
        get() = prefs.getBoolean(KEY_TLS, true)
        set(v) = prefs.edit().putBoolean(KEY_TLS, v).apply()

    /**
     * Reads false until a value is stored.
     */
    var trustAllCerts: Boolean
        get() = prefs.getBoolean(KEY_TRUST_ALL, false)
        set(v) = prefs.edit().putBoolean(KEY_TRUST_ALL, v).apply()

    /**
     * Reads empty until PEM text is stored; nothing here parses or validates the text.
     */
    var customCaPem: String
        get() = prefs.getString(KEY_CUSTOM_CA, "") ?: ""
        set(v) = prefs.edit().putString(KEY_CUSTOM_CA, v).apply()

    var deviceLabel: String
        get() = prefs.getString(KEY_DEVICE_LABEL, "") ?: ""
        set(v) = prefs.edit().putString(KEY_DEVICE_LABEL, v).apply()

    /**
     * The default comes from Facility.LOCAL0, and the stored value is a raw Int written without
     * any range check.
     */
    var syslogFacility: Int
        get() = prefs.getInt(KEY_FACILITY, Facility.LOCAL0)
        set(v) = prefs.edit().putInt(KEY_FACILITY, v).apply()

    /**
     * Reads false until a value is stored.
     */
    var agentEnabled: Boolean
        get() = prefs.getBoolean(KEY_ENABLED, false)
        set(v) = prefs.edit().putBoolean(KEY_ENABLED, v).apply()

    /**
     * Reads false until a value is stored, independently of collectNotifications.
     */
    var includeNotificationText: Boolean
        get() = prefs.getBoolean(KEY_NOTIF_TEXT, false)
        set(v) = prefs.edit().putBoolean(KEY_NOTIF_TEXT, v).apply()

    // Telemetry toggles; all default ON.
    var collectNotifications: Boolean
        get() = prefs.getBoolean(KEY_COLLECT_NOTIF, true)
        set(v) = prefs.edit().putBoolean(KEY_COLLECT_NOTIF, v).apply()

    var collectDeviceInfo: Boolean
        get() = prefs.getBoolean(KEY_COLLECT_DEVICE_INFO, true)
        set(v) = prefs.edit().putBoolean(KEY_COLLECT_DEVICE_INFO, v).apply()

    var collectInstalledApps: Boolean
        get() = prefs.getBoolean(KEY_COLLECT_APPS, true)
        set(v) = prefs.edit().putBoolean(KEY_COLLECT_APPS, v).apply()

    var collectNetworkState: Boolean
        get() = prefs.getBoolean(KEY_COLLECT_NETWORK, true)
        set(v) = prefs.edit().putBoolean(KEY_COLLECT_NETWORK, v).apply()

    var collectBattery: Boolean
        get() = prefs.getBoolean(KEY_COLLECT_BATTERY, true)
        set(v) = prefs.edit().putBoolean(KEY_COLLECT_BATTERY, v).apply()

    var collectYaraScan: Boolean
        get() = prefs.getBoolean(KEY_COLLECT_YARA, true)
        set(v) = prefs.edit().putBoolean(KEY_COLLECT_YARA, v).apply()

    /**
     * Optional additional YARA rules source text. Empty when none are configured.
     */
    var customYaraRules: String
        get() = prefs.getString(KEY_CUSTOM_YARA, "") ?: ""
        set(v) = prefs.edit().putString(KEY_CUSTOM_YARA, v).apply()

    // ── Full-system log collection ──────────────
    /**
     * Opt-in collection of the full system log. Default OFF.
     */
    var collectFullSystemLogs: Boolean
        get() = prefs.getBoolean(KEY_COLLECT_SYSLOG, false)
        set(v) = prefs.edit().putBoolean(KEY_COLLECT_SYSLOG, v).apply()

    /**
     * Timestamp of the most recent system log line collected. Empty until first set.
     */
    var lastSystemLogTimestamp: String
        get() = prefs.getString(KEY_SYSLOG_LAST_TS, "") ?: ""
        set(v) = prefs.edit().putString(KEY_SYSLOG_LAST_TS, v).apply()

    /**
     * Only host and port are checked. For example, host "h" with port 0 or 70000 gives false,
     * while any non-blank host with the unset default 6514 gives true.
     */
    fun isConfigured(): Boolean = managerHost.isNotBlank() && managerPort in 1..65535

    // ── Transport mode + enrollment state ────────────────────────────────
    var transportMode: TransportMode
        get() = try {
            // The !! holds because a default name is supplied for a missing key. An unknown stored
            // name makes valueOf throw IllegalArgumentException, and the catch turns that into
            // SYSLOG rather than failing the read.
            TransportMode.valueOf(prefs.getString(KEY_TRANSPORT_MODE, TransportMode.SYSLOG.name)!!)
        } catch (e: Exception) {
            TransportMode.SYSLOG
        }
        set(v) = prefs.edit().putString(KEY_TRANSPORT_MODE, v.name).apply()

    var authdPort: Int
        get() = prefs.getInt(KEY_AUTHD_PORT, 1515)
        set(v) = prefs.edit().putInt(KEY_AUTHD_PORT, v).apply()

    var agentProtocolPort: Int
        get() = prefs.getInt(KEY_AGENT_PORT, 1514)
        set(v) = prefs.edit().putInt(KEY_AGENT_PORT, v).apply()

    /** Optional password for torvatec-authd when it's configured with one. */
    var enrollmentPassword: String
        get() = prefs.getString(KEY_ENROLL_PASSWORD, "") ?: ""
        set(v) = prefs.edit().putString(KEY_ENROLL_PASSWORD, v).apply()

    /** Stored enrollment identity. */
    var agentId: String
        get() = prefs.getString(KEY_AGENT_ID, "") ?: ""
        set(v) = prefs.edit().putString(KEY_AGENT_ID, v).apply()

    var agentName: String
        get() = prefs.getString(KEY_AGENT_NAME, "") ?: ""
        set(v) = prefs.edit().putString(KEY_AGENT_NAME, v).apply()

    var agentKey: String
        get() = prefs.getString(KEY_AGENT_KEY, "") ?: ""
        set(v) = prefs.edit().putString(KEY_AGENT_KEY, v).apply()

    /**
     * All three strings must be non-blank, so a partial identity, such as an id and name with a
     * blank key, counts as not enrolled.
     */
    val isEnrolled: Boolean
        get() = agentId.isNotBlank() && agentName.isNotBlank() && agentKey.isNotBlank()

    /**
     * Returns null instead of building an identity with blank fields; the three values are read
     * again rather than taken from the isEnrolled check.
     */
    fun agentIdentity(): AgentIdentity? {
        if (!isEnrolled) return null
        return AgentIdentity(agentId, agentName, agentKey)
    }

    /**
     * One editor removes the three keys together, after which isEnrolled is false and their
     * getters read empty. Other settings, including enrollmentPassword and transportMode, are
     * kept.
     */
    fun clearEnrollment() {
        prefs.edit()
            .remove(KEY_AGENT_ID)
            .remove(KEY_AGENT_NAME)
            .remove(KEY_AGENT_KEY)
            .apply()
    }

    // ── AI log analysis: Torvatec REST API + Claude ──────────────────────
    var torvatecApiHost: String
        get() = prefs.getString(KEY_API_HOST, "") ?: ""
        set(v) = prefs.edit().putString(KEY_API_HOST, v).apply()

    var torvatecApiPort: Int
        get() = prefs.getInt(KEY_API_PORT, 55000)
        set(v) = prefs.edit().putInt(KEY_API_PORT, v).apply()

    var torvatecApiUsername: String
        get() = prefs.getString(KEY_API_USER, "") ?: ""
        set(v) = prefs.edit().putString(KEY_API_USER, v).apply()

    var torvatecApiPassword: String
        get() = prefs.getString(KEY_API_PASSWORD, "") ?: ""
        set(v) = prefs.edit().putString(KEY_API_PASSWORD, v).apply()

    /**
     * Reads 200 until a value is stored; the setter accepts any Int.
     */
    var logFetchLimit: Int
        get() = prefs.getInt(KEY_LOG_FETCH_LIMIT, 200)
        set(v) = prefs.edit().putInt(KEY_LOG_FETCH_LIMIT, v).apply()

    var claudeApiKey: String
        get() = prefs.getString(KEY_CLAUDE_API_KEY, "") ?: ""
        set(v) = prefs.edit().putString(KEY_CLAUDE_API_KEY, v).apply()

    /**
     * The default model name is returned both when the key is missing and when getString yields
     * null, so the value is blank only if a blank string was explicitly stored.
     */
    var claudeModel: String
        get() = prefs.getString(KEY_CLAUDE_MODEL, "claude-opus-5") ?: "claude-opus-5"
        set(v) = prefs.edit().putString(KEY_CLAUDE_MODEL, v).apply()

    /**
     * True when the Torvatec API and Claude settings are all present and the API port is valid.
     */
    fun isAiAnalysisConfigured(): Boolean {
        // For example, with all strings filled and the port never set, the default 55000 passes
        // and the result is true, while a stored port of 0 gives false. A model never set passes
        // because of its non-blank default.
        return torvatecApiHost.isNotBlank() &&
            torvatecApiPort in 1..65535 &&
            torvatecApiUsername.isNotBlank() &&
            torvatecApiPassword.isNotBlank() &&
            claudeApiKey.isNotBlank() &&
            claudeModel.isNotBlank()
    }

    /**
     * These strings are the entry names in the store. Renaming one leaves the old value under the
     * old name, and the getter falls back to its default.
     */
    companion object {
        private const val KEY_HOST = "manager_host"
        private const val KEY_PORT = "manager_port"
        private const val KEY_TLS = "use_tls"
        private const val KEY_TRUST_ALL = "trust_all_certs"
        private const val KEY_CUSTOM_CA = "custom_ca_pem"
        private const val KEY_DEVICE_LABEL = "device_label"
        private const val KEY_FACILITY = "syslog_facility"
        private const val KEY_ENABLED = "agent_enabled"
        private const val KEY_NOTIF_TEXT = "include_notification_text"
        private const val KEY_COLLECT_NOTIF = "collect_notifications"
        private const val KEY_COLLECT_DEVICE_INFO = "collect_device_info"
        private const val KEY_COLLECT_APPS = "collect_installed_apps"
        private const val KEY_COLLECT_NETWORK = "collect_network_state"
        private const val KEY_COLLECT_BATTERY = "collect_battery"
        private const val KEY_COLLECT_YARA = "collect_yara_scan"
        private const val KEY_CUSTOM_YARA = "custom_yara_rules"
        private const val KEY_COLLECT_SYSLOG = "collect_full_system_logs"
        private const val KEY_SYSLOG_LAST_TS = "system_log_last_timestamp"
        private const val KEY_TRANSPORT_MODE = "transport_mode"
        private const val KEY_AUTHD_PORT = "authd_port"
        private const val KEY_AGENT_PORT = "agent_protocol_port"
        private const val KEY_ENROLL_PASSWORD = "enrollment_password"
        private const val KEY_AGENT_ID = "agent_id"
        private const val KEY_AGENT_NAME = "agent_name"
        private const val KEY_AGENT_KEY = "agent_key"
        private const val KEY_API_HOST = "torvatec_api_host"
        private const val KEY_API_PORT = "torvatec_api_port"
        private const val KEY_API_USER = "torvatec_api_username"
        private const val KEY_API_PASSWORD = "torvatec_api_password"
        private const val KEY_LOG_FETCH_LIMIT = "log_fetch_limit"
        private const val KEY_CLAUDE_API_KEY = "claude_api_key"
        private const val KEY_CLAUDE_MODEL = "claude_model"
    }
}
