/*
 * A SearchView carrying one boolean, programmaticCollapse, that callers set and read through its
 * accessors. The class never changes it itself, so it starts false and keeps whatever value was
 * last set.
 */
package acr.browser.lightning.view;

import android.content.Context;
import android.util.AttributeSet;

public class ESearchView extends androidx.appcompat.widget.SearchView {
    private boolean programmaticCollapse = false;

    public ESearchView(Context context) {
        super(context);
    }

    public ESearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ESearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isProgrammaticCollapse() {
        return programmaticCollapse;
    }

    public void setProgrammaticCollapse(boolean programmaticCollapse) {
        this.programmaticCollapse = programmaticCollapse;
    }
}
