/*
 * Collects the stored values of the overlay screen's rows and sends them to the running overlay.
 * doInBackground reads the string stored under each top-level row key of the fragment's screen and
 * keeps only non-null values; an empty screen yields null. onSuccess2 then sends a non-empty map
 * to DownloadService in a refresh-settings intent, but only if the overlay is still enabled. It
 * then clears the map and shows success.
 */
package idm.internet.download.manager;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import app.download.AppUtils;
import app.download.DownloadUtils;
import app.download.LoadingTask;
import app.download.TaskHost;

import idm.internet.download.manager.adm.lite.R;

import java.util.HashMap;

public class OverlayRefreshTask extends LoadingTask<HashMap<String, String>>
{
    private final IDMSettingsActivity.OverlayPreferenceFragment fragment;

    public OverlayRefreshTask(IDMSettingsActivity.OverlayPreferenceFragment fragment, TaskHost aContext)
    {
        super(aContext);
        this.fragment = fragment;
    }

    @Override
    public HashMap<String, String> doInBackground() throws Throwable
    {
        final PreferenceScreen preferenceScreen = fragment.getPreferenceScreen();
        final int itemCount = preferenceScreen.getPreferenceCount();
        if (itemCount > 0) {
            // Sized to the row count, the most entries it can receive.
            final HashMap<String, String> resultMap = new HashMap<>(itemCount);
            for (int i = 0; i < itemCount; i++) {
                final Preference preference = preferenceScreen.getPreference(i);
                // get string value
                final String value = DownloadUtils.getPrefs(fragment.getActivity()).getString(preference.getKey(), null);
                if (value != null) {
                    resultMap.put(preference.getKey(), value);
                }
            }
            return resultMap;
        }
        return null;
    }

    @Override
    public void onSuccess2(HashMap<String, String> result) throws Exception
    {
        // A null or empty result skips sending, but success is still shown.
        if ((result != null) && (result.size() > 0)) {
            // send the new values to the running overlay
            if (AppUtils.isOverlayEnabled(fragment.getActivity())) {
                AppUtils.sendOverlayIntent(fragment.getActivity(), new Intent(fragment.getActivity(), DownloadService.class).setAction("idm.internet.download.manager.adm.lite:action_overlay_refresh_settings").putExtra("items", result));
            }
            result.clear();
        }
        DownloadUtils.showSuccess(fragment.getActivity(), fragment.getString(R.string.success_action));
    }
}
