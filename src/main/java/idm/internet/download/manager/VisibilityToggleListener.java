/*
 * Shows a layout while a check box is checked and hides it otherwise.
 */
package idm.internet.download.manager;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

public class VisibilityToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final Downloader downloader;
    public final LinearLayout layout;

    public VisibilityToggleListener(Downloader downloader, LinearLayout layout) {
        this.downloader = downloader;
        this.layout = layout;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            layout.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the hidden layout also takes no space in its parent.
            layout.setVisibility(View.GONE);
        }
    }
}
