package acr.browser.lightning.fragment;

import android.os.Build;
import android.os.Bundle;

import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.utils.SafeBrowsingChangeEvent;

import idm.internet.download.manager.adm.lite.R;

/**
 * The browser's advanced settings page of SettingsActivity; its rows are stored through the app
 * settings by the E* preference rows themselves.
 */
public class AdvancedSettingsFragment extends LightningPreferenceFragment {

    @Override
    public String getTAG() {
        // The page's tag is its class name.
        return AdvancedSettingsFragment.class.getName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android 10 and later get the page without the options the system no longer allows.
        addPreferencesFromResource(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? R.xml.preference_advanced_q : R.xml.preference_advanced);
        // The open browsers' tabs take the new safe-browsing choice at once.
        findPreference("idm_pref_safe_browsing").setOnPreferenceChangeListener((preference, newValue) -> {
            // The new value is a Boolean, since the row is either on or off; returning true lets
            // the row keep it.
            BrowserApp.getBus(getActivity()).post(new SafeBrowsingChangeEvent((Boolean) newValue));
            return true;
        });
    }
}
