package dev.zensania

import android.Manifest
import android.app.NotificationManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import dev.zensania.stubs.PushServiceStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

/** The main screen, started as the launcher starts it. */
class MainActivityTest : RelayTest() {
    /**
     * setup() runs onResume as well, so refresh() starts loading as soon as the screen is built.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()
    private fun MainActivity.status() = findViewById<TextView>(R.id.status).text.toString()

    private fun MainActivity.saveSetup(server: String, token: String) {
        findViewById<EditText>(R.id.server).setText(server)
        findViewById<EditText>(R.id.token).setText(token)
        findViewById<View>(R.id.save).performClick()
    }

    @Test
    fun setupStoresTheRelayAndRegistersForCalls() {
        // Clears the setup RelayTest provides, so the screen starts unconfigured.
        prefs.serverUrl = ""
        prefs.token = ""
        val main = start().get()
        main.saveSetup(relay.url().removePrefix("http://"), "secret")
        waitFor { main.status() == "Ready for calls" }
        assertEquals(relay.url(), prefs.serverUrl)
        assertEquals("secret", prefs.token)
        assertEquals(PushServiceStandIn.token, relay.pushToken)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.settings).visibility)
        waitFor { main.findViewById<Spinner>(R.id.voice).count == 3 }
    }

    @Test
    fun setupWithAWrongTokenSaysSo() {
        val main = start().get()
        main.saveSetup(relay.url(), "wrong")
        waitFor { main.status() == "Wrong token" }
    }

    @Test
    fun settingsChangeTheRelay() {
        // Gives every media source a 500 ms length so the shadow MediaPlayer can prepare the test
        // file.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        val main = start().get()
        val voice = main.findViewById<Spinner>(R.id.voice)
        waitFor { voice.count == 3 }
        main.findViewById<CheckBox>(R.id.enabled).performClick()
        waitFor { main.status() == "Calls are off" }
        // Calling onEditorAction with Done triggers the listener that sends the minimum.
        main.findViewById<EditText>(R.id.min_minutes).apply { setText("5") }.onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitFor { api.state().minMinutes == 5.0 }
        // Position 2 is the voice "high", labelled "High voice".
        voice.setSelection(2)
        waitFor { main.status() == "Voice: High voice" }
        assertEquals(Api.State(false, 5.0, "high", emptyList()), api.state())
        main.findViewById<View>(R.id.voice_test).performClick()
        waitFor { main.status() == "Playing the voice test" }
        assertEquals(api.tts("Hi, it's Claude. This is my voice.", "high").toList(),
            File(main.cacheDir, "voice_test.wav").readBytes().toList())
        main.findViewById<Spinner>(R.id.language).setSelection(2)
        waitFor { prefs.language == "de-DE" }
    }

    @Test
    fun testCallArrivesAsAPush() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.buildService(PushService::class.java).create().get()
        // Routes the relay's pushes straight into PushService, as the push service would deliver
        // them.
        relay.push = java.util.function.Consumer { service.onMessageReceived(RemoteMessage.Builder("relay").setData(it).build()) }
        val main = start().get()
        main.saveSetup(relay.url(), "secret")
        waitFor { main.status() == "Ready for calls" }
        main.findViewById<View>(R.id.test).performClick()
        waitFor { main.status() == "Test call requested - it rings in a moment" }
        val shade = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor { shade.allNotifications.isNotEmpty() }
        val n = shade.allNotifications.single()
        // "android.title" is the notification's title extra.
        assertEquals("Claude · test", n.extras.getCharSequence("android.title").toString())
        assertEquals("ringing", api.state().calls.single().status)
    }

    @Test
    fun openCallsAreListedAndOpenTheCallScreen() {
        val done = newCall()
        val open = newCall(title = "Bug")
        // One finished call and one open call: only the open one gets a button.
        api.answer(done, "done")
        val main = start().get()
        val list = main.findViewById<LinearLayout>(R.id.open_calls)
        waitFor { list.childCount == 1 }
        assertEquals("Claude · app: Bug", (list.getChildAt(0) as TextView).text.toString())
        list.getChildAt(0).performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(CallActivity::class.java.name, started.component?.className)
        // The button opens CallActivity for the open call's id.
        assertEquals(open, started.getIntExtra(Calls.EXTRA_ID, 0))
    }

    @Test
    fun checksAskForNotificationsAndSayWhatIsMissing() {
        val controller = start()
        val main = controller.get()
        // Without the permission, starting the screen requests it and shows the warning.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).lastRequestedPermission.requestedPermissions.single())
        assertTrue(main.findViewById<TextView>(R.id.checks).text.contains("Notifications are not allowed"))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Pausing and resuming reruns the check, which clears the warning once the permission is
        // granted.
        controller.pause().resume()
        assertEquals("", main.findViewById<TextView>(R.id.checks).text.toString())
    }
}
