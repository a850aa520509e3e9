/*
 * Robolectric tests of the floating window that MainActivity adds to the window manager. Before
 * each test, server.url points where no server answers, the overlay permission is granted and the
 * intro tour is marked as seen. The activity is then built and its floating button clicked. Each
 * test finds the window again through floatingWindowView and clicks or drags its views. The JSON
 * stored as floating1 and floating2 decides what items one and two open, and the activity's socket
 * is disconnected after every test.
 */
package info.welrinix.www

import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import info.welrinix.www.app.activity.MainActivity
import info.welrinix.www.prefs.AppPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/** The floating window as MainActivity creates and shows it (ll_circle_height with the overlay permission). */
@RunWith(RobolectricTestRunner::class)
class FloatingWindowTest {

    /**
     * This is the same application the activity runs in, so values written through prefs are the
     * ones MainActivity reads.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AppPreferences(app)
    /**
     * The toast text expected when item one or two finds stored data but cannot get a link from
     * it.
     */
    private val error = "خطایی رخ داده است! احتمالا تلگرام روی گوشی شما نصب نمی باشد"
    private lateinit var activity: MainActivity

    @Before
    fun showWindow() {
        // Set before the activity is built, so it aims at localhost port 1, where nothing answers
        // and no server data arrives.
        System.setProperty("server.url", "http://127.0.0.1:1")
        ShadowSettings.setCanDrawOverlays(true)
        // Marked as seen so that no intro showcase steps are added over the screen.
        prefs.isIntroShowCase = true
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With the permission granted, this click adds the window directly, with no dialog. Every
        // test therefore starts with the window shown and its menu expanded.
        activity.findViewById<View>(R.id.ll_circle_height).performClick()
    }

    @After
    fun stop() {
        // Stops the activity's connection attempts so they do not run on into the next test.
        activity.socket.disconnect()
    }

    /**
     * Both helpers look up the window afresh on each call, and the !! fails the test once the
     * window is gone.
     */
    private fun click(id: Int) = floatingWindowView()!!.findViewById<View>(id).performClick()
    private fun items() = listOf(R.id.floatingWindows_1, R.id.floatingWindows_2, R.id.floatingWindows_3, R.id.floatingWindows_4)
            .map { floatingWindowView()!!.findViewById<View>(it).visibility }

    @Test
    fun mainButtonCollapsesAndExpandsTheMenu() {
        val main = floatingWindowView()!!.findViewById<View>(R.id.floatingWindows_main)
        // The first tap collapses the menu, and all four items hide at once.
        click(R.id.floatingWindows_main)
        assertEquals(List(4) { View.GONE }, items())
        // Three seconds lets the collapse animation finish, leaving the main button turned to 135
        // degrees.
        idleFor(3000)
        assertEquals(135f, main.rotation)
        click(R.id.floatingWindows_main)
        assertEquals(List(4) { View.VISIBLE }, items())
        // Expanding after a completed collapse plays the open animation, which stays attached to
        // the button.
        assertNotNull("floating_open after floating_close", main.animation)
        idleFor(1000)
        assertEquals(0f, main.rotation)

        // expanded again within the 2 s: no close animation, so the next expand plays no open one
        click(R.id.floatingWindows_main)
        click(R.id.floatingWindows_main)
        idleFor(3000)
        click(R.id.floatingWindows_main)
        click(R.id.floatingWindows_main)
        assertNull(main.animation)
    }

    @Test
    fun draggingMovesTheWindow() {
        val main = floatingWindowView()!!.findViewById<View>(R.id.floatingWindows_main)
        val params = floatingWindowView()!!.layoutParams as WindowManager.LayoutParams
        val (x, y) = params.x to params.y
        // the window follows the finger, so the touch stays at the button's corner while its raw position moves
        val touch = { action: Int, at: Float -> main.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100 + at, 200 + at / 2, 0).apply { setLocation(0f, 0f) }) }
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 10f, MotionEvent.ACTION_MOVE to 20f, MotionEvent.ACTION_UP to 20f)) {
            touch(action, at)
        }
        // The window moves by 10 and 5, which is the step between the two moves, not the 20 and 10
        // measured from the down.
        assertEquals(x + 10, params.x)
        assertEquals(y + 5, params.y)
        // The 100 ms lets any click posted by the up run before the menu is checked.
        idleFor(100)
        assertEquals("a drag is no click", List(4) { View.VISIBLE }, items())

        // the next tap still clicks
        touch(MotionEvent.ACTION_DOWN, 20f)
        touch(MotionEvent.ACTION_UP, 20f)
        // A down and up at the same point, with no move between them, count as a tap and collapse
        // the menu.
        idleFor(100)
        assertEquals(List(4) { View.GONE }, items())
    }

    @Test
    fun itemThreeOpensTheAppAndItemFourHidesTheWindow() {
        click(R.id.floatingWindows_3)
        // Item three starts MainActivity again. nextStarted takes that intent from the
        // application's queue of started activities.
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
        click(R.id.floatingWindows_4)
        // Item four removes the window from the window manager, so the lookup finds nothing.
        assertNull(floatingWindowView())
    }

    @Test
    fun itemsOneAndTwoOpenAStoredProxy() {
        prefs.floating1Data = """{"lastVersion":1,"data":["tg://one"]}"""
        // A lastVersion of 0 still opens a link, unlike 2 in the next test. With two links stored,
        // the chosen one is not fixed, so the check accepts either.
        prefs.floating2Data = """{"lastVersion":0,"data":["tg://two","tg://three"]}"""
        click(R.id.floatingWindows_1)
        assertEquals("tg://one", nextStarted()!!.dataString)
        click(R.id.floatingWindows_2)
        assertTrue(nextStarted()!!.dataString in listOf("tg://two", "tg://three"))
    }

    @Test
    fun outdatedAppIsSentToTheStore() {
        // A lastVersion of 2 counts as newer than the app, so a toast asks for an update and the
        // store page opens in place of the link.
        prefs.floating1Data = """{"lastVersion":2,"data":["tg://one"]}"""
        click(R.id.floatingWindows_1)
        assertEquals("نرم افزار خود را باید به آخرین نسخه ارتقا دهید", ShadowToast.getTextOfLatestToast())
        assertEquals("http://play.google.com/store/apps/details?id=info.welrinix.www", nextStarted()!!.dataString)
    }

    @Test
    fun emptyBadOrLinklessDataOpensNothing() {
        // With nothing stored, item one starts nothing and shows no toast. Malformed JSON and an
        // empty link list differ: both show the error toast.
        click(R.id.floatingWindows_1)
        assertNull(nextStarted())
        assertNull(ShadowToast.getLatestToast())
        for (data in listOf("{bad", """{"lastVersion":1,"data":[]}""")) {
            // Cleared so that each pass checks only its own toast.
            ShadowToast.reset()
            prefs.floating2Data = data
            click(R.id.floatingWindows_2)
            assertEquals(error, ShadowToast.getTextOfLatestToast())
            assertNull(nextStarted())
        }
    }
}
