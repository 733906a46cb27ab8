package idm.internet.download.manager;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shows the layout while the box is checked and hides it otherwise. The flag is only ever set to
 * true here, so unchecking never clears it.
 */
public class FlagVisibilityToggleListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Set only on check and never cleared here, so it stays true once the section was opened.
     */
    public final AtomicBoolean flag;
    public final LinearLayout layout;
    public final MainActivity activity;

    public FlagVisibilityToggleListener(MainActivity activity, LinearLayout layout, AtomicBoolean flag) {
        this.activity = activity;
        this.layout = layout;
        this.flag = flag;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            layout.setVisibility(View.VISIBLE);
            flag.set(true);
        } else {
            // GONE rather than INVISIBLE, so the closed section takes no room in the dialog.
            layout.setVisibility(View.GONE);
        }
    }
}
