package dev.zensania

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Spinner
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts the app in its host here, Robolectric, as the launcher would, and prints what the main
 * screen shows. Kept out of the normal test run; README gives the command.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // -Dserver=... -Dtoken=... are typed into the setup and saved, as a person would.
        val server = System.getProperty("server")
        if (server != null) {
            main.findViewById<TextView>(R.id.server).text = server
            main.findViewById<TextView>(R.id.token).text = System.getProperty("token", "")
            main.findViewById<View>(R.id.save).performClick()
        }
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50) }
        println("== ${main.getString(R.string.app_name)}")
        print(main.window.decorView)
    }

    private fun print(v: View) {
        if (v.visibility != View.VISIBLE) return
        when (v) {
            is Spinner -> println("[${v.selectedItem ?: ""} ▾]")
            is CompoundButton -> println("[${if (v.isChecked) "x" else " "}] ${v.text}")
            is TextView -> if (v.text.isNotEmpty() || v.hint != null)
                println(if (v.isClickable) "[ ${v.text.ifEmpty { v.hint }} ]" else v.text.ifEmpty { "(${v.hint})" })
            is ViewGroup -> for (i in 0 until v.childCount) print(v.getChildAt(i))
        }
    }
}
