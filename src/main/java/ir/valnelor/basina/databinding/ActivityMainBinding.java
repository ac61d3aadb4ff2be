/*
 * Inflates activity_main and finds its overlay, spinner, refresh layout and web view once, so
 * callers such as LoadingOverlayController reach them as fields; inflate is the only way in, and
 * getRoot gives the view to set as content.
 */
package ir.valnelor.basina.databinding;

import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import ir.valnelor.basina.R;

/**
 * View binding of layout/activity_main.xml, written as the generator would write it, since no
 * generator runs under Maven.
 */
public final class ActivityMainBinding {
    private final FrameLayout rootView;
    public final FrameLayout loadingOverlay;
    public final ImageView loadingSpinner;
    public final SwipeRefreshLayout swipeRefresh;
    public final WebView webView;

    /**
     * A view missing from the layout leaves its field null, since findViewById finds nothing.
     */
    private ActivityMainBinding(FrameLayout rootView) {
        this.rootView = rootView;
        this.loadingOverlay = rootView.findViewById(R.id.loadingOverlay);
        this.loadingSpinner = rootView.findViewById(R.id.loadingSpinner);
        this.swipeRefresh = rootView.findViewById(R.id.swipeRefresh);
        this.webView = rootView.findViewById(R.id.webView);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // With no parent given, the root's layout_ attributes are dropped, and the cast fails if
        // the layout's root is not a FrameLayout.
        return new ActivityMainBinding((FrameLayout) inflater.inflate(R.layout.activity_main, null, false));
    }
}
