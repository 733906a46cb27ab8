/*
 * Commits the user-agent list's choice when the list closes. A selected index of 0, 1 or 2 updates
 * the shared index, the row summary and the stored idm_pref_user_agent_index. Index 3 is committed
 * only when the shared index is already 3, either from a stored custom agent at creation or from
 * custom text being present. Otherwise nothing changes. For example, selecting 3 with shared index
 * 1, a blank entry and no saved text keeps index 1 and the desktop summary.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.DismissListener;

import android.content.DialogInterface;
import android.preference.Preference;

import com.afollestad.materialdialogs.MaterialDialog;
import app.download.SettingsStore;

import idm.internet.download.manager.adm.lite.R;

import java.util.concurrent.atomic.AtomicInteger;

public class UserAgentDismissListener extends DismissListener
{
    private final SettingsStore store;

    private final AtomicInteger selectedIndex;

    private final Preference preference;

    private final IDMSettingsActivity.AdvancePreferenceFragment fragment;

    public UserAgentDismissListener(IDMSettingsActivity.AdvancePreferenceFragment fragment, AtomicInteger someIndex, Preference aPreference, SettingsStore aStore)
    {
        this.fragment = fragment;
        this.selectedIndex = someIndex;
        this.preference = aPreference;
        this.store = aStore;
    }

    @Override
    public void onDialogDismiss(DialogInterface dialogInterface)
    {
        final MaterialDialog dialog = (MaterialDialog)dialogInterface;
        final int someIndex = dialog.getSelectedIndex();
        if (someIndex == 0) {
            // user pressed on 'default'
            selectedIndex.set(0);
            preference.setSummary(fragment.getString(R.string.agent_default));
            store.putInt("idm_pref_user_agent_index", 0);
        } else if (someIndex == 1) {
            // desktop
            selectedIndex.set(1);
            preference.setSummary(fragment.getString(R.string.agent_desktop));
            store.putInt("idm_pref_user_agent_index", 1);
        } else if (someIndex == 2) {
            // mobile
            selectedIndex.set(2);
            preference.setSummary(fragment.getString(R.string.agent_mobile));
            store.putInt("idm_pref_user_agent_index", 2);
        } else if ((someIndex == 3) && (selectedIndex.get() == 3)) {
            // custom
            selectedIndex.set(3);
            preference.setSummary(fragment.getString(R.string.agent_custom));
            store.putInt("idm_pref_user_agent_index", 3);
        }
    }
}
