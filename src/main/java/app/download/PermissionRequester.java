package app.download;

import android.app.Activity;
import android.os.Build;

import java.util.LinkedHashSet;
import java.util.Set;

import download.PermissionCallback;
import download.PermissionHelper;

/**
 * Asks for a set of runtime permissions from a screen and reports once whether all of them are
 * granted. The request goes through PermissionHelper; the screen hands the system's answer to
 * PermissionHelper.notifyPermissionsChange (AppCompatPreferenceActivity does).
 */
public class PermissionRequester {

    public interface Callback {
        void onResult(boolean granted);
    }

    private final Activity activity;

    /**
     * When true, the activity is closed if a permission is refused.
     */
    private final boolean finishOnDenied;

    private final Callback callback;

    /**
     * The LinkedHashSet drops duplicate names and keeps them in the order they were added, which
     * is the order they are requested in.
     */
    private final Set<String> permissions = new LinkedHashSet<>();

    public PermissionRequester(Activity activity, boolean finishOnDenied, Callback callback) {
        this.activity = activity;
        this.finishOnDenied = finishOnDenied;
        this.callback = callback;
    }

    public PermissionRequester addPermissions(String... names) {
        for (String name : names) {
            // Null names are skipped.
            if (name != null) {
                permissions.add(name);
            }
        }
        return this;
    }

    public void requestPermissions() {
        // before Android 6 every permission is granted at install
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            deliver(true);
            return;
        }
        PermissionHelper.getInstance().requestPermissions(activity, permissions.toArray(new String[0]), new PermissionCallback() {
            @Override
            public void onGranted() {
                deliver(true);
            }

            @Override
            public void onDenied(String permission) {
                // A refusal is reported as false. The refused permission's name is not passed on.
                deliver(false);
            }
        });
    }

    private void deliver(boolean granted) {
        // The activity is finished before the callback runs, so the callback sees an activity that
        // is already finishing.
        if (!granted && finishOnDenied) {
            activity.finish();
        }
        if (callback != null) {
            callback.onResult(granted);
        }
    }
}
