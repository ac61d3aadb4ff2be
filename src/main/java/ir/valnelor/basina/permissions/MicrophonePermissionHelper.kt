/*
 * The activity must pass the result for the RECORD_AUDIO request code to onPermissionResult, which
 * completes the callback that requestPermission stored.
 */
package ir.valnelor.basina.permissions

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Asks for RECORD_AUDIO when it is missing and may still be asked; answers at once when it is
 * granted or denied for good.
 */
class MicrophonePermissionHelper(
    private val activity: Activity,
    private val prefs: PermissionPrefsHelper,
) {
    /**
     * Holds the callback of the request in flight, and a newer request replaces it.
     */
    private var pendingResult: ((Boolean) -> Unit)? = null

    fun requestPermission(onResult: (Boolean) -> Unit) {
        val permission = Manifest.permission.RECORD_AUDIO
        when {
            ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED ->
                onResult(true)
            !prefs.canAsk(activity, permission) -> onResult(false)
            else -> {
                pendingResult = onResult
                // Marked before asking, so that canAsk later reads a denial without rationale as
                // final.
                prefs.markAsked(permission)
                ActivityCompat.requestPermissions(activity, arrayOf(permission), PermissionRequestCodes.RECORD_AUDIO)
            }
        }
    }

    fun onPermissionResult(granted: Boolean) {
        val result = pendingResult
        // Cleared before invoking, so a result with nothing pending does nothing, and a callback
        // that asks again keeps its new pending state.
        pendingResult = null
        result?.invoke(granted)
    }
}
