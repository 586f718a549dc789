/*
 * Holds one call as read from the server's JSON, plus derived caller and completion properties.
 * parse uses opt getters, so missing fields become 0 or empty strings instead of throwing.
 */
package dev.zensania

import org.json.JSONObject

data class Call(
    val id: Int,
    val status: String,
    val summary: String,
    val prompt: String,
    val project: String,
    val title: String = "",
    val host: String = "",
) {
    /** Caller name shown for the call. */
    val caller: String get() = if (project.isBlank()) "Claude" else "Claude · $project"

    /**
     * True only for these four statuses; any other status, including an empty one, counts as
     * unfinished.
     */
    val finished: Boolean get() = status in setOf("replied", "done", "declined", "expired")

    companion object {
        fun parse(o: JSONObject) = Call(
            o.optInt("id"),
            o.optString("status"),
            o.optString("summary"),
            o.optString("prompt"),
            o.optString("project"),
            o.optString("title"),
            o.optString("host"),
        )
    }
}
