/*
 * Holds fixed request codes that tell media and audio-recording permission results apart.
 */
package ir.valnelor.basina.permissions

object PermissionRequestCodes {
    const val MEDIA = 102
    const val RECORD_AUDIO = 103
}
