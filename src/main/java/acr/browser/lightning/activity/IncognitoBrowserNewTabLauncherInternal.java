/*
 * Starts IncognitoActivity with a request to open a new tab, marks the launch as coming from
 * within the app, then finishes itself. Unlike BrowserLauncherAppDrawer it builds a fresh intent,
 * so nothing from the incoming intent is passed on.
 */
package acr.browser.lightning.activity;

import android.content.Intent;
import android.os.Bundle;

import app.download.DownloadUtils;

public class IncognitoBrowserNewTabLauncherInternal extends MyAppCompatActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // always call super
        super.onCreate(savedInstanceState);
        try {
            final Intent intent = new Intent(this, IncognitoActivity.class);
            intent.putExtra("extra_open_new_tab", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra("extra_called_from_within_app", true);
            startActivity(intent);
        } catch (Throwable e) {
            // The error is shown, and finish still runs even if that throws.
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
