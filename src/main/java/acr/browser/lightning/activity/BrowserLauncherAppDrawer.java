/*
 * Forwards the incoming intent to the activity a subclass names, then finishes so no screen of its
 * own remains. The intent's flags are cleared first, and only the launched-from-history flag is
 * kept when it was set.
 */
package acr.browser.lightning.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.download.DownloadUtils;

public abstract class BrowserLauncherAppDrawer extends MyAppCompatActivity {

    /**
     * Subclasses return the activity that onCreate forwards the intent to.
     */
    abstract public Class<? extends Activity> getActivityClass();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // always call super
        super.onCreate(savedInstanceState);
        try {
            Intent intent = getIntent();
            // A null intent is replaced with an empty one; otherwise its flags are overwritten
            // rather than merged.
            if (intent == null)
                intent = new Intent();
            else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)
                intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            else intent.setFlags(0);
            intent.setClass(getApplicationContext(), getActivityClass()).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra("extra_called_from_within_app", true);
            startActivity(intent);
        } catch (Throwable e) {
            // The finally block makes finish run even if showing the error throws.
            try {
                DownloadUtils.showError(getApplicationContext(), e.getMessage());
            } finally {
                finish();
            }
            return;
        }
        finish();
    }
}
