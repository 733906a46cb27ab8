/*
 * EImageView variant whose loadTintColor hook always returns null, so it supplies no tint color
 * from the settings.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.util.AttributeSet;

public class TImageView extends EImageView {
	public TImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public TImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    @Override
    public Integer loadTintColor(Context context) {
        return null;
    }
}
