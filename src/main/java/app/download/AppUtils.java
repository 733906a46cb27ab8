package app.download;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.WebsiteSettingsInfo;
import com.frostwire.jlibtorrent.Priority;
import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.TorrentStatus;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.utils.RecreateDownloadListEvent;
import acr.browser.lightning.view.LightningView;
import acr.browser.lightning.view.SslState;
import idm.internet.download.manager.IntegerPair;
import idm.internet.download.manager.adm.lite.R;

/**
 * App-wide state and helpers: which screens run and whether the app is in the foreground, the
 * event bus, starting the download service, its notifications and their channels, consent and
 * region, menu tinting, dates, components and a few web view helpers.
 */
public class AppUtils {

    public static final String PACKAGE = "idm.internet.download.manager.adm.lite";
    public static final String DOWNLOAD_SERVICE = "idm.internet.download.manager.DownloadService";
    public static final String MAIN_ACTIVITY = "idm.internet.download.manager.MainActivity";
    public static final String BROWSER_ACTIVITY = "acr.browser.lightning.activity.MainActivity";
    public static final String INCOGNITO_ACTIVITY = "acr.browser.lightning.activity.IncognitoActivity";

    /** Notification id of the download service's own (foreground) notification. */
    public static final int SERVICE_NOTIFICATION_ID = 1;
    /** Notification id of the summary of grouped download notifications. */
    public static final int SUMMARY_NOTIFICATION_ID = 2;
    public static final String NOTIFICATION_GROUP = "downloads";

    public static final String CHANNEL_DOWNLOADS = "channel_downloads";
    public static final String CHANNEL_SERVICE = "channel_service";
    public static final String CHANNEL_GENERAL = "channel_general";
    public static final String CHANNEL_SERVER = "idm_lite_svr_notification";

    private static final String CONSENT_PREFS = "app_consent";
    private static final String KEY_PERSONALIZATION = "personalization";
    private static final String KEY_REGION = "region";

    /** The application context, set when the app is first initialised. */
    public static volatile Context appContext;

    /** Screens of the app that are started (resumed and not yet stopped). */
    public static final AtomicInteger activityCount = new AtomicInteger(0);
    public static final AtomicInteger runningCount = activityCount;
    public static final AtomicInteger activeScreens = activityCount;
    public static final AtomicInteger activeTaskCount = activityCount;

    /** Whether a screen of the app is in the foreground. */
    public static final AtomicBoolean foreground = new AtomicBoolean(false);
    public static final AtomicBoolean inForeground = foreground;
    public static final AtomicBoolean appInForeground = foreground;
    public static final AtomicBoolean foregroundActivityCount = foreground;

    /** Set once the first screen has told the download service that the app started. */
    public static final AtomicBoolean mainAppStarted = new AtomicBoolean(false);

    /** The consent check runs once per process. */
    public static volatile boolean consentCheckPending = true;

    /** Set while the app is being closed from its exit action. */
    public static volatile boolean stopping = false;
    public static volatile boolean isMainAppClosing = false;

    /** Set while the download service must outlive the screens. */
    public static volatile boolean keepServiceAlive = false;
    public static volatile boolean keepAlive = false;

    /** Ids for one-off notifications (push messages). */
    public static final AtomicInteger notificationId = new AtomicInteger(1000);

    private static final Set<Integer> startedActivities = new HashSet<>();
    private static final Map<String, SslState> sslStates = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static volatile FilterDatabase filterDatabase;
    private static volatile SessionTracker sessionTracker;
    private static volatile Handler mainHandler;

    // ---------------------------------------------------------------- app state

    /**
     * Called first by every screen: takes the application context from the last resort (the
     * application that is running) when nothing has set it yet.
     */
    public static void initializeAppUtils() {
        if (appContext == null) {
            Context context = currentApplication();
            if (context != null) {
                appContext = context;
            }
        }
    }

    public static void initialize() {
        initializeAppUtils();
    }

    public static void initTheme() {
        initializeAppUtils();
    }

    private static Context currentApplication() {
        try {
            Method method = Class.forName("android.app.ActivityThread").getMethod("currentApplication");
            return (Context) method.invoke(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A screen was resumed. Each screen is counted once however often it is reported.
     */
    public static void onActivityStart(Activity activity, String name) {
        synchronized (startedActivities) {
            startedActivities.add(System.identityHashCode(activity));
            activityCount.set(startedActivities.size());
            foreground.set(activityCount.get() > 0);
        }
        if (appContext == null && activity != null) {
            appContext = activity.getApplicationContext();
        }
    }

    /**
     * A screen was stopped or destroyed; reported twice for the same screen it counts once.
     */
    public static void onActivityEnd(Activity activity, String name) {
        synchronized (startedActivities) {
            startedActivities.remove(System.identityHashCode(activity));
            activityCount.set(startedActivities.size());
            foreground.set(activityCount.get() > 0);
        }
    }

    /**
     * Forgets the state of the screens after the app was closed.
     */
    public static void clearAppState() {
        synchronized (startedActivities) {
            startedActivities.clear();
            activityCount.set(0);
            foreground.set(false);
        }
        mainAppStarted.set(false);
        stopping = false;
        isMainAppClosing = false;
    }

    /**
     * Releases what the screens held open once none is left: the filter database.
     */
    public static void releaseResources(Context context) {
        FilterDatabase database = filterDatabase;
        filterDatabase = null;
        if (database != null) {
            try {
                database.close();
            } catch (Throwable ignored) {
            }
        }
    }

    // ---------------------------------------------------------------- event bus

    /**
     * Posts the event on the application's bus, on the main thread (the bus only accepts events
     * there).
     */
    public static void postEvent(final Context context, final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            BrowserApp.getBus(context).post(event);
        } else {
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    BrowserApp.getBus(context).post(event);
                }
            });
        }
    }

    private static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    // ---------------------------------------------------------------- the download service

    /**
     * Whether the download service of this app is running.
     */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) return false;
            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
            if (services == null) return false;
            for (ActivityManager.RunningServiceInfo info : services) {
                if (info.service != null && DOWNLOAD_SERVICE.equals(info.service.getClassName())
                        && context.getPackageName().equals(info.service.getPackageName())) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    public static boolean isDownloadServiceRunning(Context context) {
        return isServiceRunning(context);
    }

    public static boolean isServiceEnabled(Context context) {
        return isServiceRunning(context);
    }

    /**
     * The service is told about screens starting and stopping only while it runs.
     */
    public static boolean shouldStartService(Context context) {
        return isServiceRunning(context);
    }

    public static boolean shouldStartDownloadService(Context context) {
        return isServiceRunning(context);
    }

    /**
     * Hands the intent to its service. Where the system does not let a background app start a
     * service (Android 8 and later) the service is started as a foreground service, which posts
     * its notification when it starts.
     */
    public static void startServiceSafely(Context context, Intent intent) {
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                throw e;
            }
        }
    }

    public static void startService(Context context, Intent intent) {
        startServiceSafely(context, intent);
    }

    public static void startDownloadService(Context context, Intent intent) {
        startServiceSafely(context, intent);
    }

    public static void startServiceCompat(Context context, Intent intent) {
        startServiceSafely(context, intent);
    }

    public static void startDownloadAction(Context context, Intent intent) {
        startServiceSafely(context, intent);
    }

    public static void startMediaScan(Context context, Intent intent) {
        startServiceSafely(context, intent);
    }

    public static void startTempFileService(Context context, Intent intent) {
        startServiceSafely(context, intent);
    }

    public static void sendOverlayIntent(Context context, Intent intent) {
        startServiceSafely(context, intent);
    }

    /**
     * Sends the action to the download service (the service's static helpers hand every action
     * through here).
     */
    public static void buildContextMenu(Context context, Intent intent) {
        startServiceSafely(context, intent);
    }

    /**
     * Delivers the intent to its service, or as a broadcast when it names no component.
     */
    public static void sendBroadcast(Context context, Intent intent) {
        if (intent.getComponent() != null) {
            startServiceSafely(context, intent);
        } else {
            context.sendBroadcast(intent);
        }
    }

    /**
     * The sort order that "start all" uses: the one saved for the download list, else the given
     * default.
     */
    public static int getSortOrder(Context context, int defaultOrder) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getInt("sort_order", defaultOrder);
    }

    /**
     * The id to state and retry count pairs of a minimal state broadcast (bundle "result" with
     * the arrays "ids", "states" and "retries"), or null when the intent carries none.
     */
    public static HashMap<Integer, IntegerPair> getDownloadStates(Intent intent) {
        Bundle bundle = intent != null ? intent.getBundleExtra("result") : null;
        if (bundle == null) return null;
        int[] ids = bundle.getIntArray("ids");
        int[] states = bundle.getIntArray("states");
        int[] retries = bundle.getIntArray("retries");
        if (ids == null || states == null) return null;
        HashMap<Integer, IntegerPair> map = new HashMap<>();
        for (int i = 0; i < ids.length && i < states.length; i++) {
            map.put(ids[i], new IntegerPair(states[i], retries != null && i < retries.length ? retries[i] : 0));
        }
        return map;
    }

    // ---------------------------------------------------------------- consent and region

    private static SharedPreferences consentPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(CONSENT_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The stored answer to the personalised-ads question; UNKNOWN until one is stored.
     */
    public static ActivityHandler getConsentStatus(Context context) {
        return ActivityHandler.fromValue(consentPrefs(context).getInt(KEY_PERSONALIZATION, ActivityHandler.UNKNOWN.getValue()));
    }

    public static ActivityHandler getConsentState(Context context) {
        return getConsentStatus(context);
    }

    public static ActivityHandler getPersonalization(Context context) {
        return getConsentStatus(context);
    }

    /**
     * Stores the answer; with apply set it is also handed to the ad setup at once.
     */
    public static void saveConsent(Context context, ActivityHandler status, boolean apply) {
        consentPrefs(context).edit().putInt(KEY_PERSONALIZATION, status.getValue()).apply();
        if (apply) {
            applyConsent(context, status);
        }
    }

    public static void saveConsentState(Context context, ActivityHandler status, boolean apply) {
        saveConsent(context, status, apply);
    }

    public static void setPersonalization(Context context, ActivityHandler status, boolean apply) {
        saveConsent(context, status, apply);
    }

    /**
     * The privacy regulation that applies where the user is; UNKNOWN until one is stored.
     */
    public static AdConsent getRegion(Context context) {
        return AdConsent.fromValue(consentPrefs(context).getInt(KEY_REGION, AdConsent.UNKNOWN.getValue()));
    }

    public static AdConsent getAdConsent(Context context) {
        return getRegion(context);
    }

    public static void setRegion(Context context, AdConsent region) {
        consentPrefs(context).edit().putInt(KEY_REGION, region.getValue()).apply();
    }

    public static void saveAdConsentType(Context context, AdConsent region) {
        setRegion(context, region);
    }

    /**
     * Sets up the ads once per process with the given answer: personalised ads only when consent
     * was granted or is not required.
     */
    public static void applyConsent(Context context, ActivityHandler status) {
        if (appContext == null && context != null) {
            appContext = context.getApplicationContext();
        }
        if (sessionTracker == null) {
            synchronized (AppUtils.class) {
                if (sessionTracker == null) {
                    sessionTracker = new SessionTracker(status);
                }
            }
        }
    }

    // ---------------------------------------------------------------- menus and views

    /**
     * Tints the item's icon; mutate keeps the tint off the drawable shared with other menus.
     */
    public static void tintMenuItem(MenuItem item, int color, boolean mutate) {
        if (item == null) return;
        Drawable icon = item.getIcon();
        if (icon == null) return;
        Drawable wrapped = DrawableCompat.wrap(mutate ? icon.mutate() : icon);
        DrawableCompat.setTint(wrapped, color);
        item.setIcon(wrapped);
    }

    public static void tintMenuItem(MenuItem item, int color) {
        tintMenuItem(item, color, false);
    }

    public static void tintMenuItemIcon(MenuItem item, int color) {
        tintMenuItem(item, color, true);
    }

    public static void setIconTint(MenuItem item, int color, boolean mutate) {
        tintMenuItem(item, color, mutate);
    }

    /**
     * Tints every icon of the menu with the icon tint chosen in the settings, if any.
     */
    public static void tintMenuIcons(Menu menu) {
        if (menu == null || appContext == null) return;
        Integer color = DownloadUtils.getSettings(appContext).getIconTint();
        if (color == null) return;
        for (int i = 0; i < menu.size(); i++) {
            tintMenuItem(menu.getItem(i), color, true);
        }
    }

    /**
     * Lets a popup menu show its items' icons.
     */
    public static void applyMenuTheme(Menu menu) {
        if (menu == null) return;
        try {
            Method method = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
            method.setAccessible(true);
            method.invoke(menu, true);
        } catch (Throwable ignored) {
        }
    }

    public static void prepareMenu(Menu menu) {
        applyMenuTheme(menu);
    }

    public static void hideKeyboard(View view) {
        if (view == null) return;
        try {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && view.getWindowToken() != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Throwable ignored) {
        }
    }

    public static void hideKeyboard(Window window) {
        if (window == null) return;
        hideKeyboard(window.getDecorView());
    }

    @SuppressWarnings("deprecation")
    public static void showKeyboard(Context context) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        } catch (Throwable ignored) {
        }
    }

    public static int dpToPx(float dp) {
        return Math.round(dpToPxFloat(dp));
    }

    public static float dpToPxFloat(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * A large screen (600dp and wider on its short side).
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isDarkTheme(Context context) {
        return DownloadUtils.isDarkTheme(context);
    }

    /**
     * Whether the system shows its dark mode.
     */
    public static boolean isDarkModeEnabled(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    // ---------------------------------------------------------------- text, dates and numbers

    public static boolean isEmpty(CharSequence text) {
        return DownloadUtils.isEmpty(text);
    }

    public static boolean isBlank(CharSequence text) {
        return DownloadUtils.isBlank(text);
    }

    public static String getHost(String url) {
        return DownloadUtils.getHost(url);
    }

    /**
     * The text without the given characters at its end ("Failed." less "." is "Failed").
     */
    public static String stripEnd(String text, String chars) {
        if (text == null) return null;
        int end = text.length();
        if (chars == null) {
            while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) end--;
        } else {
            while (end > 0 && chars.indexOf(text.charAt(end - 1)) >= 0) end--;
        }
        return text.substring(0, end);
    }

    /**
     * A path in one form for comparing: no trailing separator, no doubled separators, no case.
     */
    public static String normalize(String path) {
        if (path == null) return "";
        String normalized = path.trim().replace('\\', '/');
        while (normalized.contains("//")) {
            normalized = normalized.replace("//", "/");
        }
        if (normalized.length() > 1 && normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized.toLowerCase(Locale.ROOT);
    }

    /**
     * Whether the page the link came from is on the link's own host.
     */
    public static boolean isSameRefererHost(String url, String referer) {
        if (isEmpty(url) || isEmpty(referer)) return false;
        String host = getHost(url);
        String refererHost = getHost(referer);
        if (isEmpty(host) || isEmpty(refererHost)) return false;
        host = host.toLowerCase(Locale.ROOT);
        refererHost = refererHost.toLowerCase(Locale.ROOT);
        if (host.startsWith("www.")) host = host.substring(4);
        if (refererHost.startsWith("www.")) refererHost = refererHost.substring(4);
        return host.equals(refererHost);
    }

    /**
     * The first text given that says something: the detail, else the message, else the fallback.
     */
    public static String getCause(String detail, String message, String fallback) {
        if (!isBlank(detail)) return detail;
        if (!isBlank(message)) return message;
        return fallback;
    }

    private static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * Random letters, for tokens and names that pages must not guess.
     */
    public static String randomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        }
        return builder.toString();
    }

    /**
     * A random element name: lower-case letters only, as tag names are.
     */
    public static String generateTagName(int length) {
        return randomString(length).toLowerCase(Locale.ROOT);
    }

    /**
     * Whether the text is a tracker address (udp, http, https or wss with a host).
     */
    public static boolean isValidTracker(String tracker) {
        if (isBlank(tracker)) return false;
        try {
            URI uri = new URI(tracker.trim());
            String scheme = uri.getScheme();
            return scheme != null && uri.getHost() != null
                    && (scheme.equalsIgnoreCase("udp") || scheme.equalsIgnoreCase("http")
                    || scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("wss"));
        } catch (Exception e) {
            return false;
        }
    }

    public static CharSequence formatDate(Context context, Date date) {
        if (date == null) return null;
        return DateFormat.getMediumDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }

    public static CharSequence formatDate(Context context, long time) {
        return time <= 0 ? null : formatDate(context, new Date(time));
    }

    public static CharSequence formatDate(Context context, Calendar calendar) {
        return calendar == null ? null : formatDate(context, calendar.getTime());
    }

    /**
     * A day heading relative to today ("Today", "Yesterday", else the date); without today the
     * date with its time.
     */
    public static String formatDate(Context context, Calendar calendar, Calendar today) {
        if (calendar == null) return null;
        if (today == null) {
            return String.valueOf(formatDate(context, calendar.getTime()));
        }
        return formatDateHeader(context, calendar, today);
    }

    public static String formatDateHeader(Context context, Calendar calendar, Calendar now) {
        long time = calendar.getTimeInMillis();
        long reference = now != null ? now.getTimeInMillis() : System.currentTimeMillis();
        long dayDiff = (startOfDay(reference) - startOfDay(time)) / DateUtils.DAY_IN_MILLIS;
        if (dayDiff == 0 || dayDiff == 1) {
            return DateUtils.getRelativeTimeSpanString(startOfDay(time), startOfDay(reference), DateUtils.DAY_IN_MILLIS).toString();
        }
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR);
    }

    private static long startOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static String formatTime(Context context, Date date) {
        return date == null ? null : DateFormat.getTimeFormat(context).format(date);
    }

    public static String formatTime(Context context, Calendar calendar) {
        return calendar == null ? null : formatTime(context, calendar.getTime());
    }

    public static String formatDateTime(Context context, Calendar calendar) {
        return DateUtils.formatDateTime(context, calendar.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR);
    }

    public static String formatShortDate(Context context, Calendar calendar) {
        return DateUtils.formatDateTime(context, calendar.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_TIME);
    }

    // ---------------------------------------------------------------- web views

    /**
     * Runs the script in the page (a style sheet is added to the page's head).
     */
    /**
     * Runs the page scripts stored for the page's domain (and its parent domains): a rule with no
     * url applies to every page of its domain, one with a url to the pages whose address holds it.
     */
    public static void applyUserScripts(WebView view, String url) {
        String host = DownloadUtils.getHost(url);
        while (host != null && host.length() > 0) {
            for (ScriptRule rule : DownloadUtils.getScriptRules(host)) {
                if (!DownloadUtils.isEmpty(rule.getScript())
                        && (DownloadUtils.isEmpty(rule.getUrl()) || url.contains(rule.getUrl()))) {
                    evaluateScript(view, rule.getScript());
                }
            }
            int dot = host.indexOf('.');
            host = dot < 0 ? null : host.substring(dot + 1);
        }
    }

    public static void injectScript(WebView view, String script) {
        if (view == null || isEmpty(script)) return;
        String trimmed = script.trim();
        if (!trimmed.startsWith("(") && !trimmed.startsWith("javascript:") && trimmed.contains("{") && !trimmed.contains("function")) {
            String css = trimmed.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ");
            evaluateScript(view, "(function(){var s=document.createElement('style');s.type='text/css';s.innerHTML='"
                    + css + "';(document.head||document.documentElement).appendChild(s);})();");
        } else {
            evaluateScript(view, trimmed);
        }
    }

    /**
     * Runs the script in the page, on the web view's thread.
     */
    public static void evaluateScript(final WebView view, final String script) {
        if (view == null || isEmpty(script)) return;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        view.evaluateJavascript(script, (ValueCallback<String>) null);
                    } else {
                        view.loadUrl("javascript:" + script);
                    }
                } catch (Throwable ignored) {
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            view.post(runnable);
        }
    }

    public static void executeScript(WebView view, String script) {
        evaluateScript(view, script);
    }

    public static void evaluateJs(WebView view, String script) {
        evaluateScript(view, script);
    }

    /**
     * Whether the web view offers the named feature (androidx.webkit's feature names).
     */
    public static boolean isFeatureSupported(String feature) {
        try {
            Class<?> features = Class.forName("androidx.webkit.WebViewFeature");
            Method method = features.getMethod("isFeatureSupported", String.class);
            return (Boolean) method.invoke(null, feature);
        } catch (Throwable ignored) {
        }
        if ("SAFE_BROWSING_ENABLE".equals(feature)) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        }
        if ("FORCE_DARK".equals(feature)) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        }
        return false;
    }

    public static boolean isFeatureEnabled(String feature) {
        return isFeatureSupported(feature);
    }

    /**
     * Stops the page's long-press menu (or lets it show again).
     */
    /**
     * The page fixes chosen in the site's settings (1 = on): force zoom (flag 17) lets the page be
     * zoomed whatever its viewport says, force text selection (flag 18) lets text be selected and
     * copied, force context menu (flag 19) stops the page from swallowing the context menu event.
     */
    public static void applyPageFixes(WebView view, String url) {
        if (view == null || isEmpty(url)) return;
        com.aspsine.multithreaddownload.WebsiteSettingsInfo info = DownloadUtils.getWebsiteSettings(DownloadUtils.getHost(url));
        if (info == null) return;
        if (info.getFlag17() == 1) {
            WebSettings settings = view.getSettings();
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
            evaluateScript(view, "(function(){var m=document.querySelector('meta[name=viewport]');if(m){var c=m.getAttribute('content')||'';"
                    + "c=c.replace(/,?\\s*(user-scalable|maximum-scale|minimum-scale)\\s*=\\s*[^,]*/gi,'');"
                    + "m.setAttribute('content',c+(c.length?',':'')+'user-scalable=yes,maximum-scale=10');}})();");
        }
        if (info.getFlag18() == 1) {
            injectScript(view, "* { -webkit-user-select: text !important; user-select: text !important; }");
            evaluateScript(view, "(function(){['selectstart','copy','cut','paste'].forEach(function(t){"
                    + "document.addEventListener(t,function(e){e.stopPropagation();},true);});})();");
        }
        if (info.getFlag19() == 1) {
            evaluateScript(view, "(function(){document.addEventListener('contextmenu',function(e){e.stopPropagation();},true);})();");
        }
    }

    public static void setContextMenuDisabled(WebView view, boolean disabled) {
        if (view == null) return;
        view.setLongClickable(!disabled);
        if (disabled) {
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
        } else {
            view.setOnLongClickListener(null);
        }
    }

    /**
     * The messages (string resources) for each problem the certificate error holds.
     */
    public static List<Integer> getSslErrorMessages(SslError error) {
        List<Integer> messages = new ArrayList<>();
        if (error == null) return messages;
        if (error.hasError(SslError.SSL_DATE_INVALID)) messages.add(R.string.message_certificate_date_invalid);
        if (error.hasError(SslError.SSL_EXPIRED)) messages.add(R.string.message_certificate_expired);
        if (error.hasError(SslError.SSL_IDMISMATCH)) messages.add(R.string.message_certificate_domain_mismatch);
        if (error.hasError(SslError.SSL_NOTYETVALID)) messages.add(R.string.message_certificate_not_yet_valid);
        if (error.hasError(SslError.SSL_UNTRUSTED)) messages.add(R.string.message_certificate_untrusted);
        if (error.hasError(SslError.SSL_INVALID)) messages.add(R.string.message_certificate_invalid);
        return messages;
    }

    /**
     * Remembers the certificate state of the page at this address.
     */
    public static void recordSslState(String url, SslState state) {
        if (url == null || state == null) return;
        sslStates.put(url, state);
    }

    /**
     * The state recorded for the address, else the one given.
     */
    public static SslState resolveSslState(String url, SslState fallback) {
        if (url != null) {
            SslState state = sslStates.get(url);
            if (state != null) return state;
        }
        return fallback;
    }

    // ---------------------------------------------------------------- components

    /**
     * Enables or disables the component; true when its state changed (the launcher then needs
     * a restart to show it).
     */
    public static boolean setComponentEnabled(Context context, Class<?> component, boolean enabled) {
        return setComponentEnabled(context, new ComponentName(context, component), enabled);
    }

    private static boolean setComponentEnabled(Context context, ComponentName component, boolean enabled) {
        PackageManager packageManager = context.getPackageManager();
        boolean current = isComponentEnabled(context, component);
        if (current == enabled) return false;
        packageManager.setComponentEnabledSetting(component, enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        return true;
    }

    private static boolean isComponentEnabled(Context context, ComponentName component) {
        int state = context.getPackageManager().getComponentEnabledSetting(component);
        if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            try {
                return context.getPackageManager().getActivityInfo(component, PackageManager.MATCH_DISABLED_COMPONENTS).enabled;
            } catch (Throwable e) {
                return true;
            }
        }
        return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    /**
     * A "disable the handler" switch read against the component: checked when the component is
     * disabled.
     */
    public static boolean syncComponentState(Context context, String className, boolean checked) {
        try {
            return !isComponentEnabled(context, new ComponentName(context.getPackageName(), className));
        } catch (Throwable e) {
            return checked;
        }
    }

    public static void updateTileComponent(Context context, Class<?> component, boolean enabled) {
        setComponentEnabled(context, component, enabled);
    }

    /**
     * The browser screen: the incognito one when asked for, else the normal one.
     */
    public static Class<?> getBrowserClass(Context context, boolean incognito) {
        try {
            return Class.forName(incognito ? INCOGNITO_ACTIVITY : BROWSER_ACTIVITY);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Class<?> getBrowserActivity(Context context, boolean incognito) {
        return getBrowserClass(context, incognito);
    }

    /**
     * Sets a tab's user agent for the URL it loads: the desktop one while the tab is in desktop
     * mode (until the tab's own choice, the site's "Request desktop site" row), else the site's
     * user agent row, else the one the settings choose; the site's JavaScript, window, wide
     * viewport and overview rows likewise come before the browser's own values. Form data is saved
     * as the privacy setting says (since API 18 the web view keeps no passwords), never by an
     * incognito tab. Unless forced, the user agent is only set when it changes, since setting it
     * reloads nothing but costs a settings write.
     */
    public static void applyUserAgentAndSettings(LightningView view, String url, boolean incognito, boolean force) {
        if (view == null) {
            return;
        }
        Context context = view.getAppActivity();
        WebSettings settings = view.getWebView().getSettings();
        WebsiteSettingsInfo site = DownloadUtils.getWebsiteSettings(DownloadUtils.getHost(url));
        // The site's user agent row: 0 default, 1 desktop, 2 mobile, 3 its own text (-1: the browser's).
        int agent = site == null ? -1 : site.getFieldAt0();
        String userAgent = view.isDesktopMode(url, siteChoice(site, WebsiteSettingsInfo::getFlag7, false)) ? DownloadUtils.getUserAgent(context, 1)
                : agent == 3 && !isEmpty(site.getDescription()) ? site.getDescription()
                : agent >= 0 ? DownloadUtils.getUserAgent(context, agent == 3 ? 0 : agent) : DownloadUtils.getUserAgent(context);
        if (force || !TextUtils.equals(userAgent, settings.getUserAgentString())) {
            settings.setUserAgentString(userAgent);
        }
        settings.setJavaScriptEnabled(siteChoice(site, WebsiteSettingsInfo::getFlag2, !DownloadUtils.getSettings(context).isJavaScriptDisabled(false)));
        settings.setSupportMultipleWindows(siteChoice(site, WebsiteSettingsInfo::getFlag3, DownloadUtils.getSettings(context).isAllowNewWindow()));
        settings.setUseWideViewPort(siteChoice(site, WebsiteSettingsInfo::getFlag36, true));
        settings.setLoadWithOverviewMode(siteChoice(site, WebsiteSettingsInfo::getFlag37, true));
        settings.setSaveFormData(!incognito && DownloadUtils.getSettings(context).isSavePasswords());
    }

    /** A yes/no row of the site's settings (1 yes, 0 no); the browser's value where it says -1 or the site has none. */
    private static boolean siteChoice(WebsiteSettingsInfo site, java.util.function.ToIntFunction<WebsiteSettingsInfo> row, boolean browser) {
        return AppSettings.siteValue(site, row, browser ? 1 : 0) == 1;
    }

    public static Class<?> getActivityClass(Context context, boolean incognito) {
        return getBrowserClass(context, incognito);
    }

    public static Class<?> getReorderActivity(Context context, boolean incognito) {
        return getBrowserClass(context, incognito);
    }

    /**
     * Asks the system's picker for access to a folder, opened at the given one where possible.
     */
    public static Intent createOpenIntent(StorageFile dir) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        if (dir != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.fromFile(new File(dir.getPath())));
            } catch (Throwable ignored) {
            }
        }
        return intent;
    }

    // ---------------------------------------------------------------- storage and torrents

    /**
     * Whether the folder's volume has room for the given number of bytes.
     */
    public static boolean isEnoughSpace(String folder, long bytes) {
        try {
            File dir = new File(folder);
            while (dir != null && !dir.exists()) {
                dir = dir.getParentFile();
            }
            if (dir == null) return true;
            StatFs stat = new StatFs(dir.getPath());
            return stat.getAvailableBytes() >= bytes;
        } catch (Throwable e) {
            return true;
        }
    }

    /**
     * Whether the folder lies in the app's internal storage.
     */
    public static boolean downloadToInternal(Context context, String folder) {
        if (isEmpty(folder)) return false;
        String path = normalize(folder);
        return path.startsWith(normalize(context.getFilesDir().getParent()))
                || path.startsWith(normalize(android.os.Environment.getDataDirectory().getPath()));
    }

    public static boolean isSeeding(TorrentStatus status) {
        return status != null && (status.isSeeding() || status.state() == TorrentStatus.State.SEEDING);
    }

    /**
     * Whether the torrent's files differ from the progress and priorities saved for them.
     */
    public static boolean hasFileStateChanged(TorrentHandle handle, long[] progress, Priority[] priorities, boolean piecewise) {
        if (handle == null || !handle.isValid()) return false;
        long[] current = piecewise ? handle.fileProgress(TorrentHandle.FileProgressFlags.PIECE_GRANULARITY) : handle.fileProgress();
        if (progress == null || current == null || progress.length != current.length) return true;
        for (int i = 0; i < current.length; i++) {
            if (current[i] != progress[i]) return true;
        }
        Priority[] currentPriorities = handle.filePriorities();
        if (priorities == null || currentPriorities == null || priorities.length != currentPriorities.length) return true;
        for (int i = 0; i < currentPriorities.length; i++) {
            if (currentPriorities[i] != priorities[i]) return true;
        }
        return false;
    }

    /**
     * The icon of a file type (1 archive, 3 audio, 4 video ...), of a folder, or of the parent
     * folder entry; for the dark or light theme.
     */
    public static int getFileIcon(int fileType, boolean dark, boolean folder, boolean parent) {
        if (parent) return dark ? R.drawable.ic_action_arrow_back_dark : R.drawable.ic_action_arrow_back_light;
        if (folder) return dark ? R.drawable.ic_action_folder_dark : R.drawable.ic_action_folder_light;
        switch (fileType) {
            case 1:
                return dark ? R.drawable.ic_action_archive_dark : R.drawable.ic_action_archive_light;
            case 3:
                return dark ? R.drawable.ic_action_music_dark : R.drawable.ic_action_music_light;
            case 4:
                return dark ? R.drawable.ic_action_video_dark : R.drawable.ic_action_video_light;
            case 2:
            case 5:
            case 6:
            case 8:
            case 9:
                return dark ? R.drawable.ic_file_dark : R.drawable.ic_file_light;
            default:
                return dark ? R.drawable.ic_action_other_dark : R.drawable.ic_action_other_light;
        }
    }

    public static int getFileTypeIcon(int fileType, boolean dark, boolean folder, boolean parent) {
        return getFileIcon(fileType, dark, folder, parent);
    }

    /**
     * The icon of a filter source: typed in, from the web, or from a local file.
     */
    public static int getSourceIcon(int type, boolean dark) {
        if (type == FilterSourceType.MANUAL.getValue()) {
            return dark ? R.drawable.ic_action_page_source_dark : R.drawable.ic_action_page_source_light;
        } else if (type == FilterSourceType.WEB.getValue()) {
            return dark ? R.drawable.ic_action_page_source_ext_dark : R.drawable.ic_action_page_source_ext_light;
        } else if (type == FilterSourceType.LOCAL.getValue()) {
            return dark ? R.drawable.ic_action_folder_dark : R.drawable.ic_action_folder_light;
        }
        return dark ? R.drawable.ic_action_other_dark : R.drawable.ic_action_other_light;
    }

    /**
     * The ad-block filter database, one per process.
     */
    public static FilterDatabase getFilterDatabase(Context context) {
        FilterDatabase database = filterDatabase;
        if (database == null) {
            synchronized (AppUtils.class) {
                database = filterDatabase;
                if (database == null) {
                    database = new FilterDatabase(context.getApplicationContext());
                    filterDatabase = database;
                }
            }
        }
        return database;
    }

    public static FilterDatabase openFilterDatabase(Context context) {
        return getFilterDatabase(context);
    }

    // ---------------------------------------------------------------- notifications

    /**
     * The channel of the notifications about downloads (progress, completion, failures).
     */
    public static String getChannelId(Context context) {
        createChannel(context, CHANNEL_DOWNLOADS, R.string.download, NotificationManager.IMPORTANCE_DEFAULT);
        return CHANNEL_DOWNLOADS;
    }

    /**
     * The quiet channel of the download service's own notification and of background work.
     */
    public static String getNotificationChannelId(Context context) {
        createChannel(context, CHANNEL_SERVICE, R.string.progress, NotificationManager.IMPORTANCE_LOW);
        return CHANNEL_SERVICE;
    }

    /**
     * The channel of the notifications the app's server sends by push (cmd show_notification).
     */
    public static String getServerChannelId(Context context) {
        createChannel(context, CHANNEL_SERVER, R.string.information, NotificationManager.IMPORTANCE_DEFAULT);
        return CHANNEL_SERVER;
    }

    public static String getForegroundChannelId(Context context) {
        return getNotificationChannelId(context);
    }

    private static void createChannel(Context context, String id, int nameRes, int importance) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null || manager.getNotificationChannel(id) != null) return;
        NotificationChannel channel = new NotificationChannel(id, context.getString(nameRes), importance);
        if (importance <= NotificationManager.IMPORTANCE_LOW) {
            channel.setSound(null, null);
            channel.enableVibration(false);
        }
        manager.createNotificationChannel(channel);
    }

    /**
     * Whether the user lets the app show notifications.
     */
    public static boolean canNotify(Context context) {
        return androidx.core.app.NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static boolean canShowNotification(Context context) {
        return canNotify(context);
    }

    /**
     * Whether the torrent engine (the notifier of torrent events) may run.
     */
    public static boolean isNotifierAllowed() {
        return DownloadUtils.isTorrentEnabled();
    }

    private static NotificationManager notificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static PendingIntent openAppIntent(Context context) {
        Intent intent = new Intent().setClassName(context, MAIN_ACTIVITY)
                .setAction(Long.toString(System.currentTimeMillis()));
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
    }

    private static PendingIntent serviceIntent(Context context, int requestCode, String action) {
        return serviceIntent(context, requestCode, new Intent().setAction(action));
    }

    private static PendingIntent serviceIntent(Context context, int requestCode, Intent intent) {
        intent.setClassName(context, DOWNLOAD_SERVICE);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        return PendingIntent.getService(context, requestCode, intent, flags);
    }

    /** The service's command of action (its suffix) for one download, as its notification's button sends it. */
    private static PendingIntent downloadIntent(Context context, DownloadInfo info, String action) {
        return serviceIntent(context, info.getId(), new Intent().setAction(PACKAGE + action)
                .putExtra("extra_download_info_uuid", info.getKey()).putExtra("id", info.getId()));
    }

    /**
     * The download service's notification about all its downloads: the title (empty: the app's
     * name), the short text, the long text shown when it is expanded, and the overall percent.
     * It is the service's foreground notification when foreground is set; it alerts when alert
     * is set, else it only updates quietly. It stays while downloads are tracked.
     */
    public static void showNotification(Service service, CharSequence text, CharSequence bigText, CharSequence title,
                                        boolean foreground, boolean alert, Map<?, ?> tasks, int percent) {
        Notification notification = buildServiceNotification(service, text, bigText, title, alert,
                tasks != null && !tasks.isEmpty(), percent, R.drawable.idm_notification_white, false);
        postServiceNotification(service, notification, foreground, SERVICE_NOTIFICATION_ID);
    }

    /**
     * The same notification with the given small icon.
     */
    public static void showNotification(Service service, CharSequence text, CharSequence bigText, CharSequence title,
                                        boolean foreground, boolean alert, int icon, int percent) {
        Notification notification = buildServiceNotification(service, text, bigText, title, alert,
                true, percent, icon != 0 ? icon : R.drawable.idm_notification_white, false);
        postServiceNotification(service, notification, foreground, SERVICE_NOTIFICATION_ID);
    }

    public static void showProgressNotification(Service service, CharSequence text, CharSequence bigText, CharSequence title,
                                                boolean foreground, boolean alert, Map<?, ?> tasks, int percent) {
        showNotification(service, text, bigText, title, foreground, alert, tasks, percent);
    }

    public static void updateNotification(Service service, CharSequence text, CharSequence bigText, CharSequence title,
                                          boolean foreground, boolean alert, Map<?, ?> tasks, int percent) {
        showNotification(service, text, bigText, title, foreground, alert, tasks, percent);
    }

    /**
     * The summary of the grouped per-download notifications.
     */
    public static void showSummaryNotification(Service service, CharSequence text, CharSequence bigText, CharSequence title,
                                               boolean foreground, boolean alert, Map<?, ?> tasks, int percent) {
        Notification notification = buildServiceNotification(service, text, bigText, title, alert,
                tasks != null && !tasks.isEmpty(), percent, R.drawable.idm_notification_white, true);
        postServiceNotification(service, notification, foreground, foreground ? SERVICE_NOTIFICATION_ID : SUMMARY_NOTIFICATION_ID);
    }

    private static Notification buildServiceNotification(Context context, CharSequence text, CharSequence bigText,
                                                         CharSequence title, boolean alert, boolean ongoing, int percent,
                                                         int icon, boolean summary) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getNotificationChannelId(context));
        builder.setSmallIcon(icon)
                .setContentTitle(isEmpty(title) ? context.getString(R.string.my_app_name) : title)
                .setContentText(text)
                .setWhen(System.currentTimeMillis())
                .setOngoing(ongoing)
                .setOnlyAlertOnce(!alert)
                .setContentIntent(openAppIntent(context));
        if (!isEmpty(bigText)) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText));
        }
        if (ongoing && percent > 0) {
            builder.setProgress(100, Math.min(percent, 100), false);
        }
        if (alert) {
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
        }
        if (summary) {
            builder.setGroup(NOTIFICATION_GROUP).setGroupSummary(true);
        }
        builder.addAction(new NotificationCompat.Action(R.drawable.ic_action_ic_close,
                context.getString(R.string.exit).toUpperCase(Locale.getDefault()),
                serviceIntent(context, 3, PACKAGE + ":action_exit_service")));
        builder.addAction(new NotificationCompat.Action(R.drawable.ic_action_ic_start,
                context.getString(R.string.start_all).toUpperCase(Locale.getDefault()),
                serviceIntent(context, 4, PACKAGE + ":action_start_all")));
        builder.addAction(new NotificationCompat.Action(R.drawable.ic_action_ic_stop,
                context.getString(R.string.stop_all).toUpperCase(Locale.getDefault()),
                serviceIntent(context, 5, PACKAGE + ":action_stop_all_notification")));
        if (!DownloadUtils.getSettings(context).isShowActionButtons()) builder.clearActions();
        return builder.build();
    }

    private static void postServiceNotification(Service service, Notification notification, boolean foreground, int id) {
        if (foreground) {
            service.startForeground(SERVICE_NOTIFICATION_ID, notification);
        } else {
            NotificationManager manager = notificationManager(service);
            if (manager != null) manager.notify(id, notification);
        }
    }

    /**
     * The notification of one download, with its current state; replaced by the next one for
     * the same download (its key and id name it).
     */
    public static void updateNotification(Service service, DownloadInfo info) {
        showDownloadNotification(service, info);
    }

    public static void showDownloadNotification(Context context, DownloadInfo info) {
        postDownloadNotification(context, info, null, info.isInProgress());
    }

    public static void showPlainNotification(Service service, DownloadInfo info) {
        postDownloadNotification(service, info, null, false);
    }

    public static void showStatus(Service service, DownloadInfo info) {
        postDownloadNotification(service, info, null, info.isDownloading());
    }

    public static void showStoppedNotification(Context context, DownloadInfo info) {
        postDownloadNotification(context, info, null, false);
    }

    public static void showFinishedNotification(Service service, DownloadInfo info) {
        postDownloadNotification(service, info, service.getString(R.string.download_complete, info.getFileName()), false);
    }

    public static void showFailedNotification(Service service, DownloadInfo info) {
        // The service also posts a connecting download's own notification through here: one still
        // under way shows its state and progress, not an error.
        boolean running = info.isInProgress();
        postDownloadNotification(service, info, running ? null : service.getString(R.string.download_error, info.getFileName()), running);
    }

    private static void postDownloadNotification(Context context, DownloadInfo info, CharSequence heading, boolean ongoing) {
        if (info == null) return;
        CharSequence status = info.getStatusLine(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getChannelId(context));
        builder.setSmallIcon(R.drawable.idm_notification_white)
                .setContentTitle(info.getFileName())
                .setContentText(heading != null ? heading : status)
                .setWhen(System.currentTimeMillis())
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing)
                .setOnlyAlertOnce(true)
                .setGroup(NOTIFICATION_GROUP)
                .setContentIntent(openAppIntent(context));
        if (heading != null && !isEmpty(status)) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(TextUtils.concat(heading, "\n", status)));
        }
        if (ongoing) {
            builder.setProgress(100, Math.max(0, Math.min(info.getProgressPercent(), 100)), false);
        }
        // Its buttons are the service's actions for its state: pause while it runs, resume once
        // paused, stop for either.
        if ((ongoing || info.isPaused()) && DownloadUtils.getSettings(context).isShowActionButtons()) {
            builder.addAction(ongoing ? R.drawable.ic_action_ic_stop : R.drawable.ic_action_ic_start,
                    context.getString(ongoing ? R.string.pause : R.string.start).toUpperCase(Locale.getDefault()),
                    downloadIntent(context, info, ongoing ? ":action_pause_notification" : ":action_resume_notification"));
            builder.addAction(R.drawable.ic_action_ic_close, context.getString(R.string.stop).toUpperCase(Locale.getDefault()),
                    downloadIntent(context, info, ":action_stop_notification"));
        }
        NotificationManager manager = notificationManager(context);
        if (manager != null) manager.notify(info.getKey(), info.getId(), builder.build());
    }

    public static void cancelNotification(Context context, DownloadInfo info) {
        NotificationManager manager = notificationManager(context);
        if (manager != null && info != null) manager.cancel(info.getKey(), info.getId());
    }

    public static void clearSummaryNotification(Context context) {
        NotificationManager manager = notificationManager(context);
        if (manager != null) manager.cancel(SUMMARY_NOTIFICATION_ID);
    }

    public static void clearNotifications(Context context) {
        NotificationManager manager = notificationManager(context);
        if (manager != null) manager.cancelAll();
    }

    /**
     * The service's notification while downloads wait for a network they may use: quiet, no
     * progress.
     */
    public static void showQuietNotification(Context context) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getNotificationChannelId(context));
        builder.setSmallIcon(R.drawable.idm_notification_white)
                .setContentTitle(context.getString(R.string.my_app_name))
                .setContentText(context.getString(R.string.idle))
                .setWhen(System.currentTimeMillis())
                .setOnlyAlertOnce(true)
                .setContentIntent(openAppIntent(context));
        NotificationManager manager = notificationManager(context);
        if (manager != null) manager.notify(SERVICE_NOTIFICATION_ID, builder.build());
    }

    // ---------------------------------------------------------------- screens and settings

    public static void showToast(Context context, String message) {
        DownloadUtils.showToast(context, message);
    }

    public static CharSequence getText(Context context, int resId) {
        return context.getText(resId);
    }

    /**
     * A setting that changes how the download list looks was changed: the list is built anew.
     */
    public static void applyPreferenceChange(Context context) {
        postEvent(context, new RecreateDownloadListEvent());
    }

    /**
     * The theme was changed: the open screens show it from now on.
     */
    public static void notifyThemeChanged(Context context) {
        RecreateDownloadListEvent event = new RecreateDownloadListEvent();
        event.themeChanged = true;
        postEvent(context, event);
    }

    /**
     * Other screens are open while the theme changed: they show it after the app is restarted.
     */
    public static void notifyTasksRunning(Context context) {
        DownloadUtils.showToast(context, context.getString(R.string.request_app_restart));
    }

    /**
     * The settings were changed from outside (a push message): every screen and the download
     * service read them again.
     */
    public static void updateSettings(Context context) {
        context.sendBroadcast(new Intent(PACKAGE + ":action_refresh_settings").setPackage(context.getPackageName()));
    }

    private static final String[] TILE_SERVICES = {
            "idm.internet.download.manager.IDMTileServicePrimary",
            "idm.internet.download.manager.IDMTileServiceSecondary",
            "idm.internet.download.manager.IDMTileServiceTertiary",
            "idm.internet.download.manager.IDMTileServiceQuaternary"};

    /**
     * Asks the quick-settings tiles to show the service's current state.
     */
    public static void refreshState(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;
        for (String tile : TILE_SERVICES) {
            try {
                android.service.quicksettings.TileService.requestListeningState(context, new ComponentName(context, tile));
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * The screen shows its menu anew (its items depend on settings just changed).
     */
    public static void refreshUi(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Applies the settings items received (key to value) to the app's settings.
     */
    public static void applySettings(Context context, HashMap<String, Object> items) {
        if (items == null || items.isEmpty()) return;
        DownloadUtils.getAppSettings(context).applyItems(context, items);
    }

    /**
     * No ad network fills the banner space here, so the app's own banner is shown in it.
     */
    public static void showBanner(Activity activity, View contentRootView) {
        if (activity == null || activity.isFinishing()) return;
        acr.browser.lightning.view.BannerManager.getInstance().setNetworkAdShowingAndNotify(activity, false);
    }

    /**
     * Colours the status bar, with dark icons on a light colour.
     */
    public static void applyStatusBarColor(Activity activity, View contentRootView, int color) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        Window window = activity.getWindow();
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            if (androidx.core.graphics.ColorUtils.calculateLuminance(color | 0xFF000000) > 0.5) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(flags);
        }
    }

    /**
     * Gives the view the background colour of the theme.
     */
    public static void applyTheme(Resources.Theme theme, View parent) {
        if (theme == null || parent == null) return;
        TypedValue value = new TypedValue();
        if (theme.resolveAttribute(android.R.attr.colorBackground, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            parent.setBackgroundColor(value.data);
        }
    }

    /**
     * Flashes the row in the theme's highlight colour to point the user at it. The animator is
     * kept as the view's tag so it can be stopped when the view is reused.
     */
    public static void highlightView(Resources.Theme theme, final View view) {
        if (view == null) return;
        int highlight = 0x40808080;
        if (theme != null) {
            TypedValue value = new TypedValue();
            if (theme.resolveAttribute(android.R.attr.colorControlHighlight, value, true)
                    && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                highlight = value.data;
            }
        }
        android.animation.ObjectAnimator animator = android.animation.ObjectAnimator.ofArgb(view, "backgroundColor",
                0x00000000, highlight, 0x00000000);
        animator.setDuration(700);
        animator.setRepeatCount(2);
        animator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                if (view.getTag() == animation) {
                    view.setTag(null);
                }
            }
        });
        view.setTag(animator);
        animator.start();
    }

    // ---------------------------------------------------------------- shortcuts and icons

    private static final String BROWSER_LAUNCHER = "acr.browser.lightning.activity.BrowserLauncher";
    private static final String BROWSER_SHORTCUT_ID = "browser";

    public static boolean canAddShortcut(Context context) {
        return androidx.core.content.pm.ShortcutManagerCompat.isRequestPinShortcutSupported(context);
    }

    /**
     * Puts the browser's shortcut on the home screen. True when the system asks the user to
     * confirm it (Android 8 and later); false when it was added at once.
     */
    public static boolean isShortcutAdded(Context context) {
        Intent launch = new Intent(Intent.ACTION_MAIN).setClassName(context, BROWSER_LAUNCHER)
                .putExtra("extra_data", "MainActivity").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        androidx.core.content.pm.ShortcutInfoCompat shortcut = new androidx.core.content.pm.ShortcutInfoCompat.Builder(context, BROWSER_SHORTCUT_ID)
                .setShortLabel(context.getString(R.string.app_name_browser))
                .setIcon(androidx.core.graphics.drawable.IconCompat.createWithResource(context, R.mipmap.ic_launcher))
                .setIntent(launch)
                .build();
        androidx.core.content.pm.ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Shows (or hides) the launcher entry of the activity; true when the launcher must restart
     * to show the change.
     */
    public static boolean createShortcut(Context context, Class<?> activityClass, boolean enabled) {
        return setComponentEnabled(context, activityClass, enabled);
    }

    /**
     * The site's icon (its favicon), or the default one when it cannot be had.
     */
    public static android.graphics.Bitmap getFavicon(Context context, String url, boolean useProxy, android.graphics.Bitmap defaultIcon) {
        android.graphics.Bitmap icon = downloadFavicon(context, url, useProxy);
        return icon != null ? icon : defaultIcon;
    }

    /** The browser's bookmarks (bookmarks.dat), unsorted. */
    public static java.util.List<acr.browser.lightning.database.BookMarkItem> getBookmarks(Context context) {
        return new acr.browser.lightning.database.BookmarkManager(context).getAllBookmarks(context, false);
    }

    /**
     * Stores the site icon of a bookmark's address as b_HASH.png (HASH the address's hashCode) in
     * dir, or in the cache folder when dir is empty; defaultIcon is stored when the site gives
     * none, nothing when that is null too. True when a file was written.
     */
    public static boolean saveBookmarkThumbnail(Context context, String url, String dir, android.graphics.Bitmap defaultIcon) {
        android.graphics.Bitmap icon = getFavicon(context, url, true, defaultIcon);
        if (icon == null) {
            return false;
        }
        File folder = isEmpty(dir) ? context.getCacheDir() : new File(dir);
        folder.mkdirs();
        java.io.OutputStream out = null;
        try {
            out = new java.io.FileOutputStream(new File(folder, "b_" + url.hashCode() + ".png"));
            return icon.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        } catch (Throwable e) {
            return false;
        } finally {
            DownloadUtils.closeQuietly(out);
        }
    }

    /**
     * The quick-settings tile stored under key (tile1info .. tile4info) for the tile with settings
     * id tileId (2 to 5) showing action: its saved label and subtitle (kept only while the saved
     * action is this one), its custom icon from files/icons/KEY.png, and the built-in icons of the
     * action. label, when given, is the title of the tile's dialog.
     */
    public static ShortcutTile fetchIcon(Context context, String key, int tileId, int action, String label) {
        ShortcutTile tile = null;
        try {
            String json = DownloadUtils.getIconStore(context).getString(key, null);
            if (!isEmpty(json)) {
                tile = JsonHelper.getInstance().fromJson(json, ShortcutTile.class);
            }
        } catch (Throwable ignored) {
        }
        if (tile == null || tile.getId() != action) {
            tile = new ShortcutTile(action, tileId);
        }
        tile.setName(key);
        tile.setIndex(tileId);
        tile.setTitle(label);
        int dark, light;
        switch (action) {
            case 1:
            case 2:
                dark = light = R.drawable.ic_action_ic_start;
                break;
            case 3:
                dark = R.drawable.ic_download_dark;
                light = R.drawable.ic_download_light;
                break;
            case 4:
                dark = R.drawable.ic_action_download_clipboard_dark;
                light = R.drawable.ic_action_download_clipboard_light;
                break;
            case 6:
            case 7:
            case 13:
                dark = R.drawable.ic_action_browser_small_dark;
                light = R.drawable.ic_action_browser_small_light;
                break;
            case 8:
            case 9:
            case 14:
                dark = R.drawable.ic_action_incognito;
                light = R.drawable.ic_action_incognito_light;
                break;
            case 10:
            case 11:
            case 12:
                dark = R.drawable.ic_action_exit_dark;
                light = R.drawable.ic_action_exit_light;
                break;
            case 15:
                dark = R.drawable.ic_action_reader_mode_dark;
                light = R.drawable.ic_action_reader_mode_light;
                break;
            default:
                dark = light = R.drawable.idm_notification_white;
                break;
        }
        tile.setIconRes(dark, light);
        tile.setIconResId(dark);
        tile.setIconBitmap(null);
        try {
            java.io.File iconFile = new java.io.File(new java.io.File(context.getFilesDir(), "icons"), key + ".png");
            if (iconFile.exists()) {
                tile.setIconBitmap(android.graphics.BitmapFactory.decodeFile(iconFile.getAbsolutePath()));
            }
        } catch (Throwable ignored) {
        }
        return tile;
    }

    private static android.graphics.Bitmap downloadFavicon(Context context, String url, boolean useProxy) {
        if (isEmpty(url)) return null;
        java.net.HttpURLConnection connection = null;
        try {
            Uri uri = Uri.parse(url);
            if (uri.getScheme() == null || uri.getHost() == null) return null;
            java.net.URL iconUrl = new java.net.URL(uri.getScheme() + "://" + uri.getEncodedAuthority() + "/favicon.ico");
            connection = (java.net.HttpURLConnection) (useProxy ? iconUrl.openConnection() : iconUrl.openConnection(java.net.Proxy.NO_PROXY));
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setInstanceFollowRedirects(true);
            if (connection.getResponseCode() / 100 != 2) return null;
            java.io.InputStream in = connection.getInputStream();
            try {
                return android.graphics.BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Throwable e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    // ---------------------------------------------------------------- web views and links

    /**
     * Sets the preview's cookie handling: cookies on or off, and third-party cookies (Android 5
     * and later). Returns whether cookies are accepted.
     */
    public static boolean configurePreview(WebView view, boolean acceptCookies, String url, boolean thirdPartyCookies) {
        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        cookieManager.setAcceptCookie(acceptCookies);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && view != null) {
            cookieManager.setAcceptThirdPartyCookies(view, acceptCookies && thirdPartyCookies);
        }
        return cookieManager.acceptCookie();
    }

    public static boolean setupPreviewWebView(WebView view, boolean acceptCookies, String url, boolean thirdPartyCookies) {
        return configurePreview(view, acceptCookies, url, thirdPartyCookies);
    }

    public static boolean loadIntoWebView(WebView view, boolean acceptCookies, String url, boolean thirdPartyCookies) {
        return configurePreview(view, acceptCookies, url, thirdPartyCookies);
    }

    /**
     * Opens the address in a custom tab of a browser that offers them; false when none does.
     */
    public static boolean canOpenCustomTab(Context context, String url) {
        try {
            String packageName = androidx.browser.customtabs.CustomTabsClient.getPackageName(context, null);
            if (packageName == null || isEmpty(url)) return false;
            androidx.browser.customtabs.CustomTabsIntent customTabsIntent = new androidx.browser.customtabs.CustomTabsIntent.Builder().build();
            customTabsIntent.intent.setPackage(packageName);
            if (!(context instanceof Activity)) {
                customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            customTabsIntent.launchUrl(context, Uri.parse(url));
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Looks the image up in Google Lens (in the given app, else in any browser).
     */
    public static void openGoogleLens(Activity activity, String imageUrl, String userAgent, String packageName) {
        Uri uri;
        try {
            uri = Uri.parse("https://lens.google.com/uploadbyurl?url=" + java.net.URLEncoder.encode(imageUrl, "UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!isEmpty(packageName)) {
            intent.setPackage(packageName);
        }
        try {
            activity.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /**
     * A line about a media stream: its resolution, bit rate and length, as far as they are known.
     */
    public static CharSequence buildAdditionalInfo(Context context, long bandwidth, double duration, String resolution) {
        List<String> parts = new ArrayList<>();
        if (!isEmpty(resolution)) parts.add(resolution);
        if (bandwidth > 0) {
            parts.add(bandwidth >= 1000000 ? String.format(Locale.getDefault(), "%.1f Mbps", bandwidth / 1000000d)
                    : String.format(Locale.getDefault(), "%d kbps", bandwidth / 1000));
        }
        if (duration > 0) parts.add(DateUtils.formatElapsedTime((long) duration));
        return TextUtils.join(" | ", parts);
    }

    /**
     * Whether the floating download window is on and may be drawn over other apps.
     */
    public static boolean isOverlayEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !android.provider.Settings.canDrawOverlays(context)) {
            return false;
        }
        return DownloadUtils.getSettings(context).isOverlayOn();
    }

    /**
     * The settings that hold the app's colours.
     */
    public static AppSettings getTheme(Context context) {
        return DownloadUtils.getInstance(context);
    }

    // ---------------------------------------------------------------- handing links to the download screen

    /**
     * Opens the add-download screen for the link, with the page it came from, the browser's user
     * agent and cookies, whether the proxy is used, a title, and whether the link is kept secret.
     */
    private static void openDownloader(Context context, String url, String referer, String userAgent, String cookies,
                                       boolean useProxy, String title, boolean secureUri) {
        if (isEmpty(url)) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .setClassName(context.getPackageName(), DownloadUtils.DOWNLOADER)
                .putExtra("extra_called_from_within_app", true)
                .putExtra("use_proxy", useProxy)
                .putExtra("secure_uri", secureUri);
        if (!isEmpty(referer)) intent.putExtra("extra_referer", referer);
        if (!isEmpty(userAgent)) intent.putExtra("extra_useragent", userAgent);
        if (!isEmpty(cookies)) intent.putExtra("extra_cookies", cookies);
        if (!isEmpty(title)) intent.putExtra("extra_title", title);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void startDownload(Activity activity, String url, String referer, String userAgent, boolean useProxy,
                                     String title, boolean secureUri) {
        openDownloader(activity, url, referer, userAgent, null, useProxy, title, secureUri);
    }

    public static void openDownloadEditor(Activity activity, String url, String referer, String userAgent, boolean useProxy,
                                          String title, boolean secureUri) {
        openDownloader(activity, url, referer, userAgent, null, useProxy, title, secureUri);
    }

    /**
     * A link the page handed over: opened in the add-download screen with the page's cookies
     * and user agent; proxy is the proxy setting (0: none).
     */
    public static void addDownload(Activity activity, String url, String cookies, String userAgent, boolean proxy,
                                   String title, boolean secureUri) {
        openDownloader(activity, url, null, userAgent, cookies, proxy, title, secureUri);
    }

    /**
     * The media or image shown in the preview is downloaded; a private preview keeps the link
     * secret.
     */
    public static void downloadPreviewedLink(Activity activity, String url, String referer, String userAgent,
                                             boolean showContentAlways, String cookies, boolean isPrivate) {
        openDownloader(activity, url, referer, userAgent, cookies, false, null, isPrivate);
    }

    /**
     * Starts the download in the download service.
     */
    public static void startDownload(Context context, DownloadInfo info, boolean startNow) {
        Intent intent = new Intent().setClassName(context, DOWNLOAD_SERVICE)
                .setAction(PACKAGE + ":action_download")
                .putExtra("extra_download_info_uuid", info.getKey());
        startServiceSafely(context, intent);
    }

    /**
     * Shows under the location field how much room is left there.
     */
    /**
     * Fetches the list of an ad-block filter source into its local file: a web source from its
     * address (unless force is set, a list the server reports unchanged since the last fetch is
     * kept), a local source from its file. The record's sizes, times and status text are updated.
     * True when a new copy of the list was stored; false when it was unchanged, failed or the task
     * was cancelled.
     */
    public static boolean downloadSource(Context context, DownloadRecord2 source, boolean force, String userAgent, HttpCallTracker task) {
        if (source == null || TextUtils.isEmpty(source.getSourceUrl())) {
            return false;
        }
        String localPath = source.getLocalPath(false);
        if (TextUtils.isEmpty(localPath)) {
            localPath = DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(source.getUuid());
            source.setLocalPath(localPath);
        }
        File target = new File(source.getLocalPath(true));
        File temp = new File(target.getPath() + ".tmp");
        java.io.InputStream in = null;
        ZipArchiveWriter out = null;
        try {
            long lastModified = 0;
            long size = -1;
            if (source.getSourceType() == FilterSourceType.LOCAL.getValue()) {
                File file = new File(source.getSourceUrl());
                lastModified = file.lastModified();
                size = file.length();
                in = new java.io.FileInputStream(file);
            } else {
                HttpRequest.Builder builder = new HttpRequest.Builder().url(new java.net.URL(source.getSourceUrl()));
                if (!TextUtils.isEmpty(userAgent)) {
                    builder.header("User-Agent", userAgent);
                }
                if (!force && target.exists() && source.getSourceLastModified() > 0) {
                    builder.header("If-Modified-Since", httpDateFormat().format(new Date(source.getSourceLastModified())));
                }
                HttpCall call = DownloadUtils.createHttpCall(true).withRequest(builder.build());
                if (task != null) {
                    task.track(call);
                }
                HttpConnection connection = call.execute();
                if (connection.getResponseCode() == 304) {
                    source.setLastStatusText(context.getString(R.string.file_not_changed));
                    return false;
                }
                if (!connection.isSuccessful()) {
                    source.setLastStatusText(connection.getResponseCode() + "");
                    return false;
                }
                String modified = connection.getHeader("Last-Modified");
                if (!TextUtils.isEmpty(modified)) {
                    try {
                        lastModified = httpDateFormat().parse(modified).getTime();
                    } catch (Throwable ignored) {
                    }
                }
                size = DownloadUtils.parseLong(connection.getHeader("Content-Length"), -1);
                in = call.openStream();
            }
            if (!force && target.exists() && lastModified > 0 && lastModified == source.getSourceLastModified()
                    && (size < 0 || size == source.getSourceSize())) {
                source.setLastStatusText(context.getString(R.string.file_not_changed));
                return false;
            }
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // FilterManager.parseDownload reads the list as the first entry of a zip
            out = new ZipArchiveWriter(new StorageFile(temp));
            java.util.zip.ZipEntry entry = new java.util.zip.ZipEntry(source.getUuid());
            out.putNextEntry(entry);
            byte[] buffer = new byte[8192];
            int read;
            long total = 0;
            while ((read = in.read(buffer)) != -1) {
                if (task != null && task.isCancelled()) {
                    return false;
                }
                out.write(buffer, 0, read);
                total += read;
            }
            // CheckAppVersion.readArchiveVersion reads the source size back from this comment
            entry.setComment(String.valueOf(size >= 0 ? size : total));
            out.close();
            out = null;
            if (target.exists() && !target.delete() || !temp.renameTo(target)) {
                throw new java.io.IOException(target.getPath());
            }
            source.setSourceLastModified(lastModified > 0 ? lastModified : System.currentTimeMillis());
            source.setFileSize(size >= 0 ? size : total);
            source.setLocalSize(target.length());
            source.setLocalLastUpdated(System.currentTimeMillis());
            source.setLastStatusText(null);
            return true;
        } catch (Throwable e) {
            source.setLastStatusText(e.getMessage());
            return false;
        } finally {
            DownloadUtils.closeQuietly(in);
            DownloadUtils.closeQuietly(out);
            if (temp.exists()) {
                temp.delete();
            }
        }
    }

    /** The date format of HTTP headers (RFC 1123, GMT). */
    public static java.text.SimpleDateFormat httpDateFormat() {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        return format;
    }

    /**
     * The size line of the add-download dialog once a link is connected: "Size: 12.3 MB". With no
     * size from the server, the size estimated from the media's duration is shown as approximate;
     * with neither, the size is unknown. A stream of several parts also shows its duration.
     */
    public static void updateProgressText(TextView view, long totalSize, long estimatedSize, int partCount, double duration) {
        if (view == null) return;
        Context context = view.getContext();
        CharSequence size;
        if (totalSize > 0) {
            size = DownloadUtils.formatSize(false, totalSize);
        } else if (estimatedSize > 0) {
            size = TextUtils.concat(DownloadUtils.formatSize(false, estimatedSize), " (", context.getString(R.string.approx), ")");
        } else {
            size = context.getString(R.string.unknown);
        }
        if (partCount > 1 && duration > 0) {
            size = TextUtils.concat(size, " | ", DownloadUtils.formatDuration(duration, false, false));
        }
        view.setText(TextUtils.concat(context.getString(R.string.size_1), ": ", size));
    }

    public static void updateLocationLabel(Context context, TextView label, CharSequence location) {
        if (label == null) return;
        if (isBlank(location)) {
            label.setText("");
            return;
        }
        File dir = new File(location.toString().trim());
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        if (dir == null) {
            label.setText("");
            return;
        }
        try {
            label.setText(DownloadUtils.formatSize(false, new StatFs(dir.getPath()).getAvailableBytes()));
        } catch (Throwable e) {
            label.setText("");
        }
    }

    public static void updateDownloadLocation(Context context, TextView label, CharSequence location) {
        updateLocationLabel(context, label, location);
    }

    /**
     * The browser's address-bar shortcuts chosen in the accessibility settings, in their saved
     * order (orderId 0, 1 ...), each marked selected. Kept as a JSON list under
     * "shortcuts_address_bar"; custom icons stay in files/icons.
     */
    public static List<DownloadEntry> getAllShortcuts() {
        List<DownloadEntry> list = new ArrayList<>();
        try {
            String json = DownloadUtils.getSettings(appContext).getString("shortcuts_address_bar", "");
            if (isEmpty(json)) {
                return list;
            }
            org.json.JSONArray array = new org.json.JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                org.json.JSONObject object = array.getJSONObject(i);
                DownloadEntry entry = new DownloadEntry();
                entry.setAction(object.optInt("action"));
                entry.setUuid(object.isNull("uuid") ? null : object.optString("uuid"));
                entry.setLabel(object.isNull("label") ? null : object.optString("label"));
                entry.setApplyColor(object.optBoolean("applyColor"));
                entry.setCounter(object.optBoolean("counter"));
                entry.setOrderId(i);
                entry.setSelected(true);
                list.add(entry);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Saves the given address-bar shortcuts, in list order, as the ones getAllShortcuts returns.
     */
    public static void saveShortcuts(List<DownloadEntry> shortcuts) {
        org.json.JSONArray array = new org.json.JSONArray();
        try {
            for (DownloadEntry entry : shortcuts) {
                org.json.JSONObject object = new org.json.JSONObject();
                object.put("action", entry.getAction());
                object.put("uuid", entry.getUuid() == null ? org.json.JSONObject.NULL : entry.getUuid());
                object.put("label", entry.getLabel() == null ? org.json.JSONObject.NULL : entry.getLabel());
                object.put("applyColor", entry.isApplyColor());
                object.put("counter", entry.isCounter());
                array.put(object);
            }
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        DownloadUtils.getSettings(appContext).putString("shortcuts_address_bar", array.toString());
    }

    /**
     * Tells what smart download does; shown when it is switched on in the settings.
     */
    public static void showSmartDownloadInfo(Activity activity) {
        new com.afollestad.materialdialogs.MaterialDialog.Builder(activity).title(R.string.smart_download)
                .content(R.string.smart_download_info).positiveText(R.string.action_ok).show();
    }

    /**
     * The apps that can handle any of the intents, one entry per package and activity, sorted by
     * label; this app itself is left out.
     */
    public static List<acr.browser.lightning.utils.App> queryApps(Context context, Intent... intents) {
        PackageManager pm = context.getPackageManager();
        Map<String, acr.browser.lightning.utils.App> found = new java.util.LinkedHashMap<>();
        for (Intent intent : intents) {
            if (intent == null) {
                continue;
            }
            List<android.content.pm.ResolveInfo> infos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (android.content.pm.ResolveInfo info : infos) {
                if (info.activityInfo == null || context.getPackageName().equals(info.activityInfo.packageName)) {
                    continue;
                }
                String key = info.activityInfo.packageName + "/" + info.activityInfo.name;
                if (!found.containsKey(key)) {
                    CharSequence label = info.loadLabel(pm);
                    found.put(key, new acr.browser.lightning.utils.App(info.activityInfo.packageName, info.activityInfo.name,
                            label != null ? label.toString() : info.activityInfo.packageName, info.loadIcon(pm)));
                }
            }
        }
        List<acr.browser.lightning.utils.App> apps = new ArrayList<>(found.values());
        java.util.Collections.sort(apps, (a, b) -> a.getAppName().compareToIgnoreCase(b.getAppName()));
        return apps;
    }

    /**
     * The two scripts a page runs for its cosmetic filters: the key hides the selectors of the
     * rules through a style element marked with the token, the value holds the rest (CSS of the
     * site rules and scriptlets). Null when the page has no cosmetic filtering.
     */
    public static com.aspsine.multithreaddownload.StringPair getCosmeticScripts(acr.browser.lightning.utils.AdBlock block, String url, int tabId, String token) {
        if (block == null || isEmpty(url)) return null;
        WebResponse response = block.getCosmeticResponse(tabId, url);
        if (response == null) return null;
        String hideScript = null;
        String[] selectors = response.getSelectors();
        if (selectors != null && selectors.length > 0) {
            StringBuilder css = new StringBuilder();
            for (String selector : selectors) {
                if (isEmpty(selector)) continue;
                if (css.length() > 0) css.append(", ");
                css.append(selector);
            }
            if (css.length() > 0) {
                css.append(" { display: none !important; }");
                String text = css.toString().replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ");
                hideScript = "(function(){if(document.getElementById('" + token + "')==null){var s=document.createElement('style');s.id='"
                        + token + "';s.type='text/css';s.innerHTML='" + text + "';(document.head||document.documentElement).appendChild(s);}})();";
            }
        }
        return new com.aspsine.multithreaddownload.StringPair(hideScript, response.getScript());
    }
    /**
     * The request details of a link being added: the file name, then the Referer, User-Agent and
     * Origin it is fetched with, the extra header lines and the extra fields, each line only when
     * it has a value, in a dialog.
     */
    public static void showFileInfo(Activity activity, String name, String referer, String userAgent, String origin,
                                     String headerText, String extras) {
        StringBuilder text = new StringBuilder();
        appendInfoLine(text, activity.getString(R.string.file_name), name);
        appendInfoLine(text, "Referer", referer);
        appendInfoLine(text, "User-Agent", userAgent);
        appendInfoLine(text, "Origin", origin);
        appendInfoLine(text, null, headerText);
        appendInfoLine(text, null, extras);
        new com.afollestad.materialdialogs.MaterialDialog.Builder(activity).title(R.string.details)
                .content(text.toString()).positiveText(R.string.action_ok).show();
    }

    private static void appendInfoLine(StringBuilder text, String label, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        if (text.length() > 0) {
            text.append("\n\n");
        }
        if (label != null) {
            text.append(label).append(": ");
        }
        text.append(value.trim());
    }

    /**
     * The tabs of the main download list in their saved order (idm_pref_tab_order, JSON): the home
     * tab (key "8") and the download states the list is filtered by. Tabs missing from the saved
     * list are added at its end, shown; the home tab follows idm_pref_home_tab.
     */
    public static List<DownloadTab> getDownloadTabs(Context context) {
        Map<String, CharSequence> names = new java.util.LinkedHashMap<>();
        names.put("8", context.getString(R.string.home));
        names.put("1", context.getString(R.string.downloading));
        SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        List<DownloadTab> tabs = new ArrayList<>();
        String json = prefs.getString("idm_pref_tab_order", null);
        if (!TextUtils.isEmpty(json)) {
            try {
                DownloadTab[] saved = new com.google.gson.GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(json, DownloadTab[].class);
                if (saved != null) {
                    for (DownloadTab tab : saved) {
                        if (tab != null && names.containsKey(tab.getKey())) {
                            tab.setName(names.remove(tab.getKey()));
                            tabs.add(tab);
                        }
                    }
                }
            } catch (RuntimeException ignored) {
            }
        }
        for (Map.Entry<String, CharSequence> entry : names.entrySet()) {
            boolean selected = !entry.getKey().equals("8") || prefs.getBoolean("idm_pref_home_tab", true);
            tabs.add(new DownloadTab(entry.getKey(), tabs.size(), selected, entry.getValue()));
        }
        return tabs;
    }

    /**
     * The tabs as they are stored under idm_pref_tab_order (key, order and selection only).
     */
    public static String getTabOrderJson(List<DownloadTab> tabs) {
        return new com.google.gson.GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(tabs);
    }

    /**
     * The entries of a download's context menu in the main list, by menu id, in their default
     * order, all shown.
     */
    public static Map<Integer, DownloadMenuItem> getDefaultMenuMap(Context context) {
        Map<Integer, DownloadMenuItem> map = new java.util.LinkedHashMap<>();
        int[] ids = {R.id.action_start, R.id.action_pause, R.id.action_restart, R.id.action_delete};
        int[] names = {R.string.start, R.string.pause, R.string.restart, R.string.action_delete};
        for (int i = 0; i < ids.length; i++) {
            map.put(ids[i], new DownloadMenuItem(String.valueOf(i), ids[i], i, true, context.getString(names[i])));
        }
        return map;
    }

    /**
     * The context menu entries in the saved order and selection (idm_pref_download_menu_items,
     * JSON); entries not saved follow at the end as the given map has them.
     */
    public static List<DownloadMenuItem> buildContextMenu(Context context, Map<Integer, DownloadMenuItem> defaults) {
        Map<String, DownloadMenuItem> byKey = new java.util.LinkedHashMap<>();
        for (DownloadMenuItem item : defaults.values()) {
            byKey.put(item.getKey(), item);
        }
        List<DownloadMenuItem> items = new ArrayList<>(byKey.size());
        String json = android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString("idm_pref_download_menu_items", null);
        if (!TextUtils.isEmpty(json)) {
            try {
                DownloadMenuItem[] saved = new com.google.gson.GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(json, DownloadMenuItem[].class);
                if (saved != null) {
                    for (DownloadMenuItem item : saved) {
                        DownloadMenuItem def = item != null ? byKey.remove(item.getKey()) : null;
                        if (def != null) {
                            items.add(new DownloadMenuItem(def.getKey(), def.getId(), items.size(), item.isSelected(), def.getName(context)));
                        }
                    }
                }
            } catch (RuntimeException ignored) {
            }
        }
        for (DownloadMenuItem item : byKey.values()) {
            items.add(new DownloadMenuItem(item.getKey(), item.getId(), items.size(), item.isSelected(), item.getName(context)));
        }
        return items;
    }

    /**
     * Stores the context menu entries in their order; null drops the saved entries, so the
     * defaults apply again.
     */
    public static void saveMenuItems(Context context, List<DownloadMenuItem> items) {
        SharedPreferences.Editor editor = android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (items == null) {
            editor.remove("idm_pref_download_menu_items");
        } else {
            editor.putString("idm_pref_download_menu_items", new com.google.gson.GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(items));
        }
        editor.apply();
    }

    /** The download settings last registered for new downloads (DownloaderForSkipEditor, after settings). */
    public static volatile com.aspsine.multithreaddownload.DownloadInfo registeredDownload;

    public static void registerDownload(Context context, com.aspsine.multithreaddownload.DownloadInfo info) {
        registeredDownload = info;
    }
}
