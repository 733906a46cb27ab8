/*
 * FrameLayout whose setPadding and setPaddingRelative overrides do nothing. Padding requested
 * through either method is dropped, and whatever padding the view already has stays as it is.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PaddingDisabledFrameLayout extends FrameLayout {
    public PaddingDisabledFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PaddingDisabledFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // padding is ignored
    }

    @Override
    public void setPaddingRelative(int start, int top, int end, int bottom) {
        // padding is ignored
    }
}
