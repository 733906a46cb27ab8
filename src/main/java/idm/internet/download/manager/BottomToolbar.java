/*
 * Stretches any action menu view added to the toolbar to the toolbar's full width, and leaves
 * other children's layout params as they are.
 */
package idm.internet.download.manager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

public class BottomToolbar extends Toolbar {

    public BottomToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        if (child instanceof ActionMenuView) {
            //make the menu view the full width of the toolbar
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        // The passed params object is changed in place before being forwarded.
        super.addView(child, params);
    }
}
