/*
 * Switches a download between saving from cache and normal mode when a checkbox changes. Each
 * toggle records the choice in the DownloadInfo, clears the activity's URL-edited flag, copies the
 * folder builder into the path builder, and refreshes the field with a resolved folder name. While
 * cache mode is on, the name field is disabled and both refresh icons are removed from the layout;
 * turning it off reverses both.
 */
package idm.internet.download.manager;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import app.download.DownloadUtils;

public class ToggleCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final DownloadInfo info;
    public final StringBuilder pathBuilder;
    public final StringBuilder folderBuilder;
    public final MaterialEditText nameInput;
    public final MaterialBetterSpinner spinner;
    public final MainActivity activity;
    public final ImageView leftRefresh;
    public final ImageView rightRefresh;

    public ToggleCheckListener(MainActivity activity, DownloadInfo info,
                        StringBuilder pathBuilder,
                        StringBuilder folderBuilder,
                        MaterialBetterSpinner spinner,
                        MaterialEditText nameInput,
                        ImageView leftRefresh,
                        ImageView rightRefresh) {
        this.activity = activity;
        this.info = info;
        this.pathBuilder = pathBuilder;
        this.folderBuilder = folderBuilder;
        this.spinner = spinner;
        this.nameInput = nameInput;
        this.leftRefresh = leftRefresh;
        this.rightRefresh = rightRefresh;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Set before resolveFolder runs, so the resolved name already reflects the new state read
        // back through isFromCache.
        info.setFromCache(isChecked);
        MainActivity.getUrlEditedFlag(activity).set(false);

        // Clearing first keeps the old path from staying in front of the copied folder text;
        // afterwards both builders hold the same string.
        pathBuilder.setLength(0);
        pathBuilder.append(folderBuilder);

        String displayName = DownloadUtils.resolveFolder(activity.getApplicationContext(),
            folderBuilder.toString(),
            DownloadUtils.getSpinnerValue(spinner.getTag(), info.getFileType()),
            info.isFromCache());

        if (isChecked) {
            nameInput.setEnabled(false);
            // GONE rather than INVISIBLE, so the hidden icons take no space in the layout.
            leftRefresh.setVisibility(View.GONE);
            rightRefresh.setVisibility(View.GONE);
        } else {
            nameInput.setEnabled(true);
            leftRefresh.setVisibility(View.VISIBLE);
            rightRefresh.setVisibility(View.VISIBLE);
        }

        // Set programmatically so LocationTextWatcher does not count it as a user edit.
        nameInput.setTextProgrammatically(displayName);
    }
}
