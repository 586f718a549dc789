/*
 * Handles the decline action from the ringing notification. It removes the notification, then
 * reports the decline for that call id in the background.
 */
package dev.zensania

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlin.concurrent.thread

/** Dismisses the ringing notification, then answers the relay with "decline". */
class DeclineReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getIntExtra(Calls.EXTRA_ID, 0)
        Calls.cancel(context, id)
        // goAsync keeps the receiver alive after onReceive returns while the network call runs.
        // finish in the finally block releases it even when answer throws.
        val pending = goAsync()
        thread {
            try {
                Api(context).answer(id, "decline")
            } catch (_: Exception) {
                // best effort - failures are ignored
            } finally {
                pending.finish()
            }
        }
    }
}
