/*
 * ETextView variant whose two color hooks, for text and for icons, both return null rather than a
 * color from the settings.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Text view that supplies no custom text or icon color.
 */
public class NonCustomColorTextView extends ETextView {
    public NonCustomColorTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NonCustomColorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Integer getCustomTextColor(Context context) {
        return null;
    }

    @Override
    public Integer getCustomIconColor(Context context) {
        return null;
    }
}
