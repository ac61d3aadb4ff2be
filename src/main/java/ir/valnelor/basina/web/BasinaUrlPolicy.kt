/*
 * Classifies URLs by lowercased host as payment gateway, internal portal, or an allowed test host.
 * Every check returns false when the URL has no host or parsing throws. The internal and test
 * checks also require an http or https scheme.
 */
package ir.valnelor.basina.web

import android.net.Uri
import java.util.Locale

object BasinaUrlPolicy {
    fun isPaymentGatewayUrl(url: String): Boolean {
        return try {
            val uri = Uri.parse(url)
            val host = uri.host?.lowercase(Locale.ROOT) ?: return false
            // The leading dot lets pay.zarinpal.com match while keeping notzarinpal.com out. This
            // check ignores the scheme.
            host == "zarinpal.com" ||
                    host.endsWith(".zarinpal.com") ||
                    host == "shaparak.ir" ||
                    host.endsWith(".shaparak.ir")
        } catch (exception: Exception) {
            false
        }
    }

    fun isInternalBasinaUrl(url: String): Boolean {
        return try {
            val uri = Uri.parse(url)
            val scheme = uri.scheme?.lowercase(Locale.ROOT)
            val host = uri.host?.lowercase(Locale.ROOT) ?: return false
            
            if (scheme != "http" && scheme != "https") return false
            
            // Payment gateways count as internal here, but only after the http(s) check above
            // passes.
            host == "portal.example" || host.endsWith(".portal.example") || isPaymentGatewayUrl(url)
        } catch (exception: Exception) {
            false
        }
    }

    /**
     * Allows http(s) URLs on the given host and its subdomains.
     */
    fun isAllowedTestUrl(url: String, allowedHost: String = "beta.portal.example"): Boolean {
        // Payment gateways are always allowed
        if (isPaymentGatewayUrl(url)) return true

        // The gateway check above runs before any scheme check, so a gateway host passes even with
        // a non-http scheme.
        return try {
            val uri = Uri.parse(url)
            val scheme = uri.scheme?.lowercase(Locale.ROOT)
            val host = uri.host?.lowercase(Locale.ROOT) ?: return false

            if (scheme != "http" && scheme != "https") return false

            val cleanHost = allowedHost
                .lowercase(Locale.ROOT)
                .trim()
                .removePrefix("https://")
                .removePrefix("http://")
                .trimEnd('/')

            host == cleanHost || host.endsWith(".$cleanHost")
        } catch (exception: Exception) {
            false
        }
    }
}
