/*
 * Two independent calls: configureWindow sets up the window's bars, and applySystemBarsPadding
 * keeps one view's content clear of them.
 */
package ir.valnelor.basina.ui

import android.view.View
import android.view.Window
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * The splash screen's window and insets setup, for activities that share it.
 */
object SystemBarsHelper {

    /**
     * The content is laid out inside the system bars, and the status bar stays visible with light
     * icons.
     */
    fun configureWindow(window: Window) {
        // true means the system insets the content, so nothing is drawn behind the bars.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.show(WindowInsetsCompat.Type.statusBars())
        controller.isAppearanceLightStatusBars = false
    }

    /**
     * Top and bottom padding follow the system bars, left and right padding is kept, and the
     * insets go on unconsumed to the children.
     */
    fun applySystemBarsPadding(view: View) {
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Example: a top inset of 63 and a bottom inset of 126 give padding (left, 63, right,
            // 126), replacing any top and bottom padding set in XML.
            v.setPadding(v.paddingLeft, bars.top, v.paddingRight, bars.bottom)
            insets
        }
        // Asks for a fresh dispatch, so the listener runs even if insets were delivered before it
        // was set.
        ViewCompat.requestApplyInsets(view)
    }
}
