/*
 * Concrete links adapter that builds the dialog's header row: a title and up to two option
 * checkboxes that save their settings at once. The header is inflated once and stored on the
 * dialog, so later calls return the same view with its listeners. Toggling TS conversion saves the
 * setting, converts the dialog's links in place and refreshes the list. The phone-storage checkbox
 * changes the folder that resolveStoragePath picks for downloads started afterwards.
 */
package app.download;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import idm.internet.download.manager.adm.lite.R;

import java.util.List;

public class HeaderOptionsAdapter extends DownloadOptionsDialog.DownloadLinksAdapter {
    public final DownloadOptionsDialog dialog;
    public final Activity activity;

    public HeaderOptionsAdapter(DownloadOptionsDialog dialog, List<M3u8Segment> links, Activity activity) {
        // DownloadLinksAdapter is an inner class of the dialog, so its constructor needs an
        // enclosing instance. The qualified super call binds it to this dialog, and inherited code
        // then reads this dialog's activity and secureMode.
        dialog.super(links);
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public View createHeaderView(DownloadOptionsDialog.DownloadLinksAdapter adapter, LayoutInflater layoutInflater, ViewGroup parent) {
        if (dialog.headerView == null) {
            dialog.headerView = layoutInflater.inflate(R.layout.download_option_header, parent, false);
            TextView head = dialog.headerView.findViewById(R.id.head);
            head.setText(activity.getString(R.string.select_file_download));
            // Shown only when conversion is available and at least one link is TS. It starts from
            // the saved setting, which the constructor already applied to the links.
            if (DownloadUtils.isTsConversionAvailable(false)) {
                if (dialog.linksAdapter.isConversionNeeded()) {
                    CheckBox cbConvertTSFiles = (carbon.widget.CheckBox) dialog.headerView.findViewById(R.id.cbConvertTSFiles);
                    cbConvertTSFiles.setText(TextUtils.concat(
                            activity.getString(R.string.convert_ts_files),
                            " ",
                            "(" + activity.getString(R.string.note_file_conversion_subtitle_out_of_sync) + ")"
                    ));
                    cbConvertTSFiles.setVisibility(View.VISIBLE);
                    cbConvertTSFiles.setChecked(DownloadUtils.getSettings(activity).isConvertTsFiles());
                    cbConvertTSFiles.setOnCheckedChangeListener((buttonView, isChecked) -> onConversionToggled(activity, buttonView, isChecked));
                }
            }

            // Offered only when neither phone-storage option is on and the default download folder
            // is not on phone storage. A check is saved at once and read by resolveStoragePath
            // whenever a link is picked later.
            if (!DownloadUtils.getSettings(activity).isM3u8DownloadOnPhoneStorage() && !DownloadUtils.getSettings(activity).isUsingPhoneStorage()) {
                if (!DownloadUtils.isPhoneStoragePath(activity, DownloadUtils.getSettings(activity).getDefaultDownloadFolder())) {
                    CheckBox cbM3u8DownloadOnPhoneStorage = (carbon.widget.CheckBox) dialog.headerView.findViewById(R.id.cbM3u8DownloadOnPhoneStorage);
                    cbM3u8DownloadOnPhoneStorage.setVisibility(View.VISIBLE);
                    cbM3u8DownloadOnPhoneStorage.setChecked(DownloadUtils.getSettings(activity).isM3u8DownloadOnPhoneStorage());
                    cbM3u8DownloadOnPhoneStorage.setOnCheckedChangeListener((buttonView, isChecked) -> DownloadUtils.getSettings(activity).setM3u8DownloadOnPhoneStorage(isChecked, true));
                }
            }
        }
        return dialog.headerView;
    }

    /**
     * Saves the choice first, then rewrites the links and refreshes the list if any link changed.
     */
    private void onConversionToggled(Activity activity, CompoundButton buttonView, boolean isChecked) {
        DownloadUtils.getSettings(activity).setConvertTsFiles(isChecked, true);
        dialog.linksAdapter.setTSConversionAndNotify(isChecked);
    }
}
