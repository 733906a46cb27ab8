/*
 * Tears down the WebView and shuts down the executor when the dialog holding them is dismissed.
 */
package app.download;

import acr.browser.lightning.view.DismissListener;
import acr.browser.lightning.view.PinchWebview;

import android.content.DialogInterface;
import android.os.Build;
import android.view.View;

import java.util.concurrent.ExecutorService;

public class WebViewDismissListener extends DismissListener {

    public final PinchWebview webView;
    public final ExecutorService executor;

    public WebViewDismissListener(PinchWebview webView, ExecutorService executor) {
        this.webView = webView;
        this.executor = executor;
    }

    @Override
    public void onDialogDismiss(DialogInterface dialog) {
        // Loading stops and the view is paused, hidden and emptied before it is destroyed. A
        // failure skips the rest of this block, but the executor is still shut down in its own
        // try.
        try {
            webView.stopLoading();
            webView.onPause();
            webView.clearHistory();
            webView.setVisibility(View.GONE);
            webView.removeAllViews();
            webView.destroyDrawingCache();

            // destroy is called only from API 18 up, while destroy2 runs on every level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                webView.destroy();

            webView.destroy2();
        } catch (Throwable ignored) {
        }

        try {
            // shutdown lets queued tasks finish but makes any later execute call throw.
            executor.shutdown();
        } catch (Throwable ignored) {
        }
    }
}
