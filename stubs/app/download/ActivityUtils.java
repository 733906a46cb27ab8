// Stand-in for the AppLovin ad SDK (not served): tells whether the app has a screen in the foreground.
package app.download;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public final class ActivityUtils {
    public static boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) return false;
        for (ActivityManager.RunningAppProcessInfo p : processes) {
            if (p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && p.processName.equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }
}
