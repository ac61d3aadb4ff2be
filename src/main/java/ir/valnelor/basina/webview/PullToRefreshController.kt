/*
 * Keeps pageAtTop current from the page's script and lets SwipeRefreshLayout consult it.
 * injectScrollTracker must run again on every new document.
 */
package ir.valnelor.basina.webview

import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Lets swipe-to-refresh start only while the page is scrolled to its top, so pulling down inside
 * a scrolled page scrolls it instead of reloading. The page reports its scroll state through
 * this object, added to the web view as the JavaScript interface INTERFACE_NAME.
 */
class PullToRefreshController(
    private val webView: WebView,
    swipeRefresh: SwipeRefreshLayout,
) {
    /**
     * Written on the JavaScript bridge thread and read on the main thread by the layout; it starts
     * true, so a pull works before any report arrives.
     */
    @Volatile
    private var pageAtTop = true

    init {
        // The layout asks whether the child can scroll up; true blocks the refresh, so a scrolled
        // page gets the drag instead.
        swipeRefresh.setOnChildScrollUpCallback { _, _ -> !pageAtTop }
    }

    /**
     * Called from the page's script, off the main thread.
     */
    @JavascriptInterface
    fun onScrollTopChanged(atTop: Boolean) {
        pageAtTop = atTop
    }

    /**
     * Globals set by the script live only in the current document, so this runs after each page
     * ready; on a document that has it already, it only reports again.
     */
    fun injectScrollTracker() {
        webView.evaluateJavascript(SCROLL_TRACKER_SCRIPT, null)
    }

    companion object {
        const val INTERFACE_NAME = "BasinaScrollTracker"

        /**
         * A capture-phase listener also sees scrolls of inner elements, which do not bubble.
         * Example: scrollTop 0 reports at top, and 150 does not. Kotlin fills in $INTERFACE_NAME
         * before the script runs.
         */
        private val SCROLL_TRACKER_SCRIPT = """
            (function() {
                if (!window.__basinaReportScrollTop) {
                    window.__basinaReportScrollTop = function(event) {
                        var target = event && event.target && event.target.nodeType === 1
                            ? event.target
                            : (document.scrollingElement || document.documentElement);
                        window.$INTERFACE_NAME.onScrollTopChanged((target.scrollTop || 0) <= 0);
                    };
                    document.addEventListener('scroll', window.__basinaReportScrollTop, true);
                }
                window.__basinaReportScrollTop();
            })();
        """.trimIndent()
    }
}
