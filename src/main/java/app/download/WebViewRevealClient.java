/*
 * Makes the held web view visible 50 ms after each page finishes, posting through the view so the
 * change runs on its UI thread.
 */
package app.download;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewRevealClient extends WebViewClient {

    public final WebView webView;

    public WebViewRevealClient(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void onPageFinished(WebView v, String url) {
        webView.postDelayed(() -> webView.setVisibility(View.VISIBLE), 50);
    }
}
