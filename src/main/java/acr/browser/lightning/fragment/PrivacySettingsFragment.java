package acr.browser.lightning.fragment;

import android.os.Bundle;

import idm.internet.download.manager.adm.lite.R;

/**
 * The browser's privacy settings page of SettingsActivity; its rows are stored through the app
 * settings by the E* preference rows themselves.
 */
public class PrivacySettingsFragment extends LightningPreferenceFragment {

    @Override
    public String getTAG() {
        // The page's tag is its class name.
        return PrivacySettingsFragment.class.getName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The rows come from preference_privacy alone; nothing here reacts to their changes.
        addPreferencesFromResource(R.xml.preference_privacy);
    }
}
