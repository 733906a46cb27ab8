/*
 * Wipes this app's own user data from a background dialog task, choosing the mechanism by platform
 * level.
 */
package idm.internet.download.manager;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import app.download.DialogTask;

public class ClearAppDataTask extends DialogTask {
    public final MainActivity activity;

    public ClearAppDataTask(MainActivity activity, Activity context, boolean showLoader, int bodyResId) {
        super(context, showLoader, bodyResId);
        this.activity = activity;
    }

    @Override
    public Void doInBackground() throws Throwable {
        // From KitKat on, the ActivityManager call clears the data; older releases instead run the
        // package manager shell command "pm clear" with the name returned by getPackageName().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                    .clearApplicationUserData(); // note: it has a return value!
        } else {
            Runtime.getRuntime().exec("pm clear " + activity.getPackageName());
        }
        return null;
    }
}
