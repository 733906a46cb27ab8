package acr.browser.lightning.utils;

import android.graphics.drawable.Drawable;

/**
 * One installed app that can handle an intent, as listed in the app chooser: its package, the
 * activity class that answers the intent, its label and icon.
 */
public class App {
    private final String packageName;
    private final String className;
    private final String appName;
    private final Drawable icon;

    /**
     * All four values are stored as given. Nothing is checked, so any of them is null if the
     * caller passes null.
     */
    public App(String packageName, String className, String appName, Drawable icon) {
        this.packageName = packageName;
        this.className = className;
        this.appName = appName;
        this.icon = icon;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getClassName() {
        return className;
    }

    public String getAppName() {
        return appName;
    }

    public Drawable getIcon() {
        return icon;
    }
}
