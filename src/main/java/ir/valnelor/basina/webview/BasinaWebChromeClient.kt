/*
 * Connects page requests to the app. File choosers go through StoragePermissionHelper and
 * fileChooserLauncher, and the page's callback is kept in the shared FileUploadState for the
 * chooser result to answer. Microphone requests go through MicrophonePermissionHelper and are
 * answered once the user or the stored state decides.
 */
package ir.valnelor.basina.webview

import android.content.Intent
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.result.ActivityResultLauncher
import ir.valnelor.basina.permissions.MicrophonePermissionHelper
import ir.valnelor.basina.permissions.StoragePermissionHelper

class BasinaWebChromeClient(
    private val storagePermissionHelper: StoragePermissionHelper,
    private val microphonePermissionHelper: MicrophonePermissionHelper,
    private val fileChooserLauncher: ActivityResultLauncher<Intent>,
    private val fileUploadState: FileUploadState,
) : WebChromeClient() {

    /**
     * An older pending callback is answered with null first, since WebView waits for it. The
     * chooser opens once read access is settled, and allows several files when the page does.
     */
    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams,
    ): Boolean {
        fileUploadState.callback?.onReceiveValue(null)
        fileUploadState.callback = filePathCallback

        val intent = fileChooserParams.createIntent()
        if (fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        // The launch may run now or after the permission dialog; either way the chooser opens,
        // since the helper ignores the grant.
        storagePermissionHelper.ensureReadPermission { fileChooserLauncher.launch(intent) }
        // true promises WebView that filePathCallback will be called, which the chooser result
        // does.
        return true
    }

    /**
     * Only audio capture is granted, once the app holds RECORD_AUDIO; every other resource is
     * denied.
     */
    override fun onPermissionRequest(request: PermissionRequest) {
        // A request for audio and video together goes on, and only audio is granted.
        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE !in request.resources) {
            request.deny()
            return
        }
        // The answer can come after the system dialog, so request is held until then.
        microphonePermissionHelper.requestPermission { granted ->
            if (granted) {
                request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
            } else {
                request.deny()
            }
        }
    }
}
