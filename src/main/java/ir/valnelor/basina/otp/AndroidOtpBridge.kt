/*
 * Exposes OTP methods to page JavaScript and forwards them to SmsOtpHelper through WebView.post,
 * because JavascriptInterface methods are called on a background thread. Results go back by
 * evaluating window.__basinaReceiveOtp or window.__basinaCancelOtp with the caller's callbackId,
 * so the page can match each reply to its request. Each call is guarded, so nothing runs if the
 * page has not defined the handler.
 */
package ir.valnelor.basina.otp

import android.webkit.JavascriptInterface
import android.webkit.WebView

class AndroidOtpBridge(
    private val webViewProvider: () -> WebView,
    private val smsOtpHelper: SmsOtpHelper
) {

    @JavascriptInterface
    fun isSupported(): Boolean {
        return true
    }

    @JavascriptInterface
    fun requestOtp(callbackId: String?) {
        val webView = webViewProvider()
        webView.post {
            smsOtpHelper.startListening(
                null,
                callbackId,
                { id, code ->
                    deliverOtpToWeb(id, code)
                },
                { id: String?, reason: String ->
                    deliverFailureToWeb(id, reason)
                }
            )
        }
    }

    @JavascriptInterface
    fun cancelOtp(callbackId: String?) {
        val webView = webViewProvider()
        webView.post {
            smsOtpHelper.cancelListening(callbackId)
        }
    }

    fun deliverOtpToWeb(callbackId: String?, code: String) {
        val webView = webViewProvider()
        webView.post {
            // A null callbackId is passed as the JavaScript literal null, not as a quoted string.
            val escapedCallbackId = callbackId?.let { "'${escapeJs(it)}'" } ?: "null"
            webView.evaluateJavascript(
                "if (window.__basinaReceiveOtp) { window.__basinaReceiveOtp($escapedCallbackId, '${escapeJs(code)}'); }",
                null
            )
        }
    }

    private fun deliverFailureToWeb(callbackId: String?, reason: String) {
        val webView = webViewProvider()
        webView.post {
            val escapedCallbackId = callbackId?.let { "'${escapeJs(it)}'" } ?: "null"
            webView.evaluateJavascript(
                "if (window.__basinaCancelOtp) { window.__basinaCancelOtp($escapedCallbackId, '${escapeJs(reason)}'); }",
                null
            )
        }
    }

    /**
     * The backslash is escaped first so that the backslashes added for quotes and newlines are not
     * doubled; for example it's becomes it\'s inside the single-quoted JavaScript string.
     */
    private fun escapeJs(value: String): String =
        value
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
}
