/*
 * Feeds PushService data messages built as the push service would deliver them, and inspects the
 * resulting notifications and broadcasts through Robolectric shadows. Pending intents are unpacked
 * with opened() into the target class, call id and accept flag. CallActivity.activeId is static,
 * so some tests set it to mark a call as on screen, and it is reset after each test.
 */
package dev.zensania

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import dev.zensania.stubs.PushServiceStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Pushes as the push service hands them to PushService, and the notifications they make. */
class PushTest : RelayTest() {
    /**
     * Created lazily, once per test, on first use.
     */
    private val service by lazy { Robolectric.buildService(PushService::class.java).create().get() }
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun allowNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    @After
    fun leaveCallScreen() { CallActivity.activeId = 0 }

    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("relay").setData(mapOf(*data)).build())

    private fun opened(pi: PendingIntent?) = shadowOf(pi).savedIntent.let {
        Triple(it.component?.className, it.getIntExtra(Calls.EXTRA_ID, 0), it.getBooleanExtra(Calls.EXTRA_ACCEPT, false))
    }

    private fun action(n: Notification, title: String) = n.actions.single { it.title.toString() == title }.actionIntent

    @Test
    fun callPushRings() {
        push("type" to "call", "id" to "3", "project" to "app", "title" to "Bug")
        val n = notifications.single()
        assertEquals("Claude · app", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("About: Bug", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The tap and full-screen intents open the call without accepting; the Answer action
        // accepts it.
        assertEquals(Triple(CallActivity::class.java.name, 3, false), opened(n.contentIntent))
        assertEquals(Triple(CallActivity::class.java.name, 3, false), opened(n.fullScreenIntent))
        assertEquals(Triple(CallActivity::class.java.name, 3, true), opened(action(n, "Answer")))
    }

    @Test
    fun declineFromTheNotificationTellsTheRelay() {
        val id = newCall()
        push("type" to "call", "id" to "$id")
        action(notifications.single(), "Decline").send()
        waitFor { api.call(id).status == "declined" }
        // Declining from the notification also removes it.
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun missedPushOffersCallBack() {
        push("type" to "missed", "id" to "4", "project" to "app")
        val n = notifications.single()
        assertEquals("Missed call from Claude · app", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(Triple(CallActivity::class.java.name, 4, true), opened(action(n, "Call back")))
        // A missed push for the call already on screen adds no notification, so the count stays at
        // one.
        CallActivity.activeId = 5
        push("type" to "missed", "id" to "5")
        assertEquals(1, notifications.size)
    }

    @Test
    fun endedPushRemovesTheNotificationAndTellsTheApp() {
        push("type" to "call", "id" to "6")
        push("type" to "ended", "id" to "6")
        assertTrue(notifications.isEmpty())
        val sent = shadowOf(app).broadcastIntents.single()
        assertEquals(Calls.ACTION_ENDED to 6, sent.action to sent.getIntExtra(Calls.EXTRA_ID, 0))
        // The ended broadcast is limited to the app's own package.
        assertEquals(app.packageName, sent.`package`)
    }

    @Test
    fun endedPushForTheCallOnScreenOnlyTellsTheScreen() {
        push("type" to "call", "id" to "7")
        CallActivity.activeId = 7
        push("type" to "ended", "id" to "7")
        // When the call is on screen, its notification stays and only the broadcast goes out.
        assertEquals(1, notifications.size)
        assertEquals(Calls.ACTION_ENDED, shadowOf(app).broadcastIntents.single().action)
    }

    @Test
    fun newTokenRegistersOnlyWhenSetUp() {
        service.onNewToken("rotated")
        waitFor { relay.pushToken != null }
        assertEquals(PushServiceStandIn.token, relay.pushToken)
        relay.pushToken = null
        prefs.token = ""
        service.onNewToken("rotated")
        // Gives any worker thread time to finish and runs pending main-thread work, so an absent
        // token shows that nothing was registered.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(relay.pushToken)
    }

    @Test
    fun pushesWithoutAnIdOrOfAnUnknownTypeDoNothing() {
        // A non-numeric id, a missing id and an unknown type are all ignored.
        push("type" to "call", "id" to "x")
        push("type" to "call")
        push("type" to "hello", "id" to "8")
        assertTrue(notifications.isEmpty())
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())
    }

    @Test
    fun noNotificationWithoutPermission() {
        // With the permission denied, neither call nor missed pushes post anything.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        push("type" to "call", "id" to "9")
        push("type" to "missed", "id" to "9")
        assertTrue(notifications.isEmpty())
    }
}
