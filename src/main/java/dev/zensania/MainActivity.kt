/*
 * The app's start screen: sets up the relay address and device token, registers for call pushes,
 * shows and changes the relay's settings (enabled, minimum minutes, voice), keeps the speech
 * language, asks the relay for a test call and lists the calls still open. Network calls run on a
 * worker thread and post their results back to the UI thread; messages show in status.
 */
package dev.zensania

import android.Manifest
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import java.io.File
import kotlin.concurrent.thread

class MainActivity : ComponentActivity() {

    /** Speech languages offered: the Prefs.language value and its label; "" keeps the phone's. */
    private val languages = listOf("" to "Phone language", "en-US" to "English", "de-DE" to "Deutsch")

    /**
     * Worker threads post results here so that views are only touched on the main thread;
     * background() and the push-registration callback in save() both use it.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Created in onCreate because Prefs needs the activity as context; Api gets this same
     * instance, so a saved address or token applies to its next request.
     */
    private lateinit var prefs: Prefs
    private lateinit var api: Api
    /**
     * Voice ids in the same order as the spinner's labels, so a spinner position indexes this
     * list; empty until loadVoices succeeds.
     */
    private var voiceIds: List<String> = emptyList()
    /** The voice the relay has selected; picking it again changes nothing. */
    private var voice = ""
    /**
     * The last voice-test player; a new test and onDestroy release it.
     */
    private var player: MediaPlayer? = null

    private lateinit var vStatus: TextView
    private lateinit var vChecks: TextView
    private lateinit var vServer: EditText
    private lateinit var vToken: EditText
    private lateinit var settings: View
    private lateinit var vEnabled: CheckBox
    private lateinit var vMinMinutes: EditText
    private lateinit var vVoice: Spinner
    private lateinit var vLanguage: Spinner
    private lateinit var openCalls: LinearLayout

    /**
     * Registered as a field initializer, which runs before the activity starts; the grant result
     * is ignored because updateChecks reads the permission again.
     */
    private val notifyPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { updateChecks() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        prefs = Prefs(this)
        api = Api(prefs)

        vStatus = findViewById(R.id.status)
        vChecks = findViewById(R.id.checks)
        vServer = findViewById(R.id.server)
        vToken = findViewById(R.id.token)
        settings = findViewById(R.id.settings)
        vEnabled = findViewById(R.id.enabled)
        vMinMinutes = findViewById(R.id.min_minutes)
        vVoice = findViewById(R.id.voice)
        vLanguage = findViewById(R.id.language)
        openCalls = findViewById(R.id.open_calls)

        vServer.setText(prefs.serverUrl)
        vToken.setText(prefs.token)
        findViewById<View>(R.id.save).setOnClickListener { save() }

        // The box ends up showing the value the relay returns, not the one the click produced.
        vEnabled.setOnClickListener {
            val on = vEnabled.isChecked
            background({ api.setEnabled(on) }) {
                vEnabled.isChecked = it
                vStatus.text = if (it) "Calls are on" else "Calls are off"
            }
        }
        // Sends only on the Done action with a number: "5" becomes 5.0, while "abc" parses to null
        // and nothing is sent; returning false leaves the action unconsumed.
        vMinMinutes.setOnEditorActionListener { _, action, _ ->
            val m = vMinMinutes.text.toString().toDoubleOrNull()
            if (action == EditorInfo.IME_ACTION_DONE && m != null)
                background({ api.setMinMinutes(m) }) { vStatus.text = "Calls after tasks of $m minutes or more" }
            false
        }
        // The spinner also reports the selection loadVoices makes; loadVoices sets voice first, so
        // that echo matches and sends nothing to the relay.
        vVoice.onItemSelectedListener = selected { pos ->
            val id = voiceIds[pos]
            if (id != voice) background({ api.setVoice(id) }) { voice = id; vStatus.text = "Voice: ${vVoice.selectedItem}" }
        }
        findViewById<View>(R.id.voice_test).setOnClickListener { testVoice() }
        vLanguage.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, languages.map { it.second })
        // A stored language not in the list gives -1, which falls back to position 0, the phone's
        // language; false skips the selection animation.
        vLanguage.setSelection(languages.indexOfFirst { it.first == prefs.language }.coerceAtLeast(0), false)
        // Kept only in Prefs; the relay is not told.
        vLanguage.onItemSelectedListener = selected { pos -> prefs.language = languages[pos].first }
        findViewById<View>(R.id.test).setOnClickListener {
            background({ api.testCall() }) { vStatus.text = "Test call requested - it rings in a moment" }
        }

        // The notification runtime permission exists only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= 33 && !Calls.canNotify(this))
            notifyPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Runs each time the screen returns, so a permission granted or a setup changed elsewhere
     * shows up.
     */
    override fun onResume() {
        super.onResume()
        updateChecks()
        refresh()
    }

    override fun onDestroy() {
        player?.release()
        super.onDestroy()
    }

    /** Stores the address and token, checks them against the relay and registers for calls. */
    private fun save() {
        prefs.serverUrl = Prefs.normalizeUrl(vServer.text.toString())
        prefs.token = vToken.text.toString()
        vServer.setText(prefs.serverUrl)
        // Nothing is sent until both values make Prefs report itself configured.
        if (!prefs.configured) { vStatus.text = "Enter the relay address and token"; return }
        vStatus.text = "Connecting…"
        // The state request doubles as the credential check: a wrong token fails here and
        // background shows the relay's message, so push registration only happens after it
        // succeeds.
        background({ api.state() }) { state ->
            show(state)
            loadVoices()
            vStatus.text = "Connected. Registering for calls…"
            // A null error means registration went through; the result is posted because it
            // changes a view.
            Calls.registerPush(this) { err -> ui.post { vStatus.text = err ?: "Ready for calls" } }
        }
    }

    /** Loads the relay's state and voices into the settings part, once set up. */
    private fun refresh() {
        settings.visibility = if (prefs.configured) View.VISIBLE else View.GONE
        if (!prefs.configured) { vStatus.text = "Enter the relay address and token"; return }
        // State and voices load on separate threads, so their results may arrive in either order.
        background({ api.state() }) { show(it) }
        loadVoices()
    }

    private fun loadVoices() {
        // The result is a pair of the (id, label) list and the selected id; for voices low, mid
        // and high with mid selected, the spinner is set to position 1.
        background({ api.voices() }) { (voices, selected) ->
            voiceIds = voices.map { it.first }
            voice = selected
            vVoice.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, voices.map { it.second })
            vVoice.setSelection(voiceIds.indexOf(selected).coerceAtLeast(0), false)
        }
    }

    private fun show(state: Api.State) {
        // Shown here as well, since save() can succeed while refresh() had hidden the settings.
        settings.visibility = View.VISIBLE
        vEnabled.isChecked = state.enabled
        vMinMinutes.setText(state.minMinutes.toString())
        openCalls.removeAllViews()
        // Only unfinished calls get a button, labelled caller and title, or the summary cut to 60
        // characters when the title is blank; a tap opens the call screen without accepting.
        for (c in state.calls.filter { !it.finished }) {
            openCalls.addView(Button(this).apply {
                text = "${c.caller}: ${c.title.ifBlank { Speech.shorten(c.summary, 60) }}"
                setOnClickListener { startActivity(Calls.callIntent(this@MainActivity, c.id, accept = false)) }
            })
        }
    }

    private fun testVoice() {
        // Null when nothing is selected, for example before the voices load; it is passed to tts
        // as it is.
        val voice = voiceIds.getOrNull(vVoice.selectedItemPosition)
        // The speech is fetched and written on the worker thread; the fixed file name means each
        // test overwrites the last one.
        background({ File(cacheDir, "voice_test.wav").apply { writeBytes(api.tts("Hi, it's Claude. This is my voice.", voice)) } }) { f ->
            player?.release()
            // held before it is prepared, so a file that fails is still released with the screen
            MediaPlayer().also { player = it }.apply {
                setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                setDataSource(f.path)
                // prepare() runs synchronously on the UI thread; if it throws, background's catch
                // puts the message in status.
                prepare()
                start()
            }
            vStatus.text = "Playing the voice test"
        }
    }

    private fun updateChecks() {
        // An empty text means notifications are allowed.
        vChecks.text = if (Calls.canNotify(this)) "" else "Notifications are not allowed: calls cannot ring"
    }

    /** Runs [work] on a worker thread and hands its result to [done] on the UI thread; errors show in status. */
    private fun <T> background(work: () -> T, done: (T) -> Unit) {
        // Each request gets its own thread; nothing cancels it.
        thread {
            // Only Exception is caught, so an Error still ends the thread without a result.
            val result = try { Result.success(work()) } catch (e: Exception) { Result.failure(e) }
            ui.post {
                // Results that arrive after the screen began finishing are dropped, so no views
                // are changed.
                if (isFinishing) return@post
                // Exceptions thrown by done are shown in status too, rather than crashing the UI
                // thread.
                result.fold({ try { done(it) } catch (e: Exception) { vStatus.text = e.message } },
                    { vStatus.text = it.message })
            }
        }
    }

    /**
     * Adapts a position callback to the spinner listener; clearing the selection does nothing.
     */
    private fun selected(on: (Int) -> Unit) = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) = on(pos)
        override fun onNothingSelected(p: AdapterView<*>?) {}
    }
}
