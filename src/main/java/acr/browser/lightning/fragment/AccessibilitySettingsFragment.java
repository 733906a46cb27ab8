/*
 * Builds the accessibility settings screen from preference_accessibility, wires its preferences to
 * click or change listeners, and writes each change into the settings object returned by
 * DownloadUtils.getSettings. initPrefs sets every summary from stored settings, and the listeners
 * rewrite them after a change, after the menu strip activity returns, or after the address-bar
 * shortcut dialog saves. The address-bar shortcut editor loads icons into iconCache in a
 * background task, merges the saved shortcuts into the choosable list through
 * getAddressBarShortcuts, and then saves the selection, order and edited icons in a second
 * background task. The launcher option switches two launcher activity components on or off through
 * a single-choice dialog.
 */
package acr.browser.lightning.fragment;

import acr.browser.lightning.activity.IncognitoActivityLauncher;
import acr.browser.lightning.activity.MainActivityLauncher;
import acr.browser.lightning.activity.ShortcutMenuStripSettingsActivity;
import acr.browser.lightning.database.BookmarkManager;
import acr.browser.lightning.dialog.ReorderableSelectableDialog;
import acr.browser.lightning.utils.ShortcutMenuStrip;
import acr.browser.lightning.utils.Utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.Preference;
import android.text.TextUtils;

import app.download.AppUtils;
import app.download.DialogTask;
import app.download.DownloadEntry;
import app.download.DownloadUtils;
import app.download.JsonHelper;
import app.download.LoadingTask;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.MenuStripItem;
import app.download.SnackbarUtils;
import app.download.StorageFile;
import app.download.SuccessCallback;
import app.download.TaskHost;

import idm.internet.download.manager.EEditTextPreference;
import idm.internet.download.manager.EListPreference;
import idm.internet.download.manager.adm.lite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

/**
 * Serves as its own click listener for the menu strip and address-bar shortcut entries, and as the
 * change listener for the value preferences registered in initPrefs.
 */
public class AccessibilitySettingsFragment extends LightningPreferenceFragment
        implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    /**
     * The same request code goes to startActivityForResult for the menu strip activity and to the
     * reorder dialog's show call; onActivityResult refreshes the menu strip summary when it sees
     * this code.
     */
    private static final int REQUEST_MENU_STRIP_SETTINGS = 1;

    /**
     * These keys must match the keys in preference_accessibility, because initPrefs looks the
     * preferences up by them and the listener switches dispatch on them; a key missing from the
     * XML leaves findPreference with nothing to return.
     */
    private static final String SETTINGS_BOTTOM_ADDRESS_BAR = "bottom_address_bar";
    private static final String SETTINGS_SHORTCUTS_ADDRESS_BAR = "shortcuts_address_bar";
    private static final String SETTINGS_SHORTCUT_MENU_STRIP = "shortcut_menu_strip";
    private static final String SETTINGS_EXTRA_SPACE_ADDRESS_BAR_ICONS = "esabi";
    private static final String SETTINGS_HAND_MODE_HEIGHT_PERCENTAGE = "hand_mode_height_percentage";
    private static final String SETTINGS_ENABLE_LEFT_RIGHT_GESTURE_ADDRESS_BAR_TO_SWITCH_TABS = "enable_lr_ges_ab_sw_tabs";
    private static final String BACK_BUTTON_PRESS = "back_button_press";
    private static final String BACK_BUTTON_LONG_PRESS = "back_button_long_press";



    /**
     * Kept as fields because the listeners rewrite their summaries later, not only initPrefs.
     */
    private Preference shortcutMenuStrip, shortcutsAddressBar;
    private EEditTextPreference extraSpaceAddressBarIcons, handModeHeightPreference, browserMenuHeightPreference;
    private EListPreference backButtonPress, backButtonLongPress;

    /**
     * Passed to ShortcutMenuStrip.getItemsForSelectionToolbar to build the list of choosable
     * shortcut items; initPrefs already uses it during onCreate.
     */
    @Inject public BookmarkManager mBookmarkManager;



    @Override
    public String getTAG(){
        return AccessibilitySettingsFragment.class.getName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preference_accessibility);
        // Must follow addPreferencesFromResource, since every lookup in initPrefs needs the
        // inflated preferences.
        initPrefs();
    }

    private void initPrefs() {




        // onPreferenceChange casts newValue to boolean for all four of these keys.
        findPreference(SETTINGS_BOTTOM_ADDRESS_BAR).setOnPreferenceChangeListener(this);
        findPreference("rtbldbab").setOnPreferenceChangeListener(this);
        findPreference(SETTINGS_ENABLE_LEFT_RIGHT_GESTURE_ADDRESS_BAR_TO_SWITCH_TABS).setOnPreferenceChangeListener(this);
        findPreference("uomlpab").setOnPreferenceChangeListener(this);


        shortcutMenuStrip = findPreference(SETTINGS_SHORTCUT_MENU_STRIP);
        shortcutsAddressBar = findPreference(SETTINGS_SHORTCUTS_ADDRESS_BAR);
        extraSpaceAddressBarIcons = (EEditTextPreference) findPreference(SETTINGS_EXTRA_SPACE_ADDRESS_BAR_ICONS);
        handModeHeightPreference = (EEditTextPreference) findPreference(SETTINGS_HAND_MODE_HEIGHT_PERCENTAGE);
        browserMenuHeightPreference = (EEditTextPreference) findPreference("bmhpct");
        backButtonPress = (EListPreference) findPreference(BACK_BUTTON_PRESS);
        backButtonLongPress = (EListPreference) findPreference(BACK_BUTTON_LONG_PRESS);

        Preference createBrowserShortcut = findPreference("create_browser_shortcut");
        // The description is formatted with the browser app name.
        createBrowserShortcut.setSummary(getString(R.string.create_browser_shortcut_desc, getString(R.string.app_name_browser)));

        // Shows the confirmation toast only when canAddShortcut is true and isShortcutAdded is
        // false, and turns any exception into an error toast; returning false leaves the click
        // unconsumed.
        createBrowserShortcut.setOnPreferenceClickListener(preference -> {
            try{
                if(AppUtils.canAddShortcut(getActivity()) && !AppUtils.isShortcutAdded(getActivity())){
                    DownloadUtils.showToast(getActivity(), getString(R.string.message_added_to_homescreen));
                }
            }
            catch (Throwable e){
                DownloadUtils.showErrorToast(getActivity(), e.getMessage());
            }
            return false;
        });

        final Preference addBrowserLaunchers = findPreference("add_browser_launcher");
        addBrowserLaunchers.setTitle(getString(R.string.add_browser_launcher_desc, getString(R.string.app_name_browser)));

        // The AtomicInteger acts as a mutable holder that the lambdas below can capture and
        // update; it holds the launcher mode, where 0 is none, 1 is normal and 2 is incognito,
        // matching the dialog item order and setLauncherSummary.
        final AtomicInteger memory = new AtomicInteger(DownloadUtils.getSettings(getActivity()).getLauncherMode());
        setLauncherSummary(addBrowserLaunchers, memory.get());

        addBrowserLaunchers.setOnPreferenceClickListener(preference -> {
            try {
                // The dialog is not cancelable, so it closes only through Cancel or through Save
                // with a choice made; the single-choice callback returns true so a tap keeps the
                // selection, which Save reads back through getSelectedIndex.
                new MaterialDialog.Builder(getActivity())
                        .cancelable(false)
                        .title(addBrowserLaunchers.getTitle())
                        .items(getString(R.string.no), getString(R.string.normal_browser), getString(R.string.incognito_browser))
                        .itemsCallbackSingleChoice(memory.get(), (dialog, itemView, which, text) -> true)
                        .positiveText(R.string.action_save)
                        .negativeText(R.string.action_cancel)
                        .onNegative((dialog, which) -> dialog.dismiss())
                        .onPositive((dialog, which) -> {
                            // With nothing selected, a snackbar asks for a choice and the dialog
                            // stays open, because dismiss is only reached in the else branch.
                            if(dialog.getSelectedIndex() < 0){
                                SnackbarUtils.make(dialog.getView(), getString(R.string.select_an_option), -1).show();
                            }
                            else {
                                try {
                                    // needRestart ends up true when either setComponentEnabled
                                    // call returns true; each call sits to the left of the ||, so
                                    // both calls always run, whereas swapping the operands would
                                    // skip the second call whenever the first returned true.
                                    boolean needRestart = true;
                                    if(dialog.getSelectedIndex() == 2){ // incognito browser
                                        needRestart = AppUtils.setComponentEnabled(getActivity(), IncognitoActivityLauncher.class, true);
                                        needRestart = AppUtils.setComponentEnabled(getActivity(), MainActivityLauncher.class, false) || needRestart;
                                    }
                                    else if(dialog.getSelectedIndex() == 1){ // normal browser
                                        needRestart = AppUtils.setComponentEnabled(getActivity(), IncognitoActivityLauncher.class, false);
                                        needRestart = AppUtils.setComponentEnabled(getActivity(), MainActivityLauncher.class, true) || needRestart;
                                    }
                                    else{ // none
                                        needRestart = AppUtils.setComponentEnabled(getActivity(), IncognitoActivityLauncher.class, false);
                                        needRestart = AppUtils.setComponentEnabled(getActivity(), MainActivityLauncher.class, false) || needRestart;
                                    }
                                    // The mode is stored only after both components have been
                                    // switched; an exception before this point leaves memory, the
                                    // saved setting and the summary at the old mode, though the
                                    // dialog is still dismissed.
                                    memory.set(dialog.getSelectedIndex());
                                    DownloadUtils.getSettings(getActivity()).setLauncherMode(memory.get(), true);
                                    setLauncherSummary(addBrowserLaunchers, memory.get());

                                    if(needRestart){
                                        DownloadUtils.showToast(getActivity(), getString(R.string.request_app_restart));
                                    }
                                } catch (Throwable e) {
                                    DownloadUtils.showErrorToast(getActivity(), e.getMessage());
                                }

                                dialog.dismiss();
                            }
                        })
                        .show();
            }
            catch (Throwable e){
                DownloadUtils.showErrorToast(getActivity(), e.getMessage());
            }
            return false;
        });

        // The title is the shortcut label followed by the note in parentheses.
        shortcutsAddressBar.setTitle(TextUtils.concat(getString(R.string.shortcuts_address_bar), " (", getString(R.string.note_shortcuts_address_bar), ")"));


        // The address-bar summary names only the items that getAddressBarShortcuts marked
        // selected, joined by ", ", and passes the disabled label as the fallback for
        // getSummaryOrDefault.
        setMenuStripSummary();
        StringBuilder summary = new StringBuilder();
        List<DownloadEntry> shortcuts = getAddressBarShortcuts(ShortcutMenuStrip.getItemsForSelectionToolbar(getActivity(), mBookmarkManager));
        for(MenuStripItem shortcut: shortcuts){
            if(!shortcut.isSelected()){
                continue;
            }

            if(summary.length() > 0){
                summary.append(", ");
            }
            summary.append(shortcut.getName(getActivity()));
        }
        shortcutsAddressBar.setSummary(DownloadUtils.getSummaryOrDefault(summary, getString(R.string.state_disabled)));


        // Shows the stored spacing with a dp suffix, for example 8 becomes "8 dp".
        extraSpaceAddressBarIcons.setSummary(DownloadUtils.getSettings(getActivity()).getExtraSpaceIcons()+" dp");
        // The hint advertises the 40% minimum for the hand mode height.
        handModeHeightPreference.setHint(getString(R.string.minimum_x, 40)+"%");
        // A stored value of 0 or less is shown as the default with 60% in the label;
        // onPreferenceChange repeats this rule, so both places must change together.
        if(DownloadUtils.getSettings(getActivity()).getHandModeHeightPercentage() > 0)
            handModeHeightPreference.setSummary(DownloadUtils.getSettings(getActivity()).getHandModeHeightPercentage()+"%");
        else
            handModeHeightPreference.setSummary(TextUtils.concat(getString(R.string.agent_default), " (60%)"));

        // Same rule for the browser menu height, with 100% shown as the default.
        if(DownloadUtils.getSettings(getActivity()).getBrowserMenuHeightPercentage() > 0)
            browserMenuHeightPreference.setSummary(DownloadUtils.getSettings(getActivity()).getBrowserMenuHeightPercentage()+"%");
        else
            browserMenuHeightPreference.setSummary(TextUtils.concat(getString(R.string.agent_default), " (100%)"));


        shortcutMenuStrip.setOnPreferenceClickListener(this);
        shortcutsAddressBar.setOnPreferenceClickListener(this);
        extraSpaceAddressBarIcons.setOnPreferenceChangeListener(this);
        handModeHeightPreference.setOnPreferenceChangeListener(this);
        browserMenuHeightPreference.setOnPreferenceChangeListener(this);

        backButtonPress.setOnPreferenceChangeListener(this);
        backButtonLongPress.setOnPreferenceChangeListener(this);
        // The back button summaries start from the stored integer modes and use the same mapping
        // that onPreferenceChange applies after a change.
        setBackButtonPressSummary(DownloadUtils.getSettings(getActivity()).getBackButtonPress());
        setBackButtonLongPressSummary(DownloadUtils.getSettings(getActivity()).getBackButtonLongPress());
    }

    /**
     * Reorders the given list in place and returns it. Each saved shortcut marks the first item
     * with the same action whose UUIDs are both empty or pass DownloadUtils.isSameUrl; that item
     * is selected, takes the saved order id and moves to the front sorted by that id, while the
     * unmatched items keep their relative order after it.
     */
    private List<DownloadEntry> getAddressBarShortcuts(List<DownloadEntry> shortcuts){
        List<DownloadEntry> savedShortcuts = AppUtils.getAllShortcuts();
        List<Integer> indexes = new ArrayList<>(savedShortcuts.size());
        for(MenuStripItem savedShortcut: savedShortcuts){
            for(int i=0; i<shortcuts.size(); i++){
                MenuStripItem shortcut = shortcuts.get(i);
                if(savedShortcut.getAction() == shortcut.getAction()){
                    // The both-empty check lets two items without a UUID match on action alone.
                    if((TextUtils.isEmpty(savedShortcut.getUuid()) && TextUtils.isEmpty(shortcut.getUuid())) || DownloadUtils.isSameUrl(savedShortcut.getUuid(), shortcut.getUuid())) {
                        indexes.add(i);
                        shortcut.setOrderId(savedShortcut.getOrderId());
                        shortcut.setSelected(true);
                        break;
                    }
                }
            }
        }
        // The indexes are sorted from high to low so that each removal never shifts a position
        // still waiting to be removed; with indexes 2 and 5, removing 5 first leaves 2 in place,
        // whereas removing 2 first would move the item at 5 to position 4.
        Collections.sort(indexes, (o1, o2) -> Integer.compare(o2, o1));

        List<DownloadEntry> temp = new ArrayList<>(indexes.size());
        for(int index: indexes){
            temp.add(shortcuts.get(index));
            // index is an int, so this calls remove(int) and removes by position, not by object.
            shortcuts.remove(index);
        }
        if(temp.size() > 0){
            // Collections.sort is stable, so equal order ids keep temp's fill order, which is
            // descending original index; for example, items at 5 with id 3 and at 2 with id 1 go
            // in as [5, 2] and come out as [2, 5].
            Collections.sort(temp, (left, right) -> {
                long l_o = left.getOrderId();
                long r_o = right.getOrderId();
                if(l_o < r_o)
                    return -1;
                if(l_o == r_o)
                    return 0;
                return 1;
            });
            // Prepending puts the selected shortcuts before the unselected ones, which keep their
            // original order.
            shortcuts.addAll(0, temp);
        }
        return shortcuts;
    }

    /**
     * Icon bitmaps keyed by icon key, read from files under icons the first time the shortcut
     * dialog opens; they are cleared after a save and in onDestroy, so the next open reads the
     * disk again.
     */
    private final Map<String, Bitmap> iconCache = new HashMap<>();
    /**
     * If iconCache is empty, loads the icons in a task first and opens the dialog when that
     * finishes; otherwise opens the dialog at once.
     */
    private void openAddressBarShortcutSetup() {
        // folder holds the saved icons and tempFolder is where edited icons are expected, the same
        // relative path as the "icons/.tmp" passed to the dialog below.
        final String folder = new File(((Context)DownloadUtils.getDependency(getActivity(), DownloadUtils.getContextKey())).getFilesDir(), "icons").getAbsolutePath();
        final String tempFolder = new File(((Context)DownloadUtils.getDependency(getActivity(), DownloadUtils.getContextKey())).getFilesDir(), "icons/.tmp").getAbsolutePath();
        // The download counter entry is always placed first in the dialog list but is left out of
        // the saved shortcuts.
        final DownloadEntry counterInfo = ShortcutMenuStrip.getDownloadCounterInfo();
        final List<DownloadEntry> shortcuts = ShortcutMenuStrip.getItemsForSelectionToolbar(getActivity(), mBookmarkManager);

        // getAddressBarShortcuts mutates shortcuts; that list is fetched fresh on each call of
        // this method.
        final Runnable runnable = () -> {
            List<DownloadEntry> addressBar = new ArrayList<>();
            addressBar.add(counterInfo);
            addressBar.addAll(getAddressBarShortcuts(shortcuts));

            for(DownloadEntry shortcut: addressBar){
                // An item with no cache entry gets a null bitmap, which on save deletes its stored
                // icon file unless the dialog sets a bitmap first.
                shortcut.setIconBitmap(iconCache.get(shortcut.getIconKey()));
            }

            // "icons/.tmp" must match tempFolder, or onSave will not find the edited icons to
            // copy.
            new ReorderableSelectableDialog<>(
                    getActivity(),
                    addressBar, DownloadUtils.getDialogTheme(getActivity()),
                    true, true, true,
                    ReorderableSelectableDialog.IconType.EDITABLE,
                    "icons/.tmp",
                    getString(R.string.select_reorder_shortcut_items),
                    new ReorderableSelectableDialog.Callback<DownloadEntry>(){

                        // Does the saving work in a background task and sets the summary only when
                        // that task completes, because summary is filled during that work.
                        @Override
                        public void onSave(List<DownloadEntry> itemsArrayList) {
                            final StringBuilder summary = new StringBuilder();
                            final SuccessCallback callback = () -> {
                                List<DownloadEntry> selected = new ArrayList<>(itemsArrayList.size());
                                // Every item, selected or not and including the counter, has its
                                // icon file synced; only selected items other than the counter are
                                // saved and named in the summary.
                                for(DownloadEntry shortcut: itemsArrayList){
                                    if(shortcut.isSelected() && shortcut.getAction() != ShortcutMenuStrip.Action.DOWNLOAD_COUNTER){
                                        selected.add(shortcut);

                                        if(summary.length() > 0){
                                            summary.append(", ");
                                        }
                                        summary.append(shortcut.getName(getActivity()));
                                    }

                                    try{
                                        // A null bitmap removes the saved icon file; otherwise, if
                                        // a temp file exists, it replaces the saved file and is
                                        // then deleted; a failure on one item is ignored so the
                                        // remaining items are still processed.
                                        if(shortcut.getIconBitmap() == null){
                                            DownloadUtils.deleteFile(folder, shortcut.getIconKey()+".png");
                                        }
                                        else{
                                            File src = new File(tempFolder, shortcut.getIconKey()+".png");
                                            if(src.exists()){
                                                DownloadUtils.copyFile(src, new File(folder, shortcut.getIconKey()+".png"));
                                                DownloadUtils.deleteFile(tempFolder, shortcut.getIconKey()+".png");
                                            }
                                        }
                                    } catch (Throwable ignored) {}
                                }

                                // The saved list keeps the order the dialog returned, since
                                // selected items are collected in that order.
                                Utils.setRefreshToolbarShortcuts(null, true);
                                AppUtils.saveShortcuts(selected);
                                // Cleared so the next open reloads the icons just written.
                                iconCache.clear();
                            };

                            // Hosts that implement TaskHost get a LoadingTask and all others a
                            // DialogTask; both run the same callback and then set the summary.
                            if(getActivity() instanceof TaskHost) {
                                new LoadingTask<Void>((TaskHost) getActivity()) {
                                    @Override
                                    public Void doInBackground() throws Throwable {
                                        callback.run();
                                        return null;
                                    }

                                    @Override
                                    public void onSuccess2(Void aVoid) throws Exception {
                                        // Runs after doInBackground, so summary already holds the
                                        // final names.
                                        shortcutsAddressBar.setSummary(DownloadUtils.getSummaryOrDefault(summary, getString(R.string.state_disabled)));
                                    }
                                }.execute();
                            }
                            else {
                                new DialogTask(getActivity()){
                                    @Override
                                    public Void doInBackground() throws Throwable {
                                        callback.run();
                                        return null;
                                    }

                                    @Override
                                    public void onPostExecute(Void file) {
                                        super.onPostExecute(file);
                                        shortcutsAddressBar.setSummary(DownloadUtils.getSummaryOrDefault(summary, getString(R.string.state_disabled)));
                                    }
                                }.execute();
                            }
                        }

                        @Override
                        public void onCancel() {
                        }
                    }
            )
                    .show(REQUEST_MENU_STRIP_SETTINGS);
        };

        // The loading runs in the task's doInBackground, and the dialog is opened from the
        // completion callback.
        if(iconCache.size() == 0) {
            final SuccessCallback callback = () -> {
                File directory = new File(((Context)DownloadUtils.getDependency(getActivity(), DownloadUtils.getContextKey())).getFilesDir(), "icons");

                try {
                    String key = counterInfo.getIconKey();
                    // Each icon is loaded in its own try, so one unreadable file does not stop the
                    // rest; a failed key is simply left out of the cache.
                    iconCache.put(key, ShortcutMenuStrip.tryGetBitmap(new File(directory, key + ".png").getAbsolutePath()));
                } catch (Throwable ignored){}

                for(DownloadEntry shortcut: shortcuts){
                    try {
                        String key = shortcut.getIconKey();
                        iconCache.put(key, ShortcutMenuStrip.tryGetBitmap(new File(directory, key+".png").getAbsolutePath()));
                    } catch (Throwable ignored) {}
                }
            };

            // Same choice of task type as in onSave.
            if(getActivity() instanceof TaskHost) {
                new LoadingTask<Void>((TaskHost) getActivity()) {
                    @Override
                    public Void doInBackground() throws Throwable {
                        callback.run();
                        return null;
                    }

                    @Override
                    public void onSuccess2(Void aVoid) throws Exception {
                        runnable.run();
                    }
                }.execute();
            }
            else {
                new DialogTask(getActivity()){
                    @Override
                    public Void doInBackground() throws Throwable {
                        callback.run();
                        return null;
                    }

                    @Override
                    public void onPostExecute(Void file) {
                        super.onPostExecute(file);
                        runnable.run();
                    }
                }.execute();
            }
        }
        else{
            // The cache was filled by an earlier open, so no loading is needed.
            runnable.run();
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Both handled keys fall through to return false.
        switch (preference.getKey()) {
            case SETTINGS_SHORTCUT_MENU_STRIP:
                startActivityForResult(new Intent(getActivity(), ShortcutMenuStripSettingsActivity.class), REQUEST_MENU_STRIP_SETTINGS);
                break;

            case SETTINGS_SHORTCUTS_ADDRESS_BAR: {
                openAddressBarShortcutSetup();
            }
            break;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The menu strip summary is refreshed whatever the result code, because the activity may
        // have changed the strip.
        switch (requestCode) {
            case REQUEST_MENU_STRIP_SETTINGS:
                setMenuStripSummary();

                break;

            default:
                break;
        }
    }

    private void setMenuStripSummary() {
        // Enabled is shown only when the strip has a menu and is enabled; without a menu it reads
        // disabled whatever the enabled flag says.
        if(Utils.getShortcutMenuStrip().hasMenu())
            shortcutMenuStrip.setSummary(getString(
                    Utils.getShortcutMenuStrip().isEnabled() ? R.string.state_enabled : R.string.state_disabled));
        else
            shortcutMenuStrip.setSummary(getString(R.string.state_disabled));
    }

    @Override
    public void onDestroy() {

        try{
            iconCache.clear();
        }
        catch (Throwable ignored){

        }

        // Hands the deletion of icons/.tmp to JsonHelper's execute, which discards icon edits left
        // there by a cancelled dialog; any failure is only printed.
        JsonHelper.getInstance().execute(()-> {
            try {
                DownloadUtils.deleteFolder(new StorageFile(((Context)DownloadUtils.getDependency(getActivity(), DownloadUtils.getContextKey())).getFilesDir(), "icons/.tmp"));
            } catch (Throwable e) {
                e.printStackTrace();
            }

        });
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, Object newValue) {
        // A null value is accepted without anything being saved.
        if (newValue == null) {
            return true;
        }
        switch (preference.getKey()) {
            case SETTINGS_ENABLE_LEFT_RIGHT_GESTURE_ADDRESS_BAR_TO_SWITCH_TABS: {
                DownloadUtils.getSettings(getActivity()).setLeftRightGestureSwitchTabs((boolean)newValue, false);
            }
            return true;

            case "rtbldbab":
                DownloadUtils.getSettings(getActivity()).setRtbldbabEnabled((boolean)newValue,false);
                return true;

            case "uomlpab":
                DownloadUtils.getSettings(getActivity()).setUomlpabEnabled((boolean)newValue, false);
                return true;

            case SETTINGS_EXTRA_SPACE_ADDRESS_BAR_ICONS:
                // parseIntValue turns the entered text into the spacing; when it equals the stored
                // value nothing happens, so the toolbar refresh is flagged only on a real change.
                int newPadding = DownloadUtils.parseIntValue(newValue.toString());
                if(newPadding != DownloadUtils.getSettings(getActivity()).getExtraSpaceIcons()){
                    Utils.setRefreshToolbarShortcuts(null, true);
                    DownloadUtils.getSettings(getActivity()).setExtraSpaceIcons(newPadding, false);
                    extraSpaceAddressBarIcons.setSummary(DownloadUtils.getSettings(getActivity()).getExtraSpaceIcons()+" dp");
                }
                return true;

            case BACK_BUTTON_PRESS:
                // mode is declared in this case and reused by the next one, since all cases of a
                // switch share one scope.
                int mode = Integer.parseInt(newValue.toString());
                DownloadUtils.getSettings(getActivity()).setBackButtonPress(mode);
                setBackButtonPressSummary(mode);
                return true;

            case BACK_BUTTON_LONG_PRESS:
                mode = Integer.parseInt(newValue.toString());
                DownloadUtils.getSettings(getActivity()).setBackButtonLongPress(mode);
                setBackButtonLongPressSummary(mode);
                return true;

            case SETTINGS_HAND_MODE_HEIGHT_PERCENTAGE: {
                // The summary reads the value back from settings after saving, so it shows what
                // settings hold: 75 shows "75%", while 0 or less shows the default with 60%.
                final int percentage = DownloadUtils.parseIntValue(newValue.toString());
                DownloadUtils.getSettings(getActivity()).setHandModeHeightPercentage(percentage, false);
                if(DownloadUtils.getSettings(getActivity()).getHandModeHeightPercentage() > 0)
                    handModeHeightPreference.setSummary(DownloadUtils.getSettings(getActivity()).getHandModeHeightPercentage()+"%");
                else
                    handModeHeightPreference.setSummary(TextUtils.concat(getString(R.string.agent_default), " (60%)"));
            }
            return true;

            case "bmhpct": {
                // Same pattern as the hand mode height, with 100% as the shown default.
                final int percentage = DownloadUtils.parseIntValue(newValue.toString());
                DownloadUtils.getSettings(getActivity()).setBrowserMenuHeightPercentage(percentage, false);
                if(DownloadUtils.getSettings(getActivity()).getBrowserMenuHeightPercentage() > 0)
                    browserMenuHeightPreference.setSummary(DownloadUtils.getSettings(getActivity()).getBrowserMenuHeightPercentage()+"%");
                else
                    browserMenuHeightPreference.setSummary(TextUtils.concat(getString(R.string.agent_default), " (100%)"));
            }
            return true;

            case SETTINGS_BOTTOM_ADDRESS_BAR: {
                final boolean isBottom = (boolean) newValue;
                DownloadUtils.getSettings(getActivity()).setBottomAddressBar(isBottom, false);

            }
            return true;
        }
        // Keys not handled above return false, which rejects the change.
        return false;
    }

    /**
     * Maps the back press mode to its label: 1 the default behaviour description, 2 close all tabs
     * and exit, 3 remember tabs and exit, 4 the return_to_idm label; 0 or any other value shows do
     * nothing.
     */
    private void setBackButtonPressSummary(int mode) {
        switch (mode) {
            case 1:
                backButtonPress.setSummary(getString(R.string.back_button_behaviour_desc));
                break;

            case 2:
                backButtonPress.setSummary(getString(R.string.close_all_tabs_exit));
                break;

            case 3:
                backButtonPress.setSummary(getString(R.string.remember_tabs_exit_browser));
                break;

            case 4:
                backButtonPress.setSummary(getString(R.string.return_to_idm));
                break;



            default:
                backButtonPress.setSummary(getString(R.string.do_nothing));
                break;
        }
    }

    /**
     * Modes 1 to 9 map to tab actions, from closing the tab up to loading all lazy tabs; 0 or any
     * other value shows the default label.
     */
    private void setBackButtonLongPressSummary(int mode) {
        switch (mode) {
            case 1:
                backButtonLongPress.setSummary(getString(R.string.close_tab));
                break;


            case 2:
                backButtonLongPress.setSummary(getString(R.string.close_other_tabs));
                break;

            case 3:
                backButtonLongPress.setSummary(getString(R.string.close_all_tabs));
                break;


            case 4:
                backButtonLongPress.setSummary(getString(R.string.close_all_tabs_exit));
                break;

            case 5:
                backButtonLongPress.setSummary(getString(R.string.remember_tabs_exit_browser));
                break;

            case 6:
                backButtonLongPress.setSummary(getString(R.string.show_url_stack));
                break;

            case 7:
                backButtonLongPress.setSummary(getString(R.string.return_to_idm));
                break;

            case 8:
                backButtonLongPress.setSummary(getString(R.string.reload_all_tabs));
                break;

            case 9:
                backButtonLongPress.setSummary(getString(R.string.load_all_lazy_tabs));
                break;

            default:
                backButtonLongPress.setSummary(getString(R.string.agent_default));
                break;
        }
    }

    /**
     * Uses the same indexes as the launcher dialog: 1 normal, 2 incognito, and any other value,
     * including 0, shows "no".
     */
    private void setLauncherSummary(Preference launcher_area, int mode) {
        switch (mode) {
            case 1:
                launcher_area.setSummary(getString(R.string.normal_browser));
                break;

            case 2:
                launcher_area.setSummary(getString(R.string.incognito_browser));
                break;

            default:
                launcher_area.setSummary(getString(R.string.no));
                break;
        }
    }
}
