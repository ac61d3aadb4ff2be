/*
 * Picks the media read permission for the SDK and asks only while canAsk allows. The stored launch
 * completes when the activity passes the MEDIA result to onPermissionResult.
 */
package ir.valnelor.basina.permissions

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Asks for read access to media before a file chooser opens. The chooser works without it, so
 * the pending launch runs whatever the answer.
 */
class StoragePermissionHelper(
    private val activity: Activity,
    private val prefs: PermissionPrefsHelper,
) {
    private var pendingLaunch: (() -> Unit)? = null

    fun ensureReadPermission(onReady: () -> Unit) {
        // From API 33 media access is split by type, so images need READ_MEDIA_IMAGES there.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED ||
            !prefs.canAsk(activity, permission)
        ) {
            // When the permission is granted or can no longer be asked for, the chooser opens at
            // once with no dialog.
            onReady()
            return
        }
        pendingLaunch = onReady
        prefs.markAsked(permission)
        ActivityCompat.requestPermissions(activity, arrayOf(permission), PermissionRequestCodes.MEDIA)
    }

    /**
     * The grant result is not read, since the launch happens either way, and clearing first keeps
     * a repeated result from launching twice.
     */
    fun onPermissionResult() {
        val launch = pendingLaunch
        pendingLaunch = null
        launch?.invoke()
    }
}
