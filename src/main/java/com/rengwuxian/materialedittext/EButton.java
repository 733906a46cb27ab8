/*
 * Tints a button's background with the primary colour from DownloadUtils as soon as it is built,
 * and turns its text white when DownloadUtils.isDark reports that colour as dark. It also holds a
 * flipped flag that callers set and read, which the class itself never acts on.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import app.download.DownloadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class EButton extends AppCompatButton {

    public final AtomicBoolean flippedState = new AtomicBoolean(false);

    public EButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyColor(context);
    }

    public EButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyColor(context);
    }

    public void setFlipped(boolean flipped) {
        flippedState.set(flipped);
    }

    public boolean isFlipped() {
        return flippedState.get();
    }

    public final void applyColor(Context context) {
        try {
            Integer primary = DownloadUtils.getInstance(context).getPrimaryColor();
            if (primary != null) {
                Drawable bg = getBackground();
                // SRC_IN keeps the background's own shape and alpha but paints it in the primary
                // colour; any failure, such as a null background, is swallowed and leaves the
                // default look.
                bg.setColorFilter(primary, PorterDuff.Mode.SRC_IN);
                setBackgroundDrawable(bg);
                if (DownloadUtils.isDark(primary))
                    setTextColor(Color.WHITE);
            }
        } catch (Throwable ignore) {}
    }
}
