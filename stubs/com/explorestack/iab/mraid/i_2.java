// Stand-in for the Explorestack MRAID SDK (not served): its ad web view, as AttributesBridge reaches it
// (members under the names the code calls). No ad is shown here.
package com.explorestack.iab.mraid;

import android.content.Context;
import android.webkit.WebView;

public class i_2 extends WebView {
    /** Set once the view is destroyed; the bridge then answers with failure. */
    public boolean ۦۖۤ;

    public i_2(Context context) {
        super(context);
    }

    /** Runs a script in the ad page. */
    public void ۦۖ۬(String script) {
        if (!ۦۖۤ) evaluateJavascript(script, null);
    }
}
