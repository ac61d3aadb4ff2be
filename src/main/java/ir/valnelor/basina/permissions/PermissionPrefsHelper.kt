/*
 * Keeps one boolean per permission name in private preferences, set by markAsked and read by
 * canAsk.
 */
package ir.valnelor.basina.permissions

import android.app.Activity
import android.content.Context
import androidx.core.app.ActivityCompat

/**
 * Remembers which permissions the app has asked for, so "never asked" can be told from "denied
 * for good": asked before with no rationale to show.
 */
class PermissionPrefsHelper(context: Context) {
    private val prefs = context.getSharedPreferences("permission_prefs", Context.MODE_PRIVATE)

    /**
     * Example: a permission never asked gives true, and one asked once and denied for good, with
     * no rationale, gives false.
     */
    fun canAsk(activity: Activity, permission: String): Boolean =
        !prefs.getBoolean(permission, false) ||
            ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)

    fun markAsked(permission: String) {
        prefs.edit().putBoolean(permission, true).apply()
    }
}
