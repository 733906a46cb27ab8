/*
 * Adds a display-failure callback, with a text reason, to AppLovin display callbacks.
 */
package app.download;

import com.applovin.sdk.AppLovinAdDisplayListener;

public interface AdDisplayFailureListener extends AppLovinAdDisplayListener {
    void onAdDisplayFailed(String str);
}
