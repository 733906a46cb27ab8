package app.download;

import android.app.ActivityManager;
import android.os.Build;

/**
 * Reports whether the device is a low-RAM device; always false before KitKat.
 */
public final class DeviceMemory {

    public static boolean isLowRamDevice(ActivityManager am) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && am.isLowRamDevice();
    }

}
