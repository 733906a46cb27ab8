package app.download;

import android.content.Context;

import com.aspsine.multithreaddownload.WebsiteSettingsInfo;

import java.util.List;
import java.util.Set;

/**
 * The app's settings, read from and written to the default SharedPreferences under the keys that
 * the settings screens use. One instance per application context is handed out by
 * DownloadUtils.getSettings / getAppSettings / getPrefs / getPreferences and the other factories;
 * getters read the stored value each time, setters write it (commit = write at once).
 */
public class AppSettings extends SettingsStore {

    public AppSettings(Context context) {
        super(context, null);
    }

    public boolean autoAddTrackers() {
        return readBoolean("idm_pref_add_tracker_auto", false);
    }

    public boolean checkDocumentHosts() {
        return readBoolean("idm_pref_check_document_hosts", false);
    }

    /**
     * The colour getters return null while the custom theme has no colour for their slot. Many
     * names read one slot: getAccentColor, getColorAccent, getThemeAccent, getSecondaryColor,
     * getSwitchColor and getSpinnerColor all read ACCENT.
     */
    public Integer getAccentColor() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.ACCENT);
    }

    public boolean getAdvanceDownloadMethod() {
        return readBoolean("idm_pref_advance_download_method", false);
    }

    public int getAutoRebuildDays() {
        return readInt("idm_pref_auto_rebuild_days", 0);
    }

    public int getBackButtonLongPress() {
        return readInt("idm_pref_back_button_long_press", 0);
    }

    public int getBackButtonPress() {
        return readInt("idm_pref_back_button_press", 0);
    }

    public Integer getBackgroundColor() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.BACKGROUND);
    }

    public int getBottomMargin() {
        return readInt("idm_pref_bottom_margin", 0);
    }

    public int getBrowserMenuHeightPercentage() {
        return readInt("idm_pref_browser_menu_height", 0);
    }

    public int getBuffer() {
        return readInt("idm_pref_buffer", 0);
    }

    /** Where the file of the filter list with this id is kept (the filter folder). */
    public String getCachePath(Object arg0) {
        // String.valueOf lets any id type name the file. A null id names it "null".
        return DownloadUtils.getPathResolver(DownloadUtils.getFilterDirectory()).resolvePath(String.valueOf(arg0));
    }

    public Integer getColorAccent() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.ACCENT);
    }

    public Integer getColorBase() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.PRIMARY);
    }

    public Integer getColorText() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.TEXT);
    }

    /** The notification page's switches: 1 sound, 2 vibrate (see DownloadUtils.triggerCompletionAlert). */
    public int getCompletionAlert() {
        // Example: sound on and vibrate off gives 1. Both on, the default, gives 3.
        return (readBoolean("idm_pref_sound_options", true) ? 1 : 0) | (readBoolean("idm_pref_vibrate_options", true) ? 2 : 0);
    }

    public int getConnectTimeout() {
        // getConnectTimeout, getReadTimeout and getTimeout all read idm_pref_timeout (default 30),
        // so one stored value sets every timeout.
        return readInt("idm_pref_timeout", 30);
    }

    public int getConnectionCount() {
        // getConnectionCount, getConnections, getCount, getDefaultThreads, getThreadCount and
        // getThreadSetting all read idm_pref_default_parts (default 8).
        return readInt("idm_pref_default_parts", 8);
    }

    public int getConnections() {
        return readInt("idm_pref_default_parts", 8);
    }

    public int getCount() {
        return readInt("idm_pref_default_parts", 8);
    }

    public Integer getCursorColor() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.EDIT_TEXT);
    }

    public Integer getCustomColor() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.POPUP_BACKGROUND);
    }

    public Integer getCustomIconColor() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.ICON);
    }

    public Integer getCustomMenuColor() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.POPUP_BACKGROUND);
    }

    public int getCustomProgressHeight() {
        return readInt("idm_pref_download_progress_height", 0);
    }

    public int getDefaultThreads() {
        return readInt("idm_pref_default_parts", 8);
    }

    public int getDefaultTorrentOption() {
        return readInt("idm_pref_torrent_option", 0);
    }

    public String[] getDefaultTrackers() {
        return readStringArray("default_trackers");
    }

    public String getDefaultUrl() {
        return readString("idm_pref_default_url", null);
    }

    public long getDelay() {
        return readLong("idm_pref_start_delay", 0L);
    }

    public Integer getDeleteAllColor() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.FAILURE);
    }

    public Integer getDialogTextColor() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.POPUP_TEXT);
    }

    public int getDisplayMode() {
        return readInt("idm_pref_customize_progress_bar", 0);
    }

    public Integer getDividerColor() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.DIVIDER);
    }

    public int getDownloadSpeedLimit() {
        return readInt("idm_pref_speed_limit", 0);
    }

    public int getDrmPermission(String url, boolean defaultValue) {
        // The site's row wins. Without one, the stored browser mode applies, 0 while unset.
        return siteValue(url, WebsiteSettingsInfo::getFieldAt8, readInt("drm_protected_video_handling", 0));
    }

    /**
     * The row of the site settings that apply to the page at url (a host will do), as
     * WebSiteSettingsActivity stores it; the browser's own value where the row says "use browser
     * setting" (-1) or the site has none. A yes/no row is 1 or 0.
     */
    private static int siteValue(String url, java.util.function.ToIntFunction<WebsiteSettingsInfo> row, int browser) {
        // Only the host of url looks up the row, so every page of a site shares it.
        return siteValue(DownloadUtils.getWebsiteSettings(DownloadUtils.getHost(url)), row, browser);
    }

    /** The row of these site settings (none: null); the browser's value where it says -1 or there are none. */
    static int siteValue(WebsiteSettingsInfo site, java.util.function.ToIntFunction<WebsiteSettingsInfo> row, int browser) {
        // Any negative value falls back, not only -1. Example: row 2 gives 2, row -1 with browser
        // 0 gives 0, and no site settings with browser 1 gives 1.
        int value = site == null ? -1 : row.applyAsInt(site);
        return value < 0 ? browser : value;
    }

    public Integer getEditTextColor() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.EDIT_TEXT);
    }

    public int getEncryptionLevel() {
        return readInt("encrypt_level_connection", 3);
    }

    public int getExtraSpaceIcons() {
        return readInt("idm_pref_extra_space_icons", 0);
    }

    public int getFinishAction() {
        return readInt("idm_pref_finish_action", 0);
    }

    public Integer getForegroundColor() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.TEXT);
    }

    public int getHandModeHeightPercentage() {
        return readInt("idm_pref_hand_mode_height", 0);
    }

    public Integer getHeaderColor() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.TOOLBAR);
    }

    public Integer getIconColor() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.ICON);
    }

    public Integer getIconTint() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.ICON);
    }

    public int getInEncryptionPolicy() {
        return readInt("encrypt_incoming_connection", 1);
    }

    public String getIpFilterPath() {
        return readString("ip_filter_path", "");
    }

    public String getLanguage() {
        return readString("idm_pref_language", "");
    }

    public String getLanguageCode() {
        return readString("idm_pref_language", "");
    }

    public long getLastDownloadTime() {
        return readLong("idm_pref_last_download_time", 0L);
    }

    public String getLastPath() {
        return readString("idm_pref_last_path", null);
    }

    public String getLastUrl() {
        return readString("idm_pref_last_url", null);
    }

    public int getLauncherMode() {
        return readInt("idm_pref_launcher_mode", 0);
    }

    public int getLimit() {
        return readInt("idm_pref_limit", 0);
    }

    public int getListenPort() {
        return readInt("custom_port_number", 6881);
    }

    public int getLowBatteryThreshold() {
        return readInt("idm_pref_low_battery_threshold", 0);
    }

    public int getMaxCacheSize() {
        return readInt("idm_pref_max_cache_size", 50);
    }

    public int getMaxDownloads() {
        // getMaxDownloads, getMaxTasks, getMaxThreads and getSlotCount all read
        // idm_pref_max_downloads (default 3).
        return readInt("idm_pref_max_downloads", 3);
    }

    public int getMaxRetries() {
        return readInt("idm_pref_retry_count", 3);
    }

    public int getMaxSpeed() {
        return readInt("idm_pref_speed_limit", 0);
    }

    public int getMaxTasks() {
        return readInt("idm_pref_max_downloads", 3);
    }

    public int getMaxThreads() {
        return readInt("idm_pref_max_downloads", 3);
    }

    public Integer getMenuColor() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.POPUP_BACKGROUND);
    }

    public Integer getMenuIconColor() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.POPUP_ICON);
    }

    public Integer getMenuItemTextColor() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.POPUP_TEXT);
    }

    public Integer getMenuTint() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.POPUP_ICON);
    }

    public Integer getMenuTintColor() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.POPUP_ICON);
    }

    public String getName() {
        return readString("idm_pref_name", null);
    }

    public Integer getNavigationBarColor() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.NAVIGATION_BAR);
    }

    public int getOutEncryptionPolicy() {
        return readInt("encrypt_outgoing_connection", 1);
    }

    public int getOverlayBackgroundColor() {
        // Kept as a long so an ARGB colour with the top bit set, such as 0x99000000, fits as a
        // positive value. The int cast keeps its 32 bits, giving the same colour as a negative
        // int.
        return (int) readLong("idm_pref_background_color_overlay", 0x99000000L);
    }

    public int getOverlayHeight() {
        return readInt("idm_pref_window_height_overlay", 60);
    }

    public int getOverlayHorizontalPosition() {
        return readInt("idm_pref_horizontal_alignment_overlay", 1);
    }

    public List<Integer> getOverlayInfoItems() {
        // While unset, all four items 0 to 3 are shown.
        return readIntList("idm_pref_information_shown_window_overlay", "0,1,2,3");
    }

    public int getOverlayProgressColor() {
        return (int) readLong("idm_pref_progressbar_color_overlay", 0xFF4CAF50L);
    }

    public int getOverlayTextColor() {
        return (int) readLong("idm_pref_overlay_text_color", 0xFFFFFFFFL);
    }

    public int getOverlayTextSize() {
        return readInt("idm_pref_overlay_text_size", 12);
    }

    public int getOverlayVerticalPosition() {
        return readInt("idm_pref_vertical_alignment_overlay", 0);
    }

    public int getOverlayWidth() {
        return readInt("idm_pref_window_width_overlay", 200);
    }

    public int getOverlayX() {
        return readInt("idm_pref_horizontal_offset_overlay", 0);
    }

    public int getOverlayY() {
        return readInt("idm_pref_vertical_offset_overlay", 0);
    }

    public long getPauseDelay() {
        return readLong("idm_pref_pause_delay", 0L);
    }

    public Integer getPopupBackgroundColor() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.POPUP_BACKGROUND);
    }

    public int getPopupBlockMode(String url, boolean defaultValue) {
        return siteValue(url, WebsiteSettingsInfo::getFieldAt4, readInt("idm_pref_popup_block_mode", 0));
    }

    public Integer getPrimaryColor() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.PRIMARY);
    }

    public int getPriority() {
        return readInt("idm_pref_priority", 0);
    }

    public Integer getProgressBackgroundColor() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.PROGRESS_BACKGROUND);
    }

    public int getReadTimeout() {
        return readInt("idm_pref_timeout", 30);
    }

    public String getRequestedWithValue() {
        return readString("idm_pref_requested_with_value", null);
    }

    /** Whether the chosen browser user agent is the desktop one (type 1, see DownloadUtils.getUserAgent). */
    public boolean isDesktopUserAgent() {
        return DownloadUtils.getUserAgentType(context) == 1;
    }

    public int getRetries() {
        return readInt("idm_pref_retry_count", 3);
    }

    public int getRetryCount() {
        return readInt("idm_pref_retry_count", 3);
    }

    public int getRetryDelay() {
        return readInt("idm_pref_retry_interval", 5);
    }

    public Integer getSearchTextColor() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.TOOLBAR_TEXT);
    }

    public Integer getSecondaryColor() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.ACCENT);
    }

    public int getSlotCount() {
        return readInt("idm_pref_max_downloads", 3);
    }

    public String getSourcePath() {
        return readString("idm_pref_source_path", null);
    }

    public int getSpeedLimit() {
        return readInt("idm_pref_speed_limit", 0);
    }

    public Integer getSpinnerColor() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.ACCENT);
    }

    public Integer getSpinnerTextColor() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.EDIT_TEXT);
    }

    public long getStartDelay() {
        return readLong("idm_pref_start_delay", 0L);
    }

    public Integer getStatusBarColor() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.STATUS_BAR);
    }

    public String getSubscriberId() {
        return readString("idm_pref_subscriber_id", "");
    }

    public Integer getSwitchColor() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.ACCENT);
    }

    public Integer getSwitchIconColor() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.ICON);
    }

    public Integer getTabBackgroundColor() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.TOOLBAR);
    }

    public Integer getTabIndicatorColor() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.TAB_SELECTION);
    }

    public Integer getTabSelectedTextColor() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.TAB_ACTIVE_TEXT);
    }

    public Integer getTabTextColor() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.TAB_INACTIVE_TEXT);
    }

    public Integer getTextColor() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.TEXT);
    }

    public int getTextSize() {
        return readInt("idm_pref_text_size", 100);
    }

    public Integer getTextTint() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.TEXT);
    }

    public Integer getThemeAccent() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.ACCENT);
    }

    public Integer getThemeBackground() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.BACKGROUND);
    }

    public Integer getThemeColor() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.PRIMARY);
    }

    public int getThemeIndex() {
        return readInt("idm_pref_theme", 0);
    }

    public int getThreadCount() {
        return readInt("idm_pref_default_parts", 8);
    }

    /** The theme gallery's address: a theme link's preview asks it for the theme (/theme/id/N). */
    public String getThemeGalleryUrl() {
        return readString("idm_pref_theme_gallery_url", "https://www.theme-gallery.example");
    }

    public int getThreadCountLimit() {
        return readInt("idm_pref_grabber_threads", 4);
    }

    public int getThreadSetting() {
        return readInt("idm_pref_default_parts", 8);
    }

    public int getTimeout() {
        return readInt("idm_pref_timeout", 30);
    }

    public Integer getTintColor() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.ICON);
    }

    public Integer getToolbarBackgroundColor() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.TOOLBAR);
    }

    public int getTorrentDefaults() {
        return readInt("idm_pref_torrent_option", 0);
    }

    public int getTorrentOptions() {
        return readInt("idm_pref_torrent_option", 0);
    }

    public int getTrackerCount() {
        // Read as a set, so a tracker listed twice counts once. getTrackers reads the same row as
        // an array.
        return readStringSet("default_trackers", "").size();
    }

    public String[] getTrackers() {
        return readStringArray("default_trackers");
    }

    public int getUploadSpeedLimit() {
        return readInt("idm_pref_upload_speed_limit", 0);
    }

    public int getUrlLength() {
        return readInt("idm_pref_url_length", 0);
    }

    public boolean getUseProxy() {
        return readBoolean("idm_pref_proxy", false);
    }

    public String getValue(String url) {
        return readString("idm_pref_value", null);
    }

    public int getWakeTime() {
        return readInt("idm_pref_wake_time", 0);
    }

    public int getWakeTimeFinal() {
        return readInt("idm_pref_wake_time_final", 0);
    }

    public int getWakeTimeIdle() {
        return readInt("idm_pref_wake_time_idle", 0);
    }

    public int getWifiTime() {
        return readInt("idm_pref_wifi_time", 0);
    }

    public int getWifiTimeFinal() {
        return readInt("idm_pref_wifi_time_final", 0);
    }

    public int getWifiTimeIdle() {
        return readInt("idm_pref_wifi_time_idle", 0);
    }

    public Integer getWindowBackgroundColor() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.BACKGROUND);
    }

    public boolean hasOverrideLimit() {
        return readBoolean("idm_pref_override_limit", false);
    }

    public boolean isAdBlockEnabled() {
        return readBoolean("idm_pref_ad_block", true);
    }

    public boolean isAdFree() {
        return readBoolean("idm_pref_ad_free", false);
    }

    public boolean isAddTrackersAlways() {
        return readBoolean("idm_pref_add_tracker_auto", false);
    }

    public boolean isAdvanced() {
        return readBoolean("idm_pref_advance_download_method", false);
    }

    public boolean isAllowed() {
        return readBoolean("idm_pref_allowed", false);
    }

    public boolean isAnimationDisabled() {
        return readBoolean("idm_pref_disable_animations", false);
    }

    public boolean isAutoAddTrackers() {
        return readBoolean("idm_pref_add_tracker_auto", false);
    }

    public boolean isAutoFallback() {
        // isAutoFallback, isCombinedOverlay, isFullSummary, isHtmlEnabled, isOverlayEnabled and
        // shouldShowProgress all read idm_pref_combine_notifications_overlay.
        return readBoolean("idm_pref_combine_notifications_overlay", false);
    }

    public boolean isAutoResumeEnabled() {
        return readBoolean("idm_pref_auto_resume", true);
    }

    public boolean isAutoRetryEnabled() {
        return readBoolean("always_retry_download", false);
    }

    public boolean isAutoStart() {
        return readBoolean("idm_pref_start_download_now", true);
    }

    public boolean isBrowser() {
        return readBoolean("idm_pref_browser", false);
    }

    /** The clipboard is watched for links while smart download is on. */
    public boolean isClipboardMonitoringEnabled() {
        return isSmartDownload();
    }

    public boolean isCloseTabOnDownload() {
        return readBoolean("idm_pref_close_tab_on_download", false);
    }

    public boolean isColorEnabled() {
        return isCustomTheme();
    }

    public boolean isColorIcon() {
        return readBoolean("idm_pref_color_icon", false);
    }

    public boolean isCombinedOverlay() {
        return readBoolean("idm_pref_combine_notifications_overlay", false);
    }

    public boolean isConfirmBeforeAdd() {
        return readBoolean("idm_pref_confirm_before_add", false);
    }

    public boolean isConfirmed() {
        return readBoolean("idm_pref_confirmed", false);
    }

    public boolean isConvertTsFiles() {
        return readBoolean("idm_convert_ts_files_ffmpeg", true);
    }

    public boolean isCountAllApps() {
        return readBoolean("idm_pref_count_all_apps", false);
    }

    public boolean isCreateSubfolder() {
        return readBoolean("idm_pref_create_subfolder", false);
    }

    public boolean isDefaultHostsDisabled() {
        return readBoolean("idm_pref_default_hosts_disabled", false);
    }

    public boolean isDetailed() {
        return readBoolean("idm_pref_detailed", false);
    }

    public boolean isDhtEnabled() {
        return readBoolean("enable_dht", true);
    }

    public boolean isDismissWhenIdle() {
        return readBoolean("idm_pref_hide_finished_notification", false);
    }

    public boolean isDisplayPeerInfo() {
        return readBoolean("idm_pref_display_peerinfo", false);
    }

    public boolean isErrorNotificationEnabled() {
        return readBoolean("idm_pref_error_notification", true);
    }

    public boolean isErrorToastSuppressed() {
        // The inverse of isErrorNotificationEnabled and isShowErrors, from the same row.
        return !readBoolean("idm_pref_error_notification", true);
    }

    public boolean isFfmpegEnabled() {
        return readBoolean("idm_convert_ts_files_ffmpeg", true);
    }

    public boolean isFileCheck() {
        return readBoolean("idm_pref_file_check", false);
    }

    public boolean isFolderFirst() {
        return readBoolean("idm_pref_bookmark_folder_first", true);
    }

    public boolean isFolderView() {
        return readBoolean("idm_pref_folder_view", false);
    }

    public boolean isFullScreenPreview() {
        return readBoolean("idm_pref_full_screen_preview", false);
    }

    public boolean isFullSummary() {
        return readBoolean("idm_pref_combine_notifications_overlay", false);
    }

    public boolean isGroupNotifications() {
        return readBoolean("idm_pref_group_notifications", true);
    }

    public boolean isHiddenDisabled() {
        return readBoolean("idm_pref_hidden_disabled", false);
    }

    public boolean isHideFinishedNotification() {
        return readBoolean("idm_pref_hide_finished_notification", false);
    }

    public boolean isHideNotification() {
        return readBoolean("hide_dn_lock_sc", false);
    }

    public boolean isHideTorrentMenu() {
        return readBoolean("disable_torrent", false);
    }

    public boolean isHostsBlockingEnabled() {
        return readBoolean("idm_pref_hosts_blocking", false);
    }

    public boolean isHtmlEnabled() {
        return readBoolean("idm_pref_combine_notifications_overlay", false);
    }

    public boolean isIgnoreSizeSetting() {
        return readBoolean("idm_pref_ignore_size_setting", false);
    }

    public boolean isIncognitoDefault() {
        return readBoolean("idm_pref_incognito_default", false);
    }

    public boolean isJavaScriptDisabled(boolean defaultValue) {
        return readBoolean("idm_pref_javascript_disabled", false);
    }

    public boolean isKeepScreenOn() {
        return readBoolean("idm_pref_keep_screen_on", false);
    }

    public boolean isKeepWifi() {
        return readBoolean("idm_pref_wifi_lock", false);
    }

    public boolean isLowPriority() {
        return readBoolean("idm_pref_low_priority", false);
    }

    public boolean isLsdEnabled() {
        return readBoolean("enable_lsd", true);
    }

    public boolean isM3u8DownloadOnPhoneStorage() {
        return readBoolean("idm_pref_m3u8_phone_storage", false);
    }

    public boolean isMergeNotificationAllowed() {
        return readBoolean("idm_pref_group_notifications", true);
    }

    public boolean isMessageDisabled() {
        // isMessageDisabled, isNotified, isQuiet, isQuietMode, isSilent, isSilentAdd, isSilentMode
        // and isSilentModeEnabled all read idm_pref_silent_mode.
        return readBoolean("idm_pref_silent_mode", false);
    }

    public boolean isMetadataFetchEnabled() {
        return readBoolean("idm_pref_metadata_fetch_enabled", false);
    }

    public boolean isMobileAllowed() {
        return !readBoolean("idm_pref_wifi_only", false);
    }

    public boolean isNatPmpEnabled() {
        return readBoolean("enable_nat_pmp", true);
    }

    public boolean isNewTabEnabled() {
        return readBoolean("idm_pref_new_tab_enabled", false);
    }

    public boolean isNewWindowAlertEnabled(String url, boolean defaultValue) {
        // Yes/no rows: the browser switch becomes 1 or 0 for siteValue, and only a result of 1
        // means yes. A site row of 0 turns it off even while the browser switch is on.
        return siteValue(url, WebsiteSettingsInfo::getFlag4, readBoolean("idm_pref_new_window_alert_enabled", defaultValue) ? 1 : 0) == 1;
    }

    public boolean isNotificationDisabled() {
        return !readBoolean("idm_pref_notifications", true);
    }

    public boolean isNotificationEnabled() {
        return readBoolean("idm_pref_notifications", true);
    }

    public boolean isNotificationSoundEnabled() {
        return readBoolean("idm_pref_sound_options", true);
    }

    public boolean isNotified() {
        return readBoolean("idm_pref_silent_mode", false);
    }

    public boolean isNotifyComplete() {
        return readBoolean("idm_pref_toast_on_complete", true);
    }

    public boolean isNotifyOnIdle() {
        return readBoolean("idm_pref_notify_on_idle", false);
    }

    public boolean isOnWifi() {
        return readBoolean("idm_pref_wifi_only", false);
    }

    public boolean isOpenInBackground(String url, boolean defaultValue) {
        return siteValue(url, WebsiteSettingsInfo::getFlag5, readBoolean("idm_pref_open_in_background", defaultValue) ? 1 : 0) == 1;
    }

    /** The overlay page's "Combine notifications overlay" row: one window for all downloads. */
    public boolean isOverlayEnabled() {
        return readBoolean("idm_pref_combine_notifications_overlay", false);
    }

    public boolean isOverlayOn() {
        return readBoolean("idm_pref_show_window_overlay", false);
    }

    public boolean isPeerInfoEnabled() {
        return readBoolean("idm_pref_display_peerinfo", false);
    }

    public boolean isPreviewDisabled() {
        return readBoolean("idm_pref_preview_disabled", false);
    }

    public boolean isProgressBottomAligned() {
        return readBoolean("idm_pref_download_progress_bottom", false);
    }

    public boolean isPromptEnabled(boolean defaultValue) {
        return readBoolean("idm_pref_prompt_enabled", defaultValue);
    }

    public boolean isProxyEnabled() {
        return readBoolean("idm_pref_proxy", false);
    }

    public boolean isQuiet() {
        return readBoolean("idm_pref_silent_mode", false);
    }

    public boolean isQuietMode() {
        return readBoolean("idm_pref_silent_mode", false);
    }

    public boolean isRandomPort() {
        return readBoolean("use_random_port", true);
    }

    public boolean isReadyDefault() {
        return readBoolean("idm_pref_start_download_now", true);
    }

    public boolean isResumeEnabled() {
        return readBoolean("idm_pref_auto_resume", true);
    }

    public boolean isRetry() {
        return readBoolean("always_retry_download", false);
    }

    public boolean isSafeBrowsingEnabled() {
        return readBoolean("idm_pref_safe_browsing", true);
    }

    /** The chosen search engine's query address, of the normal ("search") or incognito ("search_inc") browser. */
    public String getSearchUrl(boolean incognito) {
        return readString(incognito ? "search_inc" : "search", "https://www.google.com/search?q=");
    }

    public boolean isSdcardDefault() {
        // Inverted row: the memory card counts only once phone storage is off. That row defaults
        // to on, so this reads false until then.
        return !readBoolean("idm_pref_use_phone_storage", true);
    }

    public boolean isSdcardEnabled() {
        return !readBoolean("idm_pref_use_phone_storage", true);
    }

    public boolean isSeedAfterComplete() {
        return readBoolean("idm_pref_seeding", true);
    }

    public boolean isShowAllFiles() {
        return readBoolean("idm_pref_show_all_files", false);
    }

    public boolean isShowDialog() {
        return readBoolean("idm_pref_show_dialog", false);
    }

    public boolean isShowElapsed() {
        return readBoolean("idm_pref_show_elapsed", false);
    }

    public boolean isShowErrors() {
        return readBoolean("idm_pref_error_notification", true);
    }

    public boolean isShowInNotification() {
        return readBoolean("idm_pref_show_progressbar_notification", true);
    }

    public boolean isShowNotifications() {
        return readBoolean("idm_pref_notifications", true);
    }

    public boolean isShowPercent() {
        return readBoolean("idm_pref_show_percent", false);
    }

    public boolean isShowTitle() {
        return readBoolean("idm_pref_show_title", false);
    }

    public boolean isShowUrl() {
        return readBoolean("idm_pref_show_url", false);
    }

    public boolean isSilent() {
        return readBoolean("idm_pref_silent_mode", false);
    }

    public boolean isSilentAdd() {
        return readBoolean("idm_pref_silent_mode", false);
    }

    public boolean isSilentMode() {
        return readBoolean("idm_pref_silent_mode", false);
    }

    public boolean isSilentModeEnabled() {
        return readBoolean("idm_pref_silent_mode", false);
    }

    public boolean isSmartDownload() {
        return readBoolean("idm_pref_smart_download", false);
    }

    public boolean isSslAllowed(String url, boolean defaultValue) {
        return siteValue(url, WebsiteSettingsInfo::getFlag11, readBoolean("idm_pref_ssl_allowed", defaultValue) ? 1 : 0) == 1;
    }

    public boolean isStartNow() {
        return readBoolean("idm_pref_start_download_now", true);
    }

    public boolean isSubtitlesDisabled(String url, boolean defaultValue) {
        return siteValue(url, WebsiteSettingsInfo::getFlag31, readBoolean("idm_pref_subtitles_disabled", defaultValue) ? 1 : 0) == 1;
    }

    public boolean isToastOnComplete() {
        return readBoolean("idm_pref_toast_on_complete", true);
    }

    public boolean isTransitionDisabled() {
        return readBoolean("idm_pref_disable_animations", false);
    }

    public boolean isUnmeteredOnly() {
        return readBoolean("idm_pref_wifi_only", false);
    }

    public boolean isUpnpEnabled() {
        return readBoolean("enable_upnp", true);
    }

    public boolean isUsingPhoneStorage() {
        return readBoolean("idm_pref_use_phone_storage", true);
    }

    public boolean isUtpEnabled() {
        return readBoolean("enable_utp", true);
    }

    public boolean isVibrateOnErrorEnabled(boolean defaultValue) {
        return readBoolean("idm_pref_vibrate_options", true);
    }

    public boolean isVibrationEnabled(boolean defaultValue) {
        return readBoolean("idm_pref_vibrate_options", true);
    }

    public boolean isWakeLockEnabled() {
        return readBoolean("idm_pref_wake_lock", false);
    }

    public boolean isWebViewEnabled() {
        return readBoolean("idm_pref_web_view_enabled", false);
    }

    public boolean isWifiLockEnabled() {
        return readBoolean("idm_pref_wifi_lock", false);
    }

    public boolean isWifiOff() {
        return readBoolean("switch_off_wifi_all_downloads_finish", false);
    }

    public boolean isWifiOnly() {
        return readBoolean("idm_pref_wifi_only", false);
    }

    public void setAllowNewWindow(boolean value) {
        write("allow_new_window", value, false);
    }

    public void setAutoRebuildDays(int value) {
        write("idm_pref_auto_rebuild_days", value, false);
    }

    public void setBackButtonLongPress(int value) {
        write("idm_pref_back_button_long_press", value, false);
    }

    public void setBackButtonPress(int value) {
        write("idm_pref_back_button_press", value, false);
    }

    public void setBottomAddressBar(boolean value, boolean commit) {
        write("idm_pref_bottom_address_bar", value, commit);
    }

    public void setBottomMargin(int value, boolean commit) {
        write("idm_pref_bottom_margin", value, commit);
    }

    public void setBrowserMenuHeightPercentage(int value, boolean commit) {
        write("idm_pref_browser_menu_height", value, commit);
    }

    public void setConvertTsFiles(boolean value, boolean commit) {
        write("idm_convert_ts_files_ffmpeg", value, commit);
    }

    public void setCountAllApps(boolean value, boolean commit) {
        write("idm_pref_count_all_apps", value, commit);
    }

    public void setDefaultHostsDisabled(Context context, boolean value) {
        write("idm_pref_default_hosts_disabled", value, false);
    }

    public void setDeleteLinksAfterDays(int value) {
        write("idm_pref_delete_links_after_days", value, false);
    }

    public void setExtraSpaceIcons(int value, boolean commit) {
        write("idm_pref_extra_space_icons", value, commit);
    }

    public void setHandModeHeightPercentage(int value, boolean commit) {
        write("idm_pref_hand_mode_height", value, commit);
    }

    public void setHomeTabEnabled(boolean value, boolean commit) {
        write("idm_pref_home_tab", value, commit);
    }

    public void setHostsBlockingEnabled(Context context, boolean value) {
        write("idm_pref_hosts_blocking", value, false);
    }

    public void setIpFilterPath(String value) {
        write("ip_filter_path", value, false);
    }

    public void setLauncherMode(int value, boolean commit) {
        write("idm_pref_launcher_mode", value, commit);
    }

    public void setLeftRightGestureSwitchTabs(boolean value, boolean commit) {
        write("idm_pref_gesture_switch_tabs", value, commit);
    }

    public void setLimit(int value, boolean commit) {
        write("idm_pref_limit", value, commit);
    }

    public void setM3u8DownloadOnPhoneStorage(boolean value, boolean commit) {
        write("idm_pref_m3u8_phone_storage", value, commit);
    }

    public void setMegaSid(String value) {
        write("idm_pref_mega_sid", value, false);
    }

    public void setOpenVideoInApp(boolean value, boolean commit) {
        write("idm_pref_open_video_in_app", value, commit);
    }

    public void setRtbldbabEnabled(boolean value, boolean commit) {
        write("rtbldbab", value, commit);
    }

    public void setSmartDownload(boolean value, boolean commit) {
        write("idm_pref_smart_download", value, commit);
    }

    public void setSubscriberId(String value, boolean commit) {
        write("idm_pref_subscriber_id", value, commit);
    }

    public void setTabOrder(String value, boolean commit) {
        write("idm_pref_tab_order", value, commit);
    }

    public void setTextSize(int value, boolean commit) {
        write("idm_pref_text_size", value, commit);
    }

    public void setThemeIndex(int value) {
        write("idm_pref_theme", value, false);
    }

    public void setThreadCountLimit(int value, boolean commit) {
        write("idm_pref_grabber_threads", value, commit);
    }

    public void setTrackers(String[] value) {
        write("default_trackers", value == null ? null : join(java.util.Arrays.asList(value)), false);
    }

    public void setUomlpabEnabled(boolean value, boolean commit) {
        write("uomlpab", value, commit);
    }

    public boolean shouldCloseTab() {
        return readBoolean("idm_pref_close_tab_on_download", false);
    }

    public boolean shouldKeepAwake() {
        return readBoolean("idm_pref_wake_lock", false);
    }

    public boolean shouldOpenInBackground(String url, boolean defaultValue) {
        return isOpenInBackground(url, defaultValue);
    }

    public boolean shouldSendDnt(String url, boolean defaultValue) {
        return siteValue(url, WebsiteSettingsInfo::getFlag14, readBoolean("idm_pref_send_dnt", defaultValue) ? 1 : 0) == 1;
    }

    /**
     * Sending happens only when the result is 0. Browser on maps to 0, so with no site row the
     * header is sent. A site row of 1 gives 1, and nothing is sent.
     */
    public boolean shouldSendRequestedWith(String url, boolean defaultValue) {
        // The site's row is "Remove identifying headers": yes (1) sends none.
        return siteValue(url, WebsiteSettingsInfo::getFlag13, readBoolean("idm_pref_send_requested_with", defaultValue) ? 0 : 1) == 0;
    }

    public boolean shouldSendSaveData(String url, boolean defaultValue) {
        return siteValue(url, WebsiteSettingsInfo::getFlag12, readBoolean("idm_pref_send_save_data", defaultValue) ? 1 : 0) == 1;
    }

    public boolean shouldShowProgress() {
        return readBoolean("idm_pref_combine_notifications_overlay", false);
    }

    // ---------------------------------------------------------------------------------------------
    // Download folders. "download_folder_new" is the active download folder (FolderPicker writes
    // it), "external_card_path" the memory card folder, "download_folder_saf_list" the folders
    // granted through the storage access framework. create: make the folder when missing.
    // ---------------------------------------------------------------------------------------------

    private static final String KEY_FOLDER = "download_folder_new";
    private static final String KEY_CARD_PATH = "external_card_path";
    private static final String KEY_CARD = "external_card";
    private static final String KEY_SAF_LIST = "download_folder_saf_list";

    /** The phone's public download folder. */
    public String getPhoneStorageFolder(boolean create) {
        java.io.File dir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
        // Falls back to a "Download" folder in the app's private files when the public folder is
        // null.
        if (dir == null) {
            dir = new java.io.File(context.getFilesDir(), "Download");
        }
        return folder(dir.getPath(), create);
    }

    private static String folder(String path, boolean create) {
        // A folder is made only when asked and the path is not empty. The path is returned as
        // given either way, whether or not mkdirs succeeded.
        if (create && path != null && path.length() > 0) {
            java.io.File dir = new java.io.File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        return path;
    }

    public String getDownloadFolder(boolean create) {
        String path = readString(KEY_FOLDER, null);
        // A blank or spaces-only row counts as no choice, as in hasPath.
        if (path == null || path.trim().length() == 0) {
            return getPhoneStorageFolder(create);
        }
        return folder(path, create);
    }

    public String getDownloadFolder() {
        return getDownloadFolder(false);
    }

    public String getDownloadDirectory() {
        return getDownloadFolder(false);
    }

    public String getDownloadDirectoryPath() {
        return getDownloadFolder(false);
    }

    public String getDownloadPath() {
        return getDownloadFolder(false);
    }

    public String getDownloadDir() {
        return getDownloadFolder(false);
    }

    public String getDirectory() {
        return getDownloadFolder(false);
    }

    public String getSavePath() {
        return getDownloadFolder(false);
    }

    public String getPath() {
        return getDownloadFolder(false);
    }

    public String getDefaultPath() {
        return getDownloadFolder(false);
    }

    public String getDefaultPath(boolean create) {
        return getDownloadFolder(create);
    }

    public String getDefaultFolder() {
        return getDownloadFolder(false);
    }

    public String getDefaultLocation() {
        return getDownloadFolder(false);
    }

    public String getDefaultDownloadFolder() {
        return getDownloadFolder(false);
    }

    public String getInitialPath() {
        return getDownloadFolder(false);
    }

    /** Whether a download folder was chosen (else the phone's download folder is used). */
    public boolean hasPath() {
        String path = readString(KEY_FOLDER, null);
        return path != null && path.trim().length() > 0;
    }

    /** The chosen folder only; empty while none was chosen. */
    public String getCustomPath(boolean create) {
        return hasPath() ? getDownloadFolder(create) : "";
    }

    public String getInternalDirectory(boolean create) {
        return getPhoneStorageFolder(create);
    }

    public String getSdcardDirectory(boolean create) {
        return folder(readString(KEY_CARD_PATH, ""), create);
    }

    public String getSavedFolder(boolean create) {
        return folder(readString(KEY_CARD_PATH, ""), create);
    }

    public boolean isSdcardPath(String path) {
        String card = readString(KEY_CARD_PATH, "");
        // The card path must match whole or as a folder prefix ending in "/", so "/storage/AB12"
        // does not claim "/storage/AB12-2/x". An empty card row matches no path.
        return path != null && card.length() > 0 && (path.equals(card) || path.startsWith(card.endsWith("/") ? card : card + "/"));
    }

    public void setExternalCardPath(String path) {
        write(KEY_CARD_PATH, path, false);
    }

    public void setExternalCard(boolean writable) {
        write(KEY_CARD, writable, false);
    }

    public String getSafList() {
        return readString(KEY_SAF_LIST, "");
    }

    /** Records a folder granted through the storage access framework (kept once). */
    public AppSettings addSafFolder(String path) {
        if (path != null && path.length() > 0) {
            Set<String> folders = readStringSet(KEY_SAF_LIST, "");
            // Set.add is false for a folder already listed, so nothing is rewritten then. A new
            // folder is committed at once.
            if (folders.add(path)) {
                write(KEY_SAF_LIST, join(folders), true);
            }
        }
        return this;
    }

    public Folder useFolder(String path) {
        return new Folder(path);
    }

    /** A download folder; setActive(true) makes it the folder new downloads go to. */
    public final class Folder {
        private final String path;

        Folder(String path) {
            this.path = path;
        }

        public Folder setActive(boolean active) {
            if (active) {
                write(KEY_FOLDER, path, true);
            } else if (path != null && path.equals(readString(KEY_FOLDER, null))) {
                write(KEY_FOLDER, null, true);
            }
            return this;
        }
    }

    public String getMoveFolder() {
        return readString("idm_pref_move_files_download_finish_path", "");
    }

    public String getFileMoveLocation() {
        return readString("idm_pref_move_files_download_finish_path", "");
    }

    /** Moving finished files is on and a target folder is set. */
    public boolean isAutoMove() {
        // An empty target folder turns moving off even while the switch is on.
        return readBoolean("idm_pref_move_files_download_finish", false) && getMoveFolder().length() > 0;
    }

    public boolean isMoveDisabled() {
        return !readBoolean("idm_pref_move_files_download_finish", false);
    }

    public boolean isFileMoveEnabled(boolean defaultValue) {
        return readBoolean("idm_pref_move_files_download_finish", defaultValue);
    }

    /** Whether finished files of this kind (torrent or not) are moved. */
    public boolean isMoveAllowed(boolean torrent) {
        return readBoolean("idm_pref_move_files_download_finish", false)
                && readBoolean(torrent ? "idm_pref_move_files_download_finish_torrent" : "idm_pref_move_files_download_finish_non_torrent", true);
    }

    /** Folders of the app's own data. */
    public String getTorrentCacheDir() {
        // These app folders are created on every call.
        return folder(new java.io.File(context.getCacheDir(), "torrent").getPath(), true);
    }

    public String getThumbnailDir() {
        return folder(new java.io.File(context.getFilesDir(), "thumbnails").getPath(), true);
    }

    public String getAppDirectory() {
        java.io.File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is not available, and internal
        // files are used then.
        return folder((dir != null ? dir : context.getFilesDir()).getPath(), true);
    }

    public String getPages() {
        return folder(new java.io.File(context.getFilesDir(), "pages").getPath(), true);
    }

    public String getDestination() {
        return getDownloadFolder(false);
    }

    // ---------------------------------------------------------------------------------------------
    // Sort orders, types, filters
    // ---------------------------------------------------------------------------------------------

    public int getSortOrder(boolean special) {
        return readInt(special ? "idm_pref_sort_order_special" : "idm_pref_sort_order", 0);
    }

    public void saveSortOrder(boolean special, int sortOrder, boolean commit) {
        write(special ? "idm_pref_sort_order_special" : "idm_pref_sort_order", sortOrder, commit);
    }

    public Set<String> getTypes() {
        return readStringSet("idm_pref_grabber_types", "");
    }

    public Set<String> getCustomTypes() {
        return readStringSet("idm_pref_grabber_custom_types", "");
    }

    public void saveTypes(Set<String> types, Set<String> customTypes, boolean commit) {
        write("idm_pref_grabber_types", join(types), commit);
        write("idm_pref_grabber_custom_types", join(customTypes), commit);
    }

    // ---------------------------------------------------------------------------------------------
    // Quick-settings tiles: actions per tile key, the set of actions offered
    // ---------------------------------------------------------------------------------------------

    private static final String[] TILE_KEYS = {"tile_action_p", "tile_action_s", "tile_action_t", "tile_action_q"};

    /** tile: the tile's settings id, 2 primary, 3 secondary, 4 tertiary, 5 quaternary. */
    public int getTileAction(int tile) {
        // Tiles 2 to 5 map to TILE_KEYS 0 to 3, so tile 3 reads "tile_action_s". Any other id
        // reads 0.
        return tile >= 2 && tile < TILE_KEYS.length + 2 ? readInt(TILE_KEYS[tile - 2], 0) : 0;
    }

    /** Stores the action (an id of DownloadDialogs.buildTileList) of the tile with settings id 2 to 5. */
    public void setTileAction(int tile, int action, boolean commit) {
        // Any other tile id writes nothing.
        if (tile >= 2 && tile < TILE_KEYS.length + 2) {
            write(TILE_KEYS[tile - 2], action, commit);
        }
    }

    public int getTileSelection(int tile) {
        return getTileAction(tile);
    }

    /** The chosen actions, or null while none was saved. */
    public Set<Integer> getSelectedTiles() {
        // contains separates a row never saved (null, so every case is on for getMode) from a
        // saved empty one.
        if (!prefs.contains("seactioncond")) {
            return null;
        }
        return new java.util.LinkedHashSet<>(readIntList("seactioncond", ""));
    }

    public void setSelectedTiles(Integer[] selected, boolean commit) {
        write("seactioncond", selected == null ? null : join(java.util.Arrays.asList(selected)), commit);
    }

    // ---------------------------------------------------------------------------------------------
    // Browser gestures and site permissions. Permissions are kept apart for incognito tabs.
    // ---------------------------------------------------------------------------------------------

    public int getLeftGesturePercent() {
        return readInt("idm_pref_gesture_left_percent", 0);
    }

    public int getRightGesturePercent() {
        return readInt("idm_pref_gesture_right_percent", 0);
    }

    /** Back-gesture exclusion strips (BrowserCoordinatorLayout): the percentage of the height. */
    public int getLeftExclusionPercent() {
        return getLeftGesturePercent();
    }

    public int getRightExclusionPercent() {
        return getRightGesturePercent();
    }

    /** The strip is measured from the top ("top to bottom" switch), else from the bottom. */
    public boolean isLeftExclusionTop() {
        return isLeftGestureOverride();
    }

    public boolean isRightExclusionTop() {
        return isRightGestureOverride();
    }

    public boolean isLeftGestureOverride() {
        return readBoolean("idm_pref_gesture_left_override", false);
    }

    public boolean isRightGestureOverride() {
        return readBoolean("idm_pref_gesture_right_override", false);
    }

    public void setGestureOverride(boolean left, int leftPercent, boolean right, int rightPercent, boolean commit) {
        write("idm_pref_gesture_left_override", left, commit);
        write("idm_pref_gesture_left_percent", leftPercent, commit);
        write("idm_pref_gesture_right_override", right, commit);
        write("idm_pref_gesture_right_percent", rightPercent, commit);
    }

    public void resetGestureOverride(boolean commit) {
        write("idm_pref_gesture_left_override", null, commit);
        write("idm_pref_gesture_left_percent", null, commit);
        write("idm_pref_gesture_right_override", null, commit);
        write("idm_pref_gesture_right_percent", null, commit);
    }

    /** The key the website permissions row of name stores its choice under (the incognito row's ends in "ig"). */
    private static String permissionKey(String name, boolean incognito) {
        // Any name other than camera and microphone, location included, uses "wbloara". Example:
        // camera in incognito is "wbcmaraig".
        return ("camera".equals(name) ? "wbcmara" : "microphone".equals(name) ? "wbmpara" : "wbloara") + (incognito ? "ig" : "");
    }

    /** The origin's site row for the tab kind (0 block, 1 ask, 2 allow), else the browser's mode for it. */
    public int getCameraPermission(boolean incognito, String origin, boolean fallback) {
        // getFieldPairA, C and B pick the normal or incognito column of the site row for camera,
        // microphone and location.
        return siteValue(origin, site -> site.getFieldPairA(incognito), readInt(permissionKey("camera", incognito), 0));
    }

    public int getMicrophonePermission(boolean incognito, String origin, boolean fallback) {
        return siteValue(origin, site -> site.getFieldPairC(incognito), readInt(permissionKey("microphone", incognito), 0));
    }

    public int getLocationPermission(boolean incognito, String origin, boolean fallback) {
        return siteValue(origin, site -> site.getFieldPairB(incognito), readInt(permissionKey("location", incognito), 0));
    }

    public void setCameraPermission(boolean incognito, int value, boolean commit) {
        write(permissionKey("camera", incognito), value, commit);
    }

    public void setMicrophonePermission(boolean incognito, int value, boolean commit) {
        write(permissionKey("microphone", incognito), value, commit);
    }

    public void setLocationPermission(boolean incognito, int value, boolean commit) {
        write(permissionKey("location", incognito), value, commit);
    }

    // ---------------------------------------------------------------------------------------------
    // Bulk updates: a map of key to value (from the settings service and remote updates).
    // ---------------------------------------------------------------------------------------------

    public void applyItems(Context context, java.util.Map<String, ?> items) {
        if (items == null) {
            return;
        }
        // One editor and one commit, so all the items are written together.
        android.content.SharedPreferences.Editor editor = prefs.edit();
        for (java.util.Map.Entry<String, ?> entry : items.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (key == null) {
                continue;
            }
            // A null value removes the key, and a null key is skipped.
            if (value == null) {
                editor.remove(key);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof java.util.Set) {
                java.util.Set<String> set = new java.util.LinkedHashSet<>();
                for (Object item : (java.util.Set<?>) value) {
                    set.add(String.valueOf(item));
                }
                editor.putStringSet(key, set);
            } else {
                // Any other type, Double and String included, is stored as its string form, e.g.
                // 1.5 becomes "1.5". It must be read back as a string.
                editor.putString(key, String.valueOf(value));
            }
        }
        // commit writes synchronously, so the items are stored when this returns.
        editor.commit();
    }

    /** Overlay keys only (idm_pref_*_overlay and the overlay colours). */
    public void applyOverlayItems(java.util.Map<String, String> items) {
        if (items == null) {
            return;
        }
        for (java.util.Map.Entry<String, String> entry : items.entrySet()) {
            String key = entry.getKey();
            // Any key containing "overlay" anywhere passes, such as
            // idm_pref_progressbar_color_overlay. Other keys are dropped without notice.
            if (key != null && key.contains("overlay")) {
                put(key, entry.getValue());
            }
        }
    }

    public void setDisplayPeerInfo(boolean value) {
        write("idm_pref_display_peerinfo", value, false);
    }

    /** Default app per file type (3 audio, 4 video, 5 image, 96 apk, 97 archive, 98 text, 99 folder). */
    public String getDefaultAppPath(int type, String defaultValue) {
        return readString("idm_pref_default_app_" + type, defaultValue);
    }

    /**
     * The default app of a file type (see getDefaultAppPath) as package name, label and icon;
     * defaultValue when none is chosen or the app is no longer installed.
     */
    public RepresentationInfo<String, String, android.graphics.drawable.Drawable> getAppRepresentation(
            Context context, int type, RepresentationInfo<String, String, android.graphics.drawable.Drawable> defaultValue) {
        String packageName = getDefaultAppPath(type, null);
        if (packageName == null || packageName.length() == 0) {
            return defaultValue;
        }
        try {
            android.content.pm.PackageManager pm = context.getPackageManager();
            android.content.pm.ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            // getApplicationLabel returns a CharSequence, hence String.valueOf.
            return new RepresentationInfo<>(packageName, String.valueOf(pm.getApplicationLabel(info)), pm.getApplicationIcon(info));
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return defaultValue;
        }
    }

    /** data: key the package name, value the activity; null clears the choice. */
    public void setDefaultAppPath(int type, com.aspsine.multithreaddownload.StringPair data) {
        // Package and activity are two rows, each committed on its own.
        write("idm_pref_default_app_" + type, data == null ? null : data.getKey(), true);
        write("idm_pref_default_app_activity_" + type, data == null ? null : data.getValue(), true);
    }

    public String getCookies() {
        return readString("idm_pref_cookies", "");
    }

    public boolean isDelayed() {
        return getStartDelay() > 0L;
    }

    public boolean shouldDelay(boolean defaultValue) {
        // An unset delay gives defaultValue, while a stored 0 gives false.
        return prefs.contains("idm_pref_start_delay") ? getStartDelay() > 0L : defaultValue;
    }

    /** Dark for the dark theme (1) and the custom dark theme (3). */
    public boolean isDarkTheme() {
        int theme = readInt("idm_pref_theme", 0);
        return theme == 1 || theme == 3;
    }

    public boolean isDark() {
        return isDarkTheme();
    }

    public boolean isDarkThemeEnabled() {
        return isDarkTheme();
    }

    /** The custom themes are 2 (light) and 3 (dark). */
    public boolean isCustomTheme() {
        // Any value from 2 up counts as custom, including values above 3.
        return readInt("idm_pref_theme", 0) >= 2;
    }

    public boolean useCustomColors() {
        return isCustomTheme();
    }

    public boolean isThemeEnabled() {
        return isCustomTheme();
    }

    /** The bookmark and history list order. */
    public int getSortOrder() {
        return readInt("idm_pref_history_sort_order", 0);
    }

    public void setSortOrder(int sortOrder, boolean commit) {
        write("idm_pref_history_sort_order", sortOrder, commit);
    }

    // ---------------------------------------------------------------------------------------------
    // Websites opening other apps: 1 allow, 0 block, 2 (or anything else) ask.
    // ---------------------------------------------------------------------------------------------

    public int getExternalAppPolicy(String url, boolean fallback, java.util.concurrent.atomic.AtomicBoolean whitelisted) {
        if (whitelisted != null) {
            // whitelisted is set false on every call. The answer is the one stored policy, 2 (ask)
            // while unset.
            whitelisted.set(false);
        }
        return readInt("a_o_e_app", 2);
    }

    public int checkExternalAppPolicy(String url, boolean fallback, java.util.concurrent.atomic.AtomicBoolean whitelisted) {
        return getExternalAppPolicy(url, fallback, whitelisted);
    }

    public void setExternalAppPolicy(Object value, boolean commit) {
        int policy;
        // A number is cut to an int, so 2.9 gives 2. Text is trimmed and parsed, so " 1 " gives 1.
        // Anything unparsable, null included, stores 2 (ask).
        if (value instanceof Number) {
            policy = ((Number) value).intValue();
        } else {
            try {
                policy = Integer.parseInt(String.valueOf(value).trim());
            } catch (NumberFormatException e) {
                policy = 2;
            }
        }
        write("a_o_e_app", policy, commit);
    }

    // ---------------------------------------------------------------------------------------------
    // Ad-block filter settings (see AdBlockSettings for what each option is).
    // ---------------------------------------------------------------------------------------------

    public AdBlockSettings getAdBlockSettings() {
        // Defaults while nothing is saved: raw rule texts off, the other five options on, 7 days
        // and 0 parts. The order must match the AdBlockSettings constructor.
        return new AdBlockSettings(readBoolean(AdBlockSettings.KEY_RAW_LINES, false),
                readBoolean(AdBlockSettings.KEY_HOSTS, true),
                readBoolean(AdBlockSettings.KEY_COSMETIC, true),
                readBoolean(AdBlockSettings.KEY_GENERIC_COSMETIC, true),
                readBoolean(AdBlockSettings.KEY_IFRAME_CACHE, true),
                readBoolean(AdBlockSettings.KEY_AUTO_UPDATE, true),
                readInt(AdBlockSettings.KEY_INTERVAL, 7),
                readInt(AdBlockSettings.KEY_PARTS, 0));
    }

    /** Writes every option of the settings in one go. */
    public void saveAdBlockSettings(AdBlockSettings settings, boolean commit) {
        android.content.SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(AdBlockSettings.KEY_RAW_LINES, settings.getOption1());
        editor.putBoolean(AdBlockSettings.KEY_HOSTS, settings.getOption2());
        editor.putBoolean(AdBlockSettings.KEY_COSMETIC, settings.getOption3());
        editor.putBoolean(AdBlockSettings.KEY_GENERIC_COSMETIC, settings.getOption4());
        editor.putBoolean(AdBlockSettings.KEY_IFRAME_CACHE, settings.getOption5());
        editor.putBoolean(AdBlockSettings.KEY_AUTO_UPDATE, settings.getOption6());
        editor.putInt(AdBlockSettings.KEY_INTERVAL, settings.getLimit1());
        editor.putInt(AdBlockSettings.KEY_PARTS, settings.getLimit2());
        // commit writes synchronously. apply queues the write in the background.
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    /** Whether the filter options were ever saved. */
    public boolean hasFilterSettings() {
        // KEY_HOSTS stands for all eight rows, since saveAdBlockSettings always writes them
        // together.
        return prefs.contains(AdBlockSettings.KEY_HOSTS);
    }

    /** writeDefaults: save the default filter options (the values read while none are saved). */
    public void setFilterSettings(boolean writeDefaults, boolean commit) {
        if (writeDefaults) {
            // Saves what getAdBlockSettings reads: stored values where present and defaults
            // elsewhere, so the defaults become stored.
            saveAdBlockSettings(getAdBlockSettings(), commit);
        }
    }

    public boolean isInitialized() {
        return readBoolean("abf_initialized", false);
    }

    /** Marks the ad-block settings initialized, saving the default filter options first. */
    public void setDefaults(boolean writeDefaults, boolean commit) {
        // Only when no filter options are saved, so existing choices are not rewritten. The
        // initialized mark is written either way.
        if (writeDefaults && !hasFilterSettings()) {
            saveAdBlockSettings(getAdBlockSettings(), commit);
        }
        write("abf_initialized", true, commit);
    }

    public boolean isAutoDownload() {
        return readBoolean(AdBlockSettings.KEY_AUTO_UPDATE, true);
    }

    public int getIntervalDays() {
        return readInt(AdBlockSettings.KEY_INTERVAL, 7);
    }

    /** Extra request headers for filter list downloads, stored one "Name: value" a line. */
    public java.util.Map<String, String> getHeaders() {
        java.util.Map<String, String> headers = new java.util.LinkedHashMap<>();
        String text = readString("abf_headers", "");
        // One header per line, split at the first colon, so "X-A: b:c" gives X-A with "b:c". Lines
        // without a colon, or starting with one, are skipped. trim drops a trailing carriage
        // return, and a repeated name keeps the last value.
        for (String line : text.split("\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    // ---------------------------------------------------------------------------------------------
    // Download defaults
    // ---------------------------------------------------------------------------------------------

    public int getConfigValue() {
        return readInt("idm_pref_retry_count", 3);
    }

    public String getReferer() {
        return readString("idm_pref_referer", "");
    }

    /** Keeps the last download request (its values as JSON) for the next add screen. */
    public void saveRequest(Context context, DownloadRequest request) {
        // null clears the stored request.
        write("idm_last_request", request == null ? null : new org.json.JSONObject(request.getMap()).toString(), true);
    }

    // ---------------------------------------------------------------------------------------------
    // Appearance of the custom theme
    // ---------------------------------------------------------------------------------------------

    public boolean hasCustomColors() {
        return isCustomTheme();
    }

    public Integer getBaseColor() {
        return getColorBase();
    }

    // ---------------------------------------------------------------------------------------------
    // Media capture in the browser
    // ---------------------------------------------------------------------------------------------

    /** Extra file extensions (without dots, lower case) the browser captures as downloads. */
    public Set<String> getCaptureExtensions(String url, boolean fallback) {
        Set<String> extensions = new java.util.LinkedHashSet<>();
        for (String ext : readStringSet("idm_pref_capture_extensions", "")) {
            // Normalised for matchesCaptureType: " .MP4" and "..mp4" both become "mp4". Entries
            // left empty are dropped.
            ext = ext.trim().toLowerCase(java.util.Locale.ROOT);
            while (ext.startsWith(".")) {
                ext = ext.substring(1);
            }
            if (ext.length() > 0) {
                extensions.add(ext);
            }
        }
        return extensions;
    }

    private static final java.util.List<String> SUBTITLE_EXTENSIONS = java.util.Arrays.asList("srt", "vtt", "ass", "ssa", "sub", "ttml");

    /**
     * Whether a response is one of the capture extensions. nameOrDisposition is a file name or a
     * Content-Disposition value; without an extension there the MIME type decides. A subtitle file
     * while subtitles are off sets subtitle and does not match.
     */
    public boolean matchesCaptureType(String url, boolean fallback, String nameOrDisposition, String mimeType, java.util.concurrent.atomic.AtomicBoolean subtitle) {
        String name = nameOrDisposition == null ? "" : nameOrDisposition;
        // Takes the file name from a Content-Disposition value. filename="a b.mp4" gives a b.mp4,
        // and filename*=UTF-8''clip.srt gives clip.srt, still percent-encoded. Without a match the
        // whole text is used as the name.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)filename\\*?=(?:[^']*'[^']*')?\"?([^\";]+)\"?").matcher(name);
        if (m.find()) {
            name = m.group(1);
        }
        String ext = "";
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        int dot = name.lastIndexOf('.');
        // The dot must follow the last slash and not end the name. "a.tar.gz" gives "gz", while
        // "dir.v2/file" and "name." give none.
        if (dot > slash && dot < name.length() - 1) {
            ext = name.substring(dot + 1).trim().toLowerCase(java.util.Locale.ROOT);
        }
        if (ext.length() == 0 && mimeType != null) {
            String type = mimeType;
            // MIME parameters are dropped, so "video/mp4; codecs=x" looks up "video/mp4".
            int semi = type.indexOf(';');
            if (semi >= 0) {
                type = type.substring(0, semi);
            }
            String fromMime = android.webkit.MimeTypeMap.getSingleton().getExtensionFromMimeType(type.trim().toLowerCase(java.util.Locale.ROOT));
            if (fromMime != null) {
                ext = fromMime;
            }
        }
        if (ext.length() == 0) {
            return false;
        }
        // Checked before the capture list, so a subtitle is never captured while subtitles are
        // off, even when its extension is listed.
        if (SUBTITLE_EXTENSIONS.contains(ext) && isSubtitlesDisabled(url, fallback)) {
            if (subtitle != null) {
                subtitle.set(true);
            }
            return false;
        }
        return getCaptureExtensions(url, fallback).contains(ext);
    }

    // ---------------------------------------------------------------------------------------------
    // Colours of the custom theme (see ThemeStore); null or the given default while none is set.
    // ---------------------------------------------------------------------------------------------

    public Integer getDefaultColor() {
        return DownloadUtils.getThemeStore(context).customColor(ThemeStore.TEXT);
    }

    /** The toolbar text colour of the custom theme, else the given colour. */
    public Integer getColor(Integer color) {
        Integer custom = DownloadUtils.getThemeStore(context).customColor(ThemeStore.TOOLBAR_TEXT);
        return custom != null ? custom : color;
    }

    /** The key of the floating button's colour in the custom theme's colour list. */
    public String getColorKey() {
        return "color_" + ThemeStore.FAB;
    }

    public Integer getColorByKey(String key) {
        if (key == null) {
            return null;
        }
        try {
            // Accepts "color_5" and plain "5" alike. Anything not numeric gives null.
            return DownloadUtils.getThemeStore(context).customColor(Integer.parseInt(key.startsWith("color_") ? key.substring(6) : key));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Text colour when the custom theme has none: white on dark themes, 87% black on light. */
    public int getFallbackColor() {
        // 0xDE is 222 of 255 alpha, about 87%.
        return DownloadUtils.getThemeStore(context).colorText(isDarkTheme() ? 0xFFFFFFFF : 0xDE000000);
    }

    /** Alpha of disabled text: that of the custom disabled-text colour, else 38%. */
    public int getAlpha() {
        Integer disabled = DownloadUtils.getThemeStore(context).customColor(ThemeStore.TEXT_DISABLED);
        // 0x61 is 97 of 255, about 38%.
        return disabled != null ? android.graphics.Color.alpha(disabled) : 0x61;
    }

    // ---------------------------------------------------------------------------------------------
    // JavaScript in previews: blocked or not, kept apart for browsing through the proxy.
    // ---------------------------------------------------------------------------------------------

    public boolean isJavascriptBlocked(boolean proxy) {
        return readBoolean(proxy ? "idm_pref_block_js_proxy" : "idm_pref_block_js", false);
    }

    /** 1 while the proxy is on, else 0 (the mode isJsBlocked takes). */
    public int getJsMode() {
        return isProxyEnabled() ? 1 : 0;
    }

    public boolean isJsBlocked(int mode) {
        return isJavascriptBlocked(mode == 1);
    }

    // ---------------------------------------------------------------------------------------------
    // The page grabber's filter
    // ---------------------------------------------------------------------------------------------

    /** The saved filter, or null while none was saved. */
    public ColorScheme getFilter() {
        // The sort row stands for all five rows, as saveFilter writes or clears them together.
        if (!prefs.contains("grabber_filter_sort")) {
            return null;
        }
        ColorScheme filter = new ColorScheme();
        // Sizes are doubles kept as their long bits, since preferences hold no double. An unset
        // row gives 0.0.
        filter.setMinSize(Double.longBitsToDouble(readLong("grabber_filter_min_size", 0L)));
        filter.setMinUnit(readString("grabber_filter_min_unit", "MB"));
        filter.setMaxSize(Double.longBitsToDouble(readLong("grabber_filter_max_size", 0L)));
        filter.setMaxUnit(readString("grabber_filter_max_unit", "MB"));
        filter.setSortId(readInt("grabber_filter_sort", 0));
        return filter;
    }

    public void saveFilter(ColorScheme filter, boolean commit) {
        if (filter == null) {
            for (String key : new String[]{"grabber_filter_min_size", "grabber_filter_min_unit", "grabber_filter_max_size", "grabber_filter_max_unit", "grabber_filter_sort"}) {
                write(key, null, commit);
            }
            return;
        }
        write("grabber_filter_min_size", Double.doubleToLongBits(filter.getMinSize()), commit);
        write("grabber_filter_min_unit", filter.getMinUnit(), commit);
        write("grabber_filter_max_size", Double.doubleToLongBits(filter.getMaxSize()), commit);
        write("grabber_filter_max_unit", filter.getMaxUnit(), commit);
        write("grabber_filter_sort", filter.getSortId(), commit);
    }

    /** The local path an older filter-list source kept for this uuid, or null. */
    public String getPathByUuid(String uuid) {
        return uuid == null ? null : readString("abf_source_path_" + uuid, null);
    }

    public String getPathForUuid(String uuid) {
        return getPathByUuid(uuid);
    }

    // ---------------------------------------------------------------------------------------------
    // Settings that combine a stored choice with the device's state
    // ---------------------------------------------------------------------------------------------

    /** The proxy set in the settings, or null while it is off (see DownloadUtils.getProxyConfig). */
    public BrowserConfig getProxy() {
        return DownloadUtils.getProxyConfig();
    }

    /** The cases ticked in the general page's "seactioncond" row (all while never saved): 0 ask when the link exists, 1 when its file is gone, 2 when the file exists. */
    public boolean getMode(int bit) {
        Set<Integer> cases = getSelectedTiles();
        // A row never saved means every case asks.
        return cases == null || cases.contains(bit);
    }

    public boolean isNetworkAvailable(Context context) {
        return DownloadUtils.isNetworkAvailable(context);
    }

    /** A network is up, and it is Wi-Fi when downloads are limited to Wi-Fi. */
    public boolean isNetworkOk(Context context) {
        return DownloadUtils.isNetworkAvailable(context) && (!isWifiOnly() || DownloadUtils.isWifiConnected(context));
    }

    /** The overlay is on and the app may draw over other apps. */
    public boolean canShowOverlay(Context context) {
        return isOverlayOn() && DownloadUtils.canDrawOverlays(context);
    }

    public boolean isOverlayNotificationEnabled(Context context) {
        return canShowOverlay(context);
    }

    /** The summary line shows in the notification while notifications are on. */
    public boolean isSummaryEnabled(Context context) {
        return isNotificationEnabled() && readBoolean("idm_pref_show_summary", true);
    }

    public boolean isSummaryShown(Context context) {
        return isSummaryEnabled(context);
    }

    /** With "always retry" on, every error that isn't fatal is retried. */
    public boolean isRetryableCode(int code) {
        return readBoolean("always_retry_download", false) && DownloadUtils.isRetryableCode(code);
    }

    /** The kinds chosen in the privacy page's "smbpndetc" row (all while never chosen): 0 popup, 1 new tab, 2 camera, microphone and location (types 5-7). */
    public boolean isAccessBlockedMessageEnabled(int type) {
        // Types above 2 share entry "2", so type 6 checks "2".
        return readStringSet("smbpndetc", "0,1,2").contains(String.valueOf(Math.min(type, 2)));
    }

    public boolean isAdBlockNotify(int type) {
        // One bit per type: type 3 tests mask 8. The default -1 has every bit set, so all types
        // notify until saved. Java masks the shift count, so type 32 tests the same bit as type 0.
        return (readInt("idm_pref_adblock_notify_types", -1) & (1 << type)) != 0;
    }

    public boolean shouldNotifyAdBlock(int type) {
        return isAdBlockNotify(type);
    }

    /** option 0: the extra launcher icon was turned off; each option is one bit. */
    public void setOption(int option, boolean set) {
        int options = readInt("idm_pref_options", 0);
        // Sets or clears one bit and leaves the rest, so options 5 with option 0 cleared becomes
        // 4. Committed at once.
        write("idm_pref_options", set ? options | (1 << option) : options & ~(1 << option), true);
    }

    /** Keeps the shortcut menu strip (its JSON text). */
    public void save(String menuStrip, boolean commit) {
        write("sc_menu_strip", menuStrip, commit);
    }

    /** Whether downloads into this folder name are limited (names listed in the settings). */
    public boolean isPathAllowed(String name) {
        return name != null && readStringSet("idm_pref_limited_folders", "").contains(name);
    }

    /** Media links of the page are captured (the capture setting). */
    public boolean isMediaUrl(String url, boolean fallback) {
        return siteValue(url, WebsiteSettingsInfo::getFlag20, readBoolean("idm_pref_capture_media", fallback) ? 1 : 0) == 1;
    }

    public boolean isPreviewable(String mimeOrUrlOrPath, boolean fallback) {
        return !isPreviewDisabled() && mimeOrUrlOrPath != null && mimeOrUrlOrPath.length() > 0;
    }

    /** Ask before downloading a link the browser hands over. */
    public boolean shouldConfirm(String url, boolean fallback) {
        return readBoolean("idm_pref_confirm_download", fallback);
    }

    /** Vibrate after a social-media fetch: with no links (true) or with links (false). */
    public boolean shouldPause(boolean noLinks) {
        // The default equals noLinks: until changed, it vibrates on a fetch with no links and not
        // on one with links.
        return readBoolean(noLinks ? "idm_pref_vibrate_no_links" : "idm_pref_vibrate_links", noLinks);
    }

    public boolean isFlag(boolean noLinks) {
        return shouldPause(noLinks);
    }

    /** Seeding after a torrent finishes; defaultValue while never set. */
    public boolean isSeedingEnabled(boolean defaultValue) {
        return readBoolean("idm_pref_seeding", defaultValue);
    }

    /** The user agent downloads send (the chosen kind, or the custom text; see DownloadUtils.getUserAgent). */
    public String getUserAgent() {
        return DownloadUtils.getUserAgent(context);
    }

    // ---------------------------------------------------------------------------------------------
    // Data usage limits (mobile M, Wi-Fi W, both B). The limit settings and the usage counters are
    // kept apart, so that a scope writes only its part.
    // ---------------------------------------------------------------------------------------------

    private download.DeviceConfig loadLimit(String type) {
        download.DeviceConfig limit = null;
        String json = readString("data_limit_" + type, null);
        if (json != null) {
            try {
                // Only @Expose fields are read. JSON that fails to parse counts as no limit saved.
                limit = new com.google.gson.GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                        .fromJson(json, download.DeviceConfig.class);
            } catch (RuntimeException ignored) {
            }
        }
        if (limit == null) {
            return null;
        }
        // Type and usage are not in the settings JSON. The type comes from the row name and the
        // usage from its own row.
        limit.setType(type);
        limit.loadFrom(readString("data_limit_" + type + "_usage", null));
        return limit;
    }

    private void saveLimit(String type, download.DeviceConfig limit, download.DeviceConfig.SessionScope scope) {
        // null clears both rows, whatever the scope.
        if (limit == null) {
            write("data_limit_" + type, null, true);
            write("data_limit_" + type + "_usage", null, true);
            return;
        }
        // SESSION_DATA writes only the usage row and SESSION_SETTING only the settings row. Any
        // other scope writes both.
        if (scope != download.DeviceConfig.SessionScope.SESSION_DATA) {
            write("data_limit_" + type, new com.google.gson.GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(limit), true);
        }
        if (scope != download.DeviceConfig.SessionScope.SESSION_SETTING) {
            write("data_limit_" + type + "_usage", limit.serialize(), true);
        }
    }

    public download.DeviceConfig getMobileUsageLimit() {
        return loadLimit("M");
    }

    public download.DeviceConfig getWifiUsageLimit() {
        return loadLimit("W");
    }

    public download.DeviceConfig getWifiMobileUsageLimit() {
        return loadLimit("B");
    }

    public void saveMobileLimit(download.DeviceConfig limit, download.DeviceConfig.SessionScope scope) {
        saveLimit("M", limit, scope);
    }

    public void saveWifiLimit(download.DeviceConfig limit, download.DeviceConfig.SessionScope scope) {
        saveLimit("W", limit, scope);
    }

    public void saveWifiMobileLimit(download.DeviceConfig limit, download.DeviceConfig.SessionScope scope) {
        saveLimit("B", limit, scope);
    }

    /** Monthly, weekly and daily: the mobile, Wi-Fi and combined limits (DeviceConfig.refresh). */
    public void saveMonthly(download.DeviceConfig limit, download.DeviceConfig.SessionScope scope) {
        // saveMonthly, saveWeekly and saveDaily write the same rows as saveMobileLimit,
        // saveWifiLimit and saveWifiMobileLimit.
        saveLimit("M", limit, scope);
    }

    public void saveWeekly(download.DeviceConfig limit, download.DeviceConfig.SessionScope scope) {
        saveLimit("W", limit, scope);
    }

    public void saveDaily(download.DeviceConfig limit, download.DeviceConfig.SessionScope scope) {
        saveLimit("B", limit, scope);
    }

    public void clearLimits() {
        for (String type : new String[]{"M", "W", "B"}) {
            saveLimit(type, null, download.DeviceConfig.SessionScope.BOTH);
        }
    }

    /** The download scheduler's window and options (stored as JSON); a disabled one when none is saved. */
    public com.aspsine.multithreaddownload.util.Scheduler getScheduler() {
        String json = readString("idm_pref_scheduler", null);
        com.aspsine.multithreaddownload.util.Scheduler scheduler = null;
        if (json != null) {
            try {
                scheduler = DownloadUtils.getGson().fromJson(json, com.aspsine.multithreaddownload.util.Scheduler.class);
            } catch (RuntimeException ignored) {
            }
        }
        // Missing or unparsable JSON gives a new Scheduler.
        return scheduler != null ? scheduler : new com.aspsine.multithreaddownload.util.Scheduler();
    }

    /** The torrent screen's "Sequential download" switch: new torrents download their pieces in order. */
    public boolean isSequentialDownload() {
        return readBoolean("sequential_download", false);
    }

    // ---- browser rows the browser reads (BrowserActivity, LightningView, AppUtils) ----

    /** Accessibility: the address bar at the foot of the browser (its handler's key). */
    public boolean isBottomAddressBar() {
        return readBoolean("idm_pref_bottom_address_bar", false);
    }

    /** Accessibility: swiping the address bar left or right switches tabs (its handler's key). */
    public boolean isLeftRightGestureSwitchTabs() {
        return readBoolean("idm_pref_gesture_switch_tabs", false);
    }

    /** Display: 0 normal, 1 inverted, 2 grayscale, 3 inverted grayscale, 4 increased contrast. */
    public int getRenderingMode() {
        return readInt("rendering_mode", 0);
    }

    /** Display: the browser hides the status bar. */
    public boolean isFullScreenOption() {
        return readBoolean("fullScreenOption", false);
    }

    /** Privacy: a tab's desktop mode is kept for every page, not only the site it was asked on. */
    public boolean isDesktopModePersistent() {
        return readBoolean("cb_req_desktop_persist", false);
    }

    /** Privacy: the web views save passwords and form data. */
    public boolean isSavePasswords() {
        return readBoolean("password", false);
    }

    /** General: a captured link's download starts without the download editor. */
    public boolean isSkipEditorDownloadClick() {
        return readBoolean("skip_editor_download_click", false);
    }

    /** Website permissions: pages may open new windows (as new tabs). */
    public boolean isAllowNewWindow() {
        return readBoolean("allow_new_window", false);
    }

    // ---------------------------------------------------------------------------------------------
    // Rows of the download settings read where their job runs (notification, general, automation
    // and torrent screens).
    // ---------------------------------------------------------------------------------------------

    /** The ringtone chosen for a download event: start (silent unless chosen), error, complete, complete_all. */
    public String getAlertRingtone(String event) {
        // Only "start" defaults to silence. Every other event defaults to the system notification
        // sound.
        return readString("idm_pref_sound_ringtone_" + event, "start".equals(event) ? "" : "content://settings/system/notification_sound");
    }

    /** The service and its notification stay while nothing runs. */
    public boolean isShowPersistentNotification() {
        return readBoolean("idm_pref_show_persistent_notification", false);
    }

    /** The service's notification shows its exit, start-all and stop-all buttons. */
    public boolean isShowActionButtons() {
        return readBoolean("idm_pref_show_action_buttons_notification", true);
    }

    /**
     * Smart download passes over a copied link whose file has one of the excluded extensions
     * (separated by spaces, commas or semicolons), unless it takes all links.
     */
    public boolean isSmartDownloadExcluded(String url) {
        String ext = DownloadUtils.getExtension(android.net.Uri.parse(url).getLastPathSegment(), false);
        // Dots are removed from the list before splitting, so ".mp3, zip" excludes "mp3" and
        // "zip". A link without an extension is never excluded, and "all links" turns exclusion
        // off.
        return !readBoolean("idm_pref_smart_download_all", false) && ext.length() > 0 && java.util.Arrays.asList(
                readString("idm_pref_smart_download_exclude_extensions", "").toLowerCase(java.util.Locale.ROOT).replace(".", "").split("[\\s,;]+")).contains(ext);
    }

    /** A download's whole name shows in its row instead of one line. */
    public boolean isShowFullName() {
        return readBoolean("show_full_name_progress_bar", false);
    }

    /** Links added this many days ago are deleted; -1 (unset) deletes none. */
    public int getDeleteLinksAfterDays() {
        return readInt("idm_pref_delete_links_after_days", -1);
    }

    public boolean isDeleteOnlyFinishedLinks() {
        return readBoolean("idm_pref_delete_links_after_days_only_finished", false);
    }

    /** Wi-Fi is switched off only when no download was left running or waiting. */
    public boolean isWifiOffOnlyAllFinished() {
        return readBoolean("switch_off_wifi_all_downloads_finish_only", false);
    }

    /** The torrent session's connection limit; 0 (unset) keeps libtorrent's own. */
    public int getTorrentMaxConnections() {
        return readInt("max_connection", 0);
    }

    /** The torrent session's peer list size; 0 (unset) keeps libtorrent's own. */
    public int getTorrentMaxPeers() {
        return readInt("max_peers", 0);
    }

    /** The IP filter file is loaded into the torrent session. */
    public boolean isIpFilterEnabled() {
        return readBoolean("enable_ip_filtering", false);
    }
}
