/*
 * ESwitch variant that supplies its two colors from the DownloadUtils settings instance. The text
 * color hook returns the settings' text color, and the switch color hook returns the switch icon
 * color.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.util.AttributeSet;

import app.download.DownloadUtils;

public class PSwitch extends ESwitch {
    public PSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Integer loadTextColor(Context context) {
        return DownloadUtils.getInstance(context).getTextColor();
    }

    @Override
    public Integer loadSwitchColor(Context context) {
        return DownloadUtils.getInstance(context).getSwitchIconColor();
    }
}
