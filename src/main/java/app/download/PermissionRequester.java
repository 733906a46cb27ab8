package app.download;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Asks for a set of runtime permissions from any activity and reports once whether all of them
 * are granted. The answer of the system dialog is received by a small headless fragment added to
 * the activity, so the activity itself needs no onRequestPermissionsResult.
 */
public class PermissionRequester {

    public interface Callback {
        void onResult(boolean granted);
    }

    private static final String TAG = "app.download.PermissionRequester";

    private static final int REQUEST_CODE = 0x5e7;

    private final Activity activity;

    /**
     * When true, the activity is closed if a permission is refused.
     */
    private final boolean finishOnDenied;

    private final Callback callback;

    private final Set<String> permissions = new LinkedHashSet<>();

    public PermissionRequester(Activity activity, boolean finishOnDenied, Callback callback) {
        this.activity = activity;
        this.finishOnDenied = finishOnDenied;
        this.callback = callback;
    }

    public PermissionRequester addPermissions(String... names) {
        for (String name : names) {
            if (name != null) {
                permissions.add(name);
            }
        }
        return this;
    }

    public void requestPermissions() {
        List<String> missing = new ArrayList<>();
        for (String name : permissions) {
            if (activity.checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) {
                missing.add(name);
            }
        }
        if (missing.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            deliver(missing.isEmpty());
            return;
        }
        FragmentManager manager = activity.getFragmentManager();
        ResultFragment fragment = new ResultFragment();
        fragment.requester = this;
        fragment.pending = missing.toArray(new String[0]);
        manager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
    }

    private void deliver(boolean granted) {
        if (!granted && finishOnDenied) {
            activity.finish();
        }
        if (callback != null) {
            callback.onResult(granted);
        }
    }

    /**
     * Headless fragment that asks the system and hands the answer back to its requester.
     */
    public static class ResultFragment extends Fragment {

        PermissionRequester requester;

        String[] pending;

        @Override
        public void onStart() {
            super.onStart();
            if (pending != null) {
                String[] names = pending;
                pending = null;
                requestPermissions(names, REQUEST_CODE);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] names, int[] grantResults) {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            try {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            } catch (Throwable ignore) {
            }
            if (requester != null) {
                requester.deliver(granted);
            }
        }
    }
}
