/*
 * Receives relay data messages and turns them into ring, missed or ended handling, keyed by the
 * numeric call id. It also re-registers the push token when it rotates.
 */
package dev.zensania

import android.content.Intent
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Handles call pushes from the relay. */
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        if (Prefs(this).configured) Calls.registerPush(this)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Messages without an integer id are dropped before the type is checked.
        val id = message.data["id"]?.toIntOrNull() ?: return
        val project = message.data["project"] ?: ""
        val title = message.data["title"] ?: ""
        try {
            // Unknown types fall through with no effect. Any exception is logged, so a bad push
            // never crashes the service.
            when (message.data["type"]) {
                "call" -> Calls.ring(this, id, project, title)
                // no missed-call notice for the call currently on screen
                "missed" -> if (CallActivity.activeId != id) Calls.missed(this, id, project, title)
                "ended" -> {
                    // The call shown in CallActivity only gets the broadcast, so its notification
                    // is not cancelled here. Any other id is cancelled and broadcast through
                    // Calls.ended.
                    if (CallActivity.activeId != id) Calls.ended(this, id)
                    else sendBroadcast(
                        Intent(Calls.ACTION_ENDED)
                            .setPackage(packageName)
                            .putExtra(Calls.EXTRA_ID, id)
                    )
                }
            }
        } catch (e: Exception) {
            Log.w("PushService", "push handling failed: $e")
        }
    }
}
