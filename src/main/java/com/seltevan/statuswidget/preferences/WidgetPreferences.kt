/*
 * Holds widget settings in one private SharedPreferences file: the server URL, the last-updated
 * text and the last notified version code, each read back with a fallback and written
 * asynchronously through apply().
 */
package com.seltevan.statuswidget.preferences

import android.content.Context
import android.content.SharedPreferences

class WidgetPreferences(context: Context) {

    companion object {
        private const val PREFS_NAME = "com.seltevan.statuswidget.prefs"
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_LAST_UPDATED = "last_updated"
        private const val KEY_LAST_NOTIFIED_VERSION = "last_notified_version"
        const val DEFAULT_URL = "https://status.example/status.json"
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    var serverUrl: String
        get() {
            val savedUrl = prefs.getString(KEY_SERVER_URL, null)
            // A missing value, or any of the three listed saved values, reads back as DEFAULT_URL;
            // any other string is returned as stored.
            return when (savedUrl) {
                "http://10.0.0.1:8765", "http://10.0.0.1", "10.0.0.1:8765" -> DEFAULT_URL
                else -> savedUrl ?: DEFAULT_URL
            }
        }
        set(value) {
            prefs.edit().putString(KEY_SERVER_URL, value.trim()).apply()
        }

    var lastUpdatedFormatted: String
        get() = prefs.getString(KEY_LAST_UPDATED, "--:--") ?: "--:--"
        set(value) {
            prefs.edit().putString(KEY_LAST_UPDATED, value).apply()
        }

    /**
     * Reads 0 until it is first set, so UpdateNotifier treats any positive version code as not yet
     * notified.
     */
    var lastNotifiedVersionCode: Int
        get() = prefs.getInt(KEY_LAST_NOTIFIED_VERSION, 0)
        set(value) {
            prefs.edit().putInt(KEY_LAST_NOTIFIED_VERSION, value).apply()
        }
}
