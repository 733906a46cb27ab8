/*
 * EImageView variant whose loadTintColor hook returns null. setCustomColor instead stores a
 * caller-given color in tintColor and applies it directly as the color filter.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.util.AttributeSet;

public class NonCustomColorImageView extends EImageView {
	public NonCustomColorImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public NonCustomColorImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    @Override
    public Integer loadTintColor(Context context) {
        return null;
    }

    /**
     * Keeps tintColor consistent with the filter now shown.
     */
    public void setCustomColor(int color) {
        tintColor = color;
        setColorFilter(tintColor);
    }
}
