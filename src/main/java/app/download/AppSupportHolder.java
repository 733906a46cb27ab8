/*
 * Keeps one shared AppSupport and forwards readiness checks and application-context initialisation
 * to it.
 */
package app.download;

import android.content.Context;

public final class AppSupportHolder {

    public static AppSupport appSupport = new AppSupport();

    public static boolean isReady() {
        return appSupport.isReady();
    }

    public static void init(Context context) {
        appSupport.init(context.getApplicationContext());
    }
}
