/*
 * Runs once per web view, before its first load. It applies the settings, hooks up the refresh
 * listener, and creates and registers the PullToRefreshController that the caller keeps for
 * injecting the tracker.
 */
package ir.valnelor.basina.webview

import android.annotation.SuppressLint
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

object WebViewConfigurator {

    /**
     * Sets what the web app needs: JavaScript, DOM storage, content access for uploaded files
     * and media without a gesture for microphone pages. Swipe-to-refresh calls onRefresh, and
     * the returned controller's interface is added here, before the first load.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun configure(
        webView: WebView,
        swipeRefresh: SwipeRefreshLayout,
        onRefresh: () -> Unit,
    ): PullToRefreshController {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowContentAccess = true
            mediaPlaybackRequiresUserGesture = false
        }
        swipeRefresh.setOnRefreshListener { onRefresh() }
        val controller = PullToRefreshController(webView, swipeRefresh)
        // An added interface appears in the page only from the next load on, which is why this
        // must happen before the first one.
        webView.addJavascriptInterface(controller, PullToRefreshController.INTERFACE_NAME)
        return controller
    }
}
