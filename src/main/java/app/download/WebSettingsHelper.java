package app.download;

import android.webkit.WebSettings;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

/**
 * WebView settings that only some WebView versions take; each is set where the installed WebView
 * supports it and left alone elsewhere.
 */
public class WebSettingsHelper {

    public static void setSafeBrowsing(WebSettings settings, boolean enabled) {
        // Without the feature the call is skipped, since WebSettingsCompat would throw; the
        // WebView keeps its own default.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.SAFE_BROWSING_ENABLE)) {
            WebSettingsCompat.setSafeBrowsingEnabled(settings, enabled);
        }
    }
}
