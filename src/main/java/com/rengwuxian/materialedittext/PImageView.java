/*
 * EImageView variant whose tint color hook returns the icon color from the DownloadUtils settings
 * instance for the given context.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.util.AttributeSet;

import app.download.DownloadUtils;

public class PImageView extends EImageView {
    public PImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Integer loadTintColor(Context context) {
        return DownloadUtils.getInstance(context).getIconColor();
    }
}
