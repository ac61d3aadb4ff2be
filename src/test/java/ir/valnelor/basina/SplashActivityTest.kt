/*
 * Robolectric tests of SplashActivity's startup check against a local MockWebServer. Each test
 * queues JSON replies and launches the activity, then asserts which activity it starts, which
 * dialog it shows and what request reached the server. The companion creates the server once and
 * publishes its address as the basina.api.url system property before any test runs. Each test then
 * clears the reply queue and drains the recorded requests. Outcomes arrive after launch returns,
 * so the lookup helpers go through DeviceHost.awaitMainLooper.
 */
package ir.valnelor.basina

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import ir.valnelor.basina.DeviceHost.awaitMainLooper
import ir.valnelor.basina.api.RetrofitClient
import ir.valnelor.basina.api.TokenRequest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    companion object {
        /** One server for every test: RetrofitClient reads its address once. */
        val server = MockWebServer().apply {
            start()
            System.setProperty("basina.api.url", url("/").toString())
        }
    }

    @Before
    fun freshServer() {
        // A fresh QueueDispatcher drops replies that an earlier test queued but never used, such
        // as one left behind when its activity went away before asking.
        server.dispatcher = QueueDispatcher()
        // takeRequest with a zero timeout returns null once nothing is recorded, so this empties
        // the log and later server.takeRequest() calls see only this test's requests.
        while (server.takeRequest(0, TimeUnit.SECONDS) != null) continue
    }

    /**
     * Replies are queued before launch because setup() runs the activity through create, start and
     * resume, which may already send the check. With nothing queued, QueueDispatcher holds the
     * request until a reply is enqueued.
     */
    private fun launch(vararg replies: MockResponse): SplashActivity {
        replies.forEach(server::enqueue)
        return Robolectric.buildActivity(SplashActivity::class.java, DeviceHost.launcherIntent).setup().get()
    }

    /**
     * Wraps the payload in the data envelope: update of {"status":"Active"} sends the body
     * {"data":{"status":"Active"}}.
     */
    private fun update(data: String) = MockResponse().setBody("""{"data":$data}""")

    private fun startedActivity(splash: SplashActivity): Intent =
        awaitMainLooper { shadowOf(splash).nextStartedActivity }

    /**
     * Only a dialog that is showing counts, so one already dismissed keeps the wait going.
     */
    private fun shownDialog(): Dialog = awaitMainLooper { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun offlineDialogRetriesTheCheck() {
        // No goOnline call comes first, so the check starts with the device offline and nothing
        // queued.
        val splash = launch()
        assertNotNull(splash.findViewById<View>(R.id.heartbeatLoader).animation)
        val dialog = shownDialog() as AlertDialog
        assertEquals("اتصال اینترنت برقرار نیست", dialog.text(androidx.appcompat.R.id.alertTitle))

        // The reply is queued after going online but before the retry click, so the second check
        // reads Active and opens MainActivity.
        DeviceHost.goOnline()
        server.enqueue(update("""{"status":"Active"}"""))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(MainActivity::class.java.name, startedActivity(splash).component?.className)
    }

    @Test
    fun activeVersionOpensMain() {
        DeviceHost.goOnline()
        val splash = launch(update("""{"status":"Active","forceUpdate":false}"""))
        val main = startedActivity(splash)
        assertEquals(MainActivity::class.java.name, main.component?.className)
        assertFalse(main.hasExtra(MainActivity.EXTRA_IS_TESTING))
        assertTrue(splash.isFinishing)
        // The check is a GET that carries the version name as a query parameter.
        assertEquals("/api/check-update?version=1.0.4", server.takeRequest().path)
    }

    @Test
    fun errorEmptyOrUnreachableServerStillOpensMain() {
        DeviceHost.goOnline()
        // Three failures: an HTTP 500, a body with no data field, and a connection closed before
        // any reply. Each still ends in MainActivity.
        for (reply in listOf(
            MockResponse().setResponseCode(500),
            MockResponse().setBody("{}"),
            MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START),
        )) {
            val main = startedActivity(launch(reply))
            assertEquals(MainActivity::class.java.name, main.component?.className)
        }
    }

    @Test
    fun testingBuildOpensMainInTestingModeAtTheFirstUrlGiven() {
        DeviceHost.goOnline()
        val link = """"nextVersion":{"downloadLink":"""
        // The rows show the URL order: testUrl first, then url, then nextVersion.downloadLink, and
        // DEFAULT_TEST_URL when the only link is a market: address. The second row's lowercase
        // testing shows that the status matches regardless of case.
        for ((data, url) in listOf(
            """{"status":"Testing","testUrl":"https://t.example/","url":"https://u.example/"}""" to "https://t.example/",
            """{"status":"testing","url":"https://u.example/",$link"https://d.example/"}}""" to "https://u.example/",
            """{"status":"Testing",$link"https://d.example/"}}""" to "https://d.example/",
            """{"status":"Testing",$link"market://details"}}""" to SplashActivity.DEFAULT_TEST_URL,
        )) {
            val main = startedActivity(launch(update(data)))
            assertTrue(main.getBooleanExtra(MainActivity.EXTRA_IS_TESTING, false))
            assertEquals(url, main.getStringExtra(MainActivity.EXTRA_URL))
        }
    }

    @Test
    fun forcedUpdateOffersOnlyTheLinkAndClosesTheApp() {
        DeviceHost.goOnline()
        // Archived alone, or Deprecated with forceUpdate true, both count as forced. Each string
        // lacks its closing brace, which the next line adds after nextVersion.
        for (data in listOf("""{"status":"Archived"""", """{"status":"Deprecated","forceUpdate":true""")) {
            val splash = launch(update("""$data,"nextVersion":{"downloadLink":"https://d.example/app.apk"}}"""))
            val dialog = shownDialog()
            assertEquals("بروزرسانی اجباری", dialog.text(R.id.tvUpdateTitle))
            // With Cancel gone and the dialog not cancelable, the link is the only way out, and
            // confirming it also finishes the splash.
            assertEquals(View.GONE, dialog.findViewById<View>(R.id.btnCancel).visibility)
            assertFalse(shadowOf(dialog).isCancelable)
            dialog.findViewById<View>(R.id.btnConfirm).performClick()
            // This is read at once, without waiting, because the click has already started the
            // view intent.
            val opened = shadowOf(splash).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals("https://d.example/app.apk", opened.dataString)
            assertTrue(splash.isFinishing)
        }
    }

    @Test
    fun optionalUpdateCancelGoesOnAndConfirmOpensTheLink() {
        DeviceHost.goOnline()
        val deprecated = update("""{"status":"Deprecated","nextVersion":{"downloadLink":"https://d.example/app.apk"}}""")
        var splash = launch(deprecated)
        assertEquals("بروزرسانی جدید", shownDialog().text(R.id.tvUpdateTitle))
        shownDialog().findViewById<View>(R.id.btnCancel).performClick()
        assertEquals(MainActivity::class.java.name, startedActivity(splash).component?.className)

        // With no downloadLink, confirming falls back to the store page whose address ends in the
        // package name.
        splash = launch(update("""{"status":"Deprecated"}"""))
        shownDialog().findViewById<View>(R.id.btnConfirm).performClick()
        assertEquals("https://cafebazaar.ir/app/ir.valnelor.basina", shadowOf(splash).nextStartedActivity.dataString)
    }

    @Test
    fun replyAfterTheUserLeftShowsNothing() {
        DeviceHost.goOnline()
        for (reply in listOf(update("""{"status":"Deprecated"}"""), MockResponse().setResponseCode(500))) {
            // launch() with nothing queued keeps the check's request held on the server while back
            // is pressed, so the reply comes only after the user has left.
            val splash = launch()
            splash.onBackPressedDispatcher.onBackPressed()
            server.enqueue(reply)
            // Waits until the held request is recorded, so the reply is known to be on its way.
            server.takeRequest()
            // Twenty rounds give about four seconds of looper time and one second of real time for
            // a late reply to come back and be ignored.
            repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(50) }
            assertNull(shadowOf(splash).nextStartedActivity)
            assertNull(ShadowDialog.getLatestDialog())
        }
    }

    @Test
    fun relaunchOverARunningTaskStepsAside() {
        val controller = Robolectric.buildActivity(SplashActivity::class.java, DeviceHost.launcherIntent)
        // The activity is marked as not the task root before setup(), as when the launcher starts
        // it over a task that is already running, so it finishes without showing any dialog.
        shadowOf(controller.get()).setIsTaskRoot(false)
        val splash = controller.setup().get()
        assertTrue(splash.isFinishing)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun sendTokenPostsTheBodyWithFixedHeaders() {
        server.enqueue(MockResponse())
        // execute() runs the call on the test thread, so no looper waiting is needed.
        RetrofitClient.apiService.sendToken(TokenRequest("token-1", "uuid-1", "1.0.4")).execute()
        val request = server.takeRequest()
        assertEquals("POST /api/twa HTTP/1.1", request.requestLine)
        assertEquals("twa", request.getHeader("X-Source"))
        assertEquals("basina", request.getHeader("X-Service-Name"))
        assertEquals("""{"firebaseToken":"token-1","uuid":"uuid-1","versionName":"1.0.4"}""", request.body.readUtf8())
    }
}
