/*
 * Reads screen size, density and dpi from a Context into static fields and formats some of them
 * into a string with marker separators. Each setter swallows every Throwable, so a failed read
 * leaves that field at its previous value, which starts at zero. getInfo runs the setters before
 * formatting, and every caller of the class shares these fields.
 */
package app.download;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DisplayInfo {

    public static int screenHeight;
    public static int screenWidth;

    public static int xdpi;
    public static int ydpi;
    public static int densityDpi;
    public static int density;

    public static void setDpi(Context activity) {
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            displayMetrics = activity.getResources().getDisplayMetrics();
            xdpi = (int) displayMetrics.xdpi;
            ydpi = (int) displayMetrics.ydpi;
        } catch (Throwable e) {
        }
    }

    public static void setScreenSize(Context activity) {
        try {
            WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Point point = new Point();
            // API 17 and up reports the real display size, including areas that system decorations
            // cover; below API 13 only the older width and height getters are used.
            if (Build.VERSION.SDK_INT >= 17) {
                display.getRealSize(point);
                screenWidth = point.x;
                screenHeight = point.y;
            } else if (Build.VERSION.SDK_INT < 13) {
                screenWidth = display.getWidth();
                screenHeight = display.getHeight();
            } else {
                display.getSize(point);
                screenWidth = point.x;
                screenHeight = point.y;
            }
        } catch (Throwable e) {
        }
    }

    public static String getInfo(Context con) {
        try {
            setScreenSize(con);
            setDensity(con);
            setDpi(con);
        } catch (Throwable t) {
        }

        // Example: densityDpi 480 on a 1080 by 1920 screen gives "480[<!>]1080*1920[<!>]"; xdpi,
        // ydpi and density are set but left out of the string.
        return densityDpi +
                "[<!>]" +
                screenWidth + "*" + screenHeight +
                "[<!>]";
    }

    public static void setDensity(Context activity) {
        if (activity == null)
            return;
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            displayMetrics = activity.getResources().getDisplayMetrics();
            // The float density is truncated, so 2.625 becomes 2.
            density = (int) displayMetrics.density;
            densityDpi = (displayMetrics.densityDpi);
        } catch (Throwable e) {
        }
    }
}
