/*
 * Keeps a PinchWebview's loading UI in step with its page loads. When a page starts, it may run a
 * script that clears the body background of media-only pages, and it shows the web view 50 ms
 * later. When the page finishes, it hides the progress bar and stops the refresh spinner.
 */
package app.download;

import acr.browser.lightning.view.PinchWebview;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class PageLoadClient extends WebViewClient {

    public final boolean skipBackgroundFix;
    public final PinchWebview pinchWebview;
    public final MaterialProgressBar progressBar;
    public final SwipeRefreshLayout refreshLayout;

    public PageLoadClient(boolean skipBackgroundFix, PinchWebview pinchWebview, MaterialProgressBar progressBar, SwipeRefreshLayout refreshLayout) {
        this.skipBackgroundFix = skipBackgroundFix;
        this.pinchWebview = pinchWebview;
        this.progressBar = progressBar;
        this.refreshLayout = refreshLayout;
    }

    @Override
    public void onPageFinished(WebView v, String url) {
        // Each view call has its own try block, so a throw while hiding the bar still lets the
        // spinner stop.
        try {
            progressBar.setVisibility(View.GONE);
        } catch (Exception e) {
        }
        try {
            refreshLayout.setRefreshing(false);
        } catch (Throwable e) {
        }
    }

    @Override
    public void onPageStarted(WebView v, String url, Bitmap favicon) {
        super.onPageStarted(v, url, favicon);

        if (!skipBackgroundFix) {
            // Makes the body background transparent on pages that show only media
            AppUtils.executeScript(v, "" +
                    "(function(){" +
                    "try {" +
                    "if(document) {" +
                    "if(document.querySelector('img, audio, video') !== null" +
                    " && document.querySelector('div') === null) {" +
                    "" +
                    "var body = document.querySelector('body');" +
                    "body.style.backgroundColor = '#00000000';" +
                    "" +
                    "}" +
                    "}" +
                    "} catch(err13){}" +
                    " })();");
        }
        pinchWebview.postDelayed(() -> pinchWebview.setVisibility(View.VISIBLE), 50);

    }

}
