// Stand-in for the AppLovin ad SDK (not served): the close button of its full-screen ad view.
package com.applovin.impl.adview;

import android.content.Context;
import android.view.View;

public class n extends View {
    public n(Context context) {
        super(context);
    }
}
