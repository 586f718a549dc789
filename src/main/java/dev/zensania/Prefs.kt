/*
 * Keeps the relay URL, device token, language and speaker choice in private shared preferences.
 * Each is read with an empty or false default and written asynchronously via apply.
 */
package dev.zensania

import android.content.Context
import android.content.SharedPreferences

/** Persisted app settings. */
class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("zensania", Context.MODE_PRIVATE)

    /** Relay server address. */
    var serverUrl: String
        get() = sp.getString("server", "") ?: ""
        set(v) = sp.edit().putString("server", v).apply()

    /** Per-device token. */
    var token: String
        get() = sp.getString("token", "") ?: ""
        set(v) = sp.edit().putString("token", v).apply()

    var language: String
        get() = sp.getString("language", "") ?: ""
        set(v) = sp.edit().putString("language", v).apply()

    /** Play call audio through the loudspeaker instead of the earpiece. */
    var speaker: Boolean
        get() = sp.getBoolean("speaker", false)
        set(v) = sp.edit().putBoolean("speaker", v).apply()

    /**
     * True only when both the URL and the token are non-blank; PushService checks this before
     * re-registering.
     */
    val configured get() = serverUrl.isNotBlank() && token.isNotBlank()

    companion object {
        /**
         * Turn "203.0.113.2:8077" or "relay.example" into a full URL.
         * Hosts with a port or plain numeric addresses get http, other hosts get https.
         */
        fun normalizeUrl(raw: String): String {
            val u = raw.trim().trimEnd('/')
            if (u.isEmpty() || u.startsWith("http://") || u.startsWith("https://")) return u
            val host = u.substringBefore('/')
            val isPrivate = host.contains(':') || host.all { it.isDigit() || it == '.' }
            return if (isPrivate) "http://$u" else "https://$u"
        }
    }
}
