/*
 * Shows the held webView2 50 ms after any page finishes loading, posting through that view; the
 * view that loaded the page may be a different one.
 */
package app.download;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewRevealClientCopy extends WebViewClient {

    public final WebView webView2;

    public WebViewRevealClientCopy(WebView webView2) {
        this.webView2 = webView2;
    }

    @Override
    public void onPageFinished(WebView v, String url) {
        webView2.postDelayed(() -> webView2.setVisibility(View.VISIBLE), 50);
    }
}
