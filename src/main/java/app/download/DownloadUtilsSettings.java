package app.download;

import android.content.Context;

import com.aspsine.multithreaddownload.WebsiteSettingsInfo;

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

    public static AppSettings getDownloadSettings(Context context) {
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

    /** The data usage limits (DeviceConfig.refresh saves through it). */
    public static AppSettings getStore(Context context) {
        return getSettings(context);
    }

    /** The ad-block filter options as saved (defaults while never saved). */
    public static AdBlockSettings getAdBlockSettings(Context context) {
        return getSettings(context).getAdBlockSettings();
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

    private static final Map<Context, ThemeStore> THEMES = new WeakHashMap<>();

    /** The custom themes (colours kept in the default preferences, with the theme setting). */
    public static ThemeStore getThemeStore(Context context) {
        Context app = appContextOf(context);
        synchronized (THEMES) {
            ThemeStore store = THEMES.get(app);
            if (store == null) {
                store = new ThemeStore(app);
                THEMES.put(app, store);
            }
            return store;
        }
    }

    /** The custom theme colour texts ("theme_custom_dark_colors" ...). */
    public static ThemeStore getThemePrefs(Context context) {
        return getThemeStore(context);
    }

    public static AppSettings getThemeColors(Context context) {
        return getSettings(context);
    }

    public static AppSettings getFilterSourceStore(Context context) {
        return getSettings(context);
    }

    /** Icons of the shortcut tiles, as JSON text by key. */
    public static SettingsStore getIconStore(Context context) {
        return namedStore(context, "shortcut_icons");
    }

    /** Makes the settings objects read again: the kept instances are dropped and made anew. */
    public static void resetSettings(Context context, boolean reload) {
        if (context != null) {
            getSettings(context, reload);
        }
        synchronized (THEMES) {
            THEMES.clear();
        }
    }

    /** Settings changed: drop the kept objects; broadcast tells the other screens and the service. */
    public static void notifySettingsChanged(Context context, boolean broadcast) {
        synchronized (SETTINGS) {
            SETTINGS.clear();
        }
        synchronized (THEMES) {
            THEMES.clear();
        }
        if (broadcast && context != null) {
            context.sendBroadcast(new android.content.Intent("idm.internet.download.manager.adm.lite:action_refresh_settings")
                    .setPackage(context.getPackageName()));
        }
    }

    /** Makes sure the settings object of the app exists. */
    public static void initSettings(Context context) {
        getSettings(context, false);
    }

    /** Turns the custom theme on (keeping light or dark) or back to the built-in one. */
    public static void setCustomThemeEnabled(Context context, boolean enabled) {
        AppSettings settings = getSettings(context);
        int theme = settings.getThemeIndex();
        if (enabled && theme < 2) {
            settings.setThemeIndex(theme == 1 ? 3 : 2);
        } else if (!enabled && theme >= 2) {
            settings.setThemeIndex(theme == 3 ? 1 : 0);
        }
    }

    /** Records that the custom theme was changed (and when), for screens to pick it up. */
    public static void setThemeUpdated(Context context, boolean updated) {
        getSettings(context).putBoolean("theme_updated", updated);
        getSettings(context).putLong("theme_updated_time", updated ? System.currentTimeMillis() : 0L);
    }

    // ---------------------------------------------------------------------------------------------
    // Theme links: https://themes.example/theme/id/<id> (group 4 is the id).
    // ---------------------------------------------------------------------------------------------

    public static final java.util.regex.Pattern THEME_URL_PATTERN =
            java.util.regex.Pattern.compile("^(https?)://(www\\.)?(themes\\.example)/theme/id/(\\d+)", java.util.regex.Pattern.CASE_INSENSITIVE);

    public static boolean isCustomThemeUri(android.net.Uri uri) {
        return uri != null && THEME_URL_PATTERN.matcher(uri.toString()).find();
    }

    /** The theme id, or 0 when the text is no positive number. */
    public static int parseThemeId(String text) {
        try {
            return Math.max(0, Integer.parseInt(text.trim()));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Theme state
    // ---------------------------------------------------------------------------------------------

    public static boolean isDarkTheme(Context context) {
        return getSettings(context).isDarkTheme();
    }

    public static boolean isNightMode(Context context) {
        return isDarkTheme(context);
    }

    /** Whether dialogs use the dark look. */
    public static boolean getDialogTheme(Context context) {
        return isDarkTheme(context);
    }

    /** The context theme colours are resolved with (the app's). */
    public static Context getThemeRes() {
        return getAppContext();
    }

    /** The title shown: the given one, else the remembered one. */
    public static CharSequence getThemeLabel(CharSequence title, CharSequence fallback) {
        return !android.text.TextUtils.isEmpty(title) ? title : fallback;
    }

    // ---------------------------------------------------------------------------------------------
    // Colours of the current theme (the custom theme's where it sets them)
    // ---------------------------------------------------------------------------------------------

    private static int resColor(Context context, int id) {
        return androidx.core.content.ContextCompat.getColor(context, id);
    }

    /** Body text: white on dark themes, 87% black on light ones. */
    public static int getTextColor(Context context) {
        return getThemeStore(context).colorText(isDarkTheme(context) ? 0xFFFFFFFF : 0xDE000000);
    }

    public static int getPrimaryTextColor(Context context) {
        return getTextColor(context);
    }

    public static int getThemeTextColor(Context context) {
        return getTextColor(context);
    }

    public static int getTextColorForTheme(Context context) {
        return getTextColor(context);
    }

    public static int themeTextColor(Context context) {
        return getTextColor(context);
    }

    public static int getThemeColor(Context context) {
        return getTextColor(context);
    }

    /** Secondary text: the text colour at 54%. */
    public static int getSecondaryTextColor(Context context) {
        return withAlpha(getTextColor(context), 0x8A);
    }

    /** Disabled text: the custom disabled colour, else the text colour at 38%. */
    public static int getDisabledColor(Context context) {
        return getThemeStore(context).colorTextDisabled(withAlpha(getTextColor(context), 0x61));
    }

    public static int getNoRecordsColor(Context context) {
        return getSecondaryTextColor(context);
    }

    public static int getMutedColor(Context context) {
        return getSecondaryTextColor(context);
    }

    public static int getAccentColor(Context context) {
        return getThemeStore(context).colorAccent(resColor(context, idm.internet.download.manager.adm.lite.R.color.accent));
    }

    public static int getHighlightColor(Context context) {
        return getAccentColor(context);
    }

    public static int getLinkColor(Context context) {
        return getAccentColor(context);
    }

    public static String getAccentColorHex(Context context) {
        return toHexColor(getAccentColor(context));
    }

    public static String getNoteColor(Context context) {
        return toHexColor(getAccentColor(context));
    }

    /** Colour for "yes" and success marks. */
    public static int getYesColor(Context context) {
        return getThemeStore(context).colorSuccess(resColor(context, idm.internet.download.manager.adm.lite.R.color.successColor));
    }

    /** Colour for "no" and failure marks. */
    public static int getNoColor(Context context) {
        return getThemeStore(context).colorFailure(resColor(context, idm.internet.download.manager.adm.lite.R.color.failureColor));
    }

    // ---------------------------------------------------------------------------------------------
    // Colour arithmetic
    // ---------------------------------------------------------------------------------------------

    public static int withAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    /** Perceived brightness 0..1 (ITU-R BT.601 weights). */
    private static double brightness(int color) {
        return (0.299 * android.graphics.Color.red(color) + 0.587 * android.graphics.Color.green(color)
                + 0.114 * android.graphics.Color.blue(color)) / 255.0;
    }

    public static boolean isDark(int color) {
        return brightness(color) < 0.5;
    }

    /** whenNull: the answer for no colour. */
    public static boolean isDarkColor(Integer color, boolean whenNull) {
        return color == null ? whenNull : isDark(color);
    }

    public static boolean isLightColor(Integer color, boolean whenNull) {
        return color == null ? whenNull : !isDark(color);
    }

    public static boolean isLightColor(Integer color) {
        return isLightColor(color, false);
    }

    /**
     * Scales the colour's brightness (HSV value) by factor, keeping it at least min (and at most
     * 1); alpha is kept.
     */
    public static int adjustColor(int color, float factor, float min) {
        float[] hsv = new float[3];
        android.graphics.Color.colorToHSV(color, hsv);
        hsv[2] = Math.max(min, Math.min(1f, hsv[2] * factor));
        return android.graphics.Color.HSVToColor(android.graphics.Color.alpha(color), hsv);
    }

    public static int darken(int color, float factor, float min) {
        return adjustColor(color, Math.min(factor, 1f), min);
    }

    public static int lighten(int color, float factor, float min) {
        return adjustColor(color, Math.max(factor, 1f), min);
    }

    public static int blendColor(int color, float factor, float min) {
        return adjustColor(color, factor, min);
    }

    /**
     * Mixes the colour over the background, level tenths plus one (2: 30%, 3: 40%); with no colour
     * the one that stands out from the background (white on dark, black on light) is used.
     */
    public static int blendColor(Integer color, int background, int level) {
        int base = color != null ? color : (isDark(background) ? 0xFFFFFFFF : 0xFF000000);
        float ratio = Math.max(0f, Math.min(1f, 0.1f * (level + 1)));
        int r = Math.round(android.graphics.Color.red(base) * ratio + android.graphics.Color.red(background) * (1 - ratio));
        int g = Math.round(android.graphics.Color.green(base) * ratio + android.graphics.Color.green(background) * (1 - ratio));
        int b = Math.round(android.graphics.Color.blue(base) * ratio + android.graphics.Color.blue(background) * (1 - ratio));
        return android.graphics.Color.argb(android.graphics.Color.alpha(background) == 0 ? 0xFF : android.graphics.Color.alpha(background), r, g, b);
    }

    /** A colour from alpha (0..1) and red, green, blue (0..255). */
    public static Integer makeColor(float alpha, int red, int green, int blue) {
        return android.graphics.Color.argb(Math.round(Math.max(0f, Math.min(1f, alpha)) * 255), red, green, blue);
    }

    /** The colour, or the app's accent colour when there is none. */
    public static int toColorInt(Integer color) {
        return color != null ? color : resColor(getAppContext(), idm.internet.download.manager.adm.lite.R.color.accent);
    }

    /** "#RRGGBB" for an opaque colour, else "#AARRGGBB". */
    public static String toHexColor(int color) {
        if ((color >>> 24) == 0xFF) {
            return String.format(java.util.Locale.ROOT, "#%06X", color & 0xFFFFFF);
        }
        return String.format(java.util.Locale.ROOT, "#%08X", color);
    }

    private static int firstColor(Integer first, Integer second, int fallback) {
        return first != null ? first : second != null ? second : fallback;
    }

    /** Text colour from a pair of theme colours: the first set one, opaque (else 87% black). */
    public static int computeEnabledColor(Integer secondary, Integer primary, int alpha) {
        return withAlpha(firstColor(secondary, primary, 0xDE000000), 0xFF);
    }

    /** The same colour at the given alpha (for summaries and disabled text). */
    public static int computeDisabledColor(Integer secondary, Integer primary, int alpha) {
        return withAlpha(firstColor(secondary, primary, 0xDE000000), alpha);
    }

    public static int getTextColor(Integer accent, Integer primary, int alpha) {
        return computeEnabledColor(accent, primary, alpha);
    }

    public static int getHintColor(Integer accent, Integer primary, int alpha) {
        return computeDisabledColor(accent, primary, alpha);
    }

    public static int getDisabledColor(Integer base, Integer accent, int alpha) {
        return computeEnabledColor(base, accent, alpha);
    }

    public static int getDisabledSummaryColor(Integer base, Integer accent, int alpha) {
        return computeDisabledColor(base, accent, alpha);
    }

    public static int resolveTextColor(Integer secondary, Integer primary, int fallback) {
        return firstColor(secondary, primary, fallback);
    }

    /** Secondary text: the resolved text colour at 54%. */
    public static int resolveSecondaryColor(Integer secondary, Integer primary, int fallback) {
        return withAlpha(firstColor(secondary, primary, fallback), 0x8A);
    }

    /** Disabled colour of a list: the secondary (else primary, else accent) colour at 38%. */
    public static int resolveColor(Integer primary, Integer accent, Integer secondary) {
        return withAlpha(firstColor(secondary, primary, accent != null ? accent : 0xDE000000), 0x61);
    }

    /** Disabled colour: the text (else base, else accent) colour at 38%. */
    public static int computeDisableColor(Integer base, Integer accent, Integer text) {
        return withAlpha(firstColor(text, base, accent != null ? accent : 0xDE000000), 0x61);
    }

    // ---------------------------------------------------------------------------------------------
    // Styled text
    // ---------------------------------------------------------------------------------------------

    public static CharSequence colorText(CharSequence text, int color) {
        android.text.SpannableString span = new android.text.SpannableString(text == null ? "" : text);
        span.setSpan(new android.text.style.ForegroundColorSpan(color), 0, span.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    public static CharSequence colorizeText(CharSequence text, int color) {
        return colorText(text, color);
    }

    public static CharSequence getColoredString(CharSequence text, int color) {
        return colorText(text, color);
    }

    public static CharSequence highlight(CharSequence text) {
        android.text.SpannableString span = new android.text.SpannableString(text == null ? "" : text);
        span.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), 0, span.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    public static CharSequence styleTitle(CharSequence text) {
        return highlight(text);
    }

    /** A small label in italics. */
    public static CharSequence styleLabel(CharSequence text) {
        android.text.SpannableString span = new android.text.SpannableString(text == null ? "" : text);
        span.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.ITALIC), 0, span.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new android.text.style.RelativeSizeSpan(0.85f), 0, span.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /** A status line under a list, in the accent colour. */
    public static CharSequence applyLabelStyle(CharSequence text) {
        return colorText(text, getAccentColor(getAppContext()));
    }

    /** Adds a declaration to a CSS declaration block ("a: b;"), separated by a space. */
    public static String appendStyle(String style, String declaration) {
        if (style == null || style.trim().length() == 0) {
            return declaration;
        }
        String trimmed = style.trim();
        return trimmed.endsWith(";") ? trimmed + " " + declaration : trimmed + "; " + declaration;
    }

    // ---------------------------------------------------------------------------------------------
    // Tinting edit fields
    // ---------------------------------------------------------------------------------------------

    /** Colours the text cursor of the field (API 29+ sets it directly, older ones keep theirs). */
    public static void setCursorColor(android.widget.TextView view, int color) {
        if (view == null) {
            return;
        }
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            android.graphics.drawable.Drawable cursor = view.getTextCursorDrawable();
            if (cursor != null) {
                cursor = androidx.core.graphics.drawable.DrawableCompat.wrap(cursor.mutate());
                androidx.core.graphics.drawable.DrawableCompat.setTint(cursor, color);
                view.setTextCursorDrawable(cursor);
            }
        }
        view.setHighlightColor(withAlpha(color, 0x66));
    }

    public static void setCursorTint(android.widget.TextView view, int color) {
        setCursorColor(view, color);
    }

    public static void tintCursor(android.widget.TextView view, int color) {
        setCursorColor(view, color);
    }

    /** Text, hint (at 54%), cursor and underline in the colour; nothing while it is null. */
    public static void tintEditText(android.widget.TextView view, Integer color) {
        if (view == null || color == null) {
            return;
        }
        view.setTextColor(color);
        view.setHintTextColor(withAlpha(color, 0x8A));
        setCursorColor(view, color);
        androidx.core.view.ViewCompat.setBackgroundTintList(view, android.content.res.ColorStateList.valueOf(color));
    }

    public static void setEditTextColor(android.widget.TextView view, Integer color) {
        tintEditText(view, color);
    }

    // ---------------------------------------------------------------------------------------------
    // Network and store
    // ---------------------------------------------------------------------------------------------

    @SuppressWarnings("deprecation")
    public static boolean isWifiConnected(Context context) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        android.net.NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && (info.getType() == android.net.ConnectivityManager.TYPE_WIFI
                || info.getType() == android.net.ConnectivityManager.TYPE_ETHERNET);
    }

    /** Opens the app's store page (market link, else the web page). */
    public static void openStoreLink(android.app.Activity activity, String packageName, String referrer) {
        String query = "id=" + packageName + (referrer == null || referrer.length() == 0 ? "" : "&referrer=" + referrer);
        try {
            activity.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("market://details?" + query)));
        } catch (android.content.ActivityNotFoundException e) {
            activity.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/apps/details?" + query)));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Site settings values
    // ---------------------------------------------------------------------------------------------

    /** Adds the items of the text (separated by commas, semicolons, spaces or new lines), trimmed. */
    public static void splitInto(java.util.Set<String> target, String text) {
        if (target == null || text == null) {
            return;
        }
        for (String item : text.split("[,;\\s]+")) {
            if (item.length() > 0) {
                target.add(item);
            }
        }
    }

    /** A referer is kept beside its download link when it is set and is another address. */
    public static boolean shouldKeepReferer(String uri, String referer) {
        return referer != null && referer.trim().length() > 0 && !referer.trim().equals(uri == null ? null : uri.trim());
    }

    /** Set when the site settings table changed; the kept site settings are read again then. */
    static volatile boolean siteSettingsDirty = true;

    public static void markSiteSettingsDirty(boolean dirty) {
        siteSettingsDirty = dirty;
    }

    public static void notifySiteSettingsChanged(boolean changed) {
        if (changed) {
            markSiteSettingsDirty(true);
        }
    }

    /** Reports one site setting removed from the store: the kept settings are read again. */
    public static void deleteRecord(WebsiteSettingsInfo info) {
        notifySiteSettingsChanged(info != null);
    }

    /** The kept site settings (read from the store, indexed by domain), or null before the first read. */
    static volatile WebsiteSettingsIndex siteSettingsIndex;

    /**
     * The site settings of the store, indexed by domain. They are read again when a change marked
     * them dirty or when reload is asked. A stored "use for subdomains" choice marks the entry so
     * the index also answers for the subdomains of its domain.
     */
    public static WebsiteSettingsIndex getSiteSettingsIndex(boolean reload) {
        WebsiteSettingsIndex index = siteSettingsIndex;
        if (index == null || reload || siteSettingsDirty) {
            synchronized (DownloadUtilsSettings.class) {
                index = siteSettingsIndex;
                if (index == null || reload || siteSettingsDirty) {
                    siteSettingsDirty = false;
                    index = new WebsiteSettingsIndex(true);
                    for (WebsiteSettingsInfo info : DownloadStore.getInstance().getWebsiteSettings().values()) {
                        info.setEnabled(info.isFlag0());
                        index.add(info);
                    }
                    siteSettingsIndex = index;
                }
            }
        }
        return index;
    }

    /** Every stored site setting by its id. */
    public static Map<Long, WebsiteSettingsInfo> getAllSettings(boolean reload) {
        return getSiteSettingsIndex(reload).getInfos();
    }

    /** The settings stored for exactly this domain, or null. */
    public static WebsiteSettingsInfo findSettings(String domain) {
        if (domain == null || domain.length() == 0) {
            return null;
        }
        for (WebsiteSettingsInfo info : getSiteSettingsIndex(false).getInfos().values()) {
            if (domain.equalsIgnoreCase(info.getTitle())) {
                return info;
            }
        }
        return null;
    }

    /** The settings stored for exactly this domain, read again from the store first when reload is set. */
    public static WebsiteSettingsInfo loadSettings(String domain, boolean reload) {
        if (reload) {
            getSiteSettingsIndex(true);
        }
        return findSettings(domain);
    }

    /**
     * The settings that apply to the domain: its own, else those of a parent domain that are used
     * for subdomains, else a wildcard entry ("example.*").
     */
    public static WebsiteSettingsInfo getWebsiteSettings(String domain) {
        if (domain == null || domain.length() == 0) {
            return null;
        }
        return getSiteSettingsIndex(false).find(domain.toLowerCase(), true);
    }

    /**
     * Whether the page's site is trusted: its site settings (own, parent domain's or wildcard's)
     * turn ad blocking off for it (flag1 0, the whitelist mark).
     */
    public static boolean isTrustedSite(String url) {
        try {
            String host = DownloadUtils.getHost(url);
            if (host == null || host.length() == 0) {
                return false;
            }
            WebsiteSettingsInfo info = getWebsiteSettings(host);
            return info != null && info.getFlag1() == 0;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Stores the settings of one site; settings with nothing set are deleted from the store. The
     * kept settings are read again on the next lookup.
     */
    public static void saveSettings(WebsiteSettingsInfo info) throws Exception {
        DownloadStore.getInstance().saveWebsiteSettings(java.util.Collections.singletonList(info));
        markSiteSettingsDirty(true);
    }
}
