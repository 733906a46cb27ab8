/*
 * Recolours a list view's existing divider with the divider colour from DownloadUtils when the
 * list is built; lists with no divider, or no colour from DownloadUtils, keep their default.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ListView;

import app.download.DownloadUtils;

public class EListView extends ListView {

    public EListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyDivider(context);
    }

    public EListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyDivider(context);
    }

    public final void applyDivider(Context context) {
        try {
            Integer color = DownloadUtils.getInstance(context).getDividerColor();
            if (color != null && getDivider() != null) {
                // setDivider replaces the height with the new drawable's intrinsic height, so the
                // old height is saved here and put back afterwards.
                int height = getDividerHeight();
                setDivider(new ColorDrawable(color));
                setDividerHeight(height);
            }
        } catch (Throwable ignore) {}
    }
}
