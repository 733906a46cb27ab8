/*
 * A DrawerLayout with one extra boolean flag, willBeClosed, which callers set and read through its
 * accessor pair; the layout itself never reads it.
 */
package acr.browser.lightning.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.drawerlayout.widget.DrawerLayout;

public class IDMDrawerLayout extends DrawerLayout {
    /**
     * Starts false and changes only through setWillBeClosed.
     */
    private boolean willBeClosed = false;
    public IDMDrawerLayout(Context context) {
        super(context);
    }


    public boolean isWillBeClosed() {
        return willBeClosed;
    }

    public void setWillBeClosed(boolean closed) {
        this.willBeClosed = closed;
    }


    public IDMDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IDMDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
