/*
 * Preference screen for website permission policies: camera, microphone and location for normal
 * and incognito browsing, plus new-window, external-app and in-app video options. onCreate
 * inflates the XML screen, and initPrefs registers this fragment as the change listener on the
 * lists and switches and as the click listener on the external-app entry. Changes are written
 * straight into AppSettings. The external-app entry instead opens a single-choice dialog, stores
 * the chosen policy and mirrors it into the entry's summary.
 */
package acr.browser.lightning.fragment;

import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.utils.IPreferenceBinder;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.TextUtils;

import app.download.AppSettings;
import app.download.DownloadUtils;

import com.afollestad.materialdialogs.MaterialDialog;

import idm.internet.download.manager.EListPreference;
import idm.internet.download.manager.ESwitchPreference;
import idm.internet.download.manager.adm.lite.R;

@SuppressWarnings("deprecation")
public class WebsitePermissionsFragment extends LightningPreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    public static final int CAMERA_NORMAL_PREFERENCE_INDEX = 0;
    public static final int MICROPHONE_NORMAL_PREFERENCE_INDEX = 1;
    public static final int LOCATION_NORMAL_PREFERENCE_INDEX = 2;
    public static final int CAMERA_INCOGNITO_PREFERENCE_INDEX = 3;
    public static final int MICROPHONE_INCOGNITO_PREFERENCE_INDEX = 4;
    public static final int LOCATION_INCOGNITO_PREFERENCE_INDEX = 5;

    /**
     * Kept as a field because the dialog callback and setOpenExternalAppSummary update its summary
     * after initPrefs has returned.
     */
    private Preference openExternalApp;

    @Override
    public String getTAG() {
        return WebsitePermissionsFragment.class.getName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        BrowserApp.getAppComponent().inject(this);
        // Must run before initPrefs, which looks up keys in this inflated hierarchy;
        // findPreference returns null for a key it cannot find.
        addPreferencesFromResource(R.xml.preference_website_permissions);

        initPrefs();
    }

    private void initPrefs() {

        // These keys must match the XML resource, because a missing key yields null and the
        // listener calls below would throw.
        EListPreference camera = (EListPreference) findPreference("wbcmara");
        EListPreference microphone = (EListPreference) findPreference("wbmpara");
        EListPreference location = (EListPreference) findPreference("wbloara");

        EListPreference cameraIncognito = (EListPreference) findPreference("wbcmaraig");
        EListPreference microphoneIncognito = (EListPreference) findPreference("wbmparaig");
        EListPreference locationIncognito = (EListPreference) findPreference("wbloaraig");

        ESwitchPreference allowNewWindow = (ESwitchPreference) findPreference("allow_new_window");
        // A plain Preference with only a click listener, since its value is kept in AppSettings
        // rather than in a preference value.
        openExternalApp=findPreference("a_o_e_app");
        ESwitchPreference pv_o_a = (ESwitchPreference) findPreference("pv_o_a");

        camera.setOnPreferenceChangeListener(this);
        microphone.setOnPreferenceChangeListener(this);
        location.setOnPreferenceChangeListener(this);
        cameraIncognito.setOnPreferenceChangeListener(this);
        microphoneIncognito.setOnPreferenceChangeListener(this);
        locationIncognito.setOnPreferenceChangeListener(this);
        allowNewWindow.setOnPreferenceChangeListener(this);
        openExternalApp.setOnPreferenceClickListener(this);
        pv_o_a.setOnPreferenceChangeListener(this);

        // Each title is built at runtime from one template filled with the permission name,
        // followed by a normal or incognito suffix in parentheses, so all six entries share one
        // format string.
        camera.setTitle(TextUtils.concat(getString(R.string.allow_websites_request_x_permission,
                getString(R.string.permission_camera)), " (",
                getString(R.string.normal_browser), ")"));
        microphone.setTitle(TextUtils.concat(getString(R.string.allow_websites_request_x_permission,
                getString(R.string.permission_microphone)), " (",
                getString(R.string.normal_browser), ")"));
        location.setTitle(TextUtils.concat(getString(R.string.allow_websites_request_x_permission,
                getString(R.string.permission_location)), " (",
                getString(R.string.normal_browser), ")"));
        cameraIncognito.setTitle(TextUtils.concat(getString(R.string.allow_websites_request_x_permission,
                getString(R.string.permission_camera)), " (",
                getString(R.string.incognito_browser), ")"));
        microphoneIncognito.setTitle(TextUtils.concat(getString(R.string.allow_websites_request_x_permission,
                getString(R.string.permission_microphone)), " (",
                getString(R.string.incognito_browser), ")"));
        locationIncognito.setTitle(TextUtils.concat(getString(R.string.allow_websites_request_x_permission,
                getString(R.string.permission_location)), " (",
                getString(R.string.incognito_browser), ")"));

        IPreferenceBinder.bindPreferenceSummaryToValue(camera);
        IPreferenceBinder.bindPreferenceSummaryToValue(microphone);
        IPreferenceBinder.bindPreferenceSummaryToValue(location);
        IPreferenceBinder.bindPreferenceSummaryToValue(cameraIncognito);
        IPreferenceBinder.bindPreferenceSummaryToValue(microphoneIncognito);
        IPreferenceBinder.bindPreferenceSummaryToValue(locationIncognito);

        AppSettings settings = DownloadUtils.getAppSettings(getActivity());

        // The summary is seeded from the stored policy using the same call that the dialog uses to
        // choose its preselected row.
        setOpenExternalAppSummary(settings.getExternalAppPolicy(null,false,null));
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // A null value is accepted without updating AppSettings.
        if(newValue==null) return true;
        String key = preference.getKey();
        // Each key maps to one AppSettings setter, and the first argument of each permission
        // setter is true for the incognito key and false for the normal one. Returning true lets
        // the preference keep the new value, while an unrecognised key returns false and rejects
        // the change.
        switch (key) {
            case "allow_new_window":
                DownloadUtils.getAppSettings(getActivity()).setAllowNewWindow((Boolean) newValue);
                return true;
            case "wbcmara":
                DownloadUtils.getAppSettings(getActivity()).setCameraPermission(false, DownloadUtils.toInt(newValue,0), false);
                return true;
            case "wbcmaraig":
                DownloadUtils.getAppSettings(getActivity()).setCameraPermission(true, DownloadUtils.toInt(newValue,0), false);
                return true;
            case "wbloara":
                DownloadUtils.getAppSettings(getActivity()).setLocationPermission(false, DownloadUtils.toInt(newValue,0), false);
                return true;
            case "wbloaraig":
                DownloadUtils.getAppSettings(getActivity()).setLocationPermission(true, DownloadUtils.toInt(newValue,0), false);
                return true;
            case "wbmpara":
                DownloadUtils.getAppSettings(getActivity()).setMicrophonePermission(false, DownloadUtils.toInt(newValue,0), false);
                return true;
            case "wbmparaig":
                DownloadUtils.getAppSettings(getActivity()).setMicrophonePermission(true, DownloadUtils.toInt(newValue,0), false);
                return true;
            case "pv_o_a":
                DownloadUtils.getAppSettings(getActivity()).setOpenVideoInApp((Boolean) newValue, false);
                return true;
        }
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        // Only the external-app entry has this listener registered, so any other key falls through
        // to false.
        switch (key) {
            case "a_o_e_app":
                openExternalAppPicker();
                return true;
        }
        return false;
    }

    private void openExternalAppPicker(){
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.title(getString(R.string.allow_website_open_external_app));
        int value;
        AppSettings settings=DownloadUtils.getAppSettings(getActivity());
        // Maps the stored policy to a dialog row: policy 1 gives row 1, policy 0 gives row 2, and
        // anything else (for example -1) gives row 0. The callback applies the inverse mapping, so
        // reopening the dialog preselects the saved choice.
        final int oldValue=settings.getExternalAppPolicy(null,false,null);
        switch (oldValue){
            case 1:
                value=1;
                break;
            case 0:
                value=2;
                break;
            default:
                value=0;
                break;
        }
        builder.items(R.array.open_external_app_array).itemsCallbackSingleChoice(value, (dialog, view1, which, text) -> {
            int newValue;
            // Maps the row back to a policy: row 1 gives 1, row 2 gives 0, and row 0 or any other
            // row gives -1. For example, choosing row 2 stores 0, and the summary then shows the
            // block text.
            switch (which){
                case 1:
                    newValue=1;
                    break;
                case 2:
                    newValue=0;
                    break;
                default:
                    newValue=-1;
                    break;
            }
            DownloadUtils.getAppSettings(getActivity()).setExternalAppPolicy(newValue, true);
            setOpenExternalAppSummary(newValue);
            return false;
        });
        builder.positiveText(getString(R.string.action_ok));
        builder.show();
    }

    /**
     * Uses the same policy values as the dialog: 1 shows the allow text, 0 shows the block text,
     * and -1 or any other value shows the always-ask text.
     */
    private void setOpenExternalAppSummary(int value){
        switch (value){
            case 1:
                openExternalApp.setSummary(getString(R.string.action_allow));
                break;
            case 0:
                openExternalApp.setSummary(getString(R.string.action_block));
                break;
            default:
                openExternalApp.setSummary(getString(R.string.always_ask));
                break;
        }
    }

}
