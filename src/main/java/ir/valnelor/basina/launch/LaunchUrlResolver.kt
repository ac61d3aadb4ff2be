/*
 * Picks the URL a launch should open. A deep link to the app's web host is rebuilt with fixed
 * tracking parameters. Otherwise a URL on the same host, passed in EXTRA_URL, is returned
 * unchanged. Failing both, a default home URL is returned, tagged with the same parameters. The
 * app version from the package manager supplies utm_content in both built cases.
 */
package ir.valnelor.basina.launch

import android.content.Context
import android.content.Intent
import android.net.Uri

class LaunchUrlResolver(private val context: Context) {

    /**
     * A deep link to another host is ignored rather than returned, so the check moves on to
     * EXTRA_URL; a null intent falls straight to the default URL.
     */
    fun resolve(intent: Intent?): String {
        val deepLinkUri = intent?.data
        if (deepLinkUri != null) {
            if (isAppUri(deepLinkUri)) {
                return buildTrackedDeepLinkUrl(deepLinkUri)
            }
        }

        val explicitUrl = intent?.getStringExtra(EXTRA_URL)
        if (!explicitUrl.isNullOrBlank() && isAppUri(Uri.parse(explicitUrl))) {
            return explicitUrl
        }

        return getLaunchUrl()
    }

    private fun isAppUri(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase()
        val host = uri.host?.lowercase()
        // Accepts only http or https to exactly webapp.example, compared case-insensitively, so
        // subdomains are rejected.
        return (scheme == "http" || scheme == "https") && host == "webapp.example"
    }

    private fun buildTrackedDeepLinkUrl(deepLinkUri: Uri): String {
        val normalizedUri = deepLinkUri.normalizeScheme()
        // Clearing and re-adding keeps repeated parameters and drops stale tracking ones; for
        // example ?a=1&a=2&utm_source=x becomes ?a=1&a=2 followed by the four fixed utm values.
        val builder = normalizedUri.buildUpon().clearQuery()

        // Keep all original parameters except the tracking ones, which are replaced below
        normalizedUri.queryParameterNames.forEach { key ->
            if (key !in TRACKED_QUERY_KEYS) {
                normalizedUri.getQueryParameters(key).forEach { value ->
                    builder.appendQueryParameter(key, value)
                }
            }
        }

        builder.appendQueryParameter("utm_source", "android_app")
        builder.appendQueryParameter("utm_medium", "webview")
        builder.appendQueryParameter("utm_campaign", "user_retention")
        builder.appendQueryParameter("utm_content", getAppVersion())
        return builder.build().toString()
    }

    private fun getAppVersion(): String {
        return try {
            // Uses the fixed fallback when versionName is null or the lookup throws.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0.4"
        } catch (e: Exception) {
            "1.0.4"
        }
    }

    private fun getLaunchUrl(): String {
        val version = getAppVersion()
        return "https://webapp.example?utm_source=android_app&utm_medium=webview&utm_campaign=user_retention&utm_content=$version"
    }

    companion object {
        const val EXTRA_URL = "extra_url"
        private val TRACKED_QUERY_KEYS = setOf(
            "utm_source",
            "utm_medium",
            "utm_campaign",
            "utm_content"
        )
    }
}
