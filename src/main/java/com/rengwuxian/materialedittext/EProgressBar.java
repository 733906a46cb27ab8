/*
 * Gives a platform ProgressBar the primary colour from DownloadUtils at construction, using the
 * same layering rule as EMaterialProgressBar. In a LayerDrawable the third layer takes the primary
 * colour itself, and the first two take a shade that is darkened or lightened depending on whether
 * the primary is dark. A single drawable is filtered as a whole.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import app.download.DownloadUtils;

public class EProgressBar extends ProgressBar {

    public EProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyColor(context);
    }

    public EProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyColor(context);
    }

    public final void applyColor(Context context) {
        try {
            Integer primary = DownloadUtils.getInstance(context).getPrimaryColor();
            // Nothing changes when DownloadUtils gives no primary colour or the bar has no
            // progress drawable.
            if (primary != null && getProgressDrawable() != null) {
                if (getProgressDrawable() instanceof LayerDrawable) {
                    int color;

                    if (DownloadUtils.isDark(primary))
                        color = DownloadUtils.darken(primary, 0.8f, 0.2f);
                    else
                        color = DownloadUtils.lighten(primary, 1.2f, 0.2f);

                    LayerDrawable drawable = (LayerDrawable) getProgressDrawable();
                    try {
                        drawable.getDrawable(0).setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    } catch (Throwable ignore) {}
                    try {
                        drawable.getDrawable(1).setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    } catch (Throwable ignore) {}
                    // This layer has no try of its own: if it fails, the outer catch ends the
                    // method, but the filters already set on the first two layers stay.
                    drawable.getDrawable(2).setColorFilter(primary, PorterDuff.Mode.SRC_IN);
                } else {
                    getProgressDrawable().setColorFilter(primary, PorterDuff.Mode.SRC_IN);
                }
            }
        } catch (Throwable ignore) {}
    }
}
