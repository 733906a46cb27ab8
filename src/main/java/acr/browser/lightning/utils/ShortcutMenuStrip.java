/*
 * Holds the settings of a configurable strip of shortcut buttons and builds the lists of actions
 * that can be placed on it. A static table maps each registered action id to a light icon, a dark
 * icon and a name resource, and every list built here takes its icons and names from that table.
 * Settings are read back from JSON by newInstance(json), and loadMenuItems then rebuilds the live
 * item list from the stored items, the current JavaScript bookmarks and PNG icons kept in the
 * app's files directory. Two atomic flags record separately whether the normal and the incognito
 * browser windows need to redraw the strip, and a third flag is raised while loading runs.
 */
package acr.browser.lightning.utils;

import acr.browser.lightning.activity.BrowserActivity;
import acr.browser.lightning.activity.IncognitoActivity;
import acr.browser.lightning.database.BookMarkItem;
import acr.browser.lightning.database.BookmarkManager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.download.RepresentationInfo;
import app.download.AppUtils;
import app.download.DownloadEntry;
import app.download.DownloadStore;
import app.download.DownloadUtils;
import app.download.JsonHelper;
import app.download.MenuStripItem;

import idm.internet.download.manager.adm.lite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Instances keep per-strip settings plus a runtime item list, while the icon table is static and
 * shared by all instances.
 */
public class ShortcutMenuStrip {
    /**
     * Keyed by Action id, with each value holding the light icon in first, the dark icon in second
     * and the name string resource in third. It is filled once in the static initializer and only
     * read afterwards. A LinkedHashMap keeps insertion order, so unsorted iteration follows the
     * order of the put calls.
     */
    private static final Map<Integer, RepresentationInfo<Integer, Integer, Integer>> mIconMap = new LinkedHashMap<>();
    /**
     * The first four values select which screen edge the strip sits on; isHorizontal treats TOP
     * and BOTTOM as horizontal and every other value, including CENTER, FILL and FIT, as vertical.
     */
    public static final int LEFT = 0;
    public static final int TOP = 1;
    public static final int RIGHT = 2;
    public static final int BOTTOM = 3;
    public static final int CENTER = 4;
    public static final int FILL = 5;
    public static final int FIT = 6;
    @SerializedName("a")
    @Expose
    private String backGroundColor;

    @SerializedName("b")
    @Expose
    private String iconColor;

    @SerializedName("c")
    @Expose
    private String textColor;

    /**
     * Defaults apply when newInstance() is used and, because Gson builds the object through its
     * no-argument constructor, also for any key missing from the stored JSON.
     */
    @SerializedName("d")
    @Expose
    private int position = LEFT;

    /**
     * Default gravity reuses the edge constant TOP.
     */
    @SerializedName("e")
    @Expose
    private int gravity = TOP;

    /**
     * Measured in dp, as both getThicknessPixel and getThicknessResolved pass it through
     * dpToPixels; a value of zero or less makes getThicknessResolved fall back to a resource
     * minimum.
     */
    @SerializedName("f")
    @Expose
    private int thickness = 40;

    @SerializedName("g")
    @Expose
    private boolean enabled = false;

    @SerializedName("h")
    @Expose
    private boolean enableLabel = false;

    /**
     * Also in dp; it stays at 0 unless set or read from JSON, which gives 0 pixels from
     * getMinItemHeightOrWidthPixel.
     */
    @SerializedName("i")
    @Expose
    private int minItemHeightOrWidth;

    @SerializedName("j")
    @Expose
    private boolean hideOnScroll = false;

    private final AtomicBoolean loading = new AtomicBoolean(false);

    /**
     * Live list of the items currently on the strip, filled by loadMenuItems,
     * addMenuStripSettingIfEmpty or replace and handed out directly by getMenuItems.
     */
    private final List<MenuStripItem> menuItems = new ArrayList<>();
    /**
     * Separate redraw flags for normal and incognito windows, so clearing one after a redraw
     * leaves the other window still marked.
     */
    private final AtomicBoolean refreshNormal = new AtomicBoolean(false);
    private final AtomicBoolean refreshIncognito = new AtomicBoolean(false);

    /**
     * Integer ids used as keys into mIconMap and compared against item.getAction(); stored items
     * are matched to table entries by these numbers, so changing a value changes which icon and
     * name an already stored item gets.
     */
    public static class Action {
        public static final int MENU_STRIP_SETTING = 1;
        public static final int DARK_MODE = 2;
        public static final int NEW_TAB = 3;
        public static final int SWITCH_TAB = 4;
        public static final int RETURN_IDM = 5;
        public static final int CLOSE_ALL_TABS = 6;
        public static final int CLOSE_CURRENT_TAB = 7;
        public static final int CLOSE_OTHER_TABS = 8;
        public static final int EXIT_BROWSER = 9;
        public static final int REMEMBER_TABS_EXIT_BROWSER = 10;
        public static final int SCAN_QR_CODE = 11;
        public static final int LOGIN_USING_EXTERNAL_BROWSER = 12;
        public static final int CLONE_TAB = 13;
        public static final int GRABBER = 14;
        public static final int HISTORY = 15;
        public static final int OPEN_URLS_FROM_CLIPBOARD = 16;
        public static final int CLEAR_BROWSING_DATA = 17;
        public static final int VIEW_PAGE_SOURCE = 18;
        public static final int VIEW_PAGE_SOURCE_WITH = 19;
        public static final int PRINT_PAGE = 20;
        public static final int SAVE_PAGE = 21;
        public static final int SAVED_PAGES = 22;
        public static final int FIND_IN_PAGE = 23;
        public static final int COPY_LINK = 24;
        public static final int ADD_HOME_SCREEN = 25;
        public static final int BOOKMARKS = 26;
        public static final int SHARE_LINK = 27;
        public static final int READER_MODE = 28;
        public static final int HOSTS_MANAGEMENT = 29;
        public static final int SITE_SETTINGS = 30;
        public static final int SITE_SETTINGS_WEBSITE = 31;
        public static final int SETTINGS = 32;
        public static final int SETTINGS_SEARCH = 33;
        public static final int ADD_BOOKMARK = 34;
        public static final int USER_AGENT = 35;
        public static final int SEARCH_ENGINE = 36;
        public static final int TEXT_SIZE = 37;
        public static final int POPUP_HANDLING = 38;
        public static final int DRM_PROTECTED_PLAY = 39;
        public static final int GO_BACK = 40;
        public static final int GO_FORWARD = 41;
        public static final int REFRESH_PAGE = 42;
        public static final int HOME_PAGE = 43;
        public static final int HAND_MODE = 44;
        public static final int OPEN_URL_EDITOR = 45;
        public static final int HIDE_STATUS_BAR = 46;
        public static final int FULLSCREEN = 47;
        public static final int READ_ALOUD = 48;
        public static final int BOOKMARKLET = 49;
        public static final int IDM_SETTINGS = 50;
        public static final int EXIT_APP = 51;
        public static final int REMEMBER_TABS_EXIT_APP = 52;
        public static final int TOGGLE_DESKTOP_MODE = 53;
        public static final int DOWNLOAD_COUNTER = 54;
        public static final int SWITCH_TO_PREVIOUS_TAB = 55;
        public static final int SWITCH_TO_NEXT_TAB = 56;
        public static final int URL_BACK_STACK = 57;
        public static final int URL_FORWARD_STACK = 58;
        public static final int URL_FULL_STACK = 59;
        public static final int OPEN_TAB_DRAWER = 60;
        public static final int VIEW_PAGE_RESOURCES = 61;
        public static final int RELOAD_ALL_TABS = 62;
        public static final int LOAD_ALL_LAZY_TABS = 63;
        public static final int INCOGNITO_SAVE_OPEN_TABS = 64;
        public static final int OPEN_DOWNLOAD_FOLDER = 65;
        public static final int OPEN_LAST_CLOSED_TAB = 66;
        public static final int DOWNLOAD_FROM_CLIPBOARD = 67;
    }

    /**
     * Returns null for any id that was never put into the table, for example DOWNLOAD_COUNTER
     * (54), which has no entry, or PRINT_PAGE on a device below Lollipop.
     */
    public static RepresentationInfo<Integer, Integer, Integer> getDefaultIconAndNameByAction(final int action) {
        return mIconMap.get(action);
    }

    static {
        // The map is new when this block runs, so the whole table is built here once per class
        // load.
        if (mIconMap.size() == 0) {
            // Action.MENU_STRIP_SETTING
            mIconMap.put(Action.MENU_STRIP_SETTING, new RepresentationInfo<>(R.drawable.ic_action_strip_settings_light
                    , R.drawable.ic_action_strip_settings_dark, R.string.shortcut_menu_strip_setting));
            // Action.DARK_MODE
            try {
                // DARK_MODE is registered only when the feature check reports it; any Throwable
                // from the check is swallowed and leaves the action out, which also drops it from
                // the selection lists and makes loadMenuItems skip stored DARK_MODE items.
                if (AppUtils.isFeatureEnabled("FORCE_DARK")) {
                    mIconMap.put(Action.DARK_MODE, new RepresentationInfo<>(R.drawable.ic_action_dark_mode_light
                            , R.drawable.ic_action_dark_mode_dark, R.string.toggle_dark_mode_browser));
                }
            } catch (Throwable e) {
            }
            // Action.NEW_TAB
            mIconMap.put(Action.NEW_TAB, new RepresentationInfo<>(R.drawable.ic_action_plus_light
                    , R.drawable.ic_action_plus_dark, R.string.action_new_tab));
            // Action.SWITCH_TAB
            mIconMap.put(Action.SWITCH_TAB, new RepresentationInfo<>(R.drawable.ic_action_incognito_light
                    , R.drawable.ic_action_incognito, R.string.switch_incognito_normal));
            // Action.RETURN_IDM
            mIconMap.put(Action.RETURN_IDM, new RepresentationInfo<>(R.drawable.idm_notification
                    , R.drawable.idm_notification_white, R.string.return_to_idm));
            // Action.CLOSE_CURRENT_TAB
            mIconMap.put(Action.CLOSE_CURRENT_TAB, new RepresentationInfo<>(R.drawable.ic_action_close_tab_current_light
                    , R.drawable.ic_action_close_tab_current_dark, R.string.close_tab));
            // Action.CLOSE_ALL_TABS
            mIconMap.put(Action.CLOSE_ALL_TABS, new RepresentationInfo<>(R.drawable.ic_action_close_tab_all_light
                    , R.drawable.ic_action_close_tab_all_dark, R.string.close_all_tabs));
            // Action.CLOSE_OTHER_TABS
            mIconMap.put(Action.CLOSE_OTHER_TABS, new RepresentationInfo<>(R.drawable.ic_action_close_tab_other_light
                    , R.drawable.ic_action_close_tab_other_dark, R.string.close_other_tabs));
            // Action.EXIT_BROWSER
            mIconMap.put(Action.EXIT_BROWSER, new RepresentationInfo<>(R.drawable.ic_action_exit_browser_light
                    , R.drawable.ic_action_exit_browser_dark, R.string.exit_browser));
            // Action.REMEMBER_TABS_EXIT_BROWSER
            mIconMap.put(Action.REMEMBER_TABS_EXIT_BROWSER, new RepresentationInfo<>(R.drawable.ic_action_remember_exit_browser_light
                    , R.drawable.ic_action_remember_exit_browser_dark, R.string.remember_tabs_exit_browser));
            // Action.EXIT_APP
            mIconMap.put(Action.EXIT_APP, new RepresentationInfo<>(R.drawable.ic_action_exit_light
                    , R.drawable.ic_action_exit_dark, R.string.exit_app));
            // Action.REMEMBER_TABS_EXIT_APP
            mIconMap.put(Action.REMEMBER_TABS_EXIT_APP, new RepresentationInfo<>(R.drawable.ic_action_remember_exit_light
                    , R.drawable.ic_action_remember_exit_dark, R.string.remember_tabs_exit_app));
            // Action.SCAN_QR_CODE
            mIconMap.put(Action.SCAN_QR_CODE, new RepresentationInfo<>(R.drawable.ic_action_scan_qr_light
                    , R.drawable.ic_action_scan_qr_dark, R.string.scan_qr_code));
            // Action.LOGIN_USING_EXTERNAL_BROWSER
            mIconMap.put(Action.LOGIN_USING_EXTERNAL_BROWSER, new RepresentationInfo<>(R.drawable.ic_action_login_light
                    , R.drawable.ic_action_login_dark, R.string.login_external_browser));
            // Action.CLONE_TAB
            mIconMap.put(Action.CLONE_TAB, new RepresentationInfo<>(R.drawable.ic_action_clone_light
                    , R.drawable.ic_action_clone_dark, R.string.clone_tab));
            // Action.GRABBER
            mIconMap.put(Action.GRABBER, new RepresentationInfo<>(R.drawable.ic_action_grabber_light
                    , R.drawable.ic_action_grabber_dark, R.string.grabber));
            // Action.HISTORY
            mIconMap.put(Action.HISTORY, new RepresentationInfo<>(R.drawable.ic_history_light
                    , R.drawable.ic_history_dark, R.string.action_history));
            // Action.OPEN_URLS_FROM_CLIPBOARD
            mIconMap.put(Action.OPEN_URLS_FROM_CLIPBOARD, new RepresentationInfo<>(R.drawable.ic_action_clipboard_light
                    , R.drawable.ic_action_clipboard_dark, R.string.open_tab_from_clipboard));
            // Action.CLEAR_BROWSING_DATA
            mIconMap.put(Action.CLEAR_BROWSING_DATA, new RepresentationInfo<>(R.drawable.ic_action_delete_light
                    , R.drawable.ic_action_delete_dark, R.string.clear_browsing_data));
            // Action.VIEW_PAGE_SOURCE
            mIconMap.put(Action.VIEW_PAGE_SOURCE, new RepresentationInfo<>(R.drawable.ic_action_page_source_light
                    , R.drawable.ic_action_page_source_dark, R.string.view_page_source));
            // Action.VIEW_PAGE_SOURCE_WITH
            mIconMap.put(Action.VIEW_PAGE_SOURCE_WITH, new RepresentationInfo<>(R.drawable.ic_action_page_source_ext_light
                    , R.drawable.ic_action_page_source_ext_dark, R.string.view_page_source_with));
            // PRINT_PAGE is registered only on API 21 and above, so on older devices it is offered
            // nowhere and a stored PRINT_PAGE item is skipped when loading.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Action.PRINT_PAGE
                mIconMap.put(Action.PRINT_PAGE, new RepresentationInfo<>(R.drawable.ic_action_print_light
                        , R.drawable.ic_action_print_dark, R.string.print_page));
            }
            // SAVE_PAGE and SAVED_PAGES both need API 19; below that neither appears in any list
            // built from the table.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Action.SAVE_PAGE
                mIconMap.put(Action.SAVE_PAGE, new RepresentationInfo<>(R.drawable.ic_action_save_page_light
                        , R.drawable.ic_action_save_page_dark, R.string.save_page));
                // Action.SAVED_PAGES
                mIconMap.put(Action.SAVED_PAGES, new RepresentationInfo<>(R.drawable.ic_action_archive_light
                        , R.drawable.ic_action_archive_dark, R.string.saved_pages));
            }
            // Action.FIND_IN_PAGE
            mIconMap.put(Action.FIND_IN_PAGE, new RepresentationInfo<>(R.drawable.ic_action_find_text_light
                    , R.drawable.ic_action_find_text_dark, R.string.action_find));
            // Action.COPY_LINK
            mIconMap.put(Action.COPY_LINK, new RepresentationInfo<>(R.drawable.ic_action_copy_light
                    , R.drawable.ic_action_copy_dark, R.string.dialog_copy_link));
            // Action.ADD_HOME_SCREEN
            mIconMap.put(Action.ADD_HOME_SCREEN, new RepresentationInfo<>(R.drawable.ic_action_add_home_light
                    , R.drawable.ic_action_add_home_dark, R.string.add_home_screen));
            // Action.BOOKMARKS
            mIconMap.put(Action.BOOKMARKS, new RepresentationInfo<>(R.drawable.ic_action_filled_star_light
                    , R.drawable.ic_action_filled_star_dark, R.string.action_bookmarks));
            // Action.SHARE_LINK
            mIconMap.put(Action.SHARE_LINK, new RepresentationInfo<>(R.drawable.ic_action_share_light
                    , R.drawable.ic_action_share_dark, R.string.share_link));
            // Action.READER_MODE
            mIconMap.put(Action.READER_MODE, new RepresentationInfo<>(R.drawable.ic_action_reader_mode_light
                    , R.drawable.ic_action_reader_mode_dark, R.string.reading_mode));
            // Action.HOSTS_MANAGEMENT
            mIconMap.put(Action.HOSTS_MANAGEMENT, new RepresentationInfo<>(R.drawable.ic_action_hosts_management_light
                    , R.drawable.ic_action_hosts_management_dark, R.string.hosts_and_filters));
            // Action.SITE_SETTINGS
            mIconMap.put(Action.SITE_SETTINGS, new RepresentationInfo<>(R.drawable.ic_action_site_settings_light
                    , R.drawable.ic_action_site_settings_dark, R.string.site_settings_list));
            // Action.SITE_SETTINGS_WEBSITE
            mIconMap.put(Action.SITE_SETTINGS_WEBSITE, new RepresentationInfo<>(R.drawable.ic_action_add_site_settings_light
                    , R.drawable.ic_action_add_site_settings_dark, R.string.site_settings));
            // Action.SETTINGS
            mIconMap.put(Action.SETTINGS, new RepresentationInfo<>(R.drawable.ic_action_settings_small_light
                    , R.drawable.ic_action_settings_small_dark, R.string.browser_settings));
            // Action.SETTINGS_SEARCH
            mIconMap.put(Action.SETTINGS_SEARCH, new RepresentationInfo<>(R.drawable.ic_action_settings_search_light
                    , R.drawable.ic_action_settings_search_dark, R.string.settings_search));
            // Action.ADD_BOOKMARK
            mIconMap.put(Action.ADD_BOOKMARK, new RepresentationInfo<>(R.drawable.ic_action_add_bookmark_light
                    , R.drawable.ic_action_add_bookmark_dark, R.string.action_add_bookmark));
            // Action.USER_AGENT
            mIconMap.put(Action.USER_AGENT, new RepresentationInfo<>(R.drawable.ic_action_user_agent_light
                    , R.drawable.ic_action_user_agent_dark, R.string.title_user_agent));
            // Action.SEARCH_ENGINE
            mIconMap.put(Action.SEARCH_ENGINE, new RepresentationInfo<>(R.drawable.ic_action_search_engine_light
                    , R.drawable.ic_action_search_engine_dark, R.string.title_search_engine));
            // Action.TEXT_SIZE
            mIconMap.put(Action.TEXT_SIZE, new RepresentationInfo<>(R.drawable.ic_action_text_size_light
                    , R.drawable.ic_action_text_size_dark, R.string.title_text_size));
            // Action.POPUP_HANDLING
            mIconMap.put(Action.POPUP_HANDLING, new RepresentationInfo<>(R.drawable.ic_action_popup_blocker_light
                    , R.drawable.ic_action_popup_blocker_dark, R.string.popup_handling));
            // Action.DRM_PROTECTED_PLAY
            mIconMap.put(Action.DRM_PROTECTED_PLAY, new RepresentationInfo<>(R.drawable.ic_action_drm_light
                    , R.drawable.ic_action_drm_dark, R.string.drm_protected_video_handling));
            // Action.GO_BACK
            mIconMap.put(Action.GO_BACK, new RepresentationInfo<>(R.drawable.ic_action_arrow_back_light
                    , R.drawable.ic_action_arrow_back_dark, R.string.go_back));
            // Action.GO_FORWARD
            mIconMap.put(Action.GO_FORWARD, new RepresentationInfo<>(R.drawable.ic_action_arrow_forward_light
                    , R.drawable.ic_action_arrow_forward_dark, R.string.go_forward));
            // Action.REFRESH_PAGE
            mIconMap.put(Action.REFRESH_PAGE, new RepresentationInfo<>(R.drawable.ic_action_refresh_light
                    , R.drawable.ic_action_refresh_dark, R.string.refresh_page));
            // Action.HOME_PAGE
            mIconMap.put(Action.HOME_PAGE, new RepresentationInfo<>(R.drawable.ic_action_home_light
                    , R.drawable.ic_action_home_dark, R.string.home));
            // Action.HAND_MODE
            mIconMap.put(Action.HAND_MODE, new RepresentationInfo<>(R.drawable.ic_action_hand_light
                    , R.drawable.ic_action_hand_dark, R.string.title_hand_mode));
            // Action.OPEN_URL_EDITOR
            mIconMap.put(Action.OPEN_URL_EDITOR, new RepresentationInfo<>(R.drawable.ic_action_link_light
                    , R.drawable.ic_action_link_dark, R.string.open_page_url_download_editor));
            // Action.HIDE_STATUS_BAR
            mIconMap.put(Action.HIDE_STATUS_BAR, new RepresentationInfo<>(R.drawable.ic_action_hide_status_bar_light
                    , R.drawable.ic_action_hide_status_bar_dark, R.string.fullScreenOption));
            // Action.FULLSCREEN
            mIconMap.put(Action.FULLSCREEN, new RepresentationInfo<>(R.drawable.ic_action_fullscreen_light
                    , R.drawable.ic_action_fullscreen_dark, R.string.fullscreen));
            // Action.READ_ALOUD
            mIconMap.put(Action.READ_ALOUD, new RepresentationInfo<>(R.drawable.ic_action_speak_light
                    , R.drawable.ic_action_speak_dark, R.string.read_webpage_aloud));
            // Action.BOOKMARKLET
            mIconMap.put(Action.BOOKMARKLET, new RepresentationInfo<>(R.drawable.ic_action_bookmarklet_light
                    , R.drawable.ic_action_bookmarklet_dark, R.string.bookmarklet));
            // Action.IDM_SETTINGS
            mIconMap.put(Action.IDM_SETTINGS, new RepresentationInfo<>(R.drawable.ic_action_idm_settings_light
                    , R.drawable.ic_action_idm_settings_dark, R.string.idm_settings));
            // Action.TOGGLE_DESKTOP_MODE
            mIconMap.put(Action.TOGGLE_DESKTOP_MODE, new RepresentationInfo<>(R.drawable.ic_action_desktop_light
                    , R.drawable.ic_action_desktop_dark, R.string.toggle_desktop_mode));
            // Action.SWITCH_TO_PREVIOUS_TAB
            mIconMap.put(Action.SWITCH_TO_PREVIOUS_TAB, new RepresentationInfo<>(R.drawable.ic_action_switch_previous_tab_light
                    , R.drawable.ic_action_switch_previous_tab_dark, R.string.switch_to_previous_tab));
            // Action.SWITCH_TO_NEXT_TAB
            mIconMap.put(Action.SWITCH_TO_NEXT_TAB, new RepresentationInfo<>(R.drawable.ic_action_switch_next_tab_light
                    , R.drawable.ic_action_switch_next_tab_dark, R.string.switch_to_next_tab));
            // Action.URL_BACK_STACK
            mIconMap.put(Action.URL_BACK_STACK, new RepresentationInfo<>(R.drawable.ic_action_url_back_stack_light
                    , R.drawable.ic_action_url_back_stack_dark, R.string.url_back_stack));
            // Action.URL_FORWARD_STACK
            mIconMap.put(Action.URL_FORWARD_STACK, new RepresentationInfo<>(R.drawable.ic_action_url_forward_stack_light
                    , R.drawable.ic_action_url_forward_stack_dark, R.string.url_forward_stack));
            // Action.URL_FULL_STACK
            mIconMap.put(Action.URL_FULL_STACK, new RepresentationInfo<>(R.drawable.ic_action_url_full_stack_light
                    , R.drawable.ic_action_url_full_stack_dark, R.string.url_stack));
            // Action.OPEN_TAB_DRAWER
            mIconMap.put(Action.OPEN_TAB_DRAWER, new RepresentationInfo<>(R.drawable.ic_action_tab_light
                    , R.drawable.ic_action_tab_dark, R.string.tabs));
            // Action.VIEW_PAGE_RESOURCES
            mIconMap.put(Action.VIEW_PAGE_RESOURCES, new RepresentationInfo<>(R.drawable.ic_action_view_page_resources_light
                    , R.drawable.ic_action_view_page_resources_dark, R.string.view_page_resources));
            // Action.RELOAD_ALL_TABS
            mIconMap.put(Action.RELOAD_ALL_TABS, new RepresentationInfo<>(R.drawable.ic_action_refresh_all_light
                    , R.drawable.ic_action_refresh_all_dark, R.string.reload_all_tabs));
            // Action.LOAD_ALL_LAZY_TABS
            mIconMap.put(Action.LOAD_ALL_LAZY_TABS, new RepresentationInfo<>(R.drawable.ic_action_refresh_lazy_light
                    , R.drawable.ic_action_refresh_lazy_dark, R.string.load_all_lazy_tabs));
            // Action.INCOGNITO_SAVE_OPEN_TABS
            mIconMap.put(Action.INCOGNITO_SAVE_OPEN_TABS, new RepresentationInfo<>(R.drawable.ic_action_regular_save_light
                    , R.drawable.ic_action_regular_save_dark, R.string.save_open_tabs_restore_next_launch));
            // Action.OPEN_DOWNLOAD_FOLDER
            mIconMap.put(Action.OPEN_DOWNLOAD_FOLDER, new RepresentationInfo<>(R.drawable.ic_action_browse_folder_light
                    , R.drawable.ic_action_browse_folder_dark, R.string.open_download_folder));
            // Action.OPEN_LAST_CLOSED_TAB
            mIconMap.put(Action.OPEN_LAST_CLOSED_TAB, new RepresentationInfo<>(R.drawable.ic_action_undo_closed_tab_light
                    , R.drawable.ic_action_undo_closed_tab_dark, R.string.open_last_closed_tab));
            // Action.DOWNLOAD_FROM_CLIPBOARD
            mIconMap.put(Action.DOWNLOAD_FROM_CLIPBOARD, new RepresentationInfo<>(R.drawable.ic_action_download_clipboard_light
                    , R.drawable.ic_action_download_clipboard_dark, R.string.download_link_from_clipboard));
        }
    }

    /**
     * Builds the download counter entry by hand because DOWNLOAD_COUNTER has no table entry, so
     * neither selection list produces it.
     */
    public static DownloadEntry getDownloadCounterInfo() {
        final DownloadEntry entry = new DownloadEntry();
        entry.setAction(Action.DOWNLOAD_COUNTER);
        entry.setIconLight(R.drawable.ic_download_light);
        entry.setIconDark(R.drawable.ic_download_dark);
        entry.setNameRes(R.string.download_button);
        // The entry is returned already marked as a counter and as selected.
        entry.setCounter(true);
        entry.setSelected(true);
        return entry;
    }

    /**
     * Builds the full, name-sorted list of strip items a user can pick: one item per table entry
     * except the BOOKMARKLET template, then one BOOKMARKLET item per JavaScript bookmark, each
     * carrying that bookmark's uuid and title. The list is presized to the table size and grows
     * past it when bookmarks are added.
     */
    public static List<MenuStripItem> getItemsForSelection(Context context, BookmarkManager bookmarkManager) {
        final List<MenuStripItem> items = new ArrayList<>(mIconMap.size());
        for (Map.Entry<Integer, RepresentationInfo<Integer, Integer, Integer>> entry : mIconMap.entrySet()) {
            // The generic bookmarklet entry is skipped because a bookmarklet item only means
            // something when bound to a particular bookmark uuid, which the loop below supplies.
            if (entry.getKey() != Action.BOOKMARKLET) {
                final MenuStripItem item = new MenuStripItem()
                        .setAction(entry.getKey())
                        .setIconLight(entry.getValue().first)
                        .setIconDark(entry.getValue().second)
                        .setNameRes(entry.getValue().third);
                // Only the incognito save-tabs action gets a title here, set to the localized
                // incognito string; every other table item relies on its name resource alone.
                if (item.getAction() == Action.INCOGNITO_SAVE_OPEN_TABS) {
                    item.setTitle(context.getString(R.string.incognito));
                }
                items.add(item);
            }
        }
        // With a null bookmark manager the list simply has no bookmarklet items; no error is
        // raised.
        if (bookmarkManager != null) {
            List<BookMarkItem> bookMarkItems = bookmarkManager.getAllJavascriptBookmarks(context, true);
            for (BookMarkItem item : bookMarkItems) {
                items.add(new MenuStripItem().setAction(Action.BOOKMARKLET)
                        .setUuid(item.getUuid())
                        .setIconLight(R.drawable.ic_action_bookmarklet_light)
                        .setIconDark(R.drawable.ic_action_bookmarklet_dark)
                        .setNameRes(R.string.bookmarklet)
                        .setTitle(item.getTitle()));
            }
        }

        // Sorting is by the name each item reports for the given context, compared through
        // DownloadUtils.compareStrings, so the table's insertion order does not show in the
        // result.
        Collections.sort(items, (o1, o2) -> DownloadUtils.compareStrings(o1.getName(context).toString(), o2.getName(context).toString()));
        return items;
    }

    /**
     * Same construction as getItemsForSelection but producing DownloadEntry objects; the table
     * walk, the skipped BOOKMARKLET template, the incognito title and the per-bookmark items match
     * the method above step for step.
     */
    public static List<DownloadEntry> getItemsForSelectionToolbar(Context context, BookmarkManager bookmarkManager) {
        final List<DownloadEntry> items = new ArrayList<>(mIconMap.size());
        for (Map.Entry<Integer, RepresentationInfo<Integer, Integer, Integer>> entry : mIconMap.entrySet()) {
            if (entry.getKey() != Action.BOOKMARKLET) {
                final DownloadEntry item = new DownloadEntry();
                item.setAction(entry.getKey())
                        .setIconLight(entry.getValue().first)
                        .setIconDark(entry.getValue().second)
                        .setNameRes(entry.getValue().third);
                if (item.getAction() == Action.INCOGNITO_SAVE_OPEN_TABS) {
                    item.setTitle(context.getString(R.string.incognito));
                }
                items.add(item);
            }
        }
        // As above, a null manager yields a list with table actions only.
        if (bookmarkManager != null) {
            List<BookMarkItem> bookMarkItems = bookmarkManager.getAllJavascriptBookmarks(context, true);
            for (BookMarkItem item : bookMarkItems) {
                final DownloadEntry toolbarItem = new DownloadEntry();
                toolbarItem.setAction(Action.BOOKMARKLET)
                        .setUuid(item.getUuid())
                        .setIconLight(R.drawable.ic_action_bookmarklet_light)
                        .setIconDark(R.drawable.ic_action_bookmarklet_dark)
                        .setNameRes(R.string.bookmarklet)
                        .setTitle(item.getTitle());
                items.add(toolbarItem);
            }
        }
        // Sorted the same way as the strip list, by localized name through
        // DownloadUtils.compareStrings.
        Collections.sort(items, (o1, o2) -> DownloadUtils.compareStrings(o1.getName(context).toString(), o2.getName(context).toString()));
        return items;
    }

    public static ShortcutMenuStrip newInstance() {
        return new ShortcutMenuStrip();
    }

    /**
     * Null or empty JSON gives a default instance; otherwise Gson fills the exposed fields from
     * the stored keys. The runtime list and flags are field-initialized, so a parsed instance
     * starts with an empty item list until loadMenuItems or replace fills it.
     */
    public static ShortcutMenuStrip newInstance(final String json) {
        if (TextUtils
                .isEmpty(json)) {
            return new ShortcutMenuStrip();
        }
        // Parsing goes through the shared JsonHelper instance, so its Gson settings decide which
        // fields are read.
        return JsonHelper.getInstance().fromJson(json, ShortcutMenuStrip.class);
    }

    public void setPosition(final int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Returns the strip thickness in pixels, falling back to a minimum from integer resources when
     * no positive thickness is set. Example: thickness 40 gives dpToPixels(40); thickness 0 with
     * labels enabled gives dpToPixels of R.integer.menustrip_label_min_width, and with labels
     * disabled dpToPixels of R.integer.menustrip_no_label_min_width.
     */
    public int getThicknessResolved(final Resources resources) {
        // The label flag picks the fallback resource because the two minimum-width resources
        // differ by whether labels are shown.
        final float widthDp = thickness > 0 ? thickness : resources.getInteger(enableLabel ? R.integer.menustrip_label_min_width : R.integer.menustrip_no_label_min_width);
        return DownloadUtils.dpToPixels(widthDp);
    }

    /**
     * Guarantees at least one item by adding the MENU_STRIP_SETTING entry when the list is empty;
     * a non-empty list is left untouched, so calling this repeatedly never adds a second entry.
     */
    public void addMenuStripSettingIfEmpty() {
        if (menuItems.size() == 0) {
            menuItems.add(new MenuStripItem(Action.MENU_STRIP_SETTING
                    , null, ""
                    , R.drawable.ic_action_strip_settings_light, R.drawable.ic_action_strip_settings_dark
                    , R.string.shortcut_menu_strip_setting, null, null, false));
        }
    }

    /**
     * Converts the stored dp value on each call; the raw dp value is available from
     * getMinItemHeightOrWidth.
     */
    public int getMinItemHeightOrWidthPixel() {
        return DownloadUtils.dpToPixels(minItemHeightOrWidth);
    }
    public int getMinItemHeightOrWidth() {
        return minItemHeightOrWidth;
    }

    public void setMinItemHeightOrWidth(final int minItemHeightOrWidth) {
        this.minItemHeightOrWidth = minItemHeightOrWidth;
    }

    /**
     * Only TOP and BOTTOM count as horizontal; LEFT, RIGHT and any other stored value give false.
     */
    public boolean isHorizontal() {
        return position == TOP || position == BOTTOM;
    }

    /**
     * Unlike getThicknessResolved this applies no fallback, so a thickness of 0 gives 0 pixels
     * here.
     */
    public int getThicknessPixel() {
        return DownloadUtils.dpToPixels(thickness);
    }

    public int getThickness() {
        return thickness;
    }

    public void setThickness(final int thickness) {
        this.thickness = thickness;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isHideOnScroll() {
        return hideOnScroll;
    }

    public void setHideOnScroll(final boolean hideOnScroll) {
        this.hideOnScroll = hideOnScroll;
    }
    public int getGravity() {
        return gravity;
    }

    public void setGravity(final int gravity) {
        this.gravity = gravity;
    }

    /**
     * True once the live list holds any item, including the lone settings entry from
     * addMenuStripSettingIfEmpty.
     */
    public boolean hasMenu() {
        return menuItems.size() > 0;
    }

    public String getBackGroundColor() {
        return backGroundColor;
    }

    public void setBackGroundColor(final String backGroundColor) {
        this.backGroundColor = backGroundColor;
    }

    public String getIconColor() {
        return iconColor;
    }

    public void setIconColor(final String iconColor) {
        this.iconColor = iconColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(final String textColor) {
        this.textColor = textColor;
    }

    public boolean isEnableLabel() {
        return enableLabel;
    }

    public void setEnableLabel(final boolean enableLabel) {
        this.enableLabel = enableLabel;
    }

    /**
     * Loads an icon from a file path and returns null on an empty path, on a file that
     * BitmapFactory cannot decode, or on any Throwable thrown while decoding, such as an
     * OutOfMemoryError.
     */
    public static Bitmap tryGetBitmap(final String path) {
        try {
            if (!TextUtils.isEmpty(path)) {
                // decodeFile itself yields null when the file is missing or not an image, so
                // callers get null rather than an exception.
                return BitmapFactory.decodeFile(path);
            }
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Rebuilds the live list from the items held by DownloadStore. Each stored item whose action
     * is still in the table gets its name resource and both theme icons reset from the table, an
     * optional custom bitmap from the icons directory, and for bookmarklets the current bookmark
     * title. Items whose action has no table entry are dropped.
     */
    public void loadMenuItems(final Context context, final BookmarkManager bookmarkManager) {
        try {
            // Raised before the list is cleared so isLoading reports true for the whole time the
            // list is empty or partly filled.
            loading.set(true);
            // Clearing first means a null store result or a failure part way through leaves an
            // empty or partial list rather than the previous one.
            menuItems.clear();
            final List<MenuStripItem> items = DownloadStore.getInstance(context).getMenuItems();
            // With a null stored list the strip stays empty; addMenuStripSettingIfEmpty can then
            // add the settings entry.
            if (items != null) {
                // The manager is dereferenced here without a null check, so it must be non-null
                // whenever the store returns a list.
                final List<BookMarkItem> bookMarkItems = bookmarkManager.getAllJavascriptBookmarks(context, false);
                // Index of bookmarks by uuid for the title lookup below; bookmarks with an empty
                // uuid are left out, and when two bookmarks share a uuid the later one wins.
                final Map<String, BookMarkItem> bookMarkItemMap = new HashMap<>(bookMarkItems.size());
                for (BookMarkItem item : bookMarkItems) {
                    if (!TextUtils.isEmpty(item.getUuid())) {
                        bookMarkItemMap.put(item.getUuid(), item);
                    }
                }
                // Custom icons are looked up as <iconKey>.png under the "icons" folder of the
                // app's internal files directory.
                final File iconsDir = new File(context.getFilesDir(), "icons");
                bookMarkItems.clear();
                for (MenuStripItem item : items) {
                    try {
                        // Example: a stored GRABBER item (14) finds its entry and is kept, while a
                        // stored DOWNLOAD_COUNTER item (54) finds none.
                        final RepresentationInfo<Integer, Integer, Integer> entry = mIconMap.get(item.getAction());
                        if (entry == null) {
                            // continue skips the add at the end of the loop, so an item with an
                            // unregistered action is removed from the strip.
                            continue;
                        }
                        // A bookmarklet's title is refreshed from the current bookmark with the
                        // same uuid; if that bookmark no longer exists the title stored with the
                        // item is kept.
                        if (item.getAction() == Action.BOOKMARKLET && !TextUtils.isEmpty(item.getUuid())) {
                            final BookMarkItem bookMarkItem = bookMarkItemMap.get(item.getUuid());
                            // The item stays in the list either way; only its title depends on the
                            // lookup.
                            if (bookMarkItem != null) {
                                item.setTitle(bookMarkItem.getTitle());
                            }
                        }
                        // Name and theme icons always come from the table, overriding whatever the
                        // stored item carried, so changing an action's resources in the table
                        // changes every stored item that uses it.
                        item.setNameRes(entry.third);
                        // A missing or unreadable PNG just leaves the bitmap null through
                        // tryGetBitmap, without failing the item.
                        item.setIconBitmap(tryGetBitmap(new File(iconsDir, item.getIconKey() + ".png").getAbsolutePath()));
                        item.setIconLight(entry.first);
                        item.setIconDark(entry.second);
                        if (item.getAction() == Action.INCOGNITO_SAVE_OPEN_TABS) {
                            item.setTitle(context.getString(R.string.incognito));
                        }
                    } catch (Throwable e) {
                        // An exception while filling one item is only printed; the item is still
                        // added below because the add sits outside this try block.
                        e.printStackTrace();
                    }
                    // Reached for every stored item except those skipped by the continue above,
                    // keeping the stored order.
                    menuItems.add(item);
                }
                bookMarkItemMap.clear();
            }
        } finally {
            // Lowered in finally so that an exception, including one from the bookmark query,
            // never leaves the strip reported as loading.
            loading.set(false);
        }
    }

    /**
     * Returns the live list itself, so any change a caller makes to it changes the strip and what
     * hasMenu reports.
     */
    public List<MenuStripItem> getMenuItems() {
        return menuItems;
    }

    /**
     * Builds a new list of item copies so callers can edit it without touching the live strip;
     * with includeIncognitoItems false, every INCOGNITO_SAVE_OPEN_TABS item is left out.
     */
    public List<MenuStripItem> getMenuItemsCopy(final boolean includeIncognitoItems) {
        final List<MenuStripItem> items = new ArrayList<>(menuItems.size());
        if (includeIncognitoItems) {
            for (MenuStripItem item : menuItems) {
                items.add(item.copy());
            }
        } else  {
            for (MenuStripItem item : menuItems) {
                // Only that one action is filtered; every other item is copied in its original
                // order.
                if (item.getAction() != Action.INCOGNITO_SAVE_OPEN_TABS) {
                    items.add(item.copy());
                }
            }
        }
        return items;
    }

    /**
     * Marks the strip for redraw, or clears the mark, for one kind of window and returns this so
     * calls can be chained. Example: passing an IncognitoActivity with true sets only the
     * incognito flag, while passing null sets or clears both.
     */
    public ShortcutMenuStrip setRefresh(final BrowserActivity browserActivity, final boolean refresh) {
        // A null activity addresses both windows at once.
        if (browserActivity == null) {
            refreshNormal.set(refresh);
            refreshIncognito.set(refresh);
        } else if (browserActivity instanceof IncognitoActivity) {
            refreshIncognito.set(refresh);
        } else {
            refreshNormal.set(refresh);
        }
        return this;
    }

    /**
     * Reads the flag matching the window type; a null activity is not an IncognitoActivity, so it
     * reads the normal flag.
     */
    public boolean isRefresh(final BrowserActivity browserActivity) {
        // Subclass checks decide the flag, so any activity extending IncognitoActivity counts as
        // incognito.
        final AtomicBoolean refresh = browserActivity instanceof IncognitoActivity ? refreshIncognito : refreshNormal;
        return refresh.get();
    }

    /**
     * Useful to callers reading the live list from another thread, since loadMenuItems empties it
     * before refilling.
     */
    public boolean isLoading() {
        return loading.get();
    }

    /**
     * Swaps the live contents for the given items; the argument must be a different list from the
     * live one, because the live list is cleared before addAll reads the argument.
     */
    public void replace(final List<MenuStripItem> menuItems) {
        this.menuItems.clear();
        this.menuItems.addAll(menuItems);
    }
}
