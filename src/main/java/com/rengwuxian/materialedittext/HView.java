/*
 * A plain view that, when an app-wide background colour is available, recolours its background
 * drawable with it once at construction.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import app.download.DownloadUtils;

public class HView extends View {

    public HView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBackgroundTint(context);
    }

    public HView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initBackgroundTint(context);
    }

    /**
     * SRC_IN keeps the background's alpha shape and replaces its colour; any failure, including a
     * view with no background, is swallowed and leaves the background unchanged.
     */
    public final void initBackgroundTint(final Context context) {
        try {
            Integer bgColor = DownloadUtils.from(context).getBackgroundColor();
            if (bgColor != null) {
                Drawable bg = getBackground();
                bg.setColorFilter(bgColor, PorterDuff.Mode.SRC_IN);
                setBackgroundDrawable(bg);
            }
        } catch (Throwable t) {
        }
    }
}
