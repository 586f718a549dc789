/*
 * Turns markdown replies into plain text for text-to-speech, splits that text into chunks under a
 * length limit and recognises short spoken sign-offs. clean applies a fixed series of regex
 * rewrites, and their order matters. chunks and shorten then work on its plain output.
 */
package dev.zensania

/** Markdown to speech, and chunking for TTS. */
object Speech {

    private val goodbyes = setOf(
        "that's all", "thats all", "that is all", "that's it", "thats it", "nothing",
        "nothing else", "no", "nope", "no thanks", "no thank you", "done", "bye",
        "goodbye", "good bye", "stop", "all good",
        "das wars", "das war's", "das war es", "nichts", "nichts mehr", "nein",
        "nein danke", "passt", "tschüss", "tschuss", "ciao", "fertig", "alles gut",
        "danke", "thanks", "thank you"
    )

    fun clean(md: String): String {
        var s = md.replace("\r", "")
        // Fenced blocks go first so their backticks are not read as inline code. Images go before
        // links so "![a](u)" does not leave a stray "!".
        s = s.replace(Regex("```.*?```", RegexOption.DOT_MATCHES_ALL), "\n(code omitted)\n")
        s = s.replace(Regex("!\\[([^\\]]*)]\\([^)]*\\)"), "$1")
        s = s.replace(Regex("\\[([^\\]]+)]\\([^)]*\\)"), "$1")
        s = s.replace(Regex("`([^`]*)`")) { m -> speakablePath(m.groupValues[1]) }
        // Table separator rows are dropped before pipes become commas.
        s = s.replace(Regex("(?m)^\\s*\\|?\\s*:?-{2,}.*$"), "")
        s = s.replace("|", ", ")
        s = s.replace(Regex("(?m)^\\s{0,3}#{1,6}\\s*"), "")
        s = s.replace(Regex("(?m)^\\s*([-*+]|\\d+[.)])\\s+"), "")
        s = s.replace(Regex("(?m)^\\s*>\\s?"), "")
        // Underscores are removed only at word edges, so snake_case names survive.
        s = s.replace(Regex("\\*{1,3}|~~|(?<!\\w)_{1,2}|_{1,2}(?!\\w)"), "")
        s = s.replace(Regex("https?://\\S+"), "a link")
        s = s.replace("->", " to ").replace("=>", " to ").replace("→", " to ")
        s = s.lines().joinToString("\n") {
            val line = it.trim()
            // A period after lines ending in a letter or digit makes the speech engine pause
            // between lines.
            if (line.isNotEmpty() && line.last().isLetterOrDigit()) "$line." else line
        }
        return s.replace(Regex("\n{2,}"), "\n").trim()
    }

    private fun speakablePath(code: String): String {
        val c = code.trim()
        if ('/' in c && ' ' !in c) {
            // "src/app/Main.kt:42" becomes "Main.kt"; text with spaces is left whole.
            return c.substringAfterLast('/').substringBefore(':')
        }
        return c
    }

    /**
     * "hello world" with max 8 takes "hello wo" and cuts it to "hello…". When there is no space,
     * the whole prefix is kept.
     */
    fun shorten(s: String, max: Int): String =
        if (s.length > max) s.take(max).substringBeforeLast(' ') + "…" else s

    /** Split into <= max chars, breaking on sentence boundaries when possible. */
    fun chunks(text: String, max: Int): List<String> {
        if (text.isBlank()) return emptyList()
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        for (sentence in text.split(Regex("(?<=[.!?\\n])\\s+"))) {
            var rest = sentence
            // The +1 counts the joining space, so no chunk exceeds max. Sentences longer than max
            // are hard-cut into max-length pieces.
            if (cur.length + rest.length + 1 > max && cur.isNotEmpty()) {
                out += cur.toString(); cur.clear()
            }
            while (rest.length > max) {
                out += rest.take(max); rest = rest.drop(max)
            }
            if (cur.isNotEmpty()) cur.append(' ')
            cur.append(rest)
        }
        if (cur.isNotBlank()) out += cur.toString()
        return out
    }

    fun isGoodbye(text: String): Boolean {
        // Matches exactly after keeping only letters, apostrophes and spaces: "No, thanks!" gives
        // "no thanks", which counts as a goodbye.
        val cleaned = Regex("[^\\p{L}' ]").replace(text.lowercase(), "").trim()
        return cleaned in goodbyes
    }
}
