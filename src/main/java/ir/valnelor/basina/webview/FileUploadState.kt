/*
 * One mutable slot shared by BasinaWebChromeClient and the chooser result.
 */
package ir.valnelor.basina.webview

import android.net.Uri
import android.webkit.ValueCallback

/**
 * The page's pending file chooser callback, answered by MainActivity's chooser result.
 */
class FileUploadState {
    var callback: ValueCallback<Array<Uri>>? = null
}
