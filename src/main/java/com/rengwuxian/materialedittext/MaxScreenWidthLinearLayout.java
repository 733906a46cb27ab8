/*
 * LinearLayout that caps its measured width and height after a normal measure. The width cap comes
 * from widthPercent of the full display width, from minWidth, or from the larger of the two when
 * both are set. maxHeight caps the height but is set only through its setter, since initAttributes
 * reads just the two width values. When a cap is exceeded, the layout measures once more with the
 * capped specs.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxScreenWidthLinearLayout extends LinearLayout {
    public float widthPercent = 0;
    public float minWidth = 0;
    public int maxHeight = 0;

    public MaxScreenWidthLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public MaxScreenWidthLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public float getMinWidth() {
        return minWidth;
    }

    public float getWidthPercent() {
        return widthPercent;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With all three limits at zero the first measurement is kept untouched.
        if (widthPercent > 0 || minWidth > 0 || maxHeight > 0) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            int widthLimit = 0;
            boolean invokeAgain = false;
            // A zero measured width skips capping entirely, including the height cap.
            if (width > 0) {
                // Example: a 1080px-wide display, widthPercent 0.8 and minWidth 600 give a limit
                // of max(864, 600) = 864.
                if (minWidth > 0 && widthPercent > 0)
                    widthLimit = (int) Math.max((int) (Resources.getSystem().getDisplayMetrics().widthPixels *
                            this.widthPercent), minWidth);
                else if (minWidth > 0)
                    widthLimit = (int)minWidth;
                else if (widthPercent > 0)
                        widthLimit = (int)(Resources.getSystem().getDisplayMetrics().widthPixels *
                                this.widthPercent);

                // A height above maxHeight forces the second pass even when the width fits.
                if (maxHeight > 0 && height > maxHeight)
                    invokeAgain = true;

                if ((widthLimit > 0 && width > widthLimit) || invokeAgain) {
                    if (widthLimit > 0)
                        widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthLimit, MeasureSpec.getMode(widthMeasureSpec));

                    if (invokeAgain)
                        heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight,MeasureSpec.getMode(heightMeasureSpec));

                    // The second pass uses the capped specs and its result replaces the first.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        }
    }

    public void setMaxHeight(int maxHeight) {
        // New limits are used at the next measure pass.
        this.maxHeight = maxHeight;
    }

    public void setMinWidth(float minWidth) {
        this.minWidth = minWidth;
    }

    public void setWidthPercent(float widthPercent) {
        this.widthPercent = widthPercent;
    }

    public final void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.MaxScreenWidthLinearLayout, defStyle, 0);
        try {
            widthPercent = attributes.getFloat(R.styleable.MaxScreenWidthLinearLayout_widthPercent, widthPercent);
            // The current field values act as defaults when the attributes are absent.
            minWidth = attributes.getDimension(R.styleable.MaxScreenWidthLinearLayout_minWidth, minWidth);
        } finally {
            attributes.recycle();
        }
    }
}
