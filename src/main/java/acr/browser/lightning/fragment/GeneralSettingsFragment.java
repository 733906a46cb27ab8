package acr.browser.lightning.fragment;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.utils.SearchEngineChangeEvent;

import idm.internet.download.manager.adm.lite.R;

/**
 * The browser's general settings page of SettingsActivity; its rows are stored through the app
 * settings by the E* preference rows themselves.
 */
public class GeneralSettingsFragment extends LightningPreferenceFragment {

    @Override
    public String getTAG() {
        return GeneralSettingsFragment.class.getName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_general);
        // A chosen engine is stored before the open browsers hear of it, so they read the new one.
        Preference.OnPreferenceChangeListener engineChanged = (preference, newValue) -> {
            ((ListPreference) preference).setValue((String) newValue);
            BrowserApp.getBus(getActivity()).post(new SearchEngineChangeEvent());
            // Returns false because setValue above has already stored the choice, so the row does
            // not store it again.
            return false;
        };
        // The same listener serves both the normal and the incognito search engine.
        findPreference("search").setOnPreferenceChangeListener(engineChanged);
        findPreference("search_inc").setOnPreferenceChangeListener(engineChanged);
    }
}
