/*
 * Checks the page features MainActivity wires into its web view: file choosing, microphone
 * permission, and SMS codes through the AndroidOtpBridge interface. The tests call the chrome
 * client and the bridge directly. They then answer the system side through the shadow activity:
 * permission results, chooser results and, in one test, the shadows given by @Config.
 */
package ir.valnelor.basina

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import ir.valnelor.basina.otp.AndroidOtpBridge
import ir.valnelor.basina.stubs.PlayServicesStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PageFeaturesTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own started activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<WebView>(R.id.webView)
    private val chrome = shadowOf(webView).webChromeClient
    /**
     * Looked up under the name that MainActivity registers it with.
     */
    private val bridge = shadowOf(webView).getJavascriptInterface("AndroidOtpBridge") as AndroidOtpBridge

    private fun params(multiple: Boolean) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        // A fixed intent, so the test does not depend on how the platform builds one.
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }

    /**
     * Checks that the last permission request used code, then delivers result to the activity as
     * the system would.
     */
    private fun answerPermission(code: Int, result: Int) {
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(code, asked.requestCode)
        activity.onRequestPermissionsResult(code, asked.requestedPermissions, intArrayOf(result))
    }

    @Test
    fun fileChooserHandsThePickedFilesOrNothingToThePage() {
        val answers = mutableListOf<List<Uri>?>()
        // Opens a chooser, reads the intent it launched, and feeds back the result that answer
        // picks.
        fun choose(multiple: Boolean, answer: (Intent) -> Pair<Int, Intent?>) {
            chrome.onShowFileChooser(webView, { answers += it?.toList() }, params(multiple))
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            val (code, data) = answer(chooser)
            shadowOf(activity).receiveResult(chooser, code, data)
        }
        val one = Uri.parse("content://media/1")
        val two = Uri.parse("content://media/2")

        chrome.onShowFileChooser(webView, { answers += it?.toList() }, params(false))
        // For the first chooser, the media permission is asked with code 102 and denied, yet the
        // chooser still opens.
        answerPermission(102, PackageManager.PERMISSION_DENIED)
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(one))

        // From here on the chooser opens without a new permission request, as the test reads its
        // launch straight away.
        choose(true) {
            assertTrue(it.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
            // Several picks come back as clip data, one item per file.
            Activity.RESULT_OK to Intent().apply { clipData = ClipData.newRawUri(null, one).apply { addItem(ClipData.Item(two)) } }
        }
        // Cancelling gives the page null.
        choose(false) { Activity.RESULT_CANCELED to null }
        // A chooser the page leaves open is answered with null when the next one opens.
        chrome.onShowFileChooser(webView, { answers += it?.toList() }, params(false))
        // Consumes the launch of the chooser that is left open.
        shadowOf(activity).nextStartedActivityForResult
        choose(false) { Activity.RESULT_OK to Intent().setData(two) }
        // One entry per chooser, in order; the abandoned chooser's null comes before the last
        // pick.
        assertEquals(listOf(listOf(one), listOf(one, two), null, null, listOf(two)), answers)
    }

    @Test
    fun microphoneRequestIsAnsweredByTheUsersChoice() {
        val answers = mutableListOf<String>()
        fun request(vararg resources: String) = chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://webapp.example/")
            override fun getResources() = arrayOf(*resources)
            override fun grant(granted: Array<String>) { answers += granted.joinToString() }
            override fun deny() { answers += "denied" }
        })

        // A request for video alone is denied without asking.
        request(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        request(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The permission was never asked before, so a dialog with code 103 is shown and granted,
        // and only audio is granted to the page.
        answerPermission(103, PackageManager.PERMISSION_GRANTED)
        shadowOf(activity.application).denyPermissions(Manifest.permission.RECORD_AUDIO)
        // Now the permission is revoked and was asked before with no rationale, so the answer is
        // an immediate denial.
        request(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        assertEquals(listOf("denied", PermissionRequest.RESOURCE_AUDIO_CAPTURE, "denied"), answers)
    }

    /**
     * Requests a code and idles after each step so that posted work runs: the SMS arrives, consent
     * is answered, and the last evaluated script is returned.
     */
    private fun requestSmsCode(callbackId: String, allowed: Boolean): String {
        bridge.requestOtp(callbackId)
        ShadowLooper.idleMainLooper()
        PlayServicesStandIn.deliverSms(activity, "Your code is #48213")
        ShadowLooper.idleMainLooper()
        PlayServicesStandIn.answerConsent(activity, allowed)
        ShadowLooper.idleMainLooper()
        return shadowOf(webView).lastEvaluatedJavascript
    }

    @Test
    @Config(shadows = [PlayServicesStandIn::class], instrumentedPackages = ["com.google.android.gms.auth.api.phone"])
    fun smsCodeReachesThePageOrItsDeclineCancels() {
        val received = requestSmsCode("otp_1", allowed = true)
        // The digits 48213 are taken from the SMS and handed to the page under otp_1.
        assertTrue(received, received.contains("window.__basinaReceiveOtp('otp_1', '48213')"))
        val declined = requestSmsCode("otp_2", allowed = false)
        // A declined consent cancels otp_2 instead.
        assertTrue(declined, declined.contains("window.__basinaCancelOtp('otp_2', 'User declined SMS permission')"))
    }

    @Test
    fun failedConsentStartCancelsOnThePage() {
        bridge.requestOtp("otp_3")
        // With no @Config shadows here, consent fails to start, and the wait polls until a script
        // for otp_3 appears.
        val cancelled = DeviceHost.awaitMainLooper { shadowOf(webView).lastEvaluatedJavascript?.takeIf { "otp_3" in it } }
        assertTrue(cancelled, cancelled.contains("window.__basinaCancelOtp('otp_3', 'Failed to start SMS consent"))
    }
}
