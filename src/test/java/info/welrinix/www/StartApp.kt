/*
 * Builds MainActivity against a stub server fed from stubs/sample.json and lets it run for five
 * seconds of wall time. It then prints the status text, the proxy links and the banner titles, and
 * disconnects. use closes the server process afterwards, even if a step throws.
 */
package info.welrinix.www

import android.widget.TextView
import info.welrinix.www.app.activity.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The README's start, not one of the tests: the stub server on stubs/sample.json, then MainActivity
 * under Robolectric for some seconds, printing what its screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        StubServer(File("stubs/sample.json").readText()).use {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val end = System.currentTimeMillis() + 5000
            // The condition is a time check, so the main looper and the network answers keep
            // running for the full five seconds.
            idleUntil { System.currentTimeMillis() > end }
            println("status: " + activity.findViewById<TextView>(R.id.textStatusConnectionMain).text)
            activity.adapter.data.forEach { println("proxy: $it") }
            MainActivity.getBannerList(activity).forEach { println("banner: " + it.title) }
            activity.socket.disconnect()
        }
    }
}
