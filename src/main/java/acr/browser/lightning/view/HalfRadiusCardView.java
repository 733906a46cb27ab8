/*
 * Ties a CardView's corner radius to its measured height, so the short sides become fully rounded
 * ends on API 21 and later.
 */
package acr.browser.lightning.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

public class HalfRadiusCardView extends CardView {


    public HalfRadiusCardView(Context context) {
        super(context);
    }

    public HalfRadiusCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HalfRadiusCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Height 48 gives radius 24 on API 21 and later and 16 below. Whole-pixel parts are
        // compared, so a set radius of 24.0 is kept when 24.4 is computed; a zero height changes
        // nothing.
        final float halfRadius = getMeasuredHeight() / (Build.VERSION.SDK_INT < 21 ? 3f : 2f);
        if (halfRadius > 0 && (int) getRadius() != (int) halfRadius)
            setRadius(halfRadius);
    }
}
