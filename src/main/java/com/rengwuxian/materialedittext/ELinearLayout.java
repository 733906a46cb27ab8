/*
 * Linear layout that can cap its height and width to a fraction of the space its parent offers,
 * with the fractions read from the heightRatio and widthRatio attributes. It first measures
 * normally, then shrinks the spec of any dimension that came out larger than its cap while keeping
 * the spec's mode. It measures a second time only when a cap was applied.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class ELinearLayout extends LinearLayout {

    /**
     * A value of zero or less turns the height cap off; initAttributes sets it from XML, as it
     * does for widthRatio.
     */
    public float heightRatio = 0;
    public float widthRatio = 0;

    public ELinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ELinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int currentWidth = getMeasuredWidth();
        int currentHeight = getMeasuredHeight();
        // Caps each dimension to its ratio of the available space and measures again if needed
        boolean scaled = false;
        if (currentHeight > 0 && heightRatio > 0) {
            float hRatio = heightRatio;
            int freeSpaceV = View.MeasureSpec.getSize(heightMeasureSpec);
            // Example: a ratio of 0.5 with a 1000px spec gives a 500px cap, so a first pass
            // measuring 700px is redone at 500px, while one measuring 400px is kept.
            int desiredVSize = (int) (hRatio * ((float) freeSpaceV));
            if (currentHeight > desiredVSize) {
                int v = View.MeasureSpec.getMode(heightMeasureSpec);
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(desiredVSize, v);
                scaled = true;
            }
        }
        if (currentWidth > 0 && widthRatio > 0) {
            float wRatio = widthRatio;
            int freeSpaceH = MeasureSpec.getSize(widthMeasureSpec);
            int desiredHSize = (int) (wRatio * ((float) freeSpaceH));

            if (currentWidth > desiredHSize) {
                int h = MeasureSpec.getMode(widthMeasureSpec);
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(desiredHSize, h);
                scaled = true;
            }
        }
        // The second pass lays the children out against the reduced specs, not just the final
        // size.
        if (scaled) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public final void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ELinearLayout, defStyle, 0);
        try {
            heightRatio = typedArray.getFloat(R.styleable.ELinearLayout_heightRatio, heightRatio);
            widthRatio = typedArray.getFloat(R.styleable.ELinearLayout_widthRatio, widthRatio);
        } finally {
            typedArray.recycle();
        }
    }
}
