/*
 * Starts MainActivity under Robolectric and plays WebView's part by calling the client it
 * installed. The tests then check what the shadow recorded: loaded URL and headers, started
 * activities, toasts, view visibility and evaluated scripts. Each test builds its own activity, so
 * state such as the exit timer starts fresh.
 */
package ir.valnelor.basina

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ir.valnelor.basina.webview.PullToRefreshController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

/** Keeps every script the app evaluates, where ShadowWebView keeps only the last. */
@Implements(WebView::class)
class ScriptRecordingWebView : ShadowWebView() {
    /**
     * Kept in evaluation order, so tests can check which script ran when.
     */
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // Passing the call on keeps ShadowWebView's own record of the last script.
        super.evaluateJavascript(script, callback)
    }
}

/**
 * The shadow applies to every WebView built in these tests.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptRecordingWebView::class])
class MainActivityTest {
    /**
     * The query the tests expect MainActivity to append to app-host launch URLs.
     */
    private val tracking = "utm_source=android_app&utm_medium=webview&utm_campaign=user_retention&utm_content=1.0.4"

    /**
     * setup takes the activity through create, start and resume, so the first load has happened by
     * the time it returns.
     */
    private fun start(intent: Intent = Intent()): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private val MainActivity.webView: WebView get() = findViewById(R.id.webView)

    /**
     * A main-frame GET with a gesture, which is enough for the client's main-frame check to pass.
     */
    private fun mainFrame(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** The web view asks its client whether a main-frame link leaves the page; true: it does not load. */
    private fun MainActivity.follow(url: String): Boolean =
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, mainFrame(url))

    @Test
    fun defaultLaunchUrlCarriesTracking() {
        // With no intent data, the base address gets the tracking query directly, with no path
        // segment.
        assertEquals("https://webapp.example?$tracking", shadowOf(start().get().webView).lastLoadedUrl)
    }

    @Test
    fun appHostDeepLinkGetsFreshTrackingAndKeepsItsQuery() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://webapp.example/shop?a=1&utm_source=mail&a=2"))
        // utm_source=mail is dropped while both values of a stay in order, and fresh tracking goes
        // last.
        assertEquals("https://webapp.example/shop?a=1&a=2&$tracking", shadowOf(start(link).get().webView).lastLoadedUrl)

        val other = Intent().putExtra(MainActivity.EXTRA_URL, "https://webapp.example/testing")
        // EXTRA_URL is loaded exactly as given, with no tracking added.
        assertEquals("https://webapp.example/testing", shadowOf(start(other).get().webView).lastLoadedUrl)
    }

    @Test
    fun newDeepLinkWhileRunningReloadsBypassingCache() {
        val controller = start()
        // http stays http, and the no-cache header shows that the running activity reloaded rather
        // than loading normally.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://webapp.example/orders")))
        val webView = shadowOf(controller.get().webView)
        assertEquals("http://webapp.example/orders?$tracking", webView.lastLoadedUrl)
        assertEquals("no-cache", webView.lastAdditionalHttpHeaders["Cache-Control"])
    }

    @Test
    fun linksStayInsideOrLeaveByTheRules() {
        val activity = start().get()
        val app = shadowOf(activity.application)
        // Outside testing, all four stay in the web view: the app host, its subdomain, a payment
        // host and portal.example.
        for (inside in listOf(
            "https://webapp.example/a", "https://m.webapp.example/", "https://pay.zarinpal.com/x", "https://portal.example/",
        )) assertFalse(inside, activity.follow(inside))

        assertTrue(activity.follow("https://news.example/story"))
        // An outside web link leaves through a started activity that carries the same URL.
        assertEquals("https://news.example/story", app.nextStartedActivity.dataString)
        assertTrue(activity.follow("tel:+982100000000"))
        // tel: links are opened for dialing.
        assertEquals(Intent.ACTION_DIAL, app.nextStartedActivity.action)
        assertTrue(activity.follow("mailto:help@webapp.example"))
        assertEquals("mailto", app.nextStartedActivity.data?.scheme)
    }

    @Test
    fun testingBuildBlocksOutsideLinksWithAToast() {
        val intent = Intent().putExtra(MainActivity.EXTRA_IS_TESTING, true)
            .putExtra(MainActivity.EXTRA_URL, "https://webapp.example/beta")
        val activity = start(intent).get()
        // In testing the payment host still loads, while portal.example, which stays inside in the
        // test above, is blocked.
        assertFalse(activity.follow("https://pay.shaparak.ir/"))
        assertTrue(activity.follow("https://portal.example/"))
        // Runs work posted to the main looper before the latest toast is read.
        ShadowLooper.idleMainLooper()
        assertEquals("دسترسی به لینک های بیرون از اپلیکیشن ندارید", ShadowToast.getTextOfLatestToast())
        // Blocked links start nothing, unlike the browser handoff outside testing.
        assertNull(shadowOf(activity.application).nextStartedActivity)
    }

    @Test
    fun pageReadyOrFailureRevealsContentInjectsScriptsAndStopsRefreshing() {
        val activity = start().get()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loadingOverlay).visibility)
        // Set by hand to check that page ready ends any refresh.
        swipe.isRefreshing = true

        // Called as the web view would call it on finishing the first page.
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, "https://webapp.example/")
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loadingOverlay).visibility)
        assertEquals(View.VISIBLE, activity.webView.visibility)
        assertFalse(swipe.isRefreshing)
        val scripts = Shadow.extract<ScriptRecordingWebView>(activity.webView).scripts
        // The indexes depend on this order: scroll tracker, then route script, then the script
        // with __basinaWebOtpInstalled.
        assertEquals(3, scripts.size)
        assertTrue(scripts[0].contains(PullToRefreshController.INTERFACE_NAME))
        assertTrue(scripts[1].contains("__basinaSpaRouteInstalled"))
        assertTrue(scripts[2].contains("__basinaWebOtpInstalled"))

        val failed = start().get()
        // A failed main-frame load also removes the overlay, so the user is not left on the
        // spinner.
        shadowOf(failed.webView).webViewClient.onReceivedError(failed.webView, mainFrame("https://webapp.example/"),
            object : WebResourceError() {
                override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
                override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
            })
        assertEquals(View.GONE, failed.findViewById<View>(R.id.loadingOverlay).visibility)
    }

    /** Drags down across the layout; true when that starts a refresh. */
    private fun pullDown(swipe: SwipeRefreshLayout): Boolean {
        // All events share one down time, and the drag runs from y 10 to y 900 at x 100, a long
        // pull down.
        val at = SystemClock.uptimeMillis()
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 40f,
            MotionEvent.ACTION_MOVE to 900f, MotionEvent.ACTION_UP to 900f)) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(at, at, action, 100f, y, 0))
        }
        return swipe.isRefreshing
    }

    @Test
    fun pullAtThePageTopReloadsBypassingCache() {
        val activity = start().get()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        val webView = shadowOf(activity.webView)
        val tracker = webView.getJavascriptInterface(PullToRefreshController.INTERFACE_NAME) as PullToRefreshController
        // Reported as scrolled, so the layout sees a child that can scroll up and gives it the
        // drag.
        tracker.onScrollTopChanged(false)
        assertFalse(pullDown(swipe))
        // Reported at top, so the same drag starts a refresh.
        tracker.onScrollTopChanged(true)
        assertTrue(pullDown(swipe))

        // The layout calls its listener when the spinner's animation ends, which takes drawing
        // that this host doesn't do; the test calls it as that end would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals("no-cache", webView.lastAdditionalHttpHeaders["Cache-Control"])
        // Refreshing reloads the launch URL with no-cache headers.
        assertEquals("https://webapp.example?$tracking", webView.lastLoadedUrl)
    }

    @Test
    fun backGoesThroughHistoryThenNeedsTwoPressesToExit() {
        val activity = start().get()
        val webView = shadowOf(activity.webView)
        webView.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        // With history, back only goes back: one goBack call and no exit message.
        assertEquals(1, webView.goBackInvocations)

        webView.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        // With no history, the first press shows the exit message.
        assertEquals("برای خروج، دوباره دکمه بازگشت را بزنید.", ShadowToast.getTextOfLatestToast())
        // Three seconds of looper time, which under Robolectric also moves SystemClock, passes the
        // two-second window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        activity.onBackPressedDispatcher.onBackPressed()
        // Too late to count as the second press, so it shows the message again and restarts the
        // window.
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        // Pressed at once, within the window, so the activity finishes.
        assertTrue(activity.isFinishing)
    }
}
