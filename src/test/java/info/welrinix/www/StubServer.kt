/*
 * StubServer starts a Node process that serves a JSON file and points server.url at it. The helper
 * functions drive Robolectric's paused main looper and read what the app started or showed. A
 * StubServer must be built before the activity, since the address is only set once the process
 * reports its port. idleUntil sleeps in real time, so answers from other threads can land, while
 * idleFor only moves the looper's clock.
 */
package info.welrinix.www

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.time.Duration

/** Runs stubs/server.js on a free port with the given data and points the server.url setting at it. */
class StubServer(json: String) : AutoCloseable {

    private val process: Process

    init {
        val file = File.createTempFile("stub", ".json")
        file.deleteOnExit()
        file.writeText(json)
        // Port 0 leaves the port choice to the server. Error output is merged, so a start-up error
        // also becomes the first line read.
        process = ProcessBuilder("node", "stubs/server.js", "0", file.path).redirectErrorStream(true).start()
        val line = process.inputStream.bufferedReader().readLine() ?: error("stub server did not start")
        System.setProperty("server.url", "http://127.0.0.1:" + line.substringAfterLast(' '))
    }

    override fun close() {
        process.destroy()
        // Waits for the process to end, so a closed server is really gone before the next test.
        process.waitFor()
    }
}

/** Runs the main looper until the condition holds, for at most ten seconds. */
fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // Once ten seconds pass with the condition still false, check throws IllegalStateException
        // with "timed out".
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Advances the main looper's clock, running what falls due. */
fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/**
 * Takes the application's next started intent off its queue, or gives null when none is left; each
 * call uses up one intent.
 */
fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

/** The floating window's view while the window manager holds it. */
fun floatingWindowView(): View? = Shadow.extract<ShadowWindowManagerImpl>(
        RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))
        .views.find { it.findViewById<View>(R.id.floatingWindows_main) != null }
