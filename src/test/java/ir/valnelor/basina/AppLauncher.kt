/*
 * Runs one launch and stops at the first outcome the probe sees. That outcome is either an update
 * dialog that is still showing, or the activity the splash started, which is then built as
 * MainActivity to report the URL it loads.
 */
package ir.valnelor.basina

import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The app's start on this host: SplashActivity from its MAIN/LAUNCHER intent under Robolectric,
 * as Android's launcher starts it, on a device that is online; then it prints what the user
 * sees next. start.sh runs it against the update server's stand-in; mvn test leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun launch() {
        DeviceHost.goOnline()
        // setup runs the whole start of the lifecycle before polling begins.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, DeviceHost.launcherIntent).setup().get()
        println(DeviceHost.awaitMainLooper { shownDialog() ?: openedMain(splash) })
    }

    /**
     * Only the latest dialog counts, and only while it is showing, so a dismissed one does not end
     * the wait.
     */
    private fun shownDialog(): String? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
        "Dialog: ${it.findViewById<TextView>(R.id.tvUpdateTitle).text}\n${it.findViewById<TextView>(R.id.tvUpdateMessage).text}"
    }

    /**
     * nextStartedActivity is null until the splash starts something, so until then the wait goes
     * on.
     */
    private fun openedMain(splash: SplashActivity): String? = shadowOf(splash).nextStartedActivity?.let { intent ->
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val mode = if (intent.getBooleanExtra(MainActivity.EXTRA_IS_TESTING, false)) " in testing mode" else ""
        "MainActivity$mode loads ${shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl}"
    }
}
