/*
 * Injects cosmetic ad-blocking scripts into a WebView while a page loads and hides the loading
 * indicators once loading completes. On each progress update with blocking on, it reuses the
 * script pair cached in scriptsRef while the page URL matches lastUrl. Otherwise it builds a new
 * pair on the executor. The cache, the URL and the enabled flag are passed in as shared mutable
 * holders, so whoever created them can read or reset them.
 */
package app.download;

import acr.browser.lightning.utils.AdBlock;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aspsine.multithreaddownload.StringPair;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class AdBlockChromeClient extends WebChromeClient {

    public final AtomicBoolean adBlockEnabled;
    public final AtomicReference<StringPair> scriptsRef;
    public final StringBuilder lastUrl;
    public final ExecutorService executor;
    public final AdBlock block;
    public final MaterialProgressBar progressBar;
    public final SwipeRefreshLayout refreshLayout;
    /**
     * Random 10-character value made once per client and passed to every cosmetic-script build
     * during its lifetime.
     */
    public final String token = AppUtils.randomString(10);


    public AdBlockChromeClient(AtomicBoolean adBlockEnabled, AtomicReference<StringPair> scriptsRef, StringBuilder lastUrl, ExecutorService executor, AdBlock block, MaterialProgressBar progressBar, SwipeRefreshLayout refreshLayout) {
        this.adBlockEnabled = adBlockEnabled;
        this.scriptsRef = scriptsRef;
        this.lastUrl = lastUrl;
        this.executor = executor;
        this.block = block;
        this.progressBar = progressBar;
        this.refreshLayout = refreshLayout;
    }

    /**
     * Runs on the executor. It rechecks the cache condition because several queued tasks for the
     * same URL may race, and only a miss builds the pair and records the URL. Key and value are
     * each evaluated only when non-empty, and any failure is swallowed.
     */
    private void applyScripts(AtomicReference<StringPair> scriptsRef, StringBuilder lastUrl, String url, AdBlock block, WebView view) {

        try {
            if (scriptsRef.get() == null || !lastUrl.toString().equals(url)) {
                scriptsRef.set(AppUtils.getCosmeticScripts(block, url, 0, token));
                // Clearing and then appending updates the shared builder in place, so every holder
                // of the same StringBuilder sees the new URL.
                lastUrl.setLength(0);
                lastUrl.append(url);
            }

            if (scriptsRef.get() != null) {
                if (!TextUtils.isEmpty(scriptsRef.get().getKey()))
                    AppUtils.evaluateScript(view, scriptsRef.get().getKey());
                if (!TextUtils.isEmpty(scriptsRef.get().getValue())) AppUtils.evaluateScript(view, scriptsRef.get().getValue());
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        super.onProgressChanged(view, progress);

        try {
            if (adBlockEnabled.get()) {
                String url = view.getUrl();

                // On a cache miss or new URL, building the scripts goes to the executor so it
                // stays off the calling thread, and that task then applies them.
                if (scriptsRef.get() == null || !lastUrl.toString().equals(url)) {
                    executor.execute(() -> applyScripts(scriptsRef, lastUrl, url, block, view));
                } else {
                    // On a cache hit the stored pair is evaluated again on each progress callback
                    // for the same URL.
                    if (scriptsRef.get() != null) {
                        if (!TextUtils.isEmpty(scriptsRef.get().getKey()))
                            AppUtils.evaluateScript(view, scriptsRef.get().getKey());
                        if (!TextUtils.isEmpty(scriptsRef.get().getValue())) AppUtils.evaluateScript(view, scriptsRef.get().getValue());
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // At 100 percent the progress bar and the pull-to-refresh spinner are both stopped, each
        // in its own try so one failure doesn't skip the other.
        if (progress >= 100) {
            try {
                progressBar.setVisibility(View.GONE);
            } catch (Exception ignored) {
            }

            try {
                refreshLayout.setRefreshing(false);
            } catch (Throwable ignored) {
            }
        }
    }
}
