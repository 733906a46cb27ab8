/*
 * Flexbox layout manager that converts any incoming layout params into flexbox params.
 */
package acr.browser.lightning.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;

public class SafeFlexboxLayoutManager extends FlexboxLayoutManager {
    public SafeFlexboxLayoutManager(Context context) {
        super(context);
    }

    public SafeFlexboxLayoutManager(Context context, int flexDirection) {
        super(context, flexDirection);
    }

    public SafeFlexboxLayoutManager(Context context, int flexDirection, int flexWrap) {
        super(context, flexDirection, flexWrap);
    }

    public SafeFlexboxLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        // Wraps every incoming params object, plain ones included, so each child always carries
        // FlexboxLayoutManager.LayoutParams and never a params type the flexbox layout does not
        // expect.
        return new FlexboxLayoutManager.LayoutParams(lp);
    }
}
