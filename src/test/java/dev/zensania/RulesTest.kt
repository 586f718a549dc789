package dev.zensania

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on: speech clean-up, chunking, goodbyes, relay addresses and calls. */
class RulesTest {

    @Test
    fun cleanDropsCodeBlocksAndKeepsTheTextAround() =
        assertEquals("Before.\n(code omitted)\nAfter.", Speech.clean("Before\n```kotlin\nval x = 1\n```\nAfter"))

    @Test
    fun cleanKeepsImageAndLinkTextAndSpeaksUrls() {
        assertEquals("See logo and docs.", Speech.clean("See ![logo](a.png) and [docs](http://x.io)"))
        assertEquals("Open a link now.", Speech.clean("Open https://x.io/a?b=1 now"))
    }

    @Test
    fun cleanShortensInlinePathsButNotInlineText() =
        assertEquals("Edit Main.kt and run a b/c.", Speech.clean("Edit `src/app/Main.kt:42` and run `a b/c`"))

    @Test
    fun cleanDropsTableSeparatorsAndTurnsPipesIntoCommas() =
        assertEquals(",  a ,  b ,\n,  1 ,  2 ,", Speech.clean("| a | b |\n|---|---|\n| 1 | 2 |"))

    @Test
    fun cleanDropsHeadingListAndQuoteMarks() =
        assertEquals("Title.\none.\ntwo.\nquoted.", Speech.clean("## Title\n- one\n2. two\n> quoted"))

    @Test
    fun cleanDropsEmphasisButKeepsSnakeCase() =
        assertEquals("call my_func and init with bold.", Speech.clean("call my_func and __init__ with **bold**"))

    @Test
    fun cleanSpeaksArrowsAndEndsLinesWithAPause() {
        assertEquals("a  to  b  to  c  to  d.", Speech.clean("a -> b => c → d"))
        assertEquals("Done.\nReally?", Speech.clean("Done\nReally?"))
    }

    @Test
    fun shortenCutsAtAWordOrKeepsTheWholePrefix() {
        assertEquals("hello…", Speech.shorten("hello world", 8))
        assertEquals("abcd…", Speech.shorten("abcdefghij", 4))
        assertEquals("short", Speech.shorten("short", 8))
    }

    @Test
    fun chunksBreakOnSentencesAndCutLongOnes() {
        assertEquals(listOf("One. Two.", "Three."), Speech.chunks("One. Two. Three.", 10))
        assertEquals(listOf("abcde", "fghij", "kl"), Speech.chunks("abcdefghijkl", 5))
        assertEquals(emptyList<String>(), Speech.chunks("  ", 10))
        val text = "A first sentence here. Then a much longer second sentence that runs on and on! Short? Yes."
        for (max in 5..40) assertTrue(Speech.chunks(text, max).all { it.length <= max })
    }

    @Test
    fun goodbyesInEnglishAndGermanIgnorePunctuation() {
        assertTrue(Speech.isGoodbye("No, thanks!"))
        assertTrue(Speech.isGoodbye("That's all."))
        assertTrue(Speech.isGoodbye("Nein danke"))
        assertFalse(Speech.isGoodbye("no, fix the bug first"))
    }

    @Test
    fun normalizeUrlPicksTheScheme() {
        assertEquals("http://127.0.0.1:8077", Prefs.normalizeUrl("127.0.0.1:8077"))
        assertEquals("http://10.1.2.3", Prefs.normalizeUrl(" 10.1.2.3/ "))
        assertEquals("https://relay.example", Prefs.normalizeUrl("relay.example"))
        assertEquals("http://relay.example", Prefs.normalizeUrl("http://relay.example/"))
        assertEquals("", Prefs.normalizeUrl("   "))
    }

    @Test
    fun callParseFillsMissingFieldsAndDerivesCallerAndFinished() {
        val c = Call.parse(JSONObject("""{"id":4,"status":"ringing"}"""))
        assertEquals(Call(4, "ringing", "", "", "", "", ""), c)
        assertEquals("Claude", c.caller)
        assertEquals("Claude · app", c.copy(project = "app").caller)
        assertFalse(c.finished)
        assertFalse(c.copy(status = "").finished)
        assertTrue(listOf("replied", "done", "declined", "expired").all { c.copy(status = it).finished })
    }
}
