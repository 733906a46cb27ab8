package app.download;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The custom themes: their colours and what is known about them. A custom theme is on while the
 * theme setting ("idm_pref_theme") is 2 (light) or 3 (dark); its colours are the text under
 * "theme_custom_light_colors" or "theme_custom_dark_colors", made of "color_ID:VALUE" items (VALUE a
 * signed int) as the colour screen writes them. Each colorX(default) gives the custom colour of its
 * kind, or the default while no custom theme is on or the colour is not set.
 */
public class ThemeStore extends SettingsStore {

    /**
     * These keys and the colour ids below are read back from saved settings. Renaming a key, or
     * renumbering an id, loses saved themes or moves their colours to another kind.
     */
    static final String KEY_THEME = "idm_pref_theme";
    static final String KEY_DARK_COLORS = "theme_custom_dark_colors";
    static final String KEY_LIGHT_COLORS = "theme_custom_light_colors";

    // Colour ids, as the colour screen numbers them.
    public static final int TOOLBAR = 1;
    public static final int TOOLBAR_TEXT = 2;
    public static final int BACKGROUND = 3;
    public static final int ICON = 4;
    public static final int POPUP_BACKGROUND = 5;
    public static final int POPUP_TEXT = 6;
    public static final int PRIMARY = 7;
    public static final int ACCENT = 8;
    public static final int PROGRESS_NORMAL = 9;
    public static final int PROGRESS_TEXT = 10;
    public static final int PROGRESS_ERROR = 11;
    public static final int PROGRESS_SELECTION = 12;
    public static final int SUCCESS = 13;
    public static final int FAILURE = 14;
    public static final int VPN = 15;
    public static final int TEXT = 16;
    public static final int EDIT_TEXT = 17;
    public static final int TAB_ACTIVE_TEXT = 18;
    public static final int TAB_INACTIVE_TEXT = 19;
    public static final int TAB_SELECTION = 20;
    public static final int DIVIDER = 21;
    public static final int TEXT_DISABLED = 22;
    public static final int SUCCESS_TOAST = 23;
    public static final int FAILURE_TOAST = 24;
    public static final int ADD_LINK_MENU = 25;
    public static final int CLIPBOARD_MENU = 26;
    public static final int IMPORT_TEXT_MENU = 27;
    public static final int OVERLAY = 28;
    public static final int STATUS_BAR = 29;
    public static final int NAVIGATION_BAR = 30;
    public static final int PROGRESS_FINISH = 31;
    public static final int PROGRESS_PAUSE = 32;
    public static final int FAB = 33;
    public static final int PROGRESS_BACKGROUND = 34;
    public static final int ADDRESS_FOCUS_OVERLAY = 35;
    public static final int ADDRESS_INNER_BACKGROUND = 36;
    public static final int ADDRESS_PROGRESS = 37;
    public static final int CURRENT_TAB_SELECTION = 38;
    public static final int POPUP_ICON = 39;

    /**
     * The last text parsed and its map. Used only inside the synchronized customColor, so both
     * change together.
     */
    private String parsedText;
    private Map<Integer, Integer> parsed = new HashMap<>();

    public ThemeStore(Context context) {
        super(context, null);
    }

    /** Whether a custom theme is on, and whether it is the dark one. */
    public boolean isCustomThemeActive() {
        // Any value of 2 or more counts as custom. isCustomDark accepts only 3, so 2 and anything
        // above 3 use the light colours.
        return readInt(KEY_THEME, 0) >= 2;
    }

    public boolean isCustomDark() {
        return readInt(KEY_THEME, 0) == 3;
    }

    /** The colours of the custom theme of that kind, by id. */
    public static Map<Integer, Integer> parseColors(String text) {
        // "color_7:-16777216,color_8:4294901760" gives {7=-16777216, 8=-65536}. The value is
        // parsed as a long, then cast to int, which keeps its low 32 bits. Null text or "" gives
        // an empty map.
        Map<Integer, Integer> colors = new HashMap<>();
        if (text == null) {
            return colors;
        }
        for (String item : text.split(",")) {
            int colon = item.indexOf(':');
            // An item with no colon, or nothing before it, is skipped.
            if (colon <= 0) {
                continue;
            }
            String name = item.substring(0, colon).trim();
            // The "color_" prefix is optional, so "7:123" is read as well.
            if (name.startsWith("color_")) {
                name = name.substring(6);
            }
            try {
                // An item whose id or value is not a number is dropped and the rest are kept. A
                // repeated id keeps its last value.
                colors.put(Integer.parseInt(name), (int) Long.parseLong(item.substring(colon + 1).trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        return colors;
    }

    /** The custom colour of this id, or null while no custom theme is on or it is not set. */
    public synchronized Integer customColor(int id) {
        if (!isCustomThemeActive()) {
            return null;
        }
        // Both kinds share one cache. Switching between dark and light, or saving new colours,
        // changes the text, so it is parsed again once; the first call always parses.
        String text = readString(isCustomDark() ? KEY_DARK_COLORS : KEY_LIGHT_COLORS, "");
        if (!text.equals(parsedText)) {
            parsed = parseColors(text);
            parsedText = text;
        }
        return parsed.get(id);
    }

    private int color(int id, int defaultColor) {
        Integer color = customColor(id);
        // The default also applies to an id the custom theme does not set.
        return color != null ? color : defaultColor;
    }

    /** Makes the custom theme of that kind the app's theme. */
    public void setActiveTheme(boolean dark) {
        write(KEY_THEME, dark ? 3 : 2, true);
    }

    public void setThemeData(boolean dark, String colors) {
        write(dark ? KEY_DARK_COLORS : KEY_LIGHT_COLORS, colors, true);
    }

    /**
     * metaKey(true, "title") gives "theme_custom_dark_title". "colors" would give the colour keys
     * themselves, so that name must not be used for metadata.
     */
    private static String metaKey(boolean dark, String name) {
        return "theme_custom_" + (dark ? "dark_" : "light_") + name;
    }

    /** Keeps what is known about the custom theme of that kind; the date is now. */
    public void saveTheme(String title, String author, String description, String source, boolean dark, boolean commit) {
        write(metaKey(dark, "title"), title, commit);
        write(metaKey(dark, "author"), author, commit);
        write(metaKey(dark, "description"), description, commit);
        write(metaKey(dark, "source"), source, commit);
        // Milliseconds since the epoch, taken at save time; getThemeDate gives 0 for a theme never
        // saved.
        write(metaKey(dark, "date"), System.currentTimeMillis(), commit);
    }

    public void saveCustomTheme(String title, String author, String description, String source, boolean dark, boolean commit) {
        saveTheme(title, author, description, source, dark, commit);
    }

    public String getThemeTitle(boolean dark) {
        // Null when no theme of that kind was saved.
        return readString(metaKey(dark, "title"), null);
    }

    public String getThemeAuthor(boolean dark) {
        return readString(metaKey(dark, "author"), null);
    }

    public String getThemeDescription(boolean dark) {
        return readString(metaKey(dark, "description"), null);
    }

    public long getThemeDate(boolean dark) {
        return readLong(metaKey(dark, "date"), 0L);
    }

    /** Connection settings for theme downloads: the proxy set in the settings, or null. */
    public BrowserConfig getHttpConfig() {
        return DownloadUtils.getProxyConfig();
    }

    public BrowserConfig getConfig() {
        return getHttpConfig();
    }

    /**
     * These three give null instead of a default, so the caller keeps its own colour.
     */
    public Integer getBackgroundOverride() {
        return customColor(BACKGROUND);
    }

    public Integer getIconTint() {
        return customColor(ICON);
    }

    /**
     * The search text has no id of its own and takes the toolbar text colour.
     */
    public Integer getSearchTextColor() {
        return customColor(TOOLBAR_TEXT);
    }

    public int colorToolbar(int defaultColor) { return color(TOOLBAR, defaultColor); }

    public int colorToolbarText(int defaultColor) { return color(TOOLBAR_TEXT, defaultColor); }

    public int colorBackground(int defaultColor) { return color(BACKGROUND, defaultColor); }

    public int colorIcon(int defaultColor) { return color(ICON, defaultColor); }

    public int colorPopupBackground(int defaultColor) { return color(POPUP_BACKGROUND, defaultColor); }

    public int colorPopupText(int defaultColor) { return color(POPUP_TEXT, defaultColor); }

    public int colorPopupIcon(int defaultColor) { return color(POPUP_ICON, defaultColor); }

    public int colorPrimary(int defaultColor) { return color(PRIMARY, defaultColor); }

    public int colorAccent(int defaultColor) { return color(ACCENT, defaultColor); }

    public int colorFab(int defaultColor) { return color(FAB, defaultColor); }

    public int colorProgressNormal(int defaultColor) { return color(PROGRESS_NORMAL, defaultColor); }

    public int colorProgressText(int defaultColor) { return color(PROGRESS_TEXT, defaultColor); }

    public int colorProgressError(int defaultColor) { return color(PROGRESS_ERROR, defaultColor); }

    public int colorProgressSelection(int defaultColor) { return color(PROGRESS_SELECTION, defaultColor); }

    public int colorProgressPause(int defaultColor) { return color(PROGRESS_PAUSE, defaultColor); }

    public int colorProgressFinish(int defaultColor) { return color(PROGRESS_FINISH, defaultColor); }

    public int colorProgressBackground(int defaultColor) { return color(PROGRESS_BACKGROUND, defaultColor); }

    public int colorVpn(int defaultColor) { return color(VPN, defaultColor); }

    public int colorText(int defaultColor) { return color(TEXT, defaultColor); }

    public int colorEditText(int defaultColor) { return color(EDIT_TEXT, defaultColor); }

    public int colorSuccess(int defaultColor) { return color(SUCCESS, defaultColor); }

    public int colorFailure(int defaultColor) { return color(FAILURE, defaultColor); }

    public int colorStatusBar(int defaultColor) { return color(STATUS_BAR, defaultColor); }

    public int colorNavigationBar(int defaultColor) { return color(NAVIGATION_BAR, defaultColor); }

    public int colorTabActiveText(int defaultColor) { return color(TAB_ACTIVE_TEXT, defaultColor); }

    public int colorTabInactiveText(int defaultColor) { return color(TAB_INACTIVE_TEXT, defaultColor); }

    public int colorTabSelection(int defaultColor) { return color(TAB_SELECTION, defaultColor); }

    public int colorDivider(int defaultColor) { return color(DIVIDER, defaultColor); }

    public int colorTextDisabled(int defaultColor) { return color(TEXT_DISABLED, defaultColor); }

    public int colorSuccessToast(int defaultColor) { return color(SUCCESS_TOAST, defaultColor); }

    public int colorFailureToast(int defaultColor) { return color(FAILURE_TOAST, defaultColor); }

    public int colorAddLinkMenu(int defaultColor) { return color(ADD_LINK_MENU, defaultColor); }

    public int colorClipboardMenu(int defaultColor) { return color(CLIPBOARD_MENU, defaultColor); }

    public int colorImportTextMenu(int defaultColor) { return color(IMPORT_TEXT_MENU, defaultColor); }

    public int colorOverlay(int defaultColor) { return color(OVERLAY, defaultColor); }

    public int colorAddressInnerBackground(int defaultColor) { return color(ADDRESS_INNER_BACKGROUND, defaultColor); }

    public int colorAddressProgress(int defaultColor) { return color(ADDRESS_PROGRESS, defaultColor); }

    public int colorAddressFocusOverlay(int defaultColor) { return color(ADDRESS_FOCUS_OVERLAY, defaultColor); }

    public int colorCurrentTabSelection(int defaultColor) { return color(CURRENT_TAB_SELECTION, defaultColor); }
}
