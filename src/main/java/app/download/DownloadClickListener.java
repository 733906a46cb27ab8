/*
 * Serves as a dialog button callback holding the multi-post download dialog along with the media
 * adapter, activity, two checkboxes and two edit fields given at construction. On a click it hands
 * all of them, plus the clicked dialog and the action, to the download dialog's onAddClick.
 */
package app.download;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;

import acr.browser.lightning.dialog.MultiPostSocialMediaDownloadDialog;

import android.app.Activity;

import carbon.widget.CheckBox;

import com.rengwuxian.materialedittext.MaterialEditText;

public final class DownloadClickListener implements MaterialDialog.SingleButtonCallback {

    public final MultiPostSocialMediaDownloadDialog dialog;
    public final MediaListAdapter mediaAdapter;
    public final Activity activity;
    public final CheckBox checkBox;
    public final CheckBox secondCheckBox;
    public final MaterialEditText firstEditText;
    public final MaterialEditText secondEditText;

    public DownloadClickListener(MultiPostSocialMediaDownloadDialog dialog, MediaListAdapter mediaAdapter, Activity activity, CheckBox checkBox, CheckBox secondCheckBox, MaterialEditText firstEditText, MaterialEditText secondEditText) {
        this.dialog = dialog;
        this.mediaAdapter = mediaAdapter;
        this.activity = activity;
        this.checkBox = checkBox;
        this.secondCheckBox = secondCheckBox;
        this.firstEditText = firstEditText;
        this.secondEditText = secondEditText;
    }

    @Override
    public final void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
        // The view objects themselves are passed, so onAddClick sees their state at the moment of
        // the click rather than at construction.
        dialog.onAddClick(mediaAdapter, activity, checkBox, secondCheckBox, firstEditText, secondEditText, materialDialog, dialogAction);
    }

}
