/*
 * Closes the user-agent choice list once the nested custom user-agent input dialog is dismissed,
 * whether by OK or otherwise. Before closing it, the listener sets the shared index to 3 when the
 * shared builder holds text. The outer list's dismiss listener runs after this and reads that
 * index to decide whether the custom choice is committed.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.DismissListener;

import android.content.DialogInterface;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.concurrent.atomic.AtomicInteger;

public class CustomUserAgentDismissListener extends DismissListener
{
    private final StringBuilder builder;

    private final AtomicInteger selectedIndex;

    private final MaterialDialog dialog;

    private final IDMSettingsActivity.AdvancePreferenceFragment fragment;

    public CustomUserAgentDismissListener(IDMSettingsActivity.AdvancePreferenceFragment fragment, StringBuilder aBuilder, AtomicInteger anIndex, MaterialDialog aDialog)
    {
        this.fragment = fragment;
        this.builder = aBuilder;
        this.selectedIndex = anIndex;
        this.dialog = aDialog;
    }

    @Override
    public void onDialogDismiss(DialogInterface dialogInterface)
    {
        // A non-empty builder means a custom agent exists, either typed just now or loaded from
        // storage. An empty builder leaves the index as it was, so a blank custom entry does not
        // select the custom option.
        if (builder.length() > 0) {
            selectedIndex.set(3);
        }
        dialog.dismiss();
    }
}
