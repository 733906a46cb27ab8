/*
 * ETextView variant that takes both custom colors from the DownloadUtils settings for the context.
 * The text hook returns the settings' text color, and the icon hook returns the icon color.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.util.AttributeSet;

import app.download.DownloadUtils;

public class PTextView extends ETextView {
    public PTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Integer getCustomTextColor(Context context) {
        return DownloadUtils.getInstance(context).getTextColor();
    }

    @Override
    public Integer getCustomIconColor(Context context) {
        return DownloadUtils.getInstance(context).getIconColor();
    }
}
