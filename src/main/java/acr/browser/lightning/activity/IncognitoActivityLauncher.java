/*
 * Points the shared launcher logic in BrowserLauncherAppDrawer at IncognitoActivity.
 */
package acr.browser.lightning.activity;

import android.app.Activity;

public class IncognitoActivityLauncher extends BrowserLauncherAppDrawer {
    @Override
    public Class<? extends Activity> getActivityClass() {
        return IncognitoActivity.class;
    }
}
