/*
 * Installs one back callback tied to the owner's lifecycle. Each press first asks the current web
 * view for history, and only when none is left does it use the two-press exit, timed with
 * lastExitPressAt.
 */
package ir.valnelor.basina.ui

import android.os.SystemClock
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.LifecycleOwner

/**
 * Back goes back in the web view's history while it can. Otherwise the first press shows
 * backExitMessage, and a second press within EXIT_WINDOW_MS finishes the activity.
 */
class BackPressHandler(
    private val activity: ComponentActivity,
    private val webViewProvider: () -> WebView,
    private val backExitMessage: String,
) {
    /**
     * Elapsed-realtime of the last press that showed the message; it is null until the first such
     * press, so one press alone never exits.
     */
    private var lastExitPressAt: Long? = null

    fun register(owner: LifecycleOwner) {
        activity.onBackPressedDispatcher.addCallback(owner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val webView = webViewProvider()
                if (webView.canGoBack()) {
                    webView.goBack()
                    return
                }
                val now = SystemClock.elapsedRealtime()
                val previous = lastExitPressAt
                // Example: the message shows at 10,000 ms, and a press at 11,500 is 1,500 apart
                // and exits; a press at 12,500 is 2,500 apart, so the message shows again and the
                // timer restarts.
                if (previous != null && now - previous < EXIT_WINDOW_MS) {
                    activity.finish()
                } else {
                    lastExitPressAt = now
                    Toast.makeText(activity, backExitMessage, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    private companion object {
        const val EXIT_WINDOW_MS = 2000L
    }
}
