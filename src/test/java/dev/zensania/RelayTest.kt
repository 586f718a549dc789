package dev.zensania

import android.app.Application
import android.os.Looper
import dev.zensania.stubs.RelayStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** Base of the Robolectric tests: a relay stand-in on a free port, with the app set up for it. */
@RunWith(RobolectricTestRunner::class)
abstract class RelayTest {
    lateinit var relay: RelayStandIn
    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs get() = Prefs(app)
    val api get() = Api(app)

    @Before
    fun startRelay() {
        relay = RelayStandIn(0, "secret")
        prefs.serverUrl = relay.url()
        prefs.token = "secret"
    }

    @After
    fun stopRelay() = relay.stop()

    /** Runs the main looper, moving the clock on by [step] ms each round, until [done] holds. */
    fun waitFor(step: Long = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            Thread.sleep(5)
        }
    }

    /** Asks the relay for a call, as the coding assistant's side does; returns its id. */
    fun newCall(project: String = "app", prompt: String = "Fix the bug", summary: String = "Fixed it.",
                title: String = "", host: String = ""): Int {
        val body = JSONObject().put("project", project).put("prompt", prompt).put("summary", summary)
            .put("title", title).put("host", host).toString().toByteArray()
        val conn = URL(relay.url() + "/call").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Authorization", "Bearer secret")
        conn.outputStream.use { it.write(body) }
        return JSONObject(conn.inputStream.use { String(it.readBytes()) }).getInt("id")
    }
}
