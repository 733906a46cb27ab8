package acr.browser.lightning.fragment;

import android.os.Bundle;

import app.download.DownloadDialogs;

import idm.internet.download.manager.adm.lite.R;

/**
 * The browser's display settings page of SettingsActivity; its rows are stored through the app
 * settings by the E* preference rows themselves.
 */
public class DisplaySettingsFragment extends LightningPreferenceFragment {

    @Override
    public String getTAG() {
        // The page's tag is its class name.
        return DisplaySettingsFragment.class.getName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_display);
        // The browser's layout (BrowserCoordinatorLayout) keeps the edge strips chosen here from back gestures.
        findPreference("nav_gesture_override").setOnPreferenceClickListener(preference -> {
            // The callback is empty because nothing on this page changes when the dialog ends.
            DownloadDialogs.showNavigationGestureDialog(getActivity(), () -> {
            });
            // Returning true marks the click as handled here.
            return true;
        });
    }
}
