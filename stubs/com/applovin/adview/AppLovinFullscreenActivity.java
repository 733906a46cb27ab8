// Stand-in for the AppLovin ad SDK (not served): the activity that shows its full-screen ads.
package com.applovin.adview;

import android.app.Activity;

public class AppLovinFullscreenActivity extends Activity {
}
