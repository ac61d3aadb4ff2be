/*
 * Hosts one screen built around a WebView. onCreate builds the helpers, configures the WebView and
 * its clients, registers back handling, and then loads the URL resolved from the launching intent.
 * A later intent rebuilds the WebViewClient and reloads while bypassing the cache. Two
 * activity-result launchers, created as fields, send SMS-consent and file-chooser results back to
 * their helpers. The file-chooser path shares FileUploadState with the chrome client, which stores
 * the pending callback there.
 */
package ir.valnelor.basina

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import ir.valnelor.basina.databinding.ActivityMainBinding
import ir.valnelor.basina.launch.LaunchUrlResolver
import ir.valnelor.basina.otp.AndroidOtpBridge
import ir.valnelor.basina.otp.SmsOtpHelper
import ir.valnelor.basina.otp.WebOtpScriptInjector
import ir.valnelor.basina.permissions.MicrophonePermissionHelper
import ir.valnelor.basina.permissions.PermissionPrefsHelper
import ir.valnelor.basina.permissions.PermissionRequestCodes
import ir.valnelor.basina.permissions.StoragePermissionHelper
import ir.valnelor.basina.ui.BackPressHandler
import ir.valnelor.basina.ui.LoadingOverlayController
import ir.valnelor.basina.ui.SystemBarsHelper
import ir.valnelor.basina.web.ExternalUrlLauncher
import ir.valnelor.basina.web.SpaRouteChangeInjector
import ir.valnelor.basina.web.WebViewRefreshHelper
import ir.valnelor.basina.webview.BasinaWebChromeClient
import ir.valnelor.basina.webview.BasinaWebViewClient
import ir.valnelor.basina.webview.FileUploadState
import ir.valnelor.basina.webview.PullToRefreshController
import ir.valnelor.basina.webview.WebViewConfigurator

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    private lateinit var launchUrlResolver: LaunchUrlResolver
    private lateinit var externalUrlLauncher: ExternalUrlLauncher
    private lateinit var loadingOverlayController: LoadingOverlayController
    private lateinit var pullToRefreshController: PullToRefreshController
    private lateinit var storagePermissionHelper: StoragePermissionHelper
    private lateinit var microphonePermissionHelper: MicrophonePermissionHelper
    private lateinit var smsOtpHelper: SmsOtpHelper
    private lateinit var androidOtpBridge: AndroidOtpBridge
    private lateinit var webChromeClient: BasinaWebChromeClient
    private val fileUploadState = FileUploadState()

    /**
     * Created in a field initializer so it is registered before the activity starts, as the result
     * API requires. The lambda reads smsOtpHelper only when a result arrives, and initDependencies
     * has set it by then.
     */
    private val smsConsentLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        smsOtpHelper.handleActivityResult(result.resultCode, result.data)
    }

    /**
     * Receives results from the chooser that the chrome client starts after it stores its callback
     * in fileUploadState.
     */
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val callback = fileUploadState.callback ?: return@registerForActivityResult
        // Cleared before delivery, so each callback is answered at most once and the next chooser
        // request starts empty.
        fileUploadState.callback = null

        val data: Intent? = result.data
        // A cancelled or empty result gives null, which the WebView file callback takes as a
        // cancelled pick.
        val uris = if (result.resultCode == Activity.RESULT_OK && data != null) {
            val clipData = data.clipData
            when {
                // A multi-select result is checked first: three picked files give an array of
                // three URIs. A single pick falls through to data.data.
                clipData != null -> Array(clipData.itemCount) { clipData.getItemAt(it).uri }
                data.data != null -> arrayOf(data.data!!)
                else -> null
            }
        } else null

        callback.onReceiveValue(uris)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        SystemBarsHelper.configureWindow(window)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Applied after setContentView so the inflated root gets padding for the system bars.
        SystemBarsHelper.applySystemBarsPadding(binding.root)

        // Order matters: setupWebView uses androidOtpBridge and webChromeClient from
        // initDependencies, and the page-ready callback needs pullToRefreshController from
        // setupWebView.
        initDependencies()
        setupWebView()
        registerBackPressHandler()

        binding.webView.loadUrl(launchUrlResolver.resolve(intent))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Skips all WebView work if the layout has not been inflated yet.
        if (::binding.isInitialized) {
            // The client is rebuilt because its testing flag and base host come from the new
            // intent.
            updateWebViewClientForIntent(intent)
            WebViewRefreshHelper.reloadBypassingCache(
                binding.webView,
                launchUrlResolver.resolve(intent),
            )
        }
    }

    override fun onResume() {
        super.onResume()
        if (::binding.isInitialized) binding.webView.onResume()
    }

    override fun onPause() {
        // The WebView is paused before super, the reverse of onResume's order.
        if (::binding.isInitialized) binding.webView.onPause()
        super.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Request codes other than these two are ignored.
        when (requestCode) {
            PermissionRequestCodes.MEDIA -> storagePermissionHelper.onPermissionResult()
            PermissionRequestCodes.RECORD_AUDIO -> {
                // Only the first entry is checked. An empty array, as from an interrupted request,
                // counts as denied.
                val granted = grantResults.isNotEmpty() &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED
                microphonePermissionHelper.onPermissionResult(granted)
            }
        }
    }

    private fun initDependencies() {
        val permissionPrefsHelper = PermissionPrefsHelper(this)
        launchUrlResolver = LaunchUrlResolver(this)
        externalUrlLauncher = ExternalUrlLauncher(this)
        loadingOverlayController = LoadingOverlayController(binding)
        storagePermissionHelper = StoragePermissionHelper(this, permissionPrefsHelper)
        microphonePermissionHelper = MicrophonePermissionHelper(this, permissionPrefsHelper)

        smsOtpHelper = SmsOtpHelper(this).apply {
            attachLauncher(smsConsentLauncher)
        }
        // The provider lambda reads binding.webView only when the bridge needs it.
        androidOtpBridge = AndroidOtpBridge({ binding.webView }, smsOtpHelper)

        webChromeClient = BasinaWebChromeClient(
            storagePermissionHelper = storagePermissionHelper,
            microphonePermissionHelper = microphonePermissionHelper,
            fileChooserLauncher = fileChooserLauncher,
            fileUploadState = fileUploadState,
        )
    }

    private fun setupWebView() {
        window.setBackgroundDrawableResource(android.R.color.white)
        loadingOverlayController.startLoaderAnimation()

        // Returns the pull-to-refresh controller. The trailing lambda is the refresh action, which
        // reloads the current page without the cache.
        pullToRefreshController = WebViewConfigurator.configure(
            binding.webView,
            binding.swipeRefresh,
        ) {
            WebViewRefreshHelper.reloadBypassingCache(binding.webView)
        }

        // Exposed to page scripts under this name. It is added before the first loadUrl in
        // onCreate, so the first page can see it.
        binding.webView.addJavascriptInterface(androidOtpBridge, "AndroidOtpBridge")
        updateWebViewClientForIntent(intent)
        binding.webView.webChromeClient = webChromeClient
    }

    private fun updateWebViewClientForIntent(intent: Intent?) {
        // A missing intent or a missing extra both give false.
        val isTesting = intent?.getBooleanExtra(EXTRA_IS_TESTING, false) ?: false
        val resolvedUrl = launchUrlResolver.resolve(intent)
        // If the resolved URL has no host, or parsing throws, the fixed fallback host is used.
        val baseHost = runCatching { Uri.parse(resolvedUrl).host }.getOrNull() ?: "app.webshell.example"

        binding.webView.webViewClient = BasinaWebViewClient(
            externalUrlLauncher = externalUrlLauncher,
            isTesting = isTesting,
            baseHost = baseHost,
            onPageReady = { onWebPageReady(binding.webView) },
            onError = { onWebPageReady(binding.webView) },
            onExternalLinkBlocked = {
                runOnUiThread {
                    Toast.makeText(
                        this,
                        "دسترسی به لینک های بیرون از اپلیکیشن ندارید",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            },
        )
    }

    private fun onWebPageReady(webView: WebView) {
        // Runs on every ready or error callback, so the scroll tracker and scripts are injected
        // again for each loaded page.
        pullToRefreshController.injectScrollTracker()
        SpaRouteChangeInjector.inject(webView)
        WebOtpScriptInjector.inject(webView)
        loadingOverlayController.revealWebContent(webView)
        // Ends any spinner started by pull-to-refresh.
        binding.swipeRefresh.isRefreshing = false
    }

    private fun registerBackPressHandler() {
        BackPressHandler(
            activity = this,
            webViewProvider = { binding.webView },
            backExitMessage = "برای خروج، دوباره دکمه بازگشت را بزنید.",
        ).register(this)
    }

    override fun onDestroy() {
        // Guarded because onDestroy can run before initDependencies has set the helper.
        if (::smsOtpHelper.isInitialized) smsOtpHelper.unregisterReceiver()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_URL = "extra_url"
        /**
         * Read in updateWebViewClientForIntent. When the extra is absent, testing is off.
         */
        const val EXTRA_IS_TESTING = "extra_is_testing"
    }
}
