/*
 * Routes an incoming launch intent to the right screen and then closes itself. A copy of the
 * intent goes through DownloadUtils.processIntent; a custom theme URI opens the theme preview, and
 * anything else goes to the normal or incognito browser.
 */
package acr.browser.lightning.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.download.DownloadUtils;

import idm.internet.download.manager.CustomThemePreviewActivity;

public class BrowserLauncher extends MyAppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent intent = getIntent();
            // setFlags replaces every flag, so a history launch keeps only that flag and any other
            // launch has all flags cleared. A null intent becomes an empty one.
            Intent intent2 = intent == null ? new Intent() : (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0 ? intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) : intent.setFlags(0);
            Intent intent3 = new Intent(intent2);
            DownloadUtils.processIntent(intent3, null, false, false);
            if (DownloadUtils.isCustomThemeUri(intent3.getData())) {
                intent3.setClass(getApplicationContext(), CustomThemePreviewActivity.class);
                startActivity(intent3);
            } else {
                String extraData = intent2.getStringExtra("extra_data");
                // An extra_data of IncognitoActivity picks incognito, and any other non-empty
                // value picks MainActivity. With no extra, a current browser class is reused, and
                // only when neither is current does the incognito-default setting decide.
                Class cls = !TextUtils.isEmpty(extraData) ? extraData.equals("IncognitoActivity") ? IncognitoActivity.class : MainActivity.class : MainActivity.class.equals(BrowserActivity.getCurrentBrowserClass()) ? MainActivity.class : IncognitoActivity.class.equals(BrowserActivity.getCurrentBrowserClass()) ? IncognitoActivity.class : DownloadUtils.getSettings(getApplicationContext()).isIncognitoDefault() ? IncognitoActivity.class : MainActivity.class;
                // FLAG_ACTIVITY_REORDER_TO_FRONT brings a running instance
                // forward instead of stacking a new one.
                intent2.setClass(getApplicationContext(), cls).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra("extra_called_from_within_app", true);
                startActivity(intent2);
            }
        } catch (Throwable e) {
            DownloadUtils.showError(getApplicationContext(), e.getMessage());
        } finally {
            // Runs after an error too, so the launcher always finishes.
            finish();
        }
    }
}
