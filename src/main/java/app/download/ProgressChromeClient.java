/*
 * Hides the progress bar and stops the refresh spinner once a page's load progress reaches 100.
 */
package app.download;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class ProgressChromeClient extends WebChromeClient {

    public final MaterialProgressBar progressBar;
    public final SwipeRefreshLayout refreshLayout;

    public ProgressChromeClient(MaterialProgressBar progressBar, SwipeRefreshLayout refreshLayout) {
        this.progressBar = progressBar;
        this.refreshLayout = refreshLayout;
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        super.onProgressChanged(view, progress);

        // WebChromeClient reports progress from 0 to 100, so this fires when loading completes;
        // each call is guarded on its own so that one failure does not skip the other.
        if (progress >= 100) {
            try {
                progressBar.setVisibility(View.GONE);
            } catch (Exception e) {
            }
            try {
                refreshLayout.setRefreshing(false);
            } catch (Throwable e) {
            }
        }

    }


}
