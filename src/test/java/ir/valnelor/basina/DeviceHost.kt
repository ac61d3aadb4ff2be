/*
 * Puts the emulated device online and drives its main looper, where the app's callbacks land,
 * until a probe finds a result.
 */
package ir.valnelor.basina

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/** The device's part in a launch under Robolectric, for AppLauncher and the tests. */
object DeviceHost {
    /**
     * Builds a new intent on every read, so no caller sees another caller's changes.
     */
    val launcherIntent: Intent
        get() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    /** The active network reaches the internet, as the system has validated. */
    fun goOnline() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Attached to the active network, so connectivity queries see it as having internet and as
        // validated.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** Runs the main looper, while real replies arrive from the network, until probe sees a result. */
    fun <T : Any> awaitMainLooper(probe: () -> T?): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            // 200 ms of looper time runs posted work, such as replies handed to the main thread.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            probe()?.let { return it }
            // Gives network threads real time to progress between rounds; the deadline counts wall
            // time, not looper time.
            Thread.sleep(10)
        }
        throw AssertionError("nothing came within 10 s")
    }
}
