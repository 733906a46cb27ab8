/*
 * LinearLayout that reduces its own measured height by a top margin. The margin comes from the
 * marginTop attribute in pixels and defaults to 0. onMeasure measures normally first and then, if
 * the margin is positive, measures again with that much less height.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MarginLinearLayout extends LinearLayout {
    public int marginTop = 0;

    public MarginLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public MarginLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    public int getMarginTop() {
        return marginTop;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (marginTop > 0) {
            int width = getMeasuredWidth();
            // Example: measured height 300 with marginTop 40 remeasures at 260 in the same spec
            // mode. A margin at or above the height gives zero or less, so the first measurement
            // stands.
            int height = getMeasuredHeight() > 0 ? getMeasuredHeight() - marginTop : 0;
            if (height > 0) {
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.getMode(heightMeasureSpec)));
            }
        }
    }

    /**
     *
     * @param marginTop the top margin size in pixel
     */
    public void setMarginTop(int marginTop) {
        if (marginTop != this.marginTop) {
            this.marginTop = marginTop;
            // This posts only a redraw; the new margin changes the size at the next measure pass.
            postInvalidate();
        }
    }

    public final void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.MarginLinearLayout, defStyle, 0);
        try {
            // Read as a dimension converted to whole pixels, 0 when absent.
            marginTop = attributes.getDimensionPixelSize(R.styleable.MarginLinearLayout_marginTop, 0);
        } finally {
            attributes.recycle();
        }
    }
}
