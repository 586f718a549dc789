/*
 * Runs one call screen for the call id carried by the launching intent, from fetching the call to
 * sending the user's answer. handleIntent loads the call and its speech script on a worker thread,
 * then moves through phases via show: RINGING, TALKING while the report is spoken, LISTENING with
 * SpeechRecognizer, CONFIRM with a read-back and a five-second auto-send countdown, or TYPING, and
 * finally ENDED. Voice output goes through speakReport and speak, which use server audio and fall
 * back to deviceSpeak; every stopSpeech bumps speechToken so callbacks from superseded jobs do
 * nothing. takeAudio and releaseAudio switch the device into communication mode and back, and
 * stopEverything is the shared teardown for a new call, close and onDestroy.
 */
package dev.zensania

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.media.audiofx.LoudnessEnhancer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import java.io.File
import java.util.Locale
import kotlin.concurrent.thread

/**
 * The "phone call" screen: caller line, summary, spoken report and voice answer.
 *
 * The report is spoken, the mic opens after a beep, and the answer is read back before it is
 * sent. Typing is always possible instead.
 *
 * Voice output comes from the server when available, with the built-in android.speech.tts
 * engine as a fallback.
 */
class CallActivity : ComponentActivity() {

    companion object {
        /** Id of the call currently on screen; 0 = not in the call screen. */
        @Volatile
        var activeId: Int = 0

        /** Loudness boost for the voice output, in millibels (800 = +8 dB). */
        private const val BOOST_MB = 800
    }

    /**
     * Most callbacks check the current phase before acting, which is how stale timers, recognizer
     * errors and speech completions are dropped after the user has moved on.
     */
    private enum class Phase { LOADING, RINGING, TALKING, LISTENING, CONFIRM, TYPING, ENDED }

    private val ui = Handler(Looper.getMainLooper())
    private lateinit var prefs: Prefs
    private lateinit var api: Api
    private var callId = 0
    private var call: Call? = null
    /**
     * Starting in LOADING lets answer() run for an auto-accepted call before the ringing row is
     * ever shown.
     */
    private var phase = Phase.LOADING
    /**
     * Set before this screen tells the server the call is over, so the ENDED broadcast that
     * follows is ignored; finishCall clears it again when sending fails.
     */
    private var endedByUs = false
    /**
     * Zero until answer(); the clock runnable stops while it is 0.
     */
    private var startedAt = 0L

    // what is read out: server bundle (with the exact phone wording) or locally composed
    private var serverVoice = false
    /**
     * Null when the speech request failed or returned nothing, in which case speakReport uses
     * localScript().
     */
    private var speechParts: List<String>? = null

    // speech
    private var tts: TextToSpeech? = null
    /**
     * Set on the engine's init callback; deviceSpeak queues its work in pendingSpeech until then.
     */
    private var ttsReady = false
    /**
     * Holds at most one deferred device-speech job; a later call replaces an earlier one before
     * the engine is ready, and stopSpeech drops it.
     */
    private var pendingSpeech: (() -> Unit)? = null
    /**
     * Continuation for the current device utterance; stopSpeech clears it so an interrupted
     * utterance never triggers the next step.
     */
    private var onSpeechDone: (() -> Unit)? = null
    /**
     * Id of the final chunk of the current device speech; only its completion runs onSpeechDone.
     */
    private var lastUtterance = ""
    private var speechToken = 0                  // bumped on every stop; finished jobs check it
    /**
     * Shared by the TTS engine, MediaPlayer and AudioTrack so every voice output follows the same
     * voice-communication routing that setSpeaker switches.
     */
    private val voiceAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()

    // player (server voice) - loudness-boosted via the audio session
    private var player: MediaPlayer? = null
    /**
     * Released together with player in stopSpeech.
     */
    private var playerBoost: LoudnessEnhancer? = null
    /**
     * Stays 0 until setupDeviceVoice runs; deviceSpeak only attaches it to utterances when
     * non-zero.
     */
    private var ttsSession = 0
    private var ttsBoost: LoudnessEnhancer? = null

    // recognition
    private var recognizer: SpeechRecognizer? = null
    /**
     * Accumulates across listening rounds: the "more" button appends a new round to what was
     * already heard.
     */
    private var answerText = ""
    /**
     * The recognizer's other hypotheses, each already prefixed with the earlier answer text, so
     * any of them can replace answerText directly.
     */
    private var alternatives: List<String> = emptyList()
    /**
     * Counts consecutive rounds with nothing heard; reset on any successful result.
     */
    private var listenFailures = 0

    // countdown for auto-send after confirmation
    private var countdown = 0

    // audio routing / call mode
    private lateinit var audio: AudioManager
    /**
     * Mode and voice-call volume saved by takeAudio and restored by releaseAudio; audioTaken keeps
     * both from running twice.
     */
    private var savedAudioMode = AudioManager.MODE_NORMAL
    private var savedVolume = 0
    private var audioTaken = false
    private var proximity: PowerManager.WakeLock? = null

    // views
    private lateinit var vName: TextView
    private lateinit var vStatus: TextView
    private lateinit var vSummary: TextView
    private lateinit var vScroll: ScrollView
    private lateinit var vAnswer: TextView
    private lateinit var vEdit: EditText
    private lateinit var vAlts: LinearLayout
    private lateinit var ringRow: View
    private lateinit var talkRow: View
    private lateinit var confirmRow: View
    private lateinit var typeRow: View
    private lateinit var btnSpeaker: ImageButton
    private lateinit var btnSend: Button

    /**
     * Registered while the activity is constructed, as the result API requires; a grant re-enters
     * listen(), a refusal falls back to typing.
     */
    private val micPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) listen() else { toast("Microphone permission is needed to answer by voice"); showTyping() }
        }

    /**
     * Reacts to the ENDED broadcast for this call only when it was not ended from this screen.
     */
    private val endedReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            if (intent.getIntExtra(Calls.EXTRA_ID, -1) != callId) return
            if (endedByUs || phase == Phase.ENDED) return
            // the call was ended from outside while still open here
            if (phase == Phase.RINGING || phase == Phase.LOADING) finishAndRemoveTask()
            else endCall("Claude stopped waiting for an answer.", speak = true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Shows the screen over the lock screen, wakes the display and keeps it on while the call
        // is up.
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_call)

        prefs = Prefs(this)
        api = Api(prefs)
        audio = getSystemService(AudioManager::class.java)

        vName = findViewById(R.id.name)
        vStatus = findViewById(R.id.status)
        vSummary = findViewById(R.id.summary)
        vScroll = findViewById(R.id.scroll)
        vAnswer = findViewById(R.id.answer)
        vEdit = findViewById(R.id.edit)
        ringRow = findViewById(R.id.ring_row)
        talkRow = findViewById(R.id.talk_row)
        confirmRow = findViewById(R.id.confirm_row)
        typeRow = findViewById(R.id.type_row)
        btnSpeaker = findViewById(R.id.btn_speaker)
        btnSend = findViewById(R.id.btn_send)

        // ringing
        findViewById<View>(R.id.btn_accept).setOnClickListener { answer() }
        findViewById<View>(R.id.btn_decline).setOnClickListener { decline() }
        findViewById<View>(R.id.btn_hangup).setOnClickListener { hangUp() }

        // talking
        findViewById<View>(R.id.btn_repeat).setOnClickListener { readReport() }
        findViewById<View>(R.id.btn_mic).setOnClickListener { answerText = ""; alternatives = emptyList(); listen() }
        findViewById<View>(R.id.btn_type).setOnClickListener { showTyping() }
        btnSpeaker.setOnClickListener { setSpeaker(!prefs.speaker) }
        btnSend.setOnClickListener { sendReply(answerText, alternatives) }

        // listening
        findViewById<View>(R.id.btn_more).setOnClickListener { listen() }

        // confirmation
        findViewById<View>(R.id.btn_redo).setOnClickListener { answerText = ""; alternatives = emptyList(); listen() }
        findViewById<View>(R.id.btn_edit).setOnClickListener { showTyping(answerText) }

        // typing
        findViewById<View>(R.id.btn_type_send).setOnClickListener {
            val t = vEdit.text.toString().trim()
            if (t.isNotEmpty()) sendReply(t)
        }

        // alternatives are built into this container at runtime
        vAlts = findViewById(R.id.alts)

        ContextCompat.registerReceiver(this, endedReceiver,
            IntentFilter(Calls.ACTION_ENDED), ContextCompat.RECEIVER_NOT_EXPORTED)

        // The init callback can arrive after handleIntent already asked for speech; posting to the
        // UI thread runs the deferred job there, whether or not init succeeded.
        tts = TextToSpeech(this) { ok ->
            ttsReady = ok == TextToSpeech.SUCCESS
            if (ttsReady) tts?.let { setupDeviceVoice(it) }
            ui.post { pendingSpeech?.invoke(); pendingSpeech = null }
        }

        handleIntent(intent)
    }

    /**
     * A repeated intent for the same open call only matters when it carries accept while ringing;
     * any other id, or the same id after the call ended, restarts the screen.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // the same call tapped again (e.g. answer pressed) - just act on it
        if (intent.getIntExtra(Calls.EXTRA_ID, 0) == callId && phase != Phase.ENDED) {
            if (intent.getBooleanExtra(Calls.EXTRA_ACCEPT, false) && phase == Phase.RINGING) answer()
            return
        }
        // a new call while this one is still open - drop everything and start over
        stopEverything()
        phase = Phase.LOADING
        endedByUs = false
        answerText = ""; alternatives = emptyList(); listenFailures = 0
        handleIntent(intent)
    }

    // ---- call flow ----

    private fun handleIntent(intent: Intent) {
        // Registers the id as on screen before the network requests return, so the ENDED receiver
        // can already match it.
        callId = intent.getIntExtra(Calls.EXTRA_ID, 0)
        activeId = callId
        val autoAccept = intent.getBooleanExtra(Calls.EXTRA_ACCEPT, false)

        show(Phase.LOADING)
        vStatus.text = "Connecting…"

        val id = callId
        thread {
            var c: Call? = null
            var speech: Pair<Boolean, List<String>>? = null
            // The two requests fail independently: a missing call ends the screen, a missing
            // speech bundle only means device voice and the local script.
            try { c = api.call(id) } catch (_: Exception) {}
            try { speech = api.speech(id) } catch (_: Exception) {}
            ui.post {
                // The screen may have closed, or moved on to another call, while the requests were running.
                if (isFinishing || id != callId) return@post
                call = c
                // serverVoice is true only when the speech request succeeded and reported it.
                serverVoice = speech?.first ?: false
                speechParts = speech?.second
                if (c == null) { endCall("Could not reach the server."); return@post }
                if (c.finished) { endCall("This call has already ended."); return@post }

                vName.text = c.caller
                // For a title "X", an empty host and an empty prompt this yields "Chat: X", a
                // blank line, then the summary.
                vSummary.text = buildString {
                    if (c.title.isNotBlank()) append("Chat: ${c.title}\n")
                    if (c.host.isNotBlank()) append("On: ${c.host}\n")
                    if (c.title.isNotBlank() || c.host.isNotBlank()) append("\n")
                    if (c.prompt.isNotBlank()) append("You asked: ${c.prompt.trim()}\n\n")
                    append(c.summary)
                }

                // A call whose status is no longer ringing, or an intent with accept set, skips
                // the ringing row and goes straight to talking.
                if (autoAccept || c.status != "ringing") answer()
                else { show(Phase.RINGING); vStatus.text = "Incoming call…" }
            }
        }
    }

    private fun answer() {
        // Guards against a second tap or a repeated intent answering twice.
        if (phase != Phase.RINGING && phase != Phase.LOADING) return
        if (call == null) return
        Calls.cancel(this, callId)
        // The accept notice is fire-and-forget; its failure is ignored and the call goes on.
        thread { try { api.answer(callId, "accepted") } catch (_: Exception) {} }
        takeAudio()
        startedAt = SystemClock.elapsedRealtime()
        ui.post(clock)
        show(Phase.TALKING)
        readReport()
    }

    private fun readReport() {
        // Also the repeat button: it stops the mic and any countdown first so the report is not
        // heard by the recognizer or interrupted by auto-send.
        if (call == null) return
        stopListening()
        cancelCountdown()
        show(Phase.TALKING)
        speakReport { beepAndListen() }
    }

    /** Short beep, then listen - the cue to answer. */
    private fun beepAndListen() {
        // If the user switched to typing or hung up while the report played, no beep or mic
        // follows.
        if (phase != Phase.TALKING) return
        try {
            // A 150 ms beep at volume 80 of 100 on the voice-call stream; the generator is
            // released at 400 ms.
            val tone = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80)
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
            ui.postDelayed({ tone.release() }, 400)
        } catch (_: Exception) {}
        // The mic opens at 450 ms, after the beep has ended and the generator is gone, so the beep
        // is not recognized as speech.
        ui.postDelayed({ if (phase == Phase.TALKING) listen() }, 450)
    }

    /**
     * Entry point for every listening round; without microphone permission the request's result
     * re-enters here.
     */
    private fun listen() {
        if (phase == Phase.ENDED) return
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            micPermission.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            toast("No speech recognition on this phone - type your answer")
            showTyping()
            return
        }
        // Stops output first so the recognizer does not hear the phone's own voice.
        stopSpeech()
        cancelCountdown()
        stopListening()
        show(Phase.LISTENING)
        // the recognizer gets the normal audio mode while listening
        if (audioTaken) audio.mode = AudioManager.MODE_NORMAL
        // When appending, the earlier answer stays visible with a trailing ellipsis.
        vAnswer.text = if (answerText.isEmpty()) "Listening…" else "$answerText …"

        recognizer = SpeechRecognizer.createSpeechRecognizer(this).apply {
            setRecognitionListener(object : RecognitionListener {
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(v: Float) {}
                override fun onBufferReceived(b: ByteArray?) {}
                override fun onEvent(t: Int, b: Bundle?) {}
                override fun onReadyForSpeech(p: Bundle?) { vStatus.text = "Listening…" }
                override fun onEndOfSpeech() { vStatus.text = "…" }

                override fun onPartialResults(p: Bundle?) {
                    // Partial text is only displayed after the accumulated answer; answerText
                    // changes only in heard().
                    val part = p?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull() ?: return
                    vAnswer.text = "$answerText $part".trim() + " …"
                }

                override fun onResults(res: Bundle?) {
                    val hyps = res?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        ?.map { it.trim() }?.filter { it.isNotEmpty() }?.distinct() ?: emptyList()
                    if (hyps.isEmpty()) { onError(SpeechRecognizer.ERROR_NO_MATCH); return }
                    listenFailures = 0
                    heard(hyps.first(), hyps.drop(1))
                }

                override fun onError(error: Int) {
                    // Errors that arrive after the phase changed, such as after a cancel, are
                    // ignored.
                    if (phase != Phase.LISTENING) return
                    // already said something: treat it as the answer
                    if (answerText.isNotEmpty()) { confirm(); return }
                    // Example: the first and second timeouts or no-matches replay the prompt and
                    // beep again; the third, or any other error type, stops and waits for a tap.
                    listenFailures++
                    // nothing heard yet: ask again a couple of times, then let the human tap or type
                    if (listenFailures <= 2 &&
                        (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT)) {
                        show(Phase.TALKING)
                        speak(listOf("Sorry, I didn't catch that. Please say it again.")) { beepAndListen() }
                    } else {
                        show(Phase.TALKING)
                        vStatus.text = "Tap the mic to answer, or hang up"
                        vAnswer.text = if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
                            "Microphone not allowed" else ""
                    }
                }
            })
        }

        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            // Up to five hypotheses: the first becomes the answer and the rest become
            // alternatives, of which confirm shows three.
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5)
            putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, packageName)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            // long endpointing silence
            putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 2500L)
            putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 2500L)
            // With no language preference the recognizer's own default is used.
            if (prefs.language.isNotEmpty()) {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, prefs.language)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, prefs.language)
            }
            // bias recognition toward coding vocabulary (Android 13+)
            if (Build.VERSION.SDK_INT >= 33) {
                val words = arrayListOf(
                    "Claude", "commit", "push", "build", "test", "deploy", "app", "server",
                    "bug", "fix", "refactor", "README", "API", "button", "screen", "Android", "Kotlin", "Python"
                )
                // The call's project name joins the bias list when present.
                call?.project?.takeIf { it.isNotBlank() }?.let { words.add(it) }
                putStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS, words)
                putExtra("android.speech.extra.ENABLE_FORMATTING", "quality")
            }
        }
        recognizer?.startListening(intent)
    }

    /**
     * Example: with "fix the bug" already heard and a new round of "and push" with the alternative
     * "and pushed", answerText becomes "fix the bug and push" and the alternative "fix the bug and
     * pushed".
     */
    private fun heard(text: String, others: List<String>) {
        stopListening()
        // a goodbye as the first words ends the call
        if (answerText.isEmpty() && Speech.isGoodbye(text)) {
            // Only the first words of a call are checked; a goodbye said in a later round is
            // appended like any other text.
            vAnswer.text = text
            finishCall("done", "", "Okay. Bye!")
            return
        }
        val before = answerText
        answerText = "$before $text".trim()
        alternatives = others.map { "$before $it".trim() }
        confirm(readBack = true)
    }

    /**
     * Rebuilds the alternatives row from scratch on every call and restarts the five-second
     * countdown.
     */
    private fun confirm(readBack: Boolean = false) {
        stopListening()
        show(Phase.CONFIRM)
        vStatus.text = "Your answer"
        vAnswer.text = answerText

        vAlts.removeAllViews()
        for (alt in alternatives.take(3)) {
            // Margins and minimum height are converted from dp to pixels with the display density
            // (6 dp and 44 dp).
            val b = Button(this, null, 0, R.style.PillButton).apply {
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT).also { it.topMargin = (6 * resources.displayMetrics.density).toInt() }
                minHeight = (44 * resources.displayMetrics.density).toInt()
                setPadding(paddingLeft + 24, 12, paddingRight + 24, 12)
                text = "Did you mean: $alt"
                setOnClickListener {
                    // Swaps the tapped alternative in: with answer A and alternatives [B, C],
                    // tapping C gives answer C and alternatives [A, B]; no read-back follows.
                    alternatives = listOf(answerText) + alternatives.filter { it != alt }
                    answerText = alt
                    confirm()
                }
            }
            vAlts.addView(b)
        }

        // After a fresh recognition the answer is read back first and the countdown starts only
        // when that speech ends.
        if (readBack) speak(listOf("Got it: $answerText")) { startCountdown(5) }
        else startCountdown(5)
    }

    /**
     * Example for 5: the button shows "Send (5)" down to "Send (1)" a second apart, and the run
     * after "Send (1)" sends; leaving CONFIRM stops the chain at the next run.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (phase != Phase.CONFIRM) return
            if (countdown <= 0) { sendReply(answerText, alternatives); return }
            btnSend.text = "Send ($countdown)"
            countdown--
            ui.postDelayed(this, 1000)
        }
    }

    private fun startCountdown(seconds: Int) {
        if (phase != Phase.CONFIRM) return
        // Runs the first tick immediately, so the button shows the full count at once.
        countdown = seconds
        tick.run()
    }

    private fun cancelCountdown() {
        ui.removeCallbacks(tick)
        // Restores the plain label that tick replaced.
        btnSend.text = "Send"
    }

    /**
     * The edit button passes the current answer as prefill; the cursor is put after it.
     */
    private fun showTyping(prefill: String = "") {
        stopListening()
        stopSpeech()
        cancelCountdown()
        show(Phase.TYPING)
        vStatus.text = "Type your answer"
        vEdit.setText(prefill)
        vEdit.setSelection(prefill.length)
        vEdit.requestFocus()
        val imm = getSystemService(InputMethodManager::class.java)
        imm.showSoftInput(vEdit, 0)
    }

    private fun sendReply(text: String, alts: List<String> = emptyList()) {
        // Blank text is ignored, so auto-send or send with nothing heard leaves the screen as it
        // is.
        if (text.isBlank()) return
        vAnswer.text = text
        finishCall("reply", text, goodbye = "Okay, I'm on it. Bye!", alts = alts)
    }

    /**
     * Hanging up with text on screen sends it as the reply instead of discarding it; otherwise the
     * call ends as "done" with no goodbye.
     */
    private fun hangUp() {
        when (phase) {
            Phase.RINGING, Phase.LOADING -> decline()
            Phase.CONFIRM, Phase.TYPING -> {
                val t = if (phase == Phase.TYPING) vEdit.text.toString().trim() else answerText
                if (t.isNotEmpty()) sendReply(t, if (phase == Phase.CONFIRM) alternatives else emptyList())
                else finishCall("done", "", goodbye = null)
            }
            Phase.ENDED -> finishAndRemoveTask()
            else -> finishCall("done", "", goodbye = null)
        }
    }

    private fun decline() {
        // Marked first so the ENDED broadcast from the server is ignored; the screen closes
        // without waiting for the request.
        endedByUs = true
        Calls.cancel(this, callId)
        thread { try { api.answer(callId, "decline") } catch (_: Exception) {} }
        finishAndRemoveTask()
    }

    private fun finishCall(action: String, text: String, goodbye: String?, alts: List<String> = emptyList()) {
        // The ENDED check makes repeated taps harmless while a send is in flight.
        if (phase == Phase.ENDED) return
        endedByUs = true
        stopListening()
        cancelCountdown()
        show(Phase.ENDED)
        vStatus.text = "Sending…"
        thread {
            var err: String? = null
            // Runs off the UI thread; the error message is shown to the user.
            try { api.answer(callId, action, text, alts) } catch (e: Exception) { err = e.message }
            ui.post {
                if (err != null) {
                    // On failure the call is live again: an outside end is honored once more and
                    // the answer returns to CONFIRM, or TALKING when there was no text.
                    endedByUs = false
                    vStatus.text = "Not sent: $err"
                    speak(listOf("Sorry, I couldn't send that.")) {}
                    show(if (text.isNotEmpty()) Phase.CONFIRM else Phase.TALKING)
                    if (text.isNotEmpty()) { answerText = text; vAnswer.text = text }
                } else {
                    vStatus.text = if (action == "reply") "Sent to Claude" else "Call ended"
                    // On success the goodbye is spoken, when given, before close(); otherwise the
                    // screen closes at once.
                    if (goodbye != null) speak(listOf(goodbye)) { close() } else close()
                }
            }
        }
    }

    /**
     * Used for ends not chosen by the user; the message stays on screen 1.5 s after being spoken
     * or 2.5 s when not spoken.
     */
    private fun endCall(message: String, speak: Boolean = false) {
        stopListening()
        cancelCountdown()
        show(Phase.ENDED)
        vStatus.text = message
        if (speak) this.speak(listOf(message)) { ui.postDelayed({ close() }, 1500) }
        else ui.postDelayed({ close() }, 2500)
    }

    private fun close() {
        // Releases speech, mic and audio mode before the task is removed.
        stopEverything()
        finishAndRemoveTask()
    }

    // ---- speech engines ----

    /** Pick the best installed voice for the device's own TTS, configure it, and create the
     *  audio session the LoudnessEnhancer sits in. */
    private fun setupDeviceVoice(t: TextToSpeech) {
        t.setAudioAttributes(voiceAttributes)
        t.setOnUtteranceProgressListener(speechListener)
        t.setSpeechRate(0.95f)

        // Only German and English voices are looked for; any language preference not starting with
        // "de" uses English.
        val wanted = if (prefs.language.startsWith("de")) "de" else "en"
        val best = try {
            // Voices marked notInstalled are skipped; the rest are ranked by quality, then a US
            // locale, then the lowest latency; an exception while reading voices falls back to a
            // plain locale.
            t.voices?.filter { it.locale.language == wanted && !it.features.contains("notInstalled") }
                ?.maxWithOrNull(compareBy<Voice>({ it.quality }, { if (it.locale.country == "US") 1 else 0 }, { -it.latency }))
        } catch (_: Exception) { null }
        if (best != null) t.setVoice(best)
        else t.setLanguage(if (wanted == "de") Locale.GERMANY else Locale.US)

        // A fresh session id gives the device engine's output its own LoudnessEnhancer;
        // deviceSpeak attaches it to every utterance.
        ttsSession = audio.generateAudioSessionId()
        ttsBoost = boost(ttsSession)
    }

    /** +[BOOST_MB] into a LoudnessEnhancer on an audio session; null where unsupported. */
    private fun boost(session: Int): LoudnessEnhancer? = try {
        // Any exception while building the effect yields null, and callers then play without the
        // boost.
        LoudnessEnhancer(session).apply { setTargetGain(BOOST_MB); enabled = true }
    } catch (_: Exception) { null }

    /**
     * Callbacks arrive off the UI thread, so the continuation is posted to it; an error counts as
     * completion so the call flow never stalls.
     */
    private val speechListener = object : UtteranceProgressListener() {
        override fun onStart(id: String?) {}
        override fun onStop(id: String?, interrupted: Boolean) {}
        @Deprecated("Deprecated in Java")
        override fun onError(id: String?) { onDone(id) }

        override fun onDone(id: String?) {
            // Completions of earlier chunks or of stopped speech carry other ids and are ignored.
            if (id == lastUtterance) ui.post {
                val done = onSpeechDone
                onSpeechDone = null
                done?.invoke()
            }
        }
    }

    /** Stop any voice output and invalidate pending voice jobs. */
    private fun stopSpeech() {
        // The token bump makes every pending server-voice job drop its result and continuation.
        speechToken++
        onSpeechDone = null
        pendingSpeech = null
        tts?.stop()
        // The player is released even when stop throws.
        player?.let { try { it.stop() } catch (_: Exception) {}; it.release() }
        player = null
        playerBoost?.release()
        playerBoost = null
    }

    /**
     * Returns false when the file cannot be prepared or played, so the caller can fall back; done
     * runs once on completion or on error.
     */
    private fun playFile(f: File, done: () -> Unit): Boolean {
        val p = MediaPlayer()
        return try {
            p.setAudioAttributes(voiceAttributes)
            p.setDataSource(f.path)
            p.prepare()
            // boost the prepared player's audio session
            playerBoost = boost(p.audioSessionId)
            p.setOnCompletionListener { done() }
            // Returning true marks the error handled, so the completion listener does not call
            // done a second time.
            p.setOnErrorListener { _, _, _ -> done(); true }
            player = p
            p.start()
            true
        } catch (_: Exception) {
            if (player === p) player = null
            p.release(); playerBoost?.release(); playerBoost = null
            false
        }
    }

    /** Speak the full call report (with the server's exact phone wording when available).
     *  Server voice is streamed, so playback starts before the whole report is synthesized;
     *  if the stream produced no audio the report is spoken in full with the device voice
     *  instead. */
    private fun speakReport(then: () -> Unit) {
        stopSpeech()
        // stopSpeech must come first: myToken has to be taken after the bump or the job would be
        // cancelled at once.
        val parts = speechParts ?: localScript()
        if (!serverVoice) { deviceSpeak(parts, then); return }

        val myToken = speechToken
        vStatus.text = "…"
        thread {
            // `played` records whether this stream produced audio
            var played = false
            // Held outside the stream callback so finally can release the track and its boost on
            // any exit.
            var track: AudioTrack? = null
            var trackBoost: LoudnessEnhancer? = null
            try {
                // The callback receives a sample rate and an input stream and plays 16-bit mono
                // PCM until the stream ends or the speech is stopped.
                api.stream(callId) { sampleRate, input ->
                    // The buffer size in bytes is the larger of four minimum buffers and
                    // sampleRate; at 24000 Hz the floor is 24000 bytes.
                    val minBuf = AudioTrack.getMinBufferSize(sampleRate,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
                    // MODE_STREAM with a buffer of at least a second of samples
                    val t = AudioTrack.Builder()
                        .setAudioAttributes(voiceAttributes)
                        .setAudioFormat(AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                        .setBufferSizeInBytes(maxOf(minBuf * 4, sampleRate))
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build()
                    track = t
                    trackBoost = boost(t.audioSessionId)
                    // One byte is always left free in buf so a carried-over byte can sit in front
                    // of the next read.
                    val buf = ByteArray(8192)
                    var written = 0L
                    // Holds one byte in 0..255, or -1 when nothing is carried.
                    var leftover = -1    // a PCM sample split across chunk boundaries
                    while (myToken == speechToken) {
                        // keep every write even-length: a stray 16-bit sample = permanent static
                        val off = if (leftover >= 0) 1 else 0
                        // Example: a read of 4097 bytes writes 4096 and keeps the last byte; the
                        // next read starts at index 1, the kept byte goes to index 0, and n counts
                        // it.
                        var n = input.read(buf, off, buf.size - 1)
                        if (n < 0) break
                        n += off
                        if (leftover >= 0) { buf[0] = leftover.toByte(); leftover = -1 }
                        if (n % 2 == 1) { leftover = buf[n - 1].toInt() and 0xFF; n-- }
                        if (n == 0) continue
                        // Playback starts only once the first real audio arrives, which also marks
                        // this stream as having produced sound.
                        if (!played) { played = true; t.play() }
                        t.write(buf, 0, n)
                        // Counted in 16-bit frames, the same unit getPlaybackHeadPosition reports.
                        written += n / 2
                    }
                    if (played) {
                        // stop, then wait (up to 3 s) until what was written has played
                        t.stop()
                        // The wait ends when the head reaches what was written, the speech is
                        // stopped, or 3 s pass, whichever comes first.
                        val deadline = SystemClock.elapsedRealtime() + 3000
                        while (myToken == speechToken && t.playbackHeadPosition < written &&
                            SystemClock.elapsedRealtime() < deadline) Thread.sleep(50)
                    }
                }
            } catch (_: Exception) {} finally {
                // Runs after errors too, so a failed or cut-off stream never leaves the track or
                // its effect open.
                try { track?.stop() } catch (_: Exception) {}
                track?.release()
                trackBoost?.release()
            }
            ui.post {
                // A newer speech or the mic bumped the token, so neither the next step nor a
                // fallback runs.
                if (myToken != speechToken) return@post       // interrupted by newer speech or the mic
                // When no audio came through, server voice is switched off for the rest of this
                // screen and the whole report is spoken with the device voice.
                if (played) then() else { serverVoice = false; deviceSpeak(parts, then) }
            }
        }
    }

    private fun localScript(): List<String> {
        // Without a loaded call there is nothing to say, and deviceSpeak then runs the
        // continuation at once.
        val c = call ?: return emptyList()
        val parts = mutableListOf<String>()
        parts.add(if (c.project.isBlank()) "Hi, it's Claude. I'm done."
        else "Hi, it's Claude. I'm done with ${c.project}.")
        // The prompt is cleaned and shortened with a limit of 200 before being read out.
        if (c.prompt.isNotBlank()) parts.add("You asked: " + Speech.shorten(Speech.clean(c.prompt), 200))
        parts.add(Speech.clean(c.summary))
        parts.add("What should I do next? Answer after the beep, or say: that's all.")
        return parts
    }

    /** Speak a phrase (short prompts). Falls back to the device engine automatically. */
    private fun speak(parts: List<String>, then: () -> Unit) {
        // Same token scheme as speakReport: the phrase is synthesized on the server into one cache
        // file that each call overwrites.
        stopSpeech()
        if (!serverVoice) { deviceSpeak(parts, then); return }
        val myToken = speechToken
        val text = parts.joinToString(" ")
        thread {
            val file = try {
                File(cacheDir, "phrase.wav").apply { writeBytes(api.tts(text)) }
            } catch (_: Exception) { null }
            ui.post {
                if (myToken != speechToken) return@post
                // Completion is re-checked against the token, so a phrase interrupted after it
                // started playing does not continue the flow.
                val ok = file != null && playFile(file) { ui.post { if (myToken == speechToken) then() } }
                if (!ok) deviceSpeak(parts, then)
            }
        }
    }

    private fun deviceSpeak(parts: List<String>, then: () -> Unit) {
        val t = tts
        // With no engine the continuation runs immediately so the call flow goes on silently.
        if (t == null) { then(); return }
        // Before init the job is deferred; if init failed it only runs the continuation.
        if (!ttsReady) { pendingSpeech = { if (ttsReady) deviceSpeak(parts, then) else then() }; return }
        t.stop()
        onSpeechDone = then
        val params = Bundle().apply { if (ttsSession != 0) putInt(TextToSpeech.Engine.KEY_PARAM_SESSION_ID, ttsSession) }
        // Each part is split to 100 characters below the engine's input limit.
        val chunks = parts.flatMap { Speech.chunks(it, TextToSpeech.getMaxSpeechInputLength() - 100) }
        for ((i, c) in chunks.withIndex()) {
            // Ids carry the current time so completions from earlier speech do not match the new
            // last id.
            val id = "u${SystemClock.elapsedRealtime()}_$i"
            if (i == chunks.lastIndex) lastUtterance = id
            // The first chunk flushes whatever the engine still had queued; later chunks queue
            // behind it.
            t.speak(c, if (i == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD, params, id)
        }
        // With nothing to say the continuation runs at once.
        if (chunks.isEmpty()) then()
    }

    // ---- call mode (earpiece -> loud speaker) ----

    private fun takeAudio() {
        // Saves mode and voice-call volume before changing them, and only once per call, so
        // releaseAudio restores what was set before.
        if (audioTaken) return
        audioTaken = true
        savedAudioMode = audio.mode
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        savedVolume = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
        // The voice-call stream is set to its maximum volume for the call.
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0)
        // Hardware volume keys adjust the voice-call stream while this screen is in front.
        volumeControlStream = AudioManager.STREAM_VOICE_CALL
        setSpeaker(prefs.speaker)

        // screen off while the phone is held to the ear
        val pm = getSystemService(PowerManager::class.java)
        // Devices without a proximity wake lock simply keep the screen on; the lock times out
        // after 30 minutes (1,800,000 ms).
        if (pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            proximity = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "zensania:ear")
                .apply { acquire(30 * 60 * 1000L) }
        }
    }

    private fun setSpeaker(on: Boolean) {
        // The choice is stored and shown even before the call takes the audio; it is applied to
        // routing only after takeAudio.
        prefs.speaker = on
        btnSpeaker.isSelected = on
        btnSpeaker.alpha = if (on) 1.0f else 0.6f
        if (!audioTaken) return
        if (Build.VERSION.SDK_INT >= 31) {
            // On API 31 and up the built-in speaker is chosen as communication device, and
            // clearing returns to the default route; older versions use the speakerphone flag.
            if (on) audio.availableCommunicationDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                ?.let { audio.setCommunicationDevice(it) }
            else audio.clearCommunicationDevice()
        } else {
            @Suppress("DEPRECATION") audio.isSpeakerphoneOn = on
        }
    }

    private fun releaseAudio() {
        if (!audioTaken) return
        audioTaken = false
        // Undoes takeAudio in reverse: route, volume, mode, then the proximity lock.
        if (Build.VERSION.SDK_INT >= 31) audio.clearCommunicationDevice()
        else { @Suppress("DEPRECATION") audio.isSpeakerphoneOn = false }
        try { audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, savedVolume, 0) } catch (_: Exception) {}
        audio.mode = savedAudioMode
        proximity?.let { if (it.isHeld) it.release() }
        proximity = null
    }

    // ---- UI ----

    private fun show(p: Phase) {
        // The only place the phase changes; every row's visibility is derived from it, so exactly
        // one action row is shown.
        phase = p
        ringRow.visibility = if (p == Phase.RINGING) View.VISIBLE else View.GONE
        talkRow.visibility = if (p == Phase.TALKING || p == Phase.LISTENING) View.VISIBLE else View.GONE
        confirmRow.visibility = if (p == Phase.CONFIRM) View.VISIBLE else View.GONE
        typeRow.visibility = if (p == Phase.TYPING) View.VISIBLE else View.GONE
        vAnswer.visibility = if (p == Phase.LISTENING || p == Phase.CONFIRM || p == Phase.ENDED) View.VISIBLE else View.GONE
        // hang-up is hidden while ringing or loading (decline does that)
        findViewById<View>(R.id.btn_hangup).visibility =
            if (p == Phase.RINGING || p == Phase.LOADING) View.GONE else View.VISIBLE
        // reading or typing on the phone must not trip the proximity sensor
        if (p == Phase.CONFIRM || p == Phase.TYPING)
            // The lock is released for the rest of the call; nothing here acquires it again.
            proximity?.let { if (it.isHeld) it.release() }
    }

    private fun stopListening() {
        // Cancel then destroy, so no further results or errors arrive from this recognizer.
        recognizer?.let { it.cancel(); it.destroy() }
        recognizer = null
        // listen() left call mode for the mic; go back to it while the call owns the audio
        if (audioTaken && audio.mode != AudioManager.MODE_IN_COMMUNICATION) {
            // Re-applies the speaker choice because the route depends on the communication mode.
            audio.mode = AudioManager.MODE_IN_COMMUNICATION
            setSpeaker(prefs.speaker)
        }
    }

    private fun stopEverything() {
        // Order matters: the mic and timers stop before speech and audio mode are released.
        stopListening()
        cancelCountdown()
        stopSpeech()
        ui.removeCallbacks(clock)
        releaseAudio()
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()

    private val clock = object : Runnable {
        override fun run() {
            // Ticks every second once answered, but only writes the time while TALKING so other
            // status text is kept; 125 s shows as "2:05".
            if (phase == Phase.ENDED || startedAt == 0L) return
            if (phase == Phase.TALKING) {
                val sec = (SystemClock.elapsedRealtime() - startedAt) / 1000
                vStatus.text = "%d:%02d".format(sec / 60, sec % 60)
            }
            ui.postDelayed(this, 1000)
        }
    }

    /**
     * While the call is open, back only moves the task behind others so the call keeps going.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // never trap a call behind the back button
        if (phase == Phase.ENDED) finishAndRemoveTask() else moveTaskToBack(true)
    }

    override fun onDestroy() {
        // Full teardown including the TTS engine and its boost, which stopEverything leaves in
        // place between calls.
        unregisterReceiver(endedReceiver)
        stopEverything()
        tts?.shutdown()
        ttsBoost?.release()
        // Another screen may already have set activeId for a newer call; it is cleared only when
        // it is still this one.
        if (activeId == callId) activeId = 0
        super.onDestroy()
    }
}
