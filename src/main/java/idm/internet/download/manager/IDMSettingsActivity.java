/*
 * Hosts the download manager's preference screens. The activity wraps the framework header list in
 * a toolbar layout and colours the window from the stored app settings. It also intercepts header
 * clicks so that one header opens SettingsActivity instead of a fragment. Each nested fragment
 * inflates one preference XML and wires listeners that write through DownloadUtils prefs or
 * AppSettings, show confirmation dialogs, or toggle app components. The activity's StringPair is
 * shared state: the torrent fragment flags it when the IP filter changes, and onDestroy hands its
 * key to DownloadService only when the flag is set.
 */
package idm.internet.download.manager;

import acr.browser.lightning.activity.AdblockerSourceManagementActivity;
import acr.browser.lightning.activity.AppCompatPreferenceActivity;
import acr.browser.lightning.activity.SettingsActivity;
import acr.browser.lightning.utils.IPreferenceBinder;
import acr.browser.lightning.utils.RecreateDownloadListEvent;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.aspsine.multithreaddownload.StringPair;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.ActivityHandler;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.AppUtils;
import app.download.BasePreferenceFragment;
import com.afollestad.materialdialogs.DialogAction;
import app.download.DownloadDialogs;
import app.download.DownloadUtils;
import app.download.ListItem;
import app.download.DownloadTab;
import app.download.PermissionRequester;
import app.download.Permissions;
import app.download.SettingsStore;
import app.download.TaskHost;

import idm.internet.download.manager.adm.lite.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class IDMSettingsActivity extends AppCompatPreferenceActivity
{
    /**
     * Class-name constants for the fragments; each one matches a name that isValidFragment
     * accepts.
     */
    public static final String GENERAL_FRAGMENT = GeneralPreferenceFragment.class.getName();

    public static final String AUTOMATION_FRAGMENT = AutomationPreferenceFragment.class.getName();

    public static final String NOTIFICATION_FRAGMENT = NotificationPreferenceFragment.class.getName();

    public static final String RETRY_FRAGMENT = RetryPreferenceFragment.class.getName();

    public static final String PROXY_FRAGMENT = ProxyPreferenceFragment.class.getName();

    public static final String TORRENT_FRAGMENT = TorrentPreferenceFragment.class.getName();

    public static final String ADVANCE_FRAGMENT = AdvancePreferenceFragment.class.getName();

    public static final String OVERLAY_FRAGMENT = OverlayPreferenceFragment.class.getName();

    /**
     * Copy of the headers from the latest onBuildHeaders. Its size bounds the indices that the
     * click wrapper and restoreCheckedItem will re-check in the list.
     */
    public final ArrayList<PreferenceActivity.Header> mHeaders = new ArrayList<>();

    /**
     * Pending IP-filter change. The torrent fragment sets the flag, with the key holding the
     * chosen filter path or an empty string when filtering is switched off. onDestroy passes that
     * key to DownloadService.applyIpFilter only while the flag is set.
     */
    public final StringPair mIpFilterPair = new StringPair();

    /**
     * First title seen by onTitleChanged; it is never replaced afterwards. It is the fallback
     * label handed to getThemeLabel, and onCreateOptionsMenu compares it with the default title to
     * decide whether search is shown.
     */
    public CharSequence mTitle;

    /**
     * Settings label set on the toolbar at creation. The search item is visible only while the
     * relevant title equals this label.
     */
    public CharSequence mDefaultTitle;

    public Toolbar mToolbar;

    /**
     * True only for xlarge screen layouts. onIsMultiPane relies on it, so the headers and the
     * selected fragment share one screen only on such devices.
     */
    public static boolean isLargeScreen(Context aContext)
    {
        return (aContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Puts the list check back on the stored row after SettingsActivity was launched, so in
     * multi-pane mode the highlight matches the fragment that is still showing. Indices outside
     * the header list are ignored.
     */
    private void restoreCheckedItem(AtomicInteger anIndex, ListView aListView)
    {
        if ((anIndex.get() >= 0) && (anIndex.get() < mHeaders.size())) {
            aListView.setItemChecked(anIndex.get(), true);
        }
    }

    /**
     * Wraps the framework's header click listener. Position 8 launches SettingsActivity instead of
     * loading a fragment and leaves the stored index untouched. In multi-pane mode it then
     * re-checks the previously stored row 1500 ms later. Any other position is recorded as the
     * current row before the original listener loads its fragment. Any failure is printed and
     * shown as an error message instead of propagating.
     */
    private void onHeaderItemClick(AtomicInteger anIndex, ListView aListView, AdapterView.OnItemClickListener aListener, AdapterView<?> aAdapterView, View aView, int position, long id)
    {
        try {
            if (position == 8) {
                startActivity(new Intent(this, SettingsActivity.class));
                try {
                    if (isMultiPane() && (anIndex.get() >= 0) && (anIndex.get() < mHeaders.size())) {
                        aListView.postDelayed(() -> restoreCheckedItem(anIndex, aListView), 1500);
                    }
                } catch (Throwable error) {
                    error.printStackTrace();
                }
            }
            else {
                // Recorded before delegating, so that a later SettingsActivity launch can restore
                // the check to this row.
                anIndex.set(position);
                aListener.onItemClick(aAdapterView, aView, position, id);
            }
        } catch (Throwable error) {
            error.printStackTrace();
            DownloadUtils.showError(this, error.getMessage());
        }
    }

    @Override
    public boolean onIsMultiPane()
    {
        return isLargeScreen(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Reparents the framework's content: its first child, which holds the header list, is
        // moved inside the inflated toolbar layout. That layout then becomes the only child of the
        // content frame, so the toolbar sits above the list.
        final ViewGroup aParent = (ViewGroup) findViewById(android.R.id.content);
        final LinearLayout aView = (LinearLayout) aParent.getChildAt(0);
        final LinearLayout toolbarContainer = (LinearLayout) View.inflate(this, R.layout.toolbar_settings_idm, null);
        // The old child must be detached first, because a view that still has a parent cannot be
        // added to another one.
        aParent.removeAllViews();
        toolbarContainer.addView(aView);
        aParent.addView(toolbarContainer);

        mToolbar = (Toolbar) toolbarContainer.findViewById(R.id.toolbar);
        mDefaultTitle = getString(R.string.settings);
        mToolbar.setTitle(mDefaultTitle);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            // The window decor and the header list both take the stored background colour, and a
            // null value keeps the theme's colour. Every styling failure here is swallowed, so the
            // screen still opens.
            Integer aColor = DownloadUtils.getAppSettings(getApplicationContext()).getBackgroundColor();
            if (aColor != null) {
                View aDecor = getWindow().getDecorView();
                aDecor.setBackgroundColor(aColor);
                getListView().setBackgroundColor(aColor);
            }
        } catch (Throwable ignore) { }

        try {
            // Bar colours need the Lollipop window API. The navigation bar takes its own stored
            // colour when one is set. The status bar prefers a non-zero stored status-bar colour
            // and otherwise uses the primary colour. For example, a status colour of 0 with a
            // primary colour set paints the primary colour, while 0 with no primary colour changes
            // nothing. The translucent flag is cleared and the system-bar flag is added so that
            // setStatusBarColor takes effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Integer aPrimaryColor = DownloadUtils.getAppSettings(getApplicationContext()).getPrimaryColor();
                Integer aStatusBarColor, aNavigationBarColor;
                aStatusBarColor = DownloadUtils.getAppSettings(getApplicationContext()).getStatusBarColor();
                aNavigationBarColor = DownloadUtils.getAppSettings(getApplicationContext()).getNavigationBarColor();
                Window window = getWindow();
                if (aNavigationBarColor != null) {
                    window.setNavigationBarColor(aNavigationBarColor);
                }
                if ((aStatusBarColor != null && aStatusBarColor != 0) || aPrimaryColor != null) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    if (aStatusBarColor != null && aStatusBarColor != 0) {
                        window.setStatusBarColor(aStatusBarColor);
                    }
                    else {
                        window.setStatusBarColor(aPrimaryColor);
                    }
                }
            }
        } catch (Throwable ignore) { }

        try {
            final ListView list = (ListView)findViewById(android.R.id.list);
            if (list != null) {
                final AdapterView.OnItemClickListener oldListener = list.getOnItemClickListener();
                if (oldListener != null) {
                    // The index shared by the click wrapper starts at 0, the first header. The
                    // wrapper replaces the listener only when the framework has already installed
                    // one, and it delegates to that listener for every ordinary header.
                    final AtomicInteger anIndex = new AtomicInteger(0);
                    list.setOnItemClickListener((parent, view1, position, id) -> onHeaderItemClick(anIndex, list, oldListener, parent, view1, position, id));
                }
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu is rebuilt on every call. The search item is tinted with the stored icon colour
        // when one exists, and it is shown only when the first recorded title equals the settings
        // label.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_search, menu);
        Integer anActionIconColor = DownloadUtils.getAppSettings(getApplicationContext()).getMenuIconColor();
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        if (searchMenuItem != null) {
            try {
                if (anActionIconColor != null) {
                    AppUtils.tintMenuItem(menu.findItem(R.id.action_search), anActionIconColor, true);
                }
                searchMenuItem.setVisible(mDefaultTitle.equals(mTitle));
            } catch (Throwable ignore) { }
        }
        return true;
    }

    @Override
    public void onDestroy()
    {
        // Runs after the framework teardown. A flagged IP-filter change is sent to the service
        // with the stored path, or with an empty key after filtering was switched off. Shared app
        // resources are released only when no screen is counted as active and keep-alive is off.
        // Each step swallows its own errors.
        super.onDestroy();
        try {
            // apply a changed ip filter to the running service
            if (mIpFilterPair.isFlag()) {
                DownloadService.applyIpFilter(getApplicationContext(), mIpFilterPair.getKey());
            }
        } catch (Throwable ignore) { }
        try {
            if (AppUtils.activeScreens.get() <= 0 && !AppUtils.keepAlive) {
                AppUtils.releaseResources(getApplicationContext());
            }
        } catch (Throwable ignore) { }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home acts as back, returning to the header list or the previous screen. Search opens the
        // settings search dialog. Every other item falls through to the framework.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        else {
            if (item.getItemId() == R.id.action_search) {
                DownloadDialogs.showSettingsSearch(this, true, true);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean isValidFragment(String fragmentName)
    {
        // Only these class names may be loaded as fragments, whether from the headers or from an
        // intent naming a fragment; any other name is refused. The base PreferenceFragment and the
        // browser fragment are accepted alongside the eight named constants.
        return PreferenceFragment.class.getName().equals(fragmentName) || GeneralPreferenceFragment.class.getName().equals(fragmentName) || AutomationPreferenceFragment.class.getName().equals(fragmentName) || NotificationPreferenceFragment.class.getName().equals(fragmentName) || RetryPreferenceFragment.class.getName().equals(fragmentName) || ProxyPreferenceFragment.class.getName().equals(fragmentName) || TorrentPreferenceFragment.class.getName().equals(fragmentName) || OverlayPreferenceFragment.class.getName().equals(fragmentName) || AdvancePreferenceFragment.class.getName().equals(fragmentName) || BrowserPreferenceFragment.class.getName().equals(fragmentName);
    }

    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target)
    {
        // Headers come from the XML resource. A copy is kept in mHeaders so that the click wrapper
        // can bound-check indices later.
        loadHeadersFromResource(R.xml.pref_headers, target);
        try {
            mHeaders.clear();
            mHeaders.addAll(target);
        } catch (Throwable ignore) { }
        try {
            // get title color and change it
            Integer aCurrent = DownloadUtils.getAppSettings(getApplicationContext()).getTextColor();
            if (aCurrent != null) {
                final View internalTitleTextView = findViewById(android.R.id.title);
                if (internalTitleTextView != null) {
                    final Field mTextColorField = internalTitleTextView.getClass().getDeclaredField("mTextColor");
                    mTextColorField.setAccessible(true);
                    mTextColorField.setInt(internalTitleTextView, aCurrent);
                }
            }
        } catch (Throwable ignore) { }
    }

    @Override
    public void onTitleChanged(CharSequence title, int color)
    {
        // Only the first title is remembered in mTitle. On each change, search is shown only for
        // an empty title or the default label. The toolbar then shows the label that getThemeLabel
        // builds from the new title and the remembered one.
        super.onTitleChanged(title, color);
        try {
            if (this.mTitle == null) {
                this.mTitle = title;
            }
            if (this.mToolbar != null) {
                try {
                    final MenuItem aSearchMenuItem = mToolbar.getMenu().findItem(R.id.action_search);
                    if (aSearchMenuItem != null) {
                        aSearchMenuItem.setVisible(TextUtils.isEmpty(title) || mDefaultTitle.equals(title));
                    }
                } catch (Throwable ignore) { }
                this.mToolbar.setTitle(DownloadUtils.getThemeLabel(title, mTitle));
            }
        } catch (Throwable ignore) { }
    }

    /**
     * Static accessor the nested fragments use to reach the activity's pending IP-filter pair.
     */
    public static StringPair getIpFilterPair(IDMSettingsActivity pArg1)
    {
        return pArg1.mIpFilterPair;
    }

    public static class GeneralPreferenceFragment extends BasePreferenceFragment
    {
        public static final int MAX_TILE_ACTION = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? 12 : 8;

        /**
         * Row of the duplicate-action conditions ("seactioncond") on this page; the page from
         * Android N holds the four tile rows (rows 2 to 5) before it.
         */
        public static final int DUPLICATE_ACTION_POSITION = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? 15 : 11;

        /**
         * Builds the summary of the chosen conditions. A null set means nothing is stored, so
         * every title is listed. An empty set, or one whose indices all fall outside the title
         * array, shows N/A. Valid indices are joined with commas in the set's iteration order. For
         * example, {0, 5} over three titles lists only the first title.
         */
        public static void updateActionSummary(Preference aPreference, CharSequence[] anItemTitle, Set<Integer> aTileAction)
        {
            if (aTileAction == null) {
                aPreference.setSummary(TextUtils.join(", ", anItemTitle));
            }
            else {
                if (aTileAction.size() == 0) {
                    aPreference.setSummary("N/A");
                }
                else {
                    final StringBuilder aSummary = new StringBuilder();
                    for (Integer anAction : aTileAction) {
                        if ((anAction >= 0) && (anAction < anItemTitle.length)) {
                            if (aSummary.length() > 0) {
                                aSummary.append(", ");
                            }
                            aSummary.append(anItemTitle[anAction]);
                        }
                    }
                    if (aSummary.length() == 0) {
                        aPreference.setSummary("N/A");
                    }
                    else {
                        aPreference.setSummary(aSummary);
                    }
                }
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // Only the Android N layout has the four tile rows, so only there are they looked up,
            // titled, summarised and wired. The rows map to tile slots 2 to 5 of getTileAction,
            // with N/A passed as the fallback label. Each click opens the chooser for its slot,
            // with a callback that refreshes that row's summary.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                addPreferencesFromResource(R.xml.pref_general_n);
            }
            else {
                addPreferencesFromResource(R.xml.pref_general);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                final Preference primaryTilePref = findPreference("idm_pref_primary_tile");
                final Preference secondaryTilePref = findPreference("idm_pref_secondary_tile");
                final Preference tertiaryTilePref = findPreference("idm_pref_tertiary_tile");
                final Preference quaternaryTilePref = findPreference("idm_pref_quaternary_tile");

                primaryTilePref.setTitle(getString(R.string.select_x_tile_action, getString(R.string.primary)));
                secondaryTilePref.setTitle(getString(R.string.select_x_tile_action, getString(R.string.secondary)));
                tertiaryTilePref.setTitle(getString(R.string.select_x_tile_action, getString(R.string.third)));
                quaternaryTilePref.setTitle(getString(R.string.select_x_tile_action, getString(R.string.fourth)));

                primaryTilePref.setSummary(DownloadDialogs.findTileLabel(getActivity(), DownloadUtils.getAppSettings(getActivity()).getTileAction(2), "N/A"));
                secondaryTilePref.setSummary(DownloadDialogs.findTileLabel(getActivity(), DownloadUtils.getAppSettings(getActivity()).getTileAction(3), "N/A"));
                tertiaryTilePref.setSummary(DownloadDialogs.findTileLabel(getActivity(), DownloadUtils.getAppSettings(getActivity()).getTileAction(4), "N/A"));
                quaternaryTilePref.setSummary(DownloadDialogs.findTileLabel(getActivity(), DownloadUtils.getAppSettings(getActivity()).getTileAction(5), "N/A"));

                primaryTilePref.setOnPreferenceClickListener(clicked -> onPrimaryTileClick(primaryTilePref, clicked));
                secondaryTilePref.setOnPreferenceClickListener(clicked -> onSecondaryTileClick(secondaryTilePref, clicked));
                tertiaryTilePref.setOnPreferenceClickListener(clicked -> onTertiaryTileClick(tertiaryTilePref, clicked));
                quaternaryTilePref.setOnPreferenceClickListener(clicked -> onQuaternaryTileClick(quaternaryTilePref, clicked));
            }

            // Entries and values are set in code: entry i pairs with value i, from 0 to 4, so the
            // stored number selects the label at the same position. The first label is fetched
            // without format arguments, so its literal %% is replaced by a single % here.
            final ListPreference progressTypePreference = (EListPreference) findPreference("idm_pref_customize_progress_bar");
            progressTypePreference.setEntries(new CharSequence[] {
                    getString(R.string.display_progress_2).replace("%%", "%"), TextUtils.concat(getString(R.string.display_progress_1), " (", DownloadUtils.formatLabel(getString(R.string.dynamic)), ")"), TextUtils.concat(getString(R.string.display_progress_1), " (", DownloadUtils.formatLabel(getString(R.string.fixed)), ")"), TextUtils.concat(getString(R.string.display_progress_x, "% + MB / MB"), " (", DownloadUtils.formatLabel(getString(R.string.dynamic)), ")"), TextUtils.concat(getString(R.string.display_progress_x, "% + MB / MB"), " (", DownloadUtils.formatLabel(getString(R.string.fixed)), ")")
            });

            progressTypePreference.setEntryValues(new String[] {
                    "0", "1", "2", "3", "4"
            });

            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_show_persistent_notification"), false);
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_disable_animations"), false);
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("sdusbps"), false);
            IPreferenceBinder.bindPreferenceSummaryToValue(progressTypePreference);
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_dvlc"), "0");

            // The summary shows the entry matching the stored value, or nothing when the value is
            // not among the entries. The language at creation is captured so that the change
            // listener can tell a real change from reselecting the starting value.
            ListPreference languagePreference = (ListPreference) findPreference("idm_pref_language");
            int idx = languagePreference.findIndexOfValue(languagePreference.getValue());
            final String initialLanguage = DownloadUtils.getAppSettings(getActivity().getApplicationContext()).getLanguage();
            languagePreference.setSummary((idx >= 0) ? languagePreference.getEntries()[idx] : null);
            languagePreference.setOnPreferenceChangeListener((pref, newValue) -> this.onLanguageChanged(initialLanguage, pref, newValue));

            ListPreference themePreference = (ListPreference) findPreference("idm_pref_theme");
            idx = themePreference.findIndexOfValue(themePreference.getValue());
            final int initialIndex = DownloadUtils.getAppSettings(getActivity().getApplicationContext()).getThemeIndex();
            themePreference.setSummary((idx >= 0) ? themePreference.getEntries()[idx] : null);
            themePreference.setOnPreferenceChangeListener((pref, newValue) -> this.onThemeChanged(initialIndex, pref, newValue));

            // The excluded-extensions row is usable only while smart download is on and the
            // all-new-downloads switch is off. The initial state and both change listeners apply
            // this same rule, and both listeners return false.
            final ESwitchPreference autoDownloadPref = (ESwitchPreference) findPreference("idm_pref_smart_download");
            final Preference autoDownloadExtensionsPref = findPreference("idm_pref_smart_download_exclude_extensions");
            final ESwitchPreference allNewDownloadPref = (ESwitchPreference) findPreference("idm_pref_smart_download_all");
            autoDownloadExtensionsPref.setEnabled(autoDownloadPref.getCurrentValue() && !allNewDownloadPref.getCurrentValue());
            allNewDownloadPref.setOnPreferenceChangeListener((preference, newValue) -> {
                autoDownloadExtensionsPref.setEnabled(autoDownloadPref.getCurrentValue() && !allNewDownloadPref.getCurrentValue());
                return false;
            });
            autoDownloadPref.setOnPreferenceChangeListener((preference, newValue) -> onSmartDownloadChanged(autoDownloadExtensionsPref, autoDownloadPref, allNewDownloadPref, preference, newValue));

            findPreference("reset_all_notification_opt_outs").setOnPreferenceClickListener(this::resetNotificationOptOuts);

            // The three condition titles; indices 0 to 2 of the stored selection refer to them.
            // The summary and the choice dialog both use this same array.
            final Preference selectedTilePref = findPreference("seactioncond");
            final CharSequence[] anItemTitle = new CharSequence[]{DownloadUtils.withSuffix(getString(R.string.download_exists), "!"), getString(R.string.note_download_link_exists_but_file_doesnt_exist), DownloadUtils.withSuffix(getString(R.string.file_exists), "!")};
            updateActionSummary(selectedTilePref, anItemTitle, DownloadUtils.getAppSettings(getActivity()).getSelectedTiles());
            selectedTilePref.setOnPreferenceClickListener(preference -> showTileActionDialog(selectedTilePref, anItemTitle, preference));

            findPreference("idm_pref_download_progress_height").setOnPreferenceChangeListener((preference, newValue) -> onProgressHeightChange(preference, newValue));
            findPreference("show_full_name_progress_bar").setOnPreferenceChangeListener((preference, newValue) -> onShowFullNameChange(preference, newValue));
            findPreference("idm_pref_download_progress_bottom").setOnPreferenceChangeListener((preference, newValue) -> onProgressBottomChange(preference, newValue));

            final Preference dataCollectionConsentPref = findPreference("idm_pref_change_data_collection_consent");
            // When consent is not required the row is disabled. Otherwise a click re-runs the
            // storage permission request and saves GRANTED or DENIED from its result.
            final ActivityHandler consent = AppUtils.getConsentState(getActivity());
            if (consent == ActivityHandler.NOT_REQUIRED) {
                dataCollectionConsentPref.setEnabled(false);
            }
            else {
                dataCollectionConsentPref.setEnabled(true);
                dataCollectionConsentPref.setOnPreferenceClickListener(this::onDataCollectionClick);
            }
        }

        /**
         * A null value is accepted without further work. Otherwise the summary follows the chosen
         * entry. Only a value that differs from the language at fragment creation is written,
         * announced through notifySettingsChanged and applied app-wide. For example, picking the
         * starting language again skips those three steps. True is returned in every case.
         */
        private boolean onLanguageChanged(String aLanguage, Preference pref, Object newValue)
        {
            if (newValue == null) {
                return true;
            }
            final String stringValue = newValue.toString();
            int idx = ((ListPreference) pref).findIndexOfValue(stringValue);
            // Set the summary with the corresponding description
            pref.setSummary((idx >= 0) ? ((ListPreference) pref).getEntries()[idx] : null);
            if (!stringValue.equals(aLanguage)) {
                DownloadUtils.getPrefs(pref.getContext()).putString(pref.getKey(), stringValue);
                DownloadUtils.notifySettingsChanged(pref.getContext(), true);
                AppUtils.applyPreferenceChange(getActivity().getApplicationContext());
            }
            return true;
        }

        /**
         * Collects every key starting with noo_ from the default shared preferences and removes
         * them through one editor with apply. Success is reported even when no key matched, and
         * any failure is shown as an error. True is returned so the click counts as handled.
         */
        private boolean resetNotificationOptOuts(Preference pref)
        {
            try {
                final Set<String> removeList = new HashSet<>();
                final SharedPreferences aPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                final Map<String, ?> all = aPrefs.getAll();
                for (final String key : all.keySet()) {
                    if (key.startsWith("noo_")) {
                        removeList.add(key);
                    }
                }
                if (removeList.size() > 0) {
                    // remove and apply
                    final SharedPreferences.Editor editor = aPrefs.edit();
                    for (String key : removeList) {
                        editor.remove(key);
                    }
                    editor.apply();
                    // clear the list
                    removeList.clear();
                }
                DownloadUtils.showSuccess(getActivity(), getString(R.string.success_action));
            } catch (Throwable error) {
                DownloadUtils.showError(getActivity(), error.getMessage());
            }
            return true;
        }

        /**
         * A null value is accepted unchanged. The chosen index is stored in AppSettings before
         * branching. Index 2 or 3 opens ColorSelection with three extras: show, which is true when
         * the index differs from the one at creation; dark, which is true for index 3; and name,
         * the new summary. Any other index is written, announced and applied only when it differs
         * from the starting index.
         */
        private boolean onThemeChanged(int initialIndex, Preference pref, Object newValue)
        {
            if (newValue == null) {
                return true;
            }
            final String stringValue = newValue.toString();
            int idx = ((ListPreference) pref).findIndexOfValue(stringValue);
            // Set the summary with the corresponding description
            pref.setSummary((idx >= 0) ? ((ListPreference) pref).getEntries()[idx] : null);
            DownloadUtils.getAppSettings(getActivity().getApplicationContext()).setThemeIndex(idx);
            if ((idx == 2) || (idx == 3)) {
                // show custom theme
                startActivity(new Intent(getActivity().getApplicationContext(), ColorSelection.class).putExtra("show", initialIndex != idx).putExtra("dark", idx == 3).putExtra("name", pref.getSummary()));
            }
            else {
                // ensure theme changed
                if (initialIndex != idx) {
                    DownloadUtils.getPrefs(pref.getContext()).putString(pref.getKey(), stringValue);
                    DownloadUtils.notifySettingsChanged(pref.getContext(), true);
                    AppUtils.applyPreferenceChange(getActivity().getApplicationContext());
                }
            }
            return true;
        }

        /**
         * Requests storage read and write permissions and records consent as GRANTED or DENIED
         * from the result. Returns false, so the click is not reported as handled.
         */
        private boolean onDataCollectionClick(Preference pref)
        {
            final PermissionRequester request = new PermissionRequester(getActivity(), false, success -> AppUtils.saveConsentState(pref.getContext(), success ? ActivityHandler.GRANTED : ActivityHandler.DENIED, false));
            request.addPermissions(Permissions.READ_STORAGE, Permissions.WRITE_STORAGE);
            request.requestPermissions();
            return false;
        }

        /**
         * This listener and the two after it each post a RecreateDownloadListEvent so the download
         * list is rebuilt with the new layout setting. Each returns true so the new value is
         * accepted.
         */
        private boolean onProgressHeightChange(Preference pref, Object newValue)
        {
            // refresh UI
            AppUtils.postEvent(getActivity(), new RecreateDownloadListEvent());
            return true;
        }

        private boolean onShowFullNameChange(Preference pref, Object newValue)
        {
            // refresh UI
            AppUtils.postEvent(getActivity(), new RecreateDownloadListEvent());
            return true;
        }

        private boolean onProgressBottomChange(Preference pref, Object newValue)
        {
            // refresh UI
            AppUtils.postEvent(getActivity(), new RecreateDownloadListEvent());
            return true;
        }

        private boolean onSecondaryTileClick(Preference pref, Preference clicked)
        {
            DownloadDialogs.showTileChooser((IDMSettingsActivity) getActivity(), 3, () -> updateSecondaryTileSummary(pref));
            return true;
        }

        private boolean onTertiaryTileClick(Preference pref, Preference clicked)
        {
            DownloadDialogs.showTileChooser((IDMSettingsActivity) getActivity(), 4, () -> updateTertiaryTileSummary(pref));
            return true;
        }

        private boolean onQuaternaryTileClick(Preference pref, Preference clicked)
        {
            DownloadDialogs.showTileChooser((IDMSettingsActivity) getActivity(), 5, () -> updateQuaternaryTileSummary(pref));
            return true;
        }

        /**
         * The four tile click handlers differ only in slot number. Primary, secondary, tertiary
         * and quaternary use slots 2, 3, 4 and 5, the same slots read for those rows in onCreate
         * and in the summary updaters.
         */
        private boolean onPrimaryTileClick(Preference pref, Preference clicked)
        {
            DownloadDialogs.showTileChooser((IDMSettingsActivity) getActivity(), 2, () -> updatePrimaryTileSummary(pref));
            return true;
        }

        /**
         * A Boolean value turning smart download on first shows the smart-download info, and the
         * service is then given the new state either way. The extensions row is re-evaluated from
         * the current switch states, and false is returned, as in the all-downloads listener.
         */
        private boolean onSmartDownloadChanged(Preference pref, ESwitchPreference autoDownloadPref, ESwitchPreference allNewDownloadPref, Preference clicked, Object newValue)
        {
            if (newValue instanceof Boolean) {
                if ((Boolean) newValue) {
                    AppUtils.showSmartDownloadInfo(getActivity());
                }
                // A running service starts or stops watching the clipboard, as the tile has it do.
                DownloadService.setSmartDownload(getActivity(), (Boolean) newValue);
            }
            pref.setEnabled(autoDownloadPref.getCurrentValue() && !allNewDownloadPref.getCurrentValue());
            return false;
        }

        /**
         * Preselects the stored indices, or all three when nothing is stored, which matches the
         * all-titles summary shown for a null set. The multi-choice callback does no work, so
         * selections are read only when Save is pressed.
         */
        private boolean showTileActionDialog(Preference aPreference, CharSequence[] anItemTitle, Preference clicked)
        {
            final Set<Integer> anItemList = DownloadUtils.getAppSettings(getActivity()).getSelectedTiles();
            final Integer[] anItemIndex = anItemList == null ? new Integer[]{0, 1, 2} : anItemList.toArray(new Integer[0]);
            new MaterialDialog.Builder(getActivity()).title(aPreference.getTitle()).items(anItemTitle).itemsCallbackMultiChoice(anItemIndex, (dialog, which, text) -> false).positiveText(getString(R.string.action_save)).negativeText(getString(R.string.action_cancel)).onPositive((dialog, which) -> saveTileActions(aPreference, anItemTitle, dialog, which)).show();
            return true;
        }

        /**
         * Saves the checked indices, then rebuilds the summary from the set read back from
         * AppSettings rather than from the dialog.
         */
        private void saveTileActions(Preference aPreference, CharSequence[] anItemTitle, MaterialDialog dialog, DialogAction which)
        {
            final Integer[] anItemIndex = dialog.getSelectedIndices();
            DownloadUtils.getAppSettings(getActivity()).setSelectedTiles(anItemIndex, true);
            updateActionSummary(aPreference, anItemTitle, DownloadUtils.getAppSettings(getActivity()).getSelectedTiles());
        }

        /**
         * The summary updaters repeat the lookup from onCreate for their own slot, passing N/A as
         * the fallback label.
         */
        private void updatePrimaryTileSummary(Preference pref)
        {
            pref.setSummary(DownloadDialogs.findTileLabel(getActivity(), DownloadUtils.getAppSettings(getActivity()).getTileAction(2), "N/A"));
        }

        private void updateSecondaryTileSummary(Preference pref)
        {
            pref.setSummary(DownloadDialogs.findTileLabel(getActivity(), DownloadUtils.getAppSettings(getActivity()).getTileAction(3), "N/A"));
        }

        private void updateTertiaryTileSummary(Preference pref)
        {
            pref.setSummary(DownloadDialogs.findTileLabel(getActivity(), DownloadUtils.getAppSettings(getActivity()).getTileAction(4), "N/A"));
        }

        private void updateQuaternaryTileSummary(Preference pref)
        {
            pref.setSummary(DownloadDialogs.findTileLabel(getActivity(), DownloadUtils.getAppSettings(getActivity()).getTileAction(5), "N/A"));
        }
    }

    public static class NotificationPreferenceFragment extends BasePreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_notification);

            // Clicks on the notifications switch go through a confirmation before it can be turned
            // off.
            findPreference("idm_pref_notifications").setOnPreferenceClickListener(this::onNotificationsClick);

            final Preference closeAppOnExitClickPreference = findPreference("idm_pref_close_app_on_exit_click");
            closeAppOnExitClickPreference.setTitle(DownloadUtils.getFormattedString(closeAppOnExitClickPreference.getContext(), R.string.close_app_on_exit_click_in_notification, getString(R.string.exit)));

            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_notifications"), true);
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("hide_dn_lock_sc"), false);
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_show_progressbar_notification"), true);
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_show_action_buttons_notification"), true);
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_vibrate_options"), true);
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_sound_options"), true);
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_sound_ringtone_start"), "");
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_sound_ringtone_error"), "content://settings/system/notification_sound");
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_sound_ringtone_complete"), "content://settings/system/notification_sound");
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_sound_ringtone_complete_all"), "content://settings/system/notification_sound");
        }

        /**
         * A false current value on the switch opens a warning that stays open until a button is
         * pressed. Disable confirms by unchecking the switch, and Cancel checks it again. True is
         * returned only when the warning is shown; otherwise the click falls through with false.
         */
        private boolean onNotificationsClick(Preference pref)
        {
            if (pref instanceof ESwitchPreference) {
                final ESwitchPreference aPreference = (ESwitchPreference) pref;
                if (!aPreference.getCurrentValue()) {
                    new MaterialDialog.Builder(getActivity()).title(getString(R.string.title_warning) + "!").autoDismiss(false).content(getString(R.string.warn_disable_notification)).positiveText(getString(R.string.disable)).negativeText(getString(R.string.action_cancel)).onPositive((dialog, which) -> { aPreference.setChecked(false); dialog.dismiss(); }).onNegative((dialog, which) -> { aPreference.setChecked(true); dialog.dismiss(); }).show();
                    return true;
                }
            }
            return false;
        }
    }

    public static class RetryPreferenceFragment extends BasePreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_retry);

            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_retry_count"));
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_retry_interval"));

            final ESwitchPreference alwaysRetryPref = (ESwitchPreference) findPreference("always_retry_download");
            alwaysRetryPref.setOnPreferenceChangeListener((preference, newValue) -> onAlwaysRetryChange(preference, newValue));
        }

        /**
         * A true current value opens a yes/no confirmation. Yes keeps the switch checked and No
         * unchecks it. Because the dialog does not auto-dismiss, each button dismisses it itself.
         */
        private boolean onAlwaysRetryChange(Preference pref, Object newValue)
        {
            if (pref instanceof ESwitchPreference) {
                final ESwitchPreference aPreference = (ESwitchPreference) pref;
                if (aPreference.getCurrentValue()) {
                    new MaterialDialog.Builder(getActivity()).title(R.string.confirm).autoDismiss(false).content(R.string.q_confirm_enable_option).positiveText(R.string.action_yes).negativeText(R.string.action_no).onPositive((dialog, which) -> { aPreference.setChecked(true); dialog.dismiss(); }).onNegative((dialog, which) -> { aPreference.setChecked(false); dialog.dismiss(); }).show();
                    return true;
                }
            }
            return false;
        }
    }

    public static class ProxyPreferenceFragment extends BasePreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_proxy);

            final ESwitchPreference proxyPref = (ESwitchPreference) findPreference("idm_pref_proxy");
            // Every click on the proxy switch shows the upgrade-required dialog and then forces
            // the switch back off, so a click never leaves it on. Buy now opens the upgrade page,
            // and both buttons close the dialog themselves.
            proxyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    new MaterialDialog.Builder(getActivity()).autoDismiss(false).title(getString(R.string.upgrade_required)).content(getString(R.string.upgrade_required_proxy)).positiveText(getString(R.string.buy_now)).negativeText(getString(R.string.close)).onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which)
                        {
                            DownloadUtils.openUpgradePage(getActivity().getApplicationContext());
                            dialog.dismiss();
                        }
                    }).onNegative((dialog, which) -> dialog.dismiss()).show();
                    proxyPref.setChecked(false);
                    return true;
                }
            });
        }
    }

    public static class TorrentPreferenceFragment extends BasePreferenceFragment
    {
        /**
         * Handles only request code 115 with RESULT_OK. A non-empty path returned under the result
         * extra is saved as ip_filter_path and shown as that row's summary. The path is also
         * recorded in the activity's pending pair so that onDestroy applies it.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            super.onActivityResult(requestCode, resultCode, data);
            if (115 == requestCode && Activity.RESULT_OK == resultCode) {
                String path = data.getStringExtra("result");
                if (!DownloadUtils.isNullOrEmpty(path)) {
                    DownloadUtils.getPrefs(getActivity().getApplicationContext()).putString("ip_filter_path", path);
                    findPreference("ip_filter_path").setSummary(path);

                    IDMSettingsActivity pActivity = (IDMSettingsActivity) getActivity();
                    getIpFilterPair(pActivity).setFlag(true);
                    getIpFilterPair(pActivity).setKey(path);
                }
            }
        }

        /**
         * Opens FolderPicker with type 115, starting at the download path. The same 115 is the
         * request code that onActivityResult checks.
         */
        private boolean onIpFilterPathClick(Preference pref)
        {
            try {
                startActivityForResult(new Intent(getActivity().getApplicationContext(), FolderPicker.class).putExtra("type", 115).putExtra("path", DownloadUtils.getDownloadPath()), 115);
            } catch (Throwable error) {
                DownloadUtils.showError(getActivity().getApplicationContext(), error.getMessage());
            }
            return true;
        }

        /**
         * Edits the tracker list in a dialog prefilled with the saved text. Pressing OK rebuilds
         * the list from the input and then shows the count reported by AppSettings as the summary.
         * Returns true.
         */
        private boolean onDefaultTrackersClick(Preference pref)
        {
            final View viewInflated = getActivity().getLayoutInflater().inflate(R.layout.dialog_tracker, null, false);
            final MaterialEditText trackerBox = (MaterialEditText) viewInflated.findViewById(R.id.tracker_box);
            trackerBox.setText(DownloadUtils.getPrefs(pref.getContext()).getString(pref.getKey()));

            new MaterialDialog.Builder(getActivity()).canceledOnTouchOutside(false).title(getString(R.string.edit_trackers) + "(" + getString(R.string.one_per_line) + ")").negativeText(getString(R.string.action_cancel)).positiveText(getString(R.string.action_ok)).customView(viewInflated, true).onPositive((dialog, which) -> {
                final String inputText;
                // Cleared before parsing, so that an empty or blank input leaves AppSettings with
                // no trackers, matching the removed key.
                DownloadUtils.getAppSettings(pref.getContext()).setTrackers(null);
                if (trackerBox.getText() == null) {
                    inputText = "";
                } else {
                    inputText = trackerBox.getText().toString();
                }
                if (TextUtils.isEmpty(inputText)) {
                    DownloadUtils.getPrefs(pref.getContext()).remove(pref.getKey());
                } else {
                    // split by line breaks, tabs and whitespace
                    String[] lines = inputText.split("(\r?\n|\t)|\\s+", -1);
                    // add unique non-empty entries only
                    final Set<String> trackersSet = new LinkedHashSet<>(lines.length);
                    // The split keeps empty pieces because of the -1 limit, so leading whitespace
                    // produces an empty first piece. The trim and length check drop such pieces,
                    // and the LinkedHashSet removes repeats in first-seen order. For example, " a
                    // b\na" is saved as "a\nb", two trackers.
                    for (int i = 0; i < lines.length; i++) {
                        lines[i] = lines[i].trim();
                        if (lines[i].length() > 0) {
                            trackersSet.add(lines[i]);
                        }
                    }
                    if (trackersSet.size() > 0) {
                        DownloadUtils.getPrefs(pref.getContext()).putString(pref.getKey(), TextUtils.join("\n", trackersSet));
                        DownloadUtils.getAppSettings(pref.getContext()).setTrackers(trackersSet.toArray(new String[0]));
                        trackersSet.clear();
                    } else {
                        // remove this key
                        DownloadUtils.getPrefs(pref.getContext()).remove(pref.getKey());
                    }
                }
                // update summary
                pref.setSummary(DownloadUtils.getFormattedString(pref.getContext(), R.string.x_trackers, String.valueOf(DownloadUtils.getAppSettings(pref.getContext()).getTrackerCount())));
            }).show();
            return true;
        }

        /**
         * Enables every other row on the screen only while the disable switch is off, reading
         * getCurrentValue rather than newValue. It then shows Yes or No as the switch's summary.
         * Errors are shown, the summary is still updated, and true is returned.
         */
        private boolean onDisableTorrentChange(PreferenceScreen screen, final ESwitchPreference disableTorrentPref, Preference clicked, Object newValue)
        {
            try {
                final int countSub = screen.getPreferenceCount();
                for (int i = 0; i < countSub; i++) {
                    Preference subPref = screen.getPreference(i);
                    if (!subPref.getKey().equals(disableTorrentPref.getKey())) {
                        subPref.setEnabled(!disableTorrentPref.getCurrentValue());
                    }
                }
            }
            catch (Throwable error) {
                DownloadUtils.showError(getActivity().getApplicationContext(), error.getMessage());
            }
            disableTorrentPref.setSummary(disableTorrentPref.getCurrentValue() ? getActivity().getString(R.string.action_yes) : getActivity().getString(R.string.action_no));
            return true;
        }

        /**
         * Marks the IP filter as changed. The key is the stored filter path when the switch is now
         * on, or an empty string when it is off, and onDestroy passes that key to the service.
         * Returns false.
         */
        private boolean onIpFilteringClick(Preference pref)
        {
            try {
                IDMSettingsActivity pActivity = (IDMSettingsActivity) getActivity();
                getIpFilterPair(pActivity).setFlag(true);
                getIpFilterPair(pActivity).setKey(((ESwitchPreference) pref).getCurrentValue() ? DownloadUtils.getPrefs(pref.getContext()).getString("ip_filter_path", "") : "");
            } catch (Throwable error) {
                DownloadUtils.showError(getActivity().getApplicationContext(), error.getMessage());
            }
            return false;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_torrent);

            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_torrent_user_agent"));
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("use_random_port"), true);
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_add_tracker_auto"), false);
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("enable_dht"), true);
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("enable_lsd"), true);
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("enable_utp"), true);
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("enable_upnp"), true);
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("enable_nat_pmp"), true);
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("sequential_download"), false);
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("custom_port_number"));
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("encrypt_incoming_connection"));
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("encrypt_outgoing_connection"));
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("encrypt_level_connection"));
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("max_connection"));
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("max_peers"));

            final Preference defaultTrackersPref = findPreference("default_trackers");
            final Preference enableIpFilterPref = findPreference("enable_ip_filtering");
            final Preference ipFilterPathPref = findPreference("ip_filter_path");
            IPreferenceBinder.bindPreferenceSummaryToValue(ipFilterPathPref);
            IPreferenceBinder.bindPreferenceSummaryToValue(enableIpFilterPref);
            // The tracker summary shows the count held by AppSettings, the same count the tracker
            // dialog shows after saving.
            defaultTrackersPref.setSummary(DownloadUtils.getFormattedString(defaultTrackersPref.getContext(), R.string.x_trackers, String.valueOf(DownloadUtils.getAppSettings(defaultTrackersPref.getContext()).getTrackerCount())));
            defaultTrackersPref.setOnPreferenceClickListener(this::onDefaultTrackersClick);
            ipFilterPathPref.setOnPreferenceClickListener(this::onIpFilterPathClick);
            enableIpFilterPref.setOnPreferenceClickListener(this::onIpFilteringClick);

            final ESwitchPreference disableTorrentPref = (ESwitchPreference) findPreference("disable_torrent");
            final PreferenceScreen screen = getPreferenceScreen();
            try {
                // Sets the initial enabled state with the same rule as the change handler: every
                // row except the disable switch is enabled only while that switch is off. Errors
                // are ignored so the screen still opens.
                final int countSub = screen.getPreferenceCount();
                for (int i = 0; i < countSub; i++) {
                    Preference subPref = screen.getPreference(i);
                    if (!subPref.getKey().equals(disableTorrentPref.getKey())) {
                        subPref.setEnabled(!disableTorrentPref.getCurrentValue());
                    }
                }
            } catch (Throwable ignore) { }
            disableTorrentPref.setSummary(disableTorrentPref.getCurrentValue() ? getActivity().getString(R.string.action_yes) : getActivity().getString(R.string.action_no));
            disableTorrentPref.setOnPreferenceChangeListener((preference, newValue) -> onDisableTorrentChange(screen, disableTorrentPref, preference, newValue));
        }
    }

    public static class AutomationPreferenceFragment extends BasePreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_automation);

            final Preference deleteOnlyFinished = findPreference("idm_pref_delete_links_after_days_only_finished");
            deleteOnlyFinished.setOnPreferenceClickListener(this::onDeleteOnlyFinishedClick);
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_delete_links_after_days"));
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_adfa"), "1");

            final Preference moveFilesDownloadFinishPref = findPreference("idm_pref_move_files_download_finish");
            moveFilesDownloadFinishPref.setOnPreferenceClickListener(preference -> onMoveFilesClick(moveFilesDownloadFinishPref, preference));
            // The summary is computed from several stored move-files keys by getMoveFilesSummary,
            // and the move-files dialog's callback refreshes it.
            moveFilesDownloadFinishPref.setSummary(getMoveFilesSummary(getActivity()));

            // From Android Q the Wi-Fi rows stay on screen, but their titles gain a note that the
            // feature is not supported on Android 10 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                final Preference switchOffWifi, switchOffWifiOnly;
                switchOffWifi = findPreference("switch_off_wifi_all_downloads_finish");
                switchOffWifiOnly = findPreference("switch_off_wifi_all_downloads_finish_only");
                // show not supported
                switchOffWifi.setTitle(TextUtils.concat(getString(R.string.switch_off_wifi_on_all_downloads_finish), " (", DownloadUtils.formatLabel(getString(R.string.feature_not_supported_android_x, "10+")), ")"));
                switchOffWifiOnly.setTitle(TextUtils.concat(getString(R.string.switch_off_wifi_on_all_downloads_finish_only), " (", DownloadUtils.formatLabel(getString(R.string.feature_not_supported_android_x, "10+")), ")"));
            }
        }

        /**
         * A false current value opens a confirmation that does not auto-dismiss. Yes keeps the
         * switch off and No turns it back on. True is returned only when the dialog is shown.
         */
        private boolean onDeleteOnlyFinishedClick(Preference pref)
        {
            if (pref instanceof ESwitchPreference) {
                final ESwitchPreference aPreference = (ESwitchPreference) pref;
                if (!aPreference.getCurrentValue()) {
                    new MaterialDialog.Builder(getActivity()).title(R.string.confirm).autoDismiss(false).content(R.string.q_confirm).positiveText(R.string.action_yes).negativeText(R.string.action_no).onPositive((dialog, which) -> { aPreference.setChecked(false); dialog.dismiss(); }).onNegative((dialog, which) -> { aPreference.setChecked(true); dialog.dismiss(); }).show();
                    return true;
                }
            }
            return false;
        }

        private boolean onMoveFilesClick(Preference aPreference, Preference clicked)
        {
            DownloadDialogs.showMoveFilesDialog((IDMSettingsActivity) getActivity(), () -> updateMoveFilesSummary(aPreference));
            return true;
        }

        /**
         * Shows disabled when no path is stored, when moving is off, or when both the torrent and
         * non-torrent options are off; each of those two options defaults to true. Otherwise the
         * summary names the target path and says whether moved files are catalogued. The
         * move-specific disable key decides, falling back to the global disable-cataloguing key
         * when it is unset. For example, an unset move key with the global key true gives
         * cataloguing disabled.
         */
        public static CharSequence getMoveFilesSummary(Context aContext)
        {
            final String path = DownloadUtils.getPrefs(aContext).getString("idm_pref_move_files_download_finish_path");
            if (TextUtils.isEmpty(path) || (!DownloadUtils.getPrefs(aContext).getBoolean("idm_pref_move_files_download_finish")) || (!DownloadUtils.getPrefs(aContext).getBoolean("idm_pref_move_files_download_finish_non_torrent", true) && !DownloadUtils.getPrefs(aContext).getBoolean("idm_pref_move_files_download_finish_torrent", true))) {
                return aContext.getString(R.string.state_disabled);
            }
            final boolean catalogueMovedFile = !DownloadUtils.getPrefs(aContext).getBoolean("idm_pref_move_file_disable_cataloguing", DownloadUtils.getPrefs(aContext).getBoolean("idm_pref_disable_cataloguing"));
            return TextUtils.concat(DownloadUtils.getFormattedString(aContext, R.string.files_will_moved_to_location_x, path), "\n\n", aContext.getString(catalogueMovedFile ? R.string.cataloging_is_enabled_new_location : R.string.cataloging_is_disabled_new_location));
        }

        private void updateMoveFilesSummary(Preference aPreference)
        {
            aPreference.setSummary(getMoveFilesSummary(getActivity()));
        }
    }

    public static class AdvancePreferenceFragment extends BasePreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_advanced);

            final Preference customDefaultAppPref = findPreference("idm_pref_select_default_app_open_file_types");
            // The format argument is empty, so the run of spaces left where it was is collapsed
            // into a single space.
            customDefaultAppPref.setTitle(getString(R.string.select_default_app_to_open_x_files, "").replaceAll("\\s+", " "));
            customDefaultAppPref.setOnPreferenceClickListener(this::onSelectDefaultAppClick);

            final Preference ffmpegErrorPref, convertPrimaryPref;
            ffmpegErrorPref = findPreference("idm_convert_ts_files_ffmpeg_error");
            convertPrimaryPref = findPreference("idm_convert_ts_files_ffmpeg");
            ffmpegErrorPref.setTitle(DownloadUtils.getFormattedString(getActivity(), R.string.merge_files_as_x_audio_video_conversion_fail, ".ts"));
            // Below Jelly Bean both ffmpeg conversion rows are disabled. The subtitle-sync note is
            // added to the title only where conversion is available.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                convertPrimaryPref.setEnabled(false);
                ffmpegErrorPref.setEnabled(false);
            }
            else {
                convertPrimaryPref.setTitle(TextUtils.concat(getString(R.string.convert_ts_files), " (", getString(R.string.note_file_conversion_subtitle_out_of_sync), ")"));
            }
            final Preference removeM3U8Pref = findPreference("usstdmtf");
            if (removeM3U8Pref != null) {
                removeM3U8Pref.setTitle(DownloadUtils.getFormattedString(getActivity(), R.string.use_separate_service_to_delete_m3u8_temp_files_by_using_x, getString(R.string.remove_left_over_part_files)));
            }

            final ESwitchPreference AdvanceDownloadPref = (ESwitchPreference) findPreference("idm_pref_advance_download_method");
            AdvanceDownloadPref.setSummary(TextUtils.concat(DownloadUtils.withSuffix(getString(R.string.advance_download_method_desc_full).trim(), ".").trim(), ". " + getString(R.string.advance_download_method_desc)));
            // The switch is checked from AppSettings' advance-download flag rather than from the
            // row's own stored state.
            AdvanceDownloadPref.setChecked(DownloadUtils.getAppSettings(AdvanceDownloadPref.getContext()).getAdvanceDownloadMethod());

            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_timeout"));

            final SettingsStore mySettings = DownloadUtils.getPrefs(getActivity().getApplicationContext());
            final Preference userAgentPref = findPreference("idm_pref_user_agent");
            final String userAgent = mySettings.getString("idm_pref_user_agent", "");
            // The stored custom text, trimmed or empty, is kept in a mutable builder. The list
            // callback, the input dialog and both dismiss listeners read and replace this one
            // object.
            final StringBuilder userAgentToShow;
            if (DownloadUtils.isNullOrEmpty(userAgent)) {
                userAgentToShow = new StringBuilder();
            }
            else {
                userAgentToShow = new StringBuilder(userAgent.trim());
            }
            // The stored index selects the summary: 1 desktop, 2 mobile, 3 custom. Index 3 without
            // custom text, and any value outside 1 to 3, fall back to 0 with the default summary.
            // The AtomicInteger is shared with the dialog callbacks, which update it.
            final AtomicInteger initialIndex = new AtomicInteger(mySettings.getInt("idm_pref_user_agent_index", 0));
            if (initialIndex.get() == 1) {
                userAgentPref.setSummary(getString(R.string.agent_desktop));
            } else if (initialIndex.get() == 2) {
                userAgentPref.setSummary(getString(R.string.agent_mobile));
            } else if (initialIndex.get() == 3) {
                if (DownloadUtils.isNullOrEmpty(userAgentToShow.toString())) {
                    // invalid case, custom user-agent index but no user-agent text
                    userAgentPref.setSummary(getString(R.string.agent_default));
                    initialIndex.set(0);
                } else {
                    userAgentPref.setSummary(getString(R.string.agent_custom));
                }
            } else {
                // default
                userAgentPref.setSummary(getString(R.string.agent_default));
                initialIndex.set(0);
            }

            userAgentPref.setOnPreferenceClickListener(pref -> onUserAgentClick(initialIndex, userAgentToShow, mySettings, userAgentPref, pref));

            try {
                findPreference("idm_pref_manage_hosts_file").setOnPreferenceClickListener(pref -> onManageHostsClick(pref));
            } catch (Throwable ignore) { }

            final ESwitchPreference disableUrlHandlerDownloader = (ESwitchPreference) findPreference("idm_pref_disable_url_handler_downloader");
            // Each URL-handler switch starts from the value syncComponentState returns for that
            // component class name and the switch's current value. Each click then enables or
            // disables that component through PackageManager.
            disableUrlHandlerDownloader.setChecked(AppUtils.syncComponentState(getActivity().getApplicationContext(), "idm.internet.download.manager.UrlHandlerDownloader", disableUrlHandlerDownloader.getCurrentValue()));

            final ESwitchPreference disableUrlHandlerBrowser;
            // For the browser switch, failures in lookup or wiring are swallowed, so the rest of
            // the screen still loads.
            final PackageManager packageManager = getActivity().getApplicationContext().getPackageManager();
            final ComponentName componentName = new ComponentName(getActivity().getPackageName(), "idm.internet.download.manager.UrlHandlerDownloader");
            ComponentName componentNameBrowser = null;
            disableUrlHandlerDownloader.setOnPreferenceClickListener(pref -> onUrlHandlerDownloaderToggle(disableUrlHandlerDownloader, packageManager, componentName, pref));
            try {
                componentNameBrowser = new ComponentName(getActivity().getPackageName(), "acr.browser.lightning.activity.BrowserLauncher");
                disableUrlHandlerBrowser = (ESwitchPreference) findPreference("idm_pref_disable_url_handler_browser");
                disableUrlHandlerBrowser.setChecked(AppUtils.syncComponentState(getActivity().getApplicationContext(), "acr.browser.lightning.activity.BrowserLauncher", disableUrlHandlerBrowser.getCurrentValue()));
                final ComponentName finalComponentNameBrowser = componentNameBrowser;
                disableUrlHandlerBrowser.setOnPreferenceClickListener(pref -> onUrlHandlerBrowserToggle(disableUrlHandlerBrowser, packageManager, finalComponentNameBrowser, pref));
            } catch (Throwable ignore) { }

            final Preference selectTabsPref = (EPreference) findPreference("idm_pref_select_tabs");
            StringBuilder selectedTabs = new StringBuilder();
            final List<DownloadTab> aTabs = AppUtils.getDownloadTabs(getActivity());
            // Names of the selected tabs are joined with commas in list order and placed after the
            // description. Html.fromHtml turns the br tag into a line break. When no tab is
            // selected, the XML summary stays.
            for (final DownloadTab item : aTabs) {
                if (item.isSelected()) {
                    if (selectedTabs.length() > 0) {
                        selectedTabs.append(", ");
                    }
                    selectedTabs.append(item.getName(getActivity()));
                }
            }
            if (selectedTabs.length() > 0) {
                selectTabsPref.setSummary(Html.fromHtml(getString(R.string.select_tabs_desc) + "<br />" + selectedTabs.toString()));
            }
            selectTabsPref.setOnPreferenceClickListener(this::onSelectTabsClick);

            try {
                final Preference dmplusPref;
                dmplusPref = (ESwitchPreference) findPreference("pdit1dmplus");
                if (dmplusPref != null) {
                    dmplusPref.setTitle(DownloadUtils.getFormattedString(getActivity(), R.string.use_1dm_plus_to_download_links_sent_to_x_by_other_apps, getString(R.string.my_app_name)));
                }
            } catch (Throwable ignore) { }
        }

        /**
         * Opens the tab reorder dialog, and TabReorderCallback re-applies preferences when it is
         * saved. Returns true.
         */
        private boolean onSelectTabsClick(Preference pref)
        {
            DownloadDialogs.showHomeTabsReorder(getActivity(), new TabReorderCallback(this));
            return true;
        }

        /**
         * A checked switch means the component should be disabled. The matching state is applied
         * without killing the app, and the switch is then re-read from PackageManager so it shows
         * the state that was actually set. On failure the switch is re-synced where possible and
         * the error is shown.
         */
        private boolean onUrlHandlerBrowserToggle(ESwitchPreference disableUrlHandlerBrowser, PackageManager packageManager, ComponentName componentNameBrowser, Preference clicked)
        {
            try {
                if (disableUrlHandlerBrowser.getCurrentValue()) {
                    packageManager.setComponentEnabledSetting(componentNameBrowser, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                }
                else {
                    packageManager.setComponentEnabledSetting(componentNameBrowser, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                }
                disableUrlHandlerBrowser.setChecked(packageManager.getComponentEnabledSetting(componentNameBrowser) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
            }
            catch (Throwable error) {
                try {
                    disableUrlHandlerBrowser.setChecked(packageManager.getComponentEnabledSetting(componentNameBrowser) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
                } catch (Throwable ignore) { }
                DownloadUtils.showError(getActivity().getApplicationContext(), error.getMessage());
            }
            return true;
        }

        /**
         * Same flow as the browser toggle, applied to the UrlHandlerDownloader component.
         */
        private boolean onUrlHandlerDownloaderToggle(ESwitchPreference disableUrlHandlerDownloader, PackageManager packageManager, ComponentName componentName, Preference pref)
        {
            try {
                if (disableUrlHandlerDownloader.getCurrentValue()) {
                    packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                }
                else {
                    packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                }
                disableUrlHandlerDownloader.setChecked(packageManager.getComponentEnabledSetting(componentName) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
            }
            catch (Throwable error) {
                try {
                    disableUrlHandlerDownloader.setChecked(packageManager.getComponentEnabledSetting(componentName) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
                } catch (Throwable ignore) { }
                DownloadUtils.showError(getActivity().getApplicationContext(), error.getMessage());
            }
            return true;
        }

        /**
         * Opens the hosts source management screen and returns false.
         */
        private boolean onManageHostsClick(Preference pref)
        {
            startActivity(new Intent(getActivity(), AdblockerSourceManagementActivity.class));
            return false;
        }

        /**
         * Shows a non-cancelable single-choice list of default, desktop, mobile and custom,
         * preselected with the shared index. Picking an item goes through onUserAgentItemSelected.
         * The index and summary are saved by UserAgentDismissListener when the list closes.
         */
        private boolean onUserAgentClick(AtomicInteger anIndex, StringBuilder userAgentToShow, SettingsStore mySettings, Preference preference, Preference clicked)
        {
            new MaterialDialog.Builder(getActivity()).cancelable(false).title(getString(R.string.title_user_agent)).items(new String[]{getString(R.string.agent_default), getString(R.string.agent_desktop), getString(R.string.agent_mobile), getString(R.string.agent_custom)})
                    .itemsCallbackSingleChoice(anIndex.get(), (dialog, view, which, text) -> onUserAgentItemSelected(userAgentToShow, anIndex, mySettings, dialog, view, which, text))
                    .dismissListener(new UserAgentDismissListener(this, anIndex, preference, mySettings)).show();

            return false;
        }

        /**
         * Items 0 to 2 close the list at once, and the dismiss listener stores them. Item 3 opens
         * a nested input prefilled with the current custom text, and dismissing that input closes
         * the list through CustomUserAgentDismissListener. For example, with index 1, no saved
         * text and a blank entry, the list closes with 3 selected but the shared index still 1, so
         * nothing is saved. Returns true.
         */
        private boolean onUserAgentItemSelected(StringBuilder userAgentToShow, AtomicInteger anIndex, SettingsStore mySettings, MaterialDialog dialog, View view, int which, CharSequence text)
        {
            if (which == 3) {
                new MaterialDialog.Builder(getActivity()).title(getString(R.string.agent_custom)).input(getString(R.string.title_user_agent), userAgentToShow.toString(), true, (dialog1, input) -> {
                }).positiveText(getString(R.string.action_ok))
                        .onPositive((dialog1, which1) -> {
                            // A missing input field or blank text leaves the shared state as it
                            // was, and the dismiss listeners decide from that unchanged state.
                            if ((dialog1.getInputEditText() == null) || (DownloadUtils.isBlankText(dialog1.getInputEditText().getText(), true))) {
                                // do nothing
                            } else {
                                anIndex.set(3);
                                // The builder is emptied and refilled in place because the dismiss
                                // listeners hold this same object.
                                userAgentToShow.setLength(0);
                                userAgentToShow.append(dialog1.getInputEditText().getText().toString().trim());
                                String userAgentCode = userAgentToShow.toString();
                                mySettings.putString("idm_pref_user_agent", userAgentCode);
                            }
                        }).dismissListener(new CustomUserAgentDismissListener(this, userAgentToShow, anIndex, dialog)).show();
            }
            else {
                dialog.dismiss();
            }
            return true;
        }

        /**
         * Opens the default-app dialog with an empty completion callback and returns false.
         */
        private boolean onSelectDefaultAppClick(Preference pref)
        {
            DownloadDialogs.showDefaultAppDialog((IDMSettingsActivity) getActivity(), () -> {
            });

            return false;
        }
    }

    public static class OverlayPreferenceFragment extends BasePreferenceFragment
    {
        /**
         * Request code used when opening either overlay settings screen.
         */
        public final int OVERLAY_REQUEST_CODE = 1;

        private boolean onInfoShownClick(EPreference preference, String[] prefKeys, Preference clicked)
        {
            // The stored comma list defaults to 0,1,2,3, all four fields. The dialog stays open
            // until a button is pressed. Save is handled by OverlayItemsClickListener, which
            // stores and summarises the choice, and Cancel only closes the dialog.
            Integer[] indices = DownloadUtils.parseIntArray(preference.getPersistedString("0,1,2,3"));
            new MaterialDialog.Builder(getActivity()).title(getString(R.string.information_shown_window_overlay) + "!").autoDismiss(false).items((CharSequence[]) prefKeys).itemsCallbackMultiChoice(indices, (dialog, which, text) -> false).positiveText(getString(R.string.action_save)).negativeText(getString(R.string.action_cancel)).onPositive(new OverlayItemsClickListener(this, preference, prefKeys)).onNegative((dialog, which) -> dialog.dismiss()).show();
            return true;
        }

        /**
         * Closes the dialog, checks the switch, and opens the system overlay-permission screen. If
         * starting that screen throws, it falls back to the app details screen, and if that also
         * fails the error is shown.
         */
        private void onOverlayPermissionConfirmed(final ESwitchPreference overlayPref, MaterialDialog dialog, DialogAction which)
        {
            dialog.dismiss();
            overlayPref.setChecked(true);
            try {
                // create settings intent
                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityForResult(i, OVERLAY_REQUEST_CODE);
            }
            catch (Throwable e) {
                // fall back to the app details screen
                try {
                    openOverlaySettings(OVERLAY_REQUEST_CODE);
                }
                catch (Exception error) {
                    DownloadUtils.showError(getActivity().getApplicationContext(), error.getMessage());
                }
            }
        }

        /**
         * Same steps as onOverlayPermissionConfirmed. This one serves the dialog opened from a
         * switch click, the other the dialog shown when the screen is created.
         */
        private void onOverlayPermissionConfirmedFromClick(final ESwitchPreference overlayPref, MaterialDialog dialog, DialogAction which)
        {
            dialog.dismiss();
            overlayPref.setChecked(true);
            try {
                // create settings intent
                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityForResult(i, OVERLAY_REQUEST_CODE);
            }
            catch (Throwable e) {
                // fall back to the app details screen
                try {
                    openOverlaySettings(OVERLAY_REQUEST_CODE);
                }
                catch (Exception error) {
                    DownloadUtils.showError(getActivity().getApplicationContext(), error.getMessage());
                }
            }
        }

        /**
         * When the switch is on but drawing over other apps is not allowed, a dialog asks for the
         * permission. OK goes to the permission screen with the switch kept on, and Cancel turns
         * the switch off. Returns true only when the dialog is shown.
         */
        private boolean onShowWindowClick(final ESwitchPreference overlayPref, Preference clicked)
        {
            if (overlayPref.getCurrentValue() && !DownloadUtils.canDrawOverlays(getActivity().getApplicationContext())) {
                new MaterialDialog.Builder(getActivity()).title(getString(R.string.overlay_permission_required_title) + "!").autoDismiss(false).content(Html.fromHtml(getString(R.string.overlay_permission_required_desc, "<b>" + getString(R.string.my_app_name) + "</b>", "<b>" + getString(R.string.action_ok).toUpperCase() + "</b>"))).positiveText(getString(R.string.action_ok)).negativeText(getString(R.string.action_cancel)).onPositive((dialog, which) -> onOverlayPermissionConfirmedFromClick(overlayPref, dialog, which)).onNegative((dialog, which) -> {
                    overlayPref.setChecked(false);
                    dialog.dismiss();
                }).show();
                return true;
            }
            return false;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_overlay);

            final DisplayMetrics aDisplayMetrics = DownloadUtils.getDisplayMetrics(getActivity().getApplicationContext());
            final SeekPreference windowWidth = (SeekPreference) findPreference("idm_pref_window_width_overlay");
            final SeekPreference windowHeight = (SeekPreference) findPreference("idm_pref_window_height_overlay");
            final SeekPreference horizontalOffset = (SeekPreference) findPreference("idm_pref_horizontal_offset_overlay");
            final SeekPreference verticalOffset = (SeekPreference) findPreference("idm_pref_vertical_offset_overlay");
            // These take no effect once the rows are attached: each row shows its XML default, the
            // value the overlay reads while nothing is stored.
            windowWidth.setDefaultValue(aDisplayMetrics.widthPixels / 4);
            windowHeight.setDefaultValue(aDisplayMetrics.heightPixels / 4);
            horizontalOffset.setDefaultValue(aDisplayMetrics.widthPixels / 4);
            verticalOffset.setDefaultValue(aDisplayMetrics.heightPixels / 4);
            // Sliders are capped at the screen's pixel width or height. For example, a 1080 by
            // 2340 display caps width and horizontal offset at 1080, and height and vertical
            // offset at 2340.
            windowWidth.setMax(aDisplayMetrics.widthPixels);
            windowHeight.setMax(aDisplayMetrics.heightPixels);
            horizontalOffset.setMax(aDisplayMetrics.widthPixels);
            verticalOffset.setMax(aDisplayMetrics.heightPixels);

            final ESwitchPreference overlayPref = (ESwitchPreference) findPreference("idm_pref_show_window_overlay");
            final ESwitchPreference notificationPref = (ESwitchPreference) findPreference("idm_pref_combine_notifications_overlay");
            final EPreference infoShownPref = (EPreference) findPreference("idm_pref_information_shown_window_overlay");
            // The fields row is usable only while the overlay is on and notifications are not
            // combined. The initial state and both change listeners apply this rule, and the
            // listeners return false.
            infoShownPref.setEnabled(overlayPref.getCurrentValue() && !notificationPref.getCurrentValue());
            notificationPref.setOnPreferenceChangeListener((preference, newValue) -> {
                infoShownPref.setEnabled(overlayPref.getCurrentValue() && !notificationPref.getCurrentValue());
                return false;
            });
            overlayPref.setOnPreferenceChangeListener((preference, newValue) -> {
                infoShownPref.setEnabled(overlayPref.getCurrentValue() && !notificationPref.getCurrentValue());
                return false;
            });

            // On opening, an enabled overlay without permission immediately shows the same
            // permission dialog that a click would.
            if (overlayPref.getCurrentValue() && !DownloadUtils.canDrawOverlays(getActivity().getApplicationContext())) {
                new MaterialDialog.Builder(getActivity()).title(getString(R.string.overlay_permission_required_title) + "!").autoDismiss(false).content(Html.fromHtml(getString(R.string.overlay_permission_required_desc, "<b>" + getString(R.string.my_app_name) + "</b>", "<b>" + getString(R.string.action_ok).toUpperCase() + "</b>"))).positiveText(getString(R.string.action_ok)).negativeText(getString(R.string.action_cancel)).onPositive((dialog, which) -> onOverlayPermissionConfirmed(overlayPref, dialog, which)).onNegative((dialog, which) -> {
                    overlayPref.setChecked(false);
                    dialog.dismiss();
                }).show();
            }
            overlayPref.setOnPreferenceClickListener(preference -> onShowWindowClick(overlayPref, preference));

            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_horizontal_alignment_overlay"));
            IPreferenceBinder.bindPreferenceSummaryToValue(findPreference("idm_pref_vertical_alignment_overlay"));

            final String[] prefKeys = new String[] {
                    getString(R.string.file_name), getString(R.string.progress), getString(R.string.speed), getString(R.string.eta)
            };
            // The summary lists the stored field indices in sorted order. For example, a stored
            // "2,0" becomes [0, 2] and shows the file-name and speed labels. An empty or
            // unparsable list clears the summary. Each index is used directly as a position in
            // prefKeys, so stored indices must be 0 to 3.
            Integer[] indices = DownloadUtils.parseIntArray(infoShownPref.getPersistedString("0,1,2,3"));
            if ((indices == null) || indices.length == 0) {
                // no item selected
                infoShownPref.setSummary("");
            }
            else {
                // display selected only
                Arrays.sort(indices);
                StringBuilder selected = new StringBuilder();
                for (Integer idx : indices) {
                    if (selected.length() > 0) {
                        selected.append(", ");
                    }
                    selected.append(prefKeys[idx]);
                }
                infoShownPref.setSummary(selected.toString());
            }
            infoShownPref.setOnPreferenceClickListener(pref -> onInfoShownClick(infoShownPref, prefKeys, pref));

            final Preference applyChangesPref;
            applyChangesPref = findPreference("idm_pref_overlay_apply_changes");
            applyChangesPref.setOnPreferenceClickListener(this::onApplyChangesClick);
        }

        /**
         * Opens the app's own details page in system settings, addressed by a package URI built
         * from this app's package name, and starts it for a result with the given code.
         */
        public final void openOverlaySettings(int requestCode)
        {
            // create settings intent
            final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getActivity().getPackageName()));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityForResult(intent, requestCode);
        }

        /**
         * Runs OverlayRefreshTask only while the overlay is enabled, to push the stored overlay
         * values to it. The hosting activity is cast to TaskHost, so it must implement that type.
         * Returns false.
         */
        private boolean onApplyChangesClick(Preference pref)
        {
            if (AppUtils.isOverlayEnabled(getActivity())) {
                final OverlayRefreshTask task = new OverlayRefreshTask(this, (TaskHost) getActivity());
                task.execute();
            }
            return false;
        }
    }

    public static class BrowserPreferenceFragment extends BasePreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // Loads only the pref_empty resource; the class is one of the names isValidFragment
            // accepts.
            addPreferencesFromResource(R.xml.pref_empty);
        }
    }
}
