/*
 * Adds a solid divider between a recycler view's items when the dividerHeight attribute is
 * positive. The colour comes first from DownloadUtils and otherwise from the dividerColor
 * attribute; with neither, no decoration is added. The divider is a GradientDrawable with one
 * colour at both stops, sized so that the decoration takes its thickness from it.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.DividerItemDecoration;
import app.download.DownloadUtils;

public class ERecyclerView extends RecyclerView {

    public int dividerHeight = 0;
    public GradientDrawable dividerDrawable;

    public ERecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ERecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    public final void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ERecyclerView, defStyle, 0);
        try {
            dividerHeight = typedArray.getDimensionPixelSize(R.styleable.ERecyclerView_dividerHeight, dividerHeight);
            if (dividerHeight > 0) {
                Integer color = DownloadUtils.getInstance(context).getDividerColor();
                if (color != null) {
                    // Both gradient stops share one colour, so the drawable paints flat; setSize
                    // gives it an intrinsic height of dividerHeight, which DividerItemDecoration
                    // uses as the gap between items.
                    dividerDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color, color});
                    dividerDrawable.setSize(0, dividerHeight);
                } else {
                    // -1 stands for an absent attribute, so a dividerColor that resolves to -1
                    // adds no divider.
                    Integer colorInt = typedArray.getColor(R.styleable.ERecyclerView_dividerColor, -1);
                    if (colorInt != -1) {
                        dividerDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{colorInt, colorInt});
                        dividerDrawable.setSize(0, dividerHeight);
                    }
                }
                if (dividerDrawable != null) {
                    // 1 is DividerItemDecoration's vertical orientation, which draws a line below
                    // each item of a vertical list.
                    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, 1);
                    dividerItemDecoration.setDrawable(dividerDrawable);
                    addItemDecoration(dividerItemDecoration);
                }
            }
        } finally {
            typedArray.recycle();
        }
    }
}
