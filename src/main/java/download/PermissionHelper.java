package download;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Asks for Android runtime permissions on behalf of page requests (camera, microphone,
 * location). A request whose permissions are all held is answered at once; otherwise the system
 * asks the user and the screen hands the answer back through notifyPermissionsChange.
 */
public class PermissionHelper {
    private static final PermissionHelper sInstance = new PermissionHelper();
    private static final int REQUEST_CODE_BASE = 0x5000;

    private final AtomicInteger mNextRequest = new AtomicInteger(0);
    private final Map<Integer, PermissionCallback> mPending = new ConcurrentHashMap<>();

    public static PermissionHelper getInstance() {
        return sInstance;
    }

    public void requestPermissions(Activity activity, String[] permissions, PermissionCallback callback) {
        // Only the missing permissions are asked for, so the answer lists those alone.
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // All held: answered at once on the calling thread, with no system dialog.
        if (missing.isEmpty()) {
            callback.onGranted();
            return;
        }
        // Codes stay in 0x5000..0x5FFF, below the 16-bit limit FragmentActivity sets, and & 0xFFF
        // keeps them non-negative after the counter overflows. The 4097th request reuses 0x5000.
        int requestCode = REQUEST_CODE_BASE + (mNextRequest.getAndIncrement() & 0xFFF);
        mPending.put(requestCode, callback);
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
    }

    /**
     * The system's answer to a request made here: the first refused permission is reported,
     * else the grant. Answers to other requests are left alone.
     *
     * @return true when the answer was for a request made here
     */
    public boolean notifyPermissionsChange(int requestCode, String[] permissions, int[] grantResults) {
        // Removed on the first answer, so a second delivery of the same code returns false.
        PermissionCallback callback = mPending.remove(requestCode);
        if (callback == null) {
            return false;
        }
        if (permissions == null || grantResults == null || permissions.length == 0) {
            callback.onDenied(null);
            return true;
        }
        for (int i = 0; i < permissions.length; i++) {
            // A permission with no result counts as refused.
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                callback.onDenied(permissions[i]);
                return true;
            }
        }
        callback.onGranted();
        return true;
    }
}
