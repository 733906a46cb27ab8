/*
 * Text view whose text color comes from the app settings returned by DownloadUtils. If a default
 * color is set there, an adjusted form of it is applied and kept in defaultColor. Otherwise the
 * view's current default text color is kept. setEnabled(boolean, int) switches between a
 * caller-given disabled color and that kept color. Any failure during init is swallowed, leaving
 * the XML color in place.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.download.AppSettings;
import app.download.DownloadUtils;

public class LTextView extends AppCompatTextView {
	public Integer defaultColor = null;

	public LTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public final void init(Context context,  AttributeSet attrs) {
		try {
			AppSettings du = DownloadUtils.getInstance(context);
			Integer defaultContentColor = du.getDefaultColor();
			if (defaultContentColor != null) {
				// The adjusted color becomes both the shown color and the one restored on
				// re-enable.
				defaultColor = DownloadUtils.adjustColor(defaultContentColor.intValue(), 0.7f, 0.2f);
				setTextColor(defaultColor.intValue());
			} else
				defaultColor = getTextColors().getDefaultColor();
		} catch (Throwable e) {}
	}

	public void setEnabled(boolean enabled, int noColor) {
		super.setEnabled(enabled);
		try {
			if (!enabled)
				setTextColor(noColor);
			else {
				// Re-enabling restores the color kept by init; it is skipped if init failed before
				// storing one.
				if (defaultColor != null) setTextColor(defaultColor.intValue());
			}
		} catch (Exception e) {}
	}

	public LTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}
}
