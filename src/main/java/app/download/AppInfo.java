/*
 * Wraps platform queries for storage paths, package details, the running Application and the
 * version code in static helpers that catch every Throwable. String helpers return a trimmed
 * value, or "" when the query fails or yields null. currentApplication returns null and
 * versionCode returns 0 on failure, so callers must check for those fallbacks.
 */
package app.download;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.lang.reflect.Method;

public class AppInfo {

    public static String dataDirectoryPath() {
        String path = null;
        try {
            path = Environment.getDataDirectory().getPath();
        } catch (Throwable ignore) {
        }
        // Surrounding whitespace is removed, so " /data " comes back as "/data".
        return (path == null) ? "" : path.trim();
    }

    public static String filesDirPath(Context context) {
        String path = "";
        try {
            // A Context that throws, for example a null one, leaves the "" start value in place.
            path = context.getFilesDir().getAbsolutePath();
        } catch (Throwable ignore) {
        }
        return (path != null) ? path.trim() : "";
    }

    public static String externalStoragePath() {
        String path = null;
        try {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        } catch (Throwable ignore) {
        }
        return (path == null) ? "" : path.trim();
    }

    public static String sourceDir(Context context) {
        String sourceDir = "";
        try {
            // sourceDir is the path of the installed package file, which can be null, and the
            // check below covers that.
            sourceDir = context.getApplicationInfo().sourceDir;
        } catch (Throwable ignore) {
        }
        return (sourceDir != null) ? sourceDir.trim() : "";
    }

    public static String packageName(Context context) {
        String packageName = "";
        try {
            packageName = context.getPackageName();
        } catch (Throwable ignore) {
        }
        return (packageName != null) ? packageName.trim() : "";
    }

    // Reads the running application through the hidden ActivityThread API.
    @SuppressLint("PrivateApi")
    public static Application currentApplication() {
        // This stays null if the class, the method or the call fails, or if no application is
        // running yet.
        Application currentApplication = null;
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method method = activityThreadClass.getMethod("currentApplication");
            // The target is static, so invoke gets a null receiver.
            currentApplication = (Application) method.invoke(null);
        } catch (Throwable x) {
        }
        return currentApplication;
    }

    public static int versionCode(Context context) {
        // 0 is returned when package lookup throws, for example NameNotFoundException.
        int versionCode = 0;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);
            // This reads the int versionCode field, not the long version code.
            versionCode = pInfo.versionCode;
        } catch (Throwable e) {
        }
        return versionCode;
    }

}
