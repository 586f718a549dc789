package dev.zensania

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Api's round trips with the relay stand-in, and the errors it maps. */
class ApiTest : RelayTest() {

    @Test
    fun settingsChangeThroughState() {
        // setEnabled returns the value the relay now holds.
        assertFalse(api.setEnabled(false))
        api.setMinMinutes(5.5)
        api.setVoice("high")
        // State lists enabled, minimum minutes, voice and calls in that order.
        assertEquals(Api.State(false, 5.5, "high", emptyList()), api.state())
    }

    @Test
    fun voicesListWithTheSelectedOne() {
        val (voices, selected) = api.voices()
        assertEquals(listOf("low", "mid", "high"), voices.map { it.first })
        assertEquals("mid", selected)
    }

    @Test
    fun aCallWithItsSpeechStreamAndTts() {
        api.testCall()
        val c = api.state().calls.single()
        assertEquals(c, api.call(c.id))
        assertEquals("ringing", c.status)
        assertEquals("test", c.project)
        val (tts, parts) = api.speech(c.id)
        assertTrue(tts)
        assertEquals("You asked: Make a test call", parts[1])
        var rate = 0
        var bytes = ByteArray(0)
        // stream hands its callback the sample rate and the audio stream; the test only requires
        // an even byte count above 16000.
        api.stream(c.id) { r, input -> rate = r; bytes = input.readBytes() }
        assertEquals(16000, rate)
        assertTrue(bytes.size > 16000 && bytes.size % 2 == 0)
        val low = api.tts("hello there", "low")
        // tts returns a RIFF file, and different voices give different bytes for the same text.
        assertArrayEquals("RIFF".toByteArray(), low.copyOf(4))
        assertNotEquals(low.toList(), api.tts("hello there", "high").toList())
    }

    @Test
    fun answersMoveTheStatus() {
        val id = newCall()
        api.answer(id, "accepted")
        assertEquals("accepted", api.call(id).status)
        // A reply carries its text and alternatives; the relay stores both, as the next two lines
        // read back.
        api.answer(id, "reply", "Ship it", listOf("Shipped", "Ship"))
        assertEquals("replied", api.call(id).status)
        assertEquals("Ship it", relay.call(id)["text"])
        assertEquals(listOf("Shipped", "Ship"), relay.call(id)["alternatives"])
        val declined = newCall()
        api.answer(declined, "decline")
        // A decline makes the call finished.
        assertTrue(api.call(declined).finished)
    }

    @Test
    fun errorsCarryTheirCodeAndMessage() {
        val id = newCall()
        api.answer(id, "done")
        // Yields null when the block succeeds, otherwise the HTTP code paired with the message.
        fun fails(block: () -> Unit) = try { block(); null } catch (e: HttpException) { e.code to e.message }
        assertEquals(409 to "Call already ended", fails { api.answer(id, "reply", "late") })
        assertEquals(404 to "Not found", fails { api.call(99) })
        // Changing the token in prefs affects the very next request.
        prefs.token = "wrong"
        assertEquals(401 to "Wrong token", fails { api.state() })
    }
}
