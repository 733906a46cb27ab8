/*
 * Colours a MaterialProgressBar with the primary colour from DownloadUtils once it is built. In a
 * layered progress drawable the third layer takes the primary colour itself. The first two layers
 * take a shade that DownloadUtils darkens from a dark primary or lightens from a light one. Any
 * other drawable is filtered as a whole with the primary colour.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;

import app.download.DownloadUtils;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class EMaterialProgressBar extends MaterialProgressBar {

    public EMaterialProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyColor(context);
    }

    public EMaterialProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyColor(context);
    }

    public final void applyColor(Context context) {
        try {
            Integer primary = DownloadUtils.getInstance(context).getPrimaryColor();
            if (primary != null && getProgressDrawable() != null) {
                if (getProgressDrawable() instanceof LayerDrawable) {
                    int color;

                    if (DownloadUtils.isDark(primary))
                        color = DownloadUtils.darken(primary, 0.8f, 0.2f);
                    else
                        color = DownloadUtils.lighten(primary, 1.2f, 0.2f);

                    LayerDrawable drawable = (LayerDrawable) getProgressDrawable();
                    // Each of the first two layers has its own try, so a missing layer skips only
                    // itself; a failure on the third layer ends the method through the outer
                    // catch.
                    try {
                        drawable.getDrawable(0).setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    } catch (Throwable ignore) {}
                    try {
                        drawable.getDrawable(1).setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    } catch (Throwable ignore) {}
                    drawable.getDrawable(2).setColorFilter(primary, PorterDuff.Mode.SRC_IN);
                } else {
                    getProgressDrawable().setColorFilter(primary, PorterDuff.Mode.SRC_IN);
                }
            }
        } catch (Throwable ignore) {}
    }
}
