/*
 * Dialog callback for the home-tab reorder dialog. Saving re-applies preferences app-wide without
 * using the passed list, and cancelling does nothing.
 */
package idm.internet.download.manager;

import acr.browser.lightning.dialog.ReorderableSelectableDialog;

import app.download.AppUtils;
import app.download.DownloadTab;

import java.util.List;

public class TabReorderCallback implements ReorderableSelectableDialog.Callback<DownloadTab>
{
    private final IDMSettingsActivity.AdvancePreferenceFragment fragment;

    public TabReorderCallback(IDMSettingsActivity.AdvancePreferenceFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onSave(List<DownloadTab> value)
    {
        AppUtils.applyPreferenceChange(fragment.getActivity().getApplicationContext());
    }

    @Override
    public void onCancel()
    {

    }
}
