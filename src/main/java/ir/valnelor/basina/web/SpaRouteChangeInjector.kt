/*
 * Holds one script that wraps history.pushState and history.replaceState and listens for popstate.
 * Each of these calls __basinaReportScrollTop, which PullToRefreshController's script defines.
 */
package ir.valnelor.basina.web

import android.webkit.WebView

/**
 * A single-page app changes its route without loading a page, so what runs on page ready does
 * not run again. This script notices pushState, replaceState and popstate and has the scroll
 * tracker report the top state afresh once the new route has rendered.
 */
object SpaRouteChangeInjector {

    /**
     * The wrappers call the original with the same this and arguments and return its result, so
     * the page sees no change. setTimeout 0 lets the route render before scrollTop is read, and
     * the call is skipped when the tracker is absent.
     */
    private val SPA_ROUTE_SCRIPT = """
        (function() {
            if (window.__basinaSpaRouteInstalled) return;
            window.__basinaSpaRouteInstalled = true;

            var onRouteChange = function() {
                setTimeout(function() {
                    if (window.__basinaReportScrollTop) window.__basinaReportScrollTop();
                }, 0);
            };

            ['pushState', 'replaceState'].forEach(function(name) {
                var original = history[name];
                history[name] = function() {
                    var result = original.apply(this, arguments);
                    onRouteChange();
                    return result;
                };
            });
            window.addEventListener('popstate', onRouteChange);
        })();
    """.trimIndent()

    /**
     * Runs after each page load; the flag keeps a second run on the same document from wrapping
     * history twice.
     */
    fun inject(webView: WebView) {
        webView.evaluateJavascript(SPA_ROUTE_SCRIPT, null)
    }
}
