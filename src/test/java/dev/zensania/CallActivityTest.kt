package dev.zensania

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/** The call screen, opened from the intent Calls.callIntent builds, against the relay stand-in. */
class CallActivityTest : RelayTest() {
    private lateinit var screen: ActivityController<CallActivity>
    private val call get() = screen.get()
    /**
     * Texts handed to the most recent TextToSpeech instance, in order.
     */
    private val spoken get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList
    /**
     * Null until the screen has created a recognizer.
     */
    private val recognizer get() = ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it) }

    @Before
    fun phone() {
        // The mic permission and a recognition service that resolves let the screen create a
        // SpeechRecognizer.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val recognition = ComponentName("dev.recognizer", "dev.recognizer.Recognition")
        shadowOf(app.packageManager).addServiceIfNotPresent(recognition)
        shadowOf(app.packageManager).addIntentFilterForService(recognition, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    private fun open(id: Int, accept: Boolean = false) {
        // setup() runs create, start and resume; the shadow TextToSpeech then needs its init
        // listener called by hand before anything can be spoken.
        screen = Robolectric.buildActivity(CallActivity::class.java, Calls.callIntent(app, id, accept)).setup()
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    private fun text(id: Int) = call.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = call.findViewById<View>(id).performClick()
    private fun shown(id: Int) = call.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * The recognizer that last received results; listening() waits for a different one.
     */
    private var heardBy: SpeechRecognizer? = null

    /** Waits for the mic to open: a recognizer that was started anew and not yet destroyed. */
    private fun listening() = waitFor(50) {
        ShadowSpeechRecognizer.getLatestSpeechRecognizer().let { it != null && it !== heardBy } &&
            recognizer?.let { !it.isDestroyed && it.lastRecognizerIntent != null } == true
    }

    /** Hands the open mic what was heard. */
    private fun say(vararg heard: String) {
        listening()
        heardBy = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        // The first hypothesis becomes the answer and the rest become alternatives, as the tests
        // below show.
        recognizer!!.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*heard))
        })
    }

    /** Hands the open mic what was heard and waits for the read-back to start the send countdown. */
    private fun confirmed(vararg heard: String) {
        say(*heard)
        // "Send (5)" is the send button's countdown label, which appears once the read-back has
        // started.
        waitFor { text(R.id.btn_send) == "Send (5)" }
    }

    private fun alternatives() = call.findViewById<LinearLayout>(R.id.alts).let { alts ->
        (0 until alts.childCount).map { (alts.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun ringsShowsTheCallAndAcceptSpeaksTheRelaysReportThenListens() {
        // Counts the bytes written to AudioTrack, which measures how much of the relay's speech
        // was played.
        val played = AtomicInteger()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.addAndGet(data.size) }
        val id = newCall(title = "Bug", host = "laptop")
        open(id)
        waitFor { text(R.id.status) == "Incoming call…" }
        assertEquals("Claude · app", text(R.id.name))
        assertEquals("Chat: Bug\nOn: laptop\n\nYou asked: Fix the bug\n\nFixed it.", text(R.id.summary))
        assertTrue(shown(R.id.ring_row))
        click(R.id.btn_accept)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("0:00", text(R.id.status))
        listening()
        assertEquals("accepted", api.call(id).status)
        val report = played.get()
        assertTrue(report > 16000)
        // The relay's audio was played, so the device voice spoke nothing.
        assertTrue(spoken.isEmpty())
        heardBy = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        click(R.id.btn_repeat)
        listening()
        // Repeat plays the same report again, doubling the byte count.
        assertEquals(2 * report, played.get())
    }

    @Test
    fun withoutTheRelaysSpeechTheDeviceVoiceSpeaksTheLocalScript() {
        // With the relay's speech off, the screen speaks its own script with the device voice.
        relay.speech = false
        open(newCall(), accept = true)
        waitFor(50) { recognizer != null }
        assertEquals(listOf("Hi, it's Claude. I'm done with app.", "You asked: Fix the bug.", "Fixed it.",
            "What should I do next? Answer after the beep, or say: that's all."), spoken)
    }

    @Test
    fun voiceAnswerIsReadBackAndSentAfterTheCountdown() {
        val id = newCall()
        open(id, accept = true)
        // Of five hypotheses, the answer is the first and three are shown as "Did you mean"
        // choices, yet all four others are sent as alternatives.
        confirmed("fix the tests", "fix the test", "fixed tests", "fix detest", "fix those tests")
        assertEquals("Got it: fix the tests", spoken.last())
        assertEquals(listOf("Did you mean: fix the test", "Did you mean: fixed tests", "Did you mean: fix detest"),
            alternatives())
        // The countdown ends by sending the answer and closing the screen.
        waitFor(200) { call.isFinishing }
        assertEquals("replied", api.call(id).status)
        assertEquals("fix the tests", relay.call(id)["text"])
        assertEquals(listOf("fix the test", "fixed tests", "fix detest", "fix those tests"), relay.call(id)["alternatives"])
        assertEquals("Okay, I'm on it. Bye!", spoken.last())
    }

    @Test
    fun aTappedAlternativeSwapsWithTheAnswer() {
        open(newCall(), accept = true)
        confirmed("fix the tests", "fix the test", "fixed tests", "fix detest")
        // Tapping the second choice, "fixed tests", makes it the answer, and the old answer moves
        // to the front of the list.
        call.findViewById<LinearLayout>(R.id.alts).getChildAt(1).performClick()
        assertEquals("fixed tests", text(R.id.answer))
        assertEquals(listOf("Did you mean: fix the tests", "Did you mean: fix the test", "Did you mean: fix detest"),
            alternatives())
    }

    @Test
    fun moreAppendsRedoStartsOverAndEditTypes() {
        val id = newCall()
        open(id, accept = true)
        confirmed("fix the tests")
        click(R.id.btn_more)
        // After More, both the answer and its alternative get the new words appended: "fix the
        // tests" plus "and pushed".
        confirmed("and push", "and pushed")
        assertEquals("fix the tests and push", text(R.id.answer))
        assertEquals(listOf("Did you mean: fix the tests and pushed"), alternatives())
        click(R.id.btn_redo)
        confirmed("deploy")
        assertEquals("deploy", text(R.id.answer))
        click(R.id.btn_edit)
        assertTrue(shown(R.id.type_row))
        assertEquals("deploy", call.findViewById<EditText>(R.id.edit).text.toString())
        // More, Redo and Edit send nothing, so the relay still has the call as accepted.
        assertEquals("accepted", api.call(id).status)
    }

    @Test
    fun nothingHeardTwiceAsksAgainThenWaitsForATap() {
        open(newCall(), accept = true)
        val sorry = "Sorry, I didn't catch that. Please say it again."
        // Each of the first two empty results brings exactly one apology.
        for (round in 1..2) {
            say()
            waitFor { spoken.count { it == sorry } == round }
        }
        say()
        assertEquals("Tap the mic to answer, or hang up", text(R.id.status))
        // After a third empty result, three seconds pass with no new prompt and no new recognizer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(2, spoken.count { it == sorry })
        assertTrue(ShadowSpeechRecognizer.getLatestSpeechRecognizer() === heardBy)
    }

    @Test
    fun typedAnswerIsSentAndBlankTextIgnored() {
        val id = newCall()
        open(id, accept = true)
        click(R.id.btn_type)
        assertTrue(shown(R.id.type_row))
        val edit = call.findViewById<EditText>(R.id.edit)
        // Blank text is not sent, and the type row stays open.
        edit.setText("   ")
        click(R.id.btn_type_send)
        assertTrue(shown(R.id.type_row))
        edit.setText("Deploy it")
        click(R.id.btn_type_send)
        waitFor { api.call(id).status == "replied" }
        assertEquals("Deploy it", relay.call(id)["text"])
    }

    @Test
    fun aGoodbyeAsFirstWordsEndsTheCall() {
        val id = newCall()
        open(id, accept = true)
        // A goodbye as the first words ends the call as done, without a reply.
        say("Nein danke")
        waitFor(100) { call.isFinishing }
        assertEquals("done", api.call(id).status)
        assertEquals("Okay. Bye!", spoken.last())
    }

    @Test
    fun hangUpSendsTheTextOnScreenOrEndsTheCall() {
        val withText = newCall()
        open(withText, accept = true)
        confirmed("ship it", "shipped")
        click(R.id.btn_hangup)
        waitFor { api.call(withText).status == "replied" }
        // Hanging up sends the text on screen as a reply; the answer itself is not among the
        // alternatives.
        assertEquals(listOf("shipped"), relay.call(withText)["alternatives"])
        val without = newCall()
        open(without, accept = true)
        listening()
        // With nothing on screen, hanging up ends the call as done.
        click(R.id.btn_hangup)
        waitFor { call.isFinishing }
        assertEquals("done", api.call(without).status)
    }

    @Test
    fun declineOnTheRingingScreenClosesIt() {
        val id = newCall()
        open(id)
        waitFor { shown(R.id.ring_row) }
        click(R.id.btn_decline)
        // The screen closes at once, while the decline reaches the relay afterwards.
        assertTrue(call.isFinishing)
        waitFor { api.call(id).status == "declined" }
    }

    @Test
    fun speakerSwitchesAndIsRemembered() {
        open(newCall(), accept = true)
        val speaker = call.findViewById<View>(R.id.btn_speaker)
        speaker.performClick()
        // Each tap flips both the stored preference and the button's selected state.
        assertTrue(prefs.speaker && speaker.isSelected)
        speaker.performClick()
        assertFalse(prefs.speaker || speaker.isSelected)
    }

    @Test
    fun anUnknownOrFinishedCallEndsTheScreen() {
        // An unknown id shows a server error and then closes the screen; a finished call is
        // reported as ended.
        open(99)
        waitFor { text(R.id.status) == "Could not reach the server." }
        waitFor(500) { call.isFinishing }
        val done = newCall()
        api.answer(done, "done")
        open(done)
        waitFor { text(R.id.status) == "This call has already ended." }
    }

    @Test
    fun aRefusedSendKeepsTheAnswer() {
        val id = newCall()
        open(id, accept = true)
        confirmed("fix it")
        // The call is ended on the relay first, so the send below is refused with its message, and
        // the answer and confirm row stay.
        api.answer(id, "done")
        click(R.id.btn_send)
        waitFor { text(R.id.status) == "Not sent: Call already ended" }
        assertTrue(shown(R.id.confirm_row))
        assertEquals("fix it", text(R.id.answer))
        assertFalse(call.isFinishing)
    }

    @Test
    fun anOutsideEndClosesARingingScreenAndIsSaidWhileTalking() {
        // Delivers an "ended" push as the push service would: a ringing screen closes, while a
        // screen in a conversation first speaks the message.
        val service = Robolectric.buildService(PushService::class.java).create().get()
        fun ended(id: Int) = service.onMessageReceived(RemoteMessage.Builder("relay")
            .setData(mapOf("type" to "ended", "id" to "$id")).build())
        val ringing = newCall()
        open(ringing)
        waitFor { shown(R.id.ring_row) }
        ended(ringing)
        waitFor { call.isFinishing }
        val talking = newCall()
        open(talking, accept = true)
        listening()
        ended(talking)
        waitFor { spoken.lastOrNull() == "Claude stopped waiting for an answer." }
        assertEquals("Claude stopped waiting for an answer.", text(R.id.status))
        waitFor(100) { call.isFinishing }
    }

    @Test
    fun aRepeatedIntentAnswersTheOpenCallAndANewOneReplacesIt() {
        val first = newCall()
        open(first)
        waitFor { shown(R.id.ring_row) }
        // A second intent with accept for the same call answers it; an intent for another call
        // replaces the screen's call, which stays ringing.
        screen.newIntent(Calls.callIntent(app, first, true))
        waitFor { api.call(first).status == "accepted" }
        val second = newCall(project = "web", summary = "Deployed.")
        screen.newIntent(Calls.callIntent(app, second, false))
        waitFor { text(R.id.status) == "Incoming call…" }
        assertEquals("Claude · web", text(R.id.name))
        assertEquals(second, CallActivity.activeId)
        assertEquals("ringing", api.call(second).status)
    }

    @Test
    fun aNewCallStartsWithoutTheLastCallsAnswer() {
        open(newCall(), accept = true)
        confirmed("fix the tests")
        val second = newCall()
        screen.newIntent(Calls.callIntent(app, second, true))
        // This goodbye only counts as first words if the first call's answer was cleared, so the
        // test shows the new call starts without it.
        say("Nein danke")
        waitFor(100) { call.isFinishing }
        assertEquals("done", api.call(second).status)
    }
}
