package acr.browser.lightning.utils;

import android.app.Activity;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import app.download.BrowserConfig;
import app.download.DownloadUtils;

/**
 * Routes the browser tabs' page loads through the proxy set in the settings (HTTP or SOCKS),
 * where the device's WebView can take a proxy override; with no proxy set the override is
 * cleared.
 */
public class ProxyUtils {
    private static final ProxyUtils sInstance = new ProxyUtils();
    private String mAppliedRule;

    public static ProxyUtils getInstance() {
        return sInstance;
    }

    /**
     * Applies the current proxy setting; unless forced, only when it changed since the last call.
     */
    public synchronized void updateProxySettings(Activity activity, boolean force) {
        // Without proxy override support nothing is applied and mAppliedRule stays as it was.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            return;
        }
        BrowserConfig proxy = DownloadUtils.getSettings(activity).getProxy();
        String rule = proxy != null && proxy.hasProxy() && proxy.getHost() != null
                ? (proxy.isSocks() ? "socks://" : "http://") + proxy.getHost() + ":" + proxy.getPort()
                : "";
        // mAppliedRule starts null, so the first call always applies its rule, even an empty one.
        if (!force && rule.equals(mAppliedRule)) {
            return;
        }
        mAppliedRule = rule;
        if (rule.isEmpty()) {
            // The executor runs the empty completion listener inline. Nothing waits for the change
            // to take effect.
            ProxyController.getInstance().clearProxyOverride(Runnable::run, () -> {
            });
        } else {
            ProxyConfig config = new ProxyConfig.Builder().addProxyRule(rule).build();
            ProxyController.getInstance().setProxyOverride(config, Runnable::run, () -> {
            });
        }
    }
}
