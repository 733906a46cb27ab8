package app.download;

import acr.browser.lightning.fragment.LightningPreferenceFragment;

/**
 * Base of the download-manager settings pages (the nested fragments of IDMSettingsActivity): a
 * framework PreferenceFragment that, like the browser settings pages, reopens scrolled to the row
 * given in its "ext_app_setting" argument.
 */
public class BasePreferenceFragment extends LightningPreferenceFragment {

    @Override
    public String getTAG() {
        return getClass().getName();
    }
}
