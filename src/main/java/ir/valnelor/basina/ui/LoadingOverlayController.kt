/*
 * startLoaderAnimation covers the web view at launch, and revealWebContent undoes every part of
 * it; both touch views, so they belong on the main thread.
 */
package ir.valnelor.basina.ui

import android.view.View
import android.view.animation.AnimationUtils
import android.webkit.WebView
import ir.valnelor.basina.R
import ir.valnelor.basina.databinding.ActivityMainBinding

/**
 * Shows the loading overlay over the hidden web content until the first page is ready.
 */
class LoadingOverlayController(private val binding: ActivityMainBinding) {

    fun startLoaderAnimation() {
        // INVISIBLE rather than GONE keeps the web view laid out at full size while the first page
        // loads behind the overlay.
        binding.webView.visibility = View.INVISIBLE
        binding.loadingOverlay.visibility = View.VISIBLE
        binding.loadingSpinner.startAnimation(
            AnimationUtils.loadAnimation(binding.root.context, R.anim.spinner_rotate_slow)
        )
    }

    /**
     * Runs after every page ready or error; once the overlay is gone, another call changes nothing.
     */
    fun revealWebContent(webView: WebView) {
        binding.loadingSpinner.clearAnimation()
        binding.loadingOverlay.visibility = View.GONE
        webView.visibility = View.VISIBLE
    }
}
