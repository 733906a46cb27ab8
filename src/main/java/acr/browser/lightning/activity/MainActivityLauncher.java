/*
 * Points the shared launcher logic in BrowserLauncherAppDrawer at MainActivity.
 */
package acr.browser.lightning.activity;

import android.app.Activity;

public class MainActivityLauncher extends BrowserLauncherAppDrawer {
    @Override
    public Class<? extends Activity> getActivityClass() {
        return MainActivity.class;
    }
}
