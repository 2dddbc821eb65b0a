/*
 * Stores the server endpoint, the broker's session and the app settings as single keys in the
 * private SharedPreferences file "broker". Each property's getter returns a fixed default when its
 * key is missing, and each setter writes one key with apply(). The server and user objects are
 * stored as JSON text, and text that cannot be decoded reads back as null instead of throwing.
 * Quick steps are saved as a comma-joined string and re-parsed on every read. signOut removes only
 * the session keys, so the server choice, settings and current order stay in place.
 */
package am.ds.brokerx8.data

import am.ds.brokerx8.data.net.ServerConfig
import am.ds.brokerx8.data.net.UserInfo

import android.content.Context

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Persists the server endpoint, the signed-in broker's session and settings. */
class Prefs(context: Context) {
    private val prefs = context.getSharedPreferences("broker", Context.MODE_PRIVATE)
    /**
     * ignoreUnknownKeys lets stored JSON that carries fields the current ServerConfig or UserInfo
     * lacks still decode, instead of falling through runCatching to null.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Assigning null passes a null string to putString, which SharedPreferences treats as removing
     * the key, so the getter then returns null.
     */
    var server: ServerConfig?
        get() = prefs.getString(KEY_SERVER, null)
            ?.let { runCatching { json.decodeFromString<ServerConfig>(it) }.getOrNull() }
        set(value) =
            prefs.edit().putString(KEY_SERVER, value?.let { json.encodeToString(it) }).apply()

    /** Index of the server URL in use. */
    var activeUrl: Int
        get() = prefs.getInt(KEY_ACTIVE_URL, 0)
        set(value) = prefs.edit().putInt(KEY_ACTIVE_URL, value).apply()

    /**
     * SendOrdersWorker treats a null token as signed out and fails without sending anything.
     */
    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) = prefs.edit().putString(KEY_TOKEN, value).apply()

    var user: UserInfo?
        get() = prefs.getString(KEY_USER, null)
            ?.let { runCatching { json.decodeFromString<UserInfo>(it) }.getOrNull() }
        set(value) =
            prefs.edit().putString(KEY_USER, value?.let { json.encodeToString(it) }).apply()

    // 0 = never synced.
    var lastSync: Long
        get() = prefs.getLong(KEY_LAST_SYNC, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_SYNC, value).apply()

    // Grid view of the product list rather than a list.
    var gridView: Boolean
        get() = prefs.getBoolean(KEY_GRID_VIEW, true)
        set(value) = prefs.edit().putBoolean(KEY_GRID_VIEW, value).apply()

    var gridColumns: Int
        get() = prefs.getInt(KEY_GRID_COLUMNS, 0)
        set(value) = prefs.edit().putInt(KEY_GRID_COLUMNS, value).apply()

    // Download product photos over Wi-Fi only.
    var photosWifiOnly: Boolean
        get() = prefs.getBoolean(KEY_PHOTOS_WIFI_ONLY, false)
        set(value) = prefs.edit().putBoolean(KEY_PHOTOS_WIFI_ONLY, value).apply()

    var currentOrder: String?
        get() = prefs.getString(KEY_CURRENT_ORDER, null)
        set(value) = prefs.edit().putString(KEY_CURRENT_ORDER, value).apply()

    // Quick-add amounts: up to four distinct integers 1..9999.
    var quickSteps: List<Int>
        get() = parseQuickSteps(prefs.getString(KEY_QUICK_STEPS, null)) ?: DEFAULT_QUICK_STEPS
        set(value) = prefs.edit()
            .putString(KEY_QUICK_STEPS, value.joinToString(","))
            .apply()

    // 0 = unset.
    var currencyRate: Double
        get() = prefs.getFloat(KEY_CURRENCY_RATE, 0f).toDouble()
        set(value) = prefs.edit().putFloat(KEY_CURRENCY_RATE, value.toFloat()).apply()

    // Background sync interval in minutes.
    var syncIntervalMin: Int
        get() = prefs.getInt(KEY_SYNC_INTERVAL, 0)
        set(value) = prefs.edit().putInt(KEY_SYNC_INTERVAL, value).apply()

    /**
     * Defaults to 5 when never stored, unlike the other minute and count settings, which default
     * to 0.
     */
    var screenOnMin: Int
        get() = prefs.getInt(KEY_SCREEN_ON, 5)
        set(value) = prefs.edit().putInt(KEY_SCREEN_ON, value).apply()

    var updateExaminedKey: String?
        get() = prefs.getString(KEY_UPDATE_KEY, null)
        set(value) = prefs.edit().putString(KEY_UPDATE_KEY, value).apply()

    var updateExaminedVersion: Long
        get() = prefs.getLong(KEY_UPDATE_VERSION, 0L)
        set(value) = prefs.edit().putLong(KEY_UPDATE_VERSION, value).apply()

    // Address of the device registration service.
    var regUrl: String
        get() = prefs.getString(KEY_REG_URL, null) ?: "http://localhost:8181"
        set(value) = prefs.edit().putString(KEY_REG_URL, value).apply()

    // Address of the update source.
    var updateUrl: String
        get() = prefs.getString(KEY_UPDATE_URL, null) ?: "http://localhost:8182"
        set(value) = prefs.edit().putString(KEY_UPDATE_URL, value).apply()

    /**
     * Both removals go in one edit, so token and user disappear together. Server, activeUrl,
     * lastSync, currentOrder and all settings are kept for the next sign-in.
     */
    fun signOut() = prefs.edit().remove(KEY_TOKEN).remove(KEY_USER).apply()

    /**
     * These strings are the persisted key names. Renaming one orphans its stored value, and the
     * matching getter falls back to its default.
     */
    companion object {
        private const val KEY_SERVER = "server"
        private const val KEY_ACTIVE_URL = "active_url"
        private const val KEY_TOKEN = "token"
        private const val KEY_USER = "user"
        private const val KEY_LAST_SYNC = "last_sync"
        private const val KEY_GRID_VIEW = "grid_view"
        private const val KEY_GRID_COLUMNS = "grid_columns"
        private const val KEY_PHOTOS_WIFI_ONLY = "photos_wifi_only"
        private const val KEY_CURRENT_ORDER = "current_order"
        private const val KEY_QUICK_STEPS = "quick_steps"
        private const val KEY_CURRENCY_RATE = "currency_rate"
        private const val KEY_SYNC_INTERVAL = "sync_interval_min"
        private const val KEY_SCREEN_ON = "screen_on_min"
        private const val KEY_UPDATE_KEY = "update_examined_key"
        private const val KEY_UPDATE_VERSION = "update_examined_version"
        private const val KEY_REG_URL = "reg_url"
        private const val KEY_UPDATE_URL = "update_url"

        // quickSteps returns this list whenever the stored string is missing or parses to nothing.
        // For example, "0,abc" splits to ["0","abc"], maps to [0], and filters to []. ifEmpty then
        // turns that into null, so the defaults are used. The setter does no validation, so saving
        // [0, 5, 5] stores "0,5,5", which reads back as [5].
        val DEFAULT_QUICK_STEPS = listOf(5, 10, 12, 24)

        /**
         * Parses a "5,10,12,24" string: any of , ; and space are
         * separators, junk and out-of-range numbers are dropped,
         * duplicates removed, and at most 4 survivors are kept. null if
         * nothing valid remains.
         */
        fun parseQuickSteps(text: String?): List<Int>? = text
            ?.split(',', ';', ' ')
            ?.mapNotNull { it.trim().toIntOrNull() }
            ?.filter { it in 1..9999 }
            ?.distinct()
            ?.take(4)
            ?.ifEmpty { null }
    }
}
