package app.download;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

/** Part of DownloadUtils (settings objects, themes, colours); merged into DownloadUtils.java at the end. */
public class DownloadUtilsSettings extends DownloadUtilsNet {

    // ---------------------------------------------------------------------------------------------
    // Settings objects. The app's settings are one store (the default SharedPreferences), handed out
    // under several names; one instance is kept per application context.
    // ---------------------------------------------------------------------------------------------

    private static final Map<Context, AppSettings> SETTINGS = new WeakHashMap<>();
    private static final Map<String, SettingsStore> STORES = new java.util.HashMap<>();

    private static Context appContextOf(Context context) {
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }

    public static AppSettings getSettings(Context context) {
        return getSettings(context, false);
    }

    /** reload: drop the kept instance and make a new one. */
    public static AppSettings getSettings(Context context, boolean reload) {
        Context app = appContextOf(context);
        synchronized (SETTINGS) {
            AppSettings settings = reload ? null : SETTINGS.get(app);
            if (settings == null) {
                settings = new AppSettings(app);
                SETTINGS.put(app, settings);
            }
            return settings;
        }
    }

    public static AppSettings settings(Context context) {
        return getSettings(context);
    }

    public static AppSettings prefs(Context context) {
        return getSettings(context);
    }

    public static AppSettings getAppSettings(Context context) {
        return getSettings(context);
    }

    public static AppSettings getPrefs(Context context) {
        return getSettings(context);
    }

    public static AppSettings getPrefsStore(Context context) {
        return getSettings(context);
    }

    public static AppSettings getPreferences(Context context) {
        return getSettings(context);
    }

    public static AppSettings getThemeSettings(Context context) {
        return getSettings(context);
    }

    public static AppSettings getEditor(Context context) {
        return getSettings(context);
    }

    public static AppSettings getSettingsEditor(Context context) {
        return getSettings(context);
    }

    public static AppSettings getInstance(Context context) {
        return getSettings(context);
    }

    public static AppSettings getPermissionStore(Context context) {
        return getSettings(context);
    }

    public static AppSettings getHttpSettings(Context context) {
        return getSettings(context);
    }

    public static AppSettings getDownloadSettings(Context context, boolean reload) {
        return getSettings(context, reload);
    }

    public static AppSettings getNotificationSettings(Context context, boolean reload) {
        return getSettings(context, reload);
    }

    public static AppSettings getNetworkSettings(Context context, boolean reload) {
        return getSettings(context, reload);
    }

    public static AppSettings getProxySettings(Context context, boolean reload) {
        return getSettings(context, reload);
    }

    /** A store over its own preferences file (name), kept once per file. */
    private static SettingsStore namedStore(Context context, String name) {
        synchronized (STORES) {
            SettingsStore store = STORES.get(name);
            if (store == null) {
                store = new SettingsStore(appContextOf(context), name);
                STORES.put(name, store);
            }
            return store;
        }
    }

    /** Version checks: last seen version code and check times. */
    public static SettingsStore getVersionPrefs(Context context) {
        return namedStore(context, "version_prefs");
    }

    /** Stored passwords (kept encrypted by their callers). */
    public static SettingsStore getSecurePrefs(Context context) {
        return namedStore(context, "secure_prefs");
    }

    /** Custom theme colour sets. */
    public static SettingsStore getThemePrefs(Context context) {
        return namedStore(context, "theme_prefs");
    }
}
