/*
 * Seek bar that takes its thumb and progress colours from the primary colour in DownloadUtils at
 * construction, and takes focus when touched. Before Jelly Bean the platform has no getThumb, so
 * on those versions the bar keeps its own copy of the thumb through setThumb, letting applyTint
 * still reach it.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

import app.download.DownloadUtils;

public class ESeekBar extends AppCompatSeekBar {

    /**
     * Holds the thumb only below Jelly Bean. It has no initializer, so a thumb stored while the
     * superclass constructor runs is not wiped afterwards.
     */
    public Drawable fallbackThumb;

    /**
     * Primary colour used for the last tint, or null when DownloadUtils gave none and nothing was
     * tinted.
     */
    public Integer tintColor;

    public ESeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTint(context);
    }

    public ESeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTint(context);
    }

    @Override
    public Drawable getThumb() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return super.getThumb();
        } else {
            return fallbackThumb;
        }
    }

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            fallbackThumb = thumb;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // Focus is requested only on the first touch of a gesture and only while the bar is
            // enabled; any error here is swallowed so the event still reaches the normal seek
            // handling.
            if (isEnabled() && event.getAction() == MotionEvent.ACTION_DOWN && !isFocused()) {
                requestFocus();
            }
        } catch (Throwable err) {
        }
        return super.onTouchEvent(event);
    }

    public final void applyTint(Context context) {
        try {
            tintColor = DownloadUtils.getInstance(context).getPrimaryColor();
            if (tintColor != null) {
                if (getThumb() != null) {
                    getThumb().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                }
                if (getProgressDrawable() != null) {
                    if (getProgressDrawable() instanceof LayerDrawable) {
                        // The first two layers take a shade derived from the primary colour,
                        // darkened when it is dark and lightened otherwise, while the third takes
                        // the primary colour itself.
                        int color;
                        if (DownloadUtils.isDark(tintColor))
                            color = DownloadUtils.darken(tintColor, 0.8f, 0.2f);
                        else
                            color = DownloadUtils.lighten(tintColor, 1.2f, 0.2f);
                        LayerDrawable drawable = (LayerDrawable) getProgressDrawable();
                        try {
                            drawable.getDrawable(0).setColorFilter(color, PorterDuff.Mode.SRC_IN);
                        } catch (Throwable ignore) {}
                        try {
                            drawable.getDrawable(1).setColorFilter(color, PorterDuff.Mode.SRC_IN);
                        } catch (Throwable ignore) {}
                        drawable.getDrawable(2).setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    } else {
                        getProgressDrawable().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    }
                }
            }
        } catch (Throwable ignore) {}
    }
}
