/*
 * Switch that tints its thumb and track for each checked state using colours from DownloadUtils,
 * and sets its text colour. applyColors runs at construction, builds the unchecked and checked
 * colour pairs, and keeps them in thumbColors and trackColors along with textColor.
 * setEnabledColors later paints both states and the text in a disabled colour, or restores the
 * stored pairs and text colour when enabled again, so it relies on what applyColors stored.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

import androidx.core.graphics.drawable.DrawableCompat;
import app.download.DownloadUtils;

public class ESwitch extends SwitchCompat {

    public Integer textColor;
    /**
     * Row 0 matches unchecked and row 1 matches checked, so every colour array paired with it is
     * ordered {unchecked, checked}.
     */
    public final int[][] stateList = new int[][]{new int[]{-android.R.attr.state_checked}, new int[]{android.R.attr.state_checked}};
    public int[] thumbColors;
    public int[] trackColors;

    public ESwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyColors(context);
    }

    public ESwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyColors(context);
    }

    public void setEnabledColors(boolean value, int color, int disabledColor) {
        // Enabling happens outside the try, so it takes effect even if tinting fails.
        super.setEnabled(value);
        try {
            Drawable thumb = DrawableCompat.wrap(getThumbDrawable());
            Drawable track = DrawableCompat.wrap(getTrackDrawable());
            if (!value) {
                int[] track_colors = new int[]{disabledColor, disabledColor};
                int[] thumb_colors = new int[]{disabledColor, disabledColor};
                DrawableCompat.setTintList(thumb, new ColorStateList(stateList, thumb_colors));
                DrawableCompat.setTintList(track, new ColorStateList(stateList, track_colors));
            } else if (thumbColors != null && trackColors != null) {
                DrawableCompat.setTintList(thumb, new ColorStateList(stateList, thumbColors));
                DrawableCompat.setTintList(track, new ColorStateList(stateList, trackColors));
            }
            if (!value) {
                setTextColor(disabledColor);
            } else if (textColor != null) {
                setTextColor(textColor);
            }
        } catch (Exception err) {
        }
    }

    public Integer loadTextColor(Context context) {
        return DownloadUtils.getInstance(context).getTextColor();
    }

    public Integer loadSwitchColor(Context context) {
        return DownloadUtils.getInstance(context).getSwitchColor();
    }

    public final void applyColors(Context context) {
        try {
            Integer lastColor = DownloadUtils.getInstance(context).getPrimaryColor();
            if (lastColor != null) {
                Integer secondary = loadSwitchColor(context);
                // The unchecked thumb is an opaque light grey, lightened if the switch colour from
                // DownloadUtils is exactly that grey.
                int thumb = Color.argb(0xFF, 0xec, 0xec, 0xec);
                if (secondary != null && secondary == thumb)
                    thumb = DownloadUtils.lighten(thumb, 1.2f, 0.2f);
                boolean isDark;
                // Whether the background counts as dark comes from the switch colour when there is
                // one, and from the theme otherwise.
                if (secondary != null)
                    isDark = DownloadUtils.isDark(secondary);
                else
                    isDark = DownloadUtils.isDarkTheme(context);
                int thumbColor;
                if (isDark)
                    thumbColor = Color.argb(0x50, 0xd3, 0xd3, 0xd3);
                else
                    thumbColor = Color.argb(0xFF, 0xc8, 0xc8, 0xc8);
                // The grey chosen above becomes the unchecked track: translucent on a dark
                // background and opaque on a light one, moved darker or lighter if it equals the
                // switch colour.
                int track = thumbColor;
                if (secondary != null && secondary == thumbColor) {
                    if (isDark)
                        track = DownloadUtils.darken(track, 0.8f, 0.2f);
                    else
                        track = DownloadUtils.lighten(track, 1.2f, 0.2f);
                }
                thumbColors = new int[]{thumb, lastColor};
                // When checked, the thumb takes the primary colour and the track takes a shade
                // that DownloadUtils darkens from it.
                trackColors = new int[]{track, DownloadUtils.darken(lastColor, 0.7f, 0.2f)};

                Drawable thumbDrawable = DrawableCompat.wrap(getThumbDrawable());
                Drawable trackDrawable = DrawableCompat.wrap(getTrackDrawable());
                DrawableCompat.setTintList(thumbDrawable, new ColorStateList(stateList, thumbColors));
                DrawableCompat.setTintList(trackDrawable, new ColorStateList(stateList, trackColors));
            }
        } catch (Throwable ignore) {}
        // A second try keeps the text colour step running even when tinting failed; without a
        // loaded colour, the current default is recorded so setEnabledColors can restore it.
        try {
            textColor = loadTextColor(context);
            if (textColor != null)
                setTextColor(textColor);
            else
                textColor = getTextColors().getDefaultColor();
        } catch (Throwable ignore) {}
    }
}
