/*
 * Reloads a page through WebView.loadUrl with headers that ask caches to revalidate.
 */
package ir.valnelor.basina.web

import android.webkit.WebView

object WebViewRefreshHelper {
    private val NO_CACHE_HEADERS = mapOf("Cache-Control" to "no-cache", "Pragma" to "no-cache")

    /**
     * Loads url, or the current page when none is given, asking every cache on the way for a
     * fresh copy. Without either there is nothing to reload.
     */
    fun reloadBypassingCache(webView: WebView, url: String? = null) {
        val target = url ?: webView.url ?: return
        webView.loadUrl(target, NO_CACHE_HEADERS)
    }
}
