/*
 * Robolectric tests of MainActivity's main screen, run against a stub server or against none.
 * start first disconnects any earlier activity's socket. It then sets server.url, either directly
 * or through StubServer, which runs a Node server on the given JSON, and finally builds and sets
 * up the activity. stop disconnects the socket and closes the server after each test. The server
 * JSON decides what arrives for home, floating1, floating2 and banners, and the waits poll the
 * main looper until the screen reaches the expected state.
 */
package info.welrinix.www

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import info.welrinix.www.app.activity.MainActivity
import info.welrinix.www.prefs.AppPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Two links with lastVersion 1, which the activity treats as current; the same value serves as
     * both the home and floating1 data.
     */
    private val proxies = """{"lastVersion":1,"data":["tg://proxy?a","tg://proxy?b"]}"""
    /**
     * Each top-level key holds what the server sends for the matching event or request: home and
     * the two floating lists, plus one banner titled B1.
     */
    private val serverData = """{"home":$proxies,"floating1":$proxies,"floating2":{"lastVersion":1,"data":["tg://f2"]},"banners":[{"title":"B1"}]}"""
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AppPreferences(app)
    /**
     * Stays null when a test starts with no server data, so stop then has no process to close.
     */
    private var server: StubServer? = null
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    /** Starts MainActivity against a stub server with the given data, or against no server. */
    private fun start(json: String?) {
        // A second start in one test must disconnect the earlier activity's socket, so that only
        // the new activity stays connected.
        if (::activity.isInitialized) activity.socket.disconnect()
        // With no data, the address is localhost port 1, where nothing answers. With data,
        // StubServer sets the property itself once its process reports a port.
        if (json == null) System.setProperty("server.url", "http://127.0.0.1:1") else server = StubServer(json)
        // setup runs the activity through create, start and resume, so its views exist and its
        // connection has begun before the test goes on.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
    }

    /**
     * This runs after every test, and every test calls start, so activity is always initialized
     * here.
     */
    @After
    fun stop() {
        activity.socket.disconnect()
        server?.close()
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private fun status() = view<TextView>(R.id.textStatusConnectionMain)
    private fun string(id: Int) = activity.getString(id)
    /**
     * Cast to BaseQuickAdapter so tests can read its data, the list of links it shows.
     */
    private fun proxyAdapter() = view<RecyclerView>(R.id.recyclerProxyMain).adapter as com.chad.library.adapter.base.BaseQuickAdapter<*, *>

    /**
     * A depth-first search from the window's decor view for a TextView with exactly this text.
     * Views added at run time, such as the tour boxes, are found too.
     */
    private fun viewWithText(text: String): View? {
        fun find(v: View): View? = when {
            v is TextView && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(activity.window.decorView)
    }

    /**
     * Polls until both the text and the colour match. A status with the right text but the wrong
     * colour still times out after ten seconds.
     */
    private fun assertStatus(text: Int, colour: Int) = idleUntil {
        status().text == string(text) && status().currentTextColor == ContextCompat.getColor(activity, colour)
    }

    @Test
    fun mainScreenShowsItsViewsAndLogsTheCheshmakId() {
        start(null)
        for (id in listOf(R.id.textStatusConnectionMain, R.id.ll_circle_height, R.id.ll_circle_share, R.id.ll_circle_star, R.id.llMainWarning)) {
            assertEquals(View.VISIBLE, view<View>(id).visibility)
        }
        // With no server and no stored list, the proxy list shows its empty view.
        assertNotNull(viewWithText(string(R.string.empty_list)))
        assertNotNull(view<RecyclerView>(R.id.rvAppInstall).adapter)
        // The logged id comes from the Cheshmak stub, which reads ANDROID_ID.
        assertTrue(ShadowLog.getLogsForTag("LOG_F").any { it.msg.startsWith("CheshmakID = ") })
    }

    @Test
    fun connectionStatusFollowsTheSocket() {
        start("{}")
        // A stub server on empty JSON still accepts the socket, so the status turns to connected.
        assertStatus(R.string.connected, R.color.status_ok)
        activity.socket.disconnect()
        assertStatus(R.string.disconnect, R.color.status_error)
        // Pausing and resuming connects a disconnected socket again, so the status returns to
        // connected.
        controller.pause().resume()
        assertStatus(R.string.connected, R.color.status_ok)
        // Calls the reconnect listeners directly with no arguments, to check that they alone set
        // the connecting status.
        activity.socket.listeners("reconnect").forEach { it.call() }
        assertStatus(R.string.connecting, R.color.status_connecting)

        // a recreated screen drops the old connection and its listeners, and opens its own
        val old = activity.socket
        // Recreating destroys the old activity and builds a new one on the same controller, so
        // activity must be read again.
        activity = controller.recreate().get()
        // The old socket is disconnected and holds no home listener, so the old screen gets no
        // more server data.
        assertFalse(old.connected() || old.hasListeners("home"))
        assertStatus(R.string.connected, R.color.status_ok)

        start(null)
        // When nothing answers at the address, the status ends at error_connecting, in the error
        // colour.
        assertStatus(R.string.error_connecting, R.color.status_error)
    }

    @Test
    fun homeEventFillsAndStoresTheProxyList() {
        start(serverData)
        // The home event replaces the adapter's data with the two links, in server order.
        idleUntil { proxyAdapter().data == listOf("tg://proxy?a", "tg://proxy?b") }
        // The same JSON is stored as homeData, which a later start shows before any server answer.
        assertTrue(prefs.homeData.contains("proxy?b"))
        // With lastVersion 1, no update dialog appears.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun newerServerVersionAsksForAnUpdateAndDisconnects() {
        // A lastVersion of 2 in home counts as newer than the app.
        start("""{"home":{"lastVersion":2,"data":["tg://proxy?a"]}}""")
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        // The update dialog cannot be cancelled, and its cancel button is hidden, so the store
        // button is the only way out.
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.tv_tv_dialogNotify_cancel).visibility)
        // The activity disconnects after showing the dialog, and the links that came with the
        // newer version are never listed.
        idleUntil { !activity.socket.connected() }
        assertTrue(proxyAdapter().data.isEmpty())
        val ok = dialog.findViewById<TextView>(R.id.tv_tv_dialogNotify_ok)
        assertEquals(string(R.string.update_message_ok), ok.text)
        ok.performClick()
        assertEquals("market://details?id=info.welrinix.www", nextStarted()!!.dataString)
    }

    @Test
    fun storedListShowsUntilTheServerAnswers() {
        // Stored before start so that creating the activity reads it. With no server, nothing
        // replaces it.
        prefs.homeData = proxies
        start(null)
        assertEquals(listOf("tg://proxy?a", "tg://proxy?b"), proxyAdapter().data)
    }

    @Test
    fun proxyItemButtonsOpenAndShareTheLink() {
        start(serverData)
        idleUntil { proxyAdapter().data.size == 2 }
        // The 100 ms gives the RecyclerView time to lay out its rows, so a holder exists for the
        // second one.
        idleFor(100)
        val item = view<RecyclerView>(R.id.recyclerProxyMain).findViewHolderForAdapterPosition(1)!!.itemView
        item.findViewById<View>(R.id.buttonConnectProxyItem).performClick()
        val open = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("tg://proxy?b", open.dataString)
        item.findViewById<View>(R.id.imageShareProxyItem).performClick()
        // Sharing goes through a chooser. The text sits in the intent wrapped inside it.
        val text = nextStarted()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // Only the start is checked: the share_proxy text, a space and the Play page link;
        // whatever follows is not fixed by this test.
        assertTrue(text.startsWith(string(R.string.share_proxy) + " https://play.google.com/store/apps/details?id=info.welrinix.www"))
    }

    @Test
    fun floatingEventsAreStored() {
        start(serverData)
        // Passes once both floating events have been stored, each holding its own data.
        idleUntil { prefs.floating1Data.contains("proxy?a") && prefs.floating2Data.contains("f2") }
    }

    @Test
    fun floatingButtonAsksForTheOverlayPermission() {
        // Turned off before start, so the floating button leads to the permission dialog instead
        // of the window.
        ShadowSettings.setCanDrawOverlays(false)
        start(null)
        view<View>(R.id.ll_circle_height).performClick()
        var dialog = ShadowDialog.getLatestDialog()
        assertEquals(string(R.string.floating_permission_title), dialog.findViewById<TextView>(R.id.tv_dialogNotify_title).text)
        assertEquals(string(R.string.floating_permission_message), dialog.findViewById<TextView>(R.id.tv_dialogNotify_desc).text)
        // The ok button closes the dialog and starts the overlay settings screen for a result.
        dialog.findViewById<View>(R.id.tv_tv_dialogNotify_ok).performClick()
        assertFalse(dialog.isShowing)
        val request = shadowOf(activity).nextStartedActivityForResult
        // The request code is 5. Both results fed back later reuse this same request.
        assertEquals(5, request.requestCode)
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", request.intent.action)

        view<View>(R.id.ll_circle_height).performClick()
        dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.tv_tv_dialogNotify_cancel).performClick()
        assertFalse(dialog.isShowing)
        // The earlier request was already taken from the queue, and cancel starts none, so the
        // queue is empty.
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        // While the permission is still off, a returning result only shows the denied toast.
        assertEquals(string(R.string.floating_permission_diened), ShadowToast.getTextOfLatestToast())
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        // With the permission on and RESULT_OK, the window is added.
        assertNotNull(floatingWindowView())
        floatingWindowView()!!.findViewById<View>(R.id.floatingWindows_4).performClick()
        // After item four hides the window, the floating button shows it again directly, since the
        // permission is now granted.
        view<View>(R.id.ll_circle_height).performClick()
        assertNotNull(floatingWindowView())
    }

    @Test
    fun shareAppSendsTheStoreLinkThroughAChooser() {
        start(null)
        view<View>(R.id.ll_circle_share).performClick()
        val chooser = nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
        // The shared text is the share_app string, a space and the Play page link with the Persian
        // language parameter.
        assertEquals(string(R.string.share_app) + " https://play.google.com/store/apps/details?id=info.welrinix.www&hl=fa", text)
    }

    @Test
    fun rateOpensTheStore() {
        start(null)
        view<View>(R.id.ll_circle_star).performClick()
        assertEquals("market://details?id=info.welrinix.www", nextStarted()!!.dataString)

        // no store app: the store page in a browser
        val browser = ComponentName("browser", "Browser")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        val http = IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("http"); addCategory(Intent.CATEGORY_DEFAULT) }
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, http)
        shadowOf(app).checkActivities(true)
        view<View>(R.id.ll_circle_star).performClick()
        assertEquals("http://play.google.com/store/apps/details?id=info.welrinix.www", nextStarted()!!.dataString)
    }

    @Test
    fun introTourRunsOnTheFirstStartOnly() {
        // On a first start with the permission granted, the window is shown at once, before the
        // tour.
        ShadowSettings.setCanDrawOverlays(true)
        start(null)
        assertNotNull(floatingWindowView())
        for (step in 1..3) {
            val content = activity.resources.getIdentifier("show_case$step", "string", activity.packageName)
            assertNull(viewWithText(string(content)))
            // The stub posts each step after the config's delay, so nothing shows until the looper
            // runs; 500 ms is enough for every step.
            idleFor(500)
            assertNotNull(viewWithText(string(content)))
            // Clicking a step's button removes its box and schedules the next step, so the current
            // text is gone right away.
            viewWithText(string(activity.resources.getIdentifier("show_case${step}_ok", "string", activity.packageName)))!!.performClick()
            assertNull(viewWithText(string(content)))
        }
        // Finishing the last step stores the flag, which stops the tour on later starts.
        assertTrue(prefs.isIntroShowCase)

        start(null)
        idleFor(1000)
        // Even after a second, the second start shows no tour.
        assertNull(viewWithText(string(R.string.show_case1)))
    }

    @Test
    fun warningStripStaysClosed() {
        start(null)
        view<View>(R.id.CloseTopAlarm).performClick()
        // Closing the strip hides it, and the stored flag keeps it hidden on the next start.
        assertEquals(View.GONE, view<View>(R.id.llMainWarning).visibility)
        start(null)
        assertEquals(View.GONE, view<View>(R.id.llMainWarning).visibility)
    }

    @Test
    fun bannersFillTheirListWhenTheServerAnswers() {
        start(serverData)
        val banners = view<RecyclerView>(R.id.rvAppInstall)
        idleUntil { banners.visibility == View.VISIBLE }
        // getBannerList reads the list the activity keeps, which holds what the banners request
        // returned.
        assertEquals(listOf("B1"), MainActivity.getBannerList(activity).map { it.title })
        assertEquals(1, banners.adapter!!.itemCount)
    }

    @Test
    fun failedOrRefusedBannerRequestLeavesTheListHidden() {
        // null means no server, so the request fails; "{}" means a server that gives no banners.
        // Both must leave the list hidden.
        for (json in listOf(null, "{}")) {
            start(json)
            // A wall-clock wait, because idleUntil ends only when its condition holds. 1.5 s gives
            // the request time to fail or answer while the looper keeps running.
            val end = System.currentTimeMillis() + 1500
            idleUntil { System.currentTimeMillis() > end }
            assertEquals(View.GONE, view<View>(R.id.rvAppInstall).visibility)
        }
    }
}
