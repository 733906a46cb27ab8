package app.download;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.Locale;

/** Platform checks: right-to-left layout, a granted permission, multi-window support. */
public final class RtlSupport {

    /** True when the default locale lays text out right to left. */
    public static boolean isRtl() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isGranted(String permission, Context context) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Activity.isInMultiWindowMode exists from API 24. */
    public static boolean supportsMultiWindow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
