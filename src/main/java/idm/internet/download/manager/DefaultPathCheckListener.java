/*
 * Responds to a checkbox that switches a download's save location between the default path and the
 * custom path from settings. Each toggle rewrites two StringBuilders that the caller also holds,
 * so whatever reads them later sees the new path, and then shows a resolved folder name in the
 * path field. The activity's URL-edited flag is cleared first on every toggle, in both directions.
 */
package idm.internet.download.manager;

import android.widget.CompoundButton;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import app.download.DownloadUtils;

public class DefaultPathCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final StringBuilder pathBuilder;
    public final MaterialEditText pathInput;
    public final DownloadInfo info;
    public final MainActivity activity;
    public final MaterialBetterSpinner spinner;
    public final StringBuilder folderBuilder;

    public DefaultPathCheckListener(MainActivity activity, MaterialBetterSpinner spinner,
                             DownloadInfo info,
                             StringBuilder pathBuilder,
                             StringBuilder folderBuilder,
                             MaterialEditText pathInput) {
        this.activity = activity;
        this.spinner = spinner;
        this.info = info;
        this.pathBuilder = pathBuilder;
        this.folderBuilder = folderBuilder;
        this.pathInput = pathInput;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        MainActivity.getUrlEditedFlag(activity).set(false);
        if (checked) {
            // The displayed name is resolved from the raw setting plus the spinner's tag and the
            // info's file type as given to getSpinnerValue, and the from-cache flag; the builders
            // get the raw setting itself.
            String displayName = DownloadUtils.resolveFolder(activity.getApplicationContext(),
                    DownloadUtils.getSettings(activity.getApplicationContext()).getDefaultPath(true),
                    DownloadUtils.getSpinnerValue(spinner.getTag(), info.getFileType()),
                    info.isFromCache());

            // setLength(0) empties the builder before appending; without it the old path would
            // stay in front of the new one.
            pathBuilder.setLength(0);
            pathBuilder.append(DownloadUtils.getSettings(activity.getApplicationContext())
                    .getDefaultPath(true));

            folderBuilder.setLength(0);
            folderBuilder.append(DownloadUtils.getSettings(
                    activity.getApplicationContext()).getDefaultPath(true));

            pathInput.setTextProgrammatically(displayName);
        } else {
            // Same steps as the checked branch but with the custom path, so after any toggle both
            // builders hold the same string and the field shows its resolved form.
            String displayName = DownloadUtils.resolveFolder(activity.getApplicationContext(),
                    DownloadUtils.getSettings(activity.getApplicationContext()).getCustomPath(true),
                    DownloadUtils.getSpinnerValue(spinner.getTag(), info.getFileType()),
                    info.isFromCache());

            pathBuilder.setLength(0);
            pathBuilder.append(DownloadUtils.getSettings(activity.getApplicationContext())
                    .getCustomPath(true));

            folderBuilder.setLength(0);
            folderBuilder.append(DownloadUtils.getSettings(activity.getApplicationContext())
                    .getCustomPath(true));

            pathInput.setTextProgrammatically(displayName);
        }
    }
}
