/*
 * Decides for each main-frame navigation whether WebView loads it (false) or the app takes it
 * (true). It also forwards page-finished events and main-frame errors to the activity's callbacks.
 */
package ir.valnelor.basina.webview

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import ir.valnelor.basina.web.BasinaUrlPolicy
import ir.valnelor.basina.web.ExternalUrlLauncher
import java.util.Locale

/**
 * Link rules for main-frame navigations: non-web schemes go to their app; baseHost, its
 * subdomains and payment gateways stay inside, as do internal URLs outside testing; any other web
 * link opens in the browser, or in testing is blocked.
 */
class BasinaWebViewClient(
    private val externalUrlLauncher: ExternalUrlLauncher,
    private val isTesting: Boolean,
    private val baseHost: String,
    private val onPageReady: () -> Unit,
    private val onError: () -> Unit,
    private val onExternalLinkBlocked: () -> Unit,
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Frames inside the page always load in place.
        if (!request.isForMainFrame) return false
        val url = request.url.toString()
        // Lowercased with Locale.ROOT so that HTTPS matches whatever the device locale; a URL
        // without a scheme gives null and goes to the launcher.
        val scheme = request.url.scheme?.lowercase(Locale.ROOT)

        // A scheme that no app takes is left to the web view.
        if (scheme != "http" && scheme != "https") return externalUrlLauncher.tryLaunch(url)

        // Checked before the mode, so these hosts stay inside in testing too.
        if (BasinaUrlPolicy.isAllowedTestUrl(url, baseHost)) return false
        if (!isTesting && BasinaUrlPolicy.isInternalBasinaUrl(url)) return false

        if (isTesting) {
            onExternalLinkBlocked()
        } else {
            externalUrlLauncher.openInBrowser(url)
        }
        // true keeps WebView from loading the link in either case.
        return true
    }

    override fun onPageFinished(view: WebView, url: String?) {
        // Fires for every finished page, not only the first, so the ready work must tolerate
        // repeats.
        onPageReady()
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Failures of images, scripts and other subresources are ignored.
        if (request.isForMainFrame) onError()
    }
}
