/*
 * Disables the IncognitoActivityLauncher component so it can no longer be launched, sets option 0
 * to true in the settings, shows a success message and finishes. On any failure the error is shown
 * and the activity still finishes.
 */
package acr.browser.lightning.activity;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.download.DownloadUtils;

import idm.internet.download.manager.adm.lite.R;

public class DisableIncognitoActivityLauncher extends AppCompatActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // always call super
        super.onCreate(savedInstanceState);
        try {
            // DONT_KILL_APP keeps the running process alive while the component state changes.
            getPackageManager().setComponentEnabledSetting(
                    new ComponentName(this, IncognitoActivityLauncher.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            DownloadUtils.getSettings(getApplicationContext()).setOption(0, true);
            DownloadUtils.showMessage(getApplicationContext(), getString(R.string.success_action));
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
