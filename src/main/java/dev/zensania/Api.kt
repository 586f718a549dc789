/*
 * Wraps the call server's HTTP API, reading the base URL and bearer token from prefs on every
 * request, so changes to them apply to the next call. Most endpoints go through request, which
 * parses the reply as a JSON object, built on requestBytes, which opens a fresh connection,
 * optionally writes a UTF-8 JSON body, turns non-2xx codes into HttpException and always
 * disconnects. Audio comes either whole from tts or streamed through stream, which hands the open
 * input stream to a callback. Every method does blocking network I/O.
 */
package dev.zensania

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class Api(private val prefs: Prefs) {

    /**
     * Builds Prefs from the context so callers only need a Context.
     */
    constructor(context: Context) : this(Prefs(context))

    /**
     * A reply that is not a JSON object makes the JSONObject constructor throw, even on a 2xx
     * status.
     */
    private fun request(method: String, path: String, body: JSONObject? = null): JSONObject =
        JSONObject(String(requestBytes(method, path, body)))

    // readTimeout is a parameter because server-side TTS generation can take longer.
    private fun requestBytes(
        method: String, path: String, body: JSONObject? = null, readTimeout: Int = 30_000,
    ): ByteArray {
        // Paths start with "/", so they are appended directly, e.g. serverUrl + "/state".
        val conn = (URL(prefs.serverUrl + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            setRequestProperty("Authorization", "Bearer ${prefs.token}")
            connectTimeout = 15_000
            this.readTimeout = readTimeout
        }
        try {
            if (body != null) {
                // UTF-8 explicitly declared.
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The length is the UTF-8 byte count, not the character count; "ü" counts as 2
                // bytes, so using text length would send a wrong Content-Length.
                conn.setFixedLengthStreamingMode(bytes.size)
                conn.outputStream.use { it.write(bytes) }
            }
            // Reading responseCode sends the request and blocks until the status line arrives or a
            // timeout fires.
            val code = conn.responseCode
            if (code !in 200..299) {
                // Only 401, 404 and 409 get fixed messages; any other code, e.g. 500, becomes
                // "Server error 500".
                throw HttpException(code, when (code) {
                    401 -> "Wrong token"
                    404 -> "Not found"
                    409 -> "Call already ended"
                    else -> "Server error $code"
                })
            }
            return conn.inputStream.use(InputStream::readBytes)
        } finally {
            // Runs after the body has been fully read or after any exception, so no connection
            // stays open.
            conn.disconnect()
        }
    }

    data class State(val enabled: Boolean, val minMinutes: Double, val voice: String, val calls: List<Call>)

    fun state(): State {
        val j = request("GET", "/state")
        val arr = j.optJSONArray("calls")
        /**
         * A missing "calls" array yields an empty list instead of an error; each element goes
         * through Call.parse.
         */
        val calls = if (arr == null) emptyList()
        else (0 until arr.length()).map { Call.parse(arr.getJSONObject(it)) }
        /**
         * An absent min_minutes falls back to 2.0.
         */
        return State(j.optBoolean("enabled"), j.optDouble("min_minutes", 2.0),
            j.optString("voice"), calls)
    }

    /** Text parts of the announcement + the server's "tts" flag. */
    fun speech(id: Int): Pair<Boolean, List<String>> {
        val j = request("GET", "/call/$id/speech")
        // Unlike state(), a missing "parts" array throws JSONException.
        val arr = j.getJSONArray("parts")
        return j.optBoolean("tts") to (0 until arr.length()).map { arr.getString(it) }
    }

    /**
     * Streams the announcement audio from /call/{id}/stream. [play] receives
     * (samplerate from the X-Sample-Rate header, default 22050; stream).
     */
    fun stream(id: Int, play: (sampleRate: Int, stream: InputStream) -> Unit) {
        val conn = (URL(prefs.serverUrl + "/call/$id/stream").openConnection()
                as HttpURLConnection).apply {
            setRequestProperty("Authorization", "Bearer ${prefs.token}")
            connectTimeout = 15_000
            readTimeout = 60_000
        }
        try {
            val code = conn.responseCode
            // Accepts only exactly 200, stricter than the 2xx range in requestBytes.
            if (code != 200) throw HttpException(code, "No audio")
            // A missing or non-numeric header falls back to 22050.
            val rate = conn.getHeaderField("X-Sample-Rate")?.toIntOrNull() ?: 22050
            // The stream is closed as soon as play returns, so play must read it fully before
            // returning.
            conn.inputStream.use { play(rate, it) }
        } finally {
            conn.disconnect()
        }
    }

    /** Server TTS of [text], optionally with a given voice. */
    fun tts(text: String, voice: String? = null): ByteArray =
        requestBytes("POST", "/tts", JSONObject().put("text", text).apply {
            // Without a voice the field is left out of the body.
            if (voice != null) put("voice", voice)
        }, readTimeout = 60_000)

    /** Installed voices (id, label) + current selection. */
    fun voices(): Pair<List<Pair<String, String>>, String> {
        val j = request("GET", "/voices")
        val arr = j.getJSONArray("voices")
        val list = (0 until arr.length()).map {
            val v = arr.getJSONObject(it)
            v.getString("id") to v.getString("label")
        }
        return list to j.optString("selected")
    }

    fun setVoice(id: String) {
        request("POST", "/state", JSONObject().put("voice", id))
    }

    fun setMinMinutes(m: Double) {
        request("POST", "/state", JSONObject().put("min_minutes", m))
    }

    /**
     * Returns the enabled value echoed in the server's reply, or false if the reply lacks it.
     */
    fun setEnabled(on: Boolean): Boolean =
        request("POST", "/state", JSONObject().put("enabled", on)).optBoolean("enabled")

    fun register(fcmToken: String) {
        request("POST", "/register", JSONObject().put("token", fcmToken))
    }

    fun call(id: Int): Call = Call.parse(request("GET", "/call/$id"))

    fun answer(id: Int, action: String, text: String = "", alternatives: List<String> = emptyList()) {
        val o = JSONObject().put("action", action)
        // Blank text and an empty alternatives list are left out of the body rather than sent
        // empty.
        if (text.isNotBlank()) o.put("text", text)
        if (alternatives.isNotEmpty()) o.put("alternatives", JSONArray(alternatives))
        request("POST", "/call/$id/answer", o)
    }

    fun testCall() {
        // Creates a call with fixed test content and force set to true.
        request("POST", "/call", JSONObject()
            .put("force", true)
            .put("project", "test")
            .put("prompt", "Make a test call")
            .put("summary", "This is a test call. If you can hear this, everything works. After the beep you can say something; it will be shown on the screen, but since this is only a test, no Claude session receives it."))
    }
}
