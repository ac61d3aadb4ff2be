/*
 * Hands non-web URLs to other apps through intents. tryLaunch returns false for web and script
 * schemes and for URLs without a scheme, so the caller keeps handling those. It reports true only
 * when startActivity does not throw.
 */
package ir.valnelor.basina.web

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.util.Locale

class ExternalUrlLauncher(private val context: Context) {
    fun tryLaunch(url: String): Boolean {
        val uri = try {
            Uri.parse(url)
        } catch (exception: Exception) {
            return false
        }

        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return false
        
        // These schemes are never handed to an external app
        if (scheme == "http" || scheme == "https" || scheme == "about" || scheme == "javascript") {
            return false
        }

        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
        // Every other scheme, such as mailto: or intent links, uses ACTION_VIEW.
        val intent = if (scheme == "tel") {
            Intent(Intent.ACTION_DIAL, uri)
        } else {
            Intent(Intent.ACTION_VIEW, uri)
        }

        return try {
            context.startActivity(intent)
            true
        } catch (exception: Exception) {
            false
        }
    }

    fun openInBrowser(url: String): Boolean {
        return try {
            // No scheme filter applies here, so any URL, including http(s), goes to whichever app
            // handles ACTION_VIEW.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            context.startActivity(intent)
            true
        } catch (exception: Exception) {
            false
        }
    }
}
