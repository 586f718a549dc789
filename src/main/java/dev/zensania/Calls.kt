/*
 * Posts the ringing and missed-call notifications, builds the intents that open CallActivity,
 * tears calls down and registers the push token. ring builds a CallStyle notification: tap,
 * full-screen and answer all lead to CallActivity through callIntent, and decline goes to
 * DeclineReceiver. missed later replaces it under the same notification id. ended cancels that id
 * and sends ACTION_ENDED within the app's own package. ring and missed both check notification
 * permission and create the channels first, so they need no earlier setup call.
 */
package dev.zensania

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.concurrent.thread

/** Incoming call presentation via the real Android call UI. */
object Calls {
    /**
     * Channel ids identify the channels to the system, so a different id here creates a new
     * channel rather than changing the existing one.
     */
    private const val CH_RING = "ringing"
    private const val CH_MISSED = "missed"
    /**
     * After 45 seconds setTimeoutAfter removes the ringing notification.
     */
    private const val RING_MS = 45_000L

    /**
     * Can run on every ring, because creating a channel that already exists keeps the user's
     * chosen sound and importance and only updates its name and description.
     */
    fun channels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannels(
            listOf(
                NotificationChannel(
                    CH_RING, "Incoming calls", NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Rings when Claude has finished a task"
                    setSound(
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    enableVibration(true)
                    // No initial delay, then one second on and one second off.
                    vibrationPattern = longArrayOf(0, 1000, 1000)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                },
                NotificationChannel(
                    CH_MISSED, "Missed calls", NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        )
    }

    const val ACTION_ENDED = "dev.zensania.ENDED"
    const val EXTRA_ID = "id"
    const val EXTRA_ACCEPT = "accept"

    /**
     * NEW_TASK is needed because callers start this from services and receivers. CLEAR_TOP reuses
     * a CallActivity already in the task instead of stacking a second one.
     */
    fun callIntent(ctx: Context, id: Int, accept: Boolean) =
        Intent(ctx, CallActivity::class.java)
            .putExtra(EXTRA_ID, id)
            .putExtra(EXTRA_ACCEPT, accept)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            )

    /**
     * The request code keeps the two PendingIntents for one call apart: id 5 gives 10 without
     * accept and 11 with accept. PendingIntent matching ignores extras, so with a shared code
     * FLAG_UPDATE_CURRENT would overwrite one accept flag with the other.
     */
    private fun activityPi(ctx: Context, id: Int, accept: Boolean) = PendingIntent.getActivity(
        ctx, id * 2 + (if (accept) 1 else 0), callIntent(ctx, id, accept),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices always pass.
     */
    fun canNotify(ctx: Context) =
        Build.VERSION.SDK_INT < 33 ||
            ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * A blank project gives the bare caller name; otherwise the project follows a middle dot.
     */
    private fun caller(project: String) = Person.Builder()
        .setName(if (project.isBlank()) "Claude" else "Claude · $project")
        .setImportant(true)
        .build()

    /** Show the ringing call notification (full-screen intent included). */
    fun ring(ctx: Context, id: Int, project: String, title: String = "") {
        // Without permission the call is dropped silently, with no fallback.
        if (!canNotify(ctx)) return
        channels(ctx)
        // The broadcast uses the bare id as its request code. This cannot clash with the activity
        // codes from activityPi, because broadcast and activity PendingIntents are matched
        // separately.
        val decline = PendingIntent.getBroadcast(
            ctx, id,
            Intent(ctx, DeclineReceiver::class.java).putExtra(EXTRA_ID, id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val n = NotificationCompat.Builder(ctx, CH_RING)
            .setSmallIcon(R.drawable.ic_call)
            .setContentTitle(caller(project).name)
            .setContentText(
                if (title.isBlank()) "Claude has finished and wants to talk" else "About: $title"
            )
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setTimeoutAfter(RING_MS)
            .setContentIntent(activityPi(ctx, id, accept = false))
            .setFullScreenIntent(activityPi(ctx, id, accept = false), true)
            .setStyle(
                NotificationCompat.CallStyle
                    .forIncomingCall(caller(project), decline, activityPi(ctx, id, true))
            )
            .build()
        // Repeats until a cancel, a decline or the RING_MS timeout removes the notification.
        n.flags = n.flags or Notification.FLAG_INSISTENT // loop ringtone + vibration
        // The notification is posted under the call id, so a later missed, cancel or ended for the
        // same id replaces or removes it.
        NotificationManagerCompat.from(ctx).notify(id, n)
    }

    /** Call was not answered in time - informational notification. */
    fun missed(ctx: Context, id: Int, project: String, title: String = "") {
        if (!canNotify(ctx)) return
        channels(ctx)
        val n = NotificationCompat.Builder(ctx, CH_MISSED)
            .setSmallIcon(R.drawable.ic_call)
            .setContentTitle(
                "Missed call from Claude" + if (project.isBlank()) "" else " · $project"
            )
            .setContentText(
                if (title.isBlank()) "Tap to listen and answer while Claude is still waiting"
                else "About: $title - tap to call back"
            )
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            .setAutoCancel(true)
            .setContentIntent(activityPi(ctx, id, accept = true))
            .addAction(R.drawable.ic_call, "Call back", activityPi(ctx, id, accept = true))
            .build()
        NotificationManagerCompat.from(ctx).notify(id, n)
    }

    fun cancel(ctx: Context, id: Int) = NotificationManagerCompat.from(ctx).cancel(id)

    /** Tear the call down locally and broadcast that it ended. */
    fun ended(ctx: Context, id: Int) {
        // Removes the notification locally, then restricts the broadcast to this package so only
        // the app's own receivers learn which call id ended.
        cancel(ctx, id)
        ctx.sendBroadcast(
            Intent(ACTION_ENDED).setPackage(ctx.packageName).putExtra(EXTRA_ID, id)
        )
    }

    /** Fetch the FCM token and hand it to the relay. */
    fun registerPush(ctx: Context, onResult: ((String?) -> Unit)? = null) {
        // Uses the application context because the callbacks may run after ctx is gone.
        val app = ctx.applicationContext
        try {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token ->
                    thread {
                        val err = try {
                            Api(app).register(token)
                            null
                        } catch (e: Exception) {
                            "Could not register for calls: ${e.message}"
                        }
                        onResult?.invoke(err)
                    }
                }
                .addOnFailureListener { e ->
                    onResult?.invoke("Push setup failed: ${e.message}")
                }
        } catch (e: Exception) {
            // Catches getInstance throwing synchronously, as it does when Firebase is not
            // initialised.
            onResult?.invoke("Push setup failed: ${e.message}")
        }
    }
}
