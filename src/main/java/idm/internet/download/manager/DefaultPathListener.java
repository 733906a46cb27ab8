/*
 * Rebuilds the download's target folder when a check box switches between internal storage
 * (checked) and external storage (unchecked). Each toggle clears the shared default-path flag and
 * resolves a folder from the chosen base path, the spinner's file type and the cache setting. It
 * then resets both shared builders to that base path and shows the resolved folder in the text
 * field.
 */
package idm.internet.download.manager;

import android.widget.CompoundButton;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import app.download.DownloadUtils;

public class DefaultPathListener implements CompoundButton.OnCheckedChangeListener {
    public final Downloader downloader;
    public final MaterialBetterSpinner spinner;
    public final DownloadInfo info;
    /**
     * Both builders come from the caller and are rewritten in place, so the caller sees the new
     * base path after every toggle.
     */
    public final StringBuilder builder;
    public final StringBuilder otherBuilder;
    public final MaterialEditText text;

    public DefaultPathListener(Downloader downloader,
                               MaterialBetterSpinner spinner, DownloadInfo info,
                               StringBuilder builder, StringBuilder otherBuilder, MaterialEditText text) {
        this.downloader = downloader;
        this.spinner = spinner;
        this.info = info;
        this.builder = builder;
        this.otherBuilder = otherBuilder;
        this.text = text;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Cleared on every toggle so that a recent folder picked earlier no longer counts as the
        // chosen path; DialogItemListener sets this flag back to true.
        Downloader.getDefaultPathFlag(downloader).set( false );
        if (isChecked) {
            final String newPath = DownloadUtils.getPathConfig(downloader.getApplicationContext())
                    .getInternalPath(true);
            String fileName = DownloadUtils.resolveFolder(downloader.getApplicationContext(), newPath,
                    DownloadUtils.getSpinnerValue(spinner.getTag(), info.getFileType())
                    , info.isFromCache());
            // setLength(0) before append leaves only the new base path in the builder; without it
            // the old path would be joined onto the new one.
            builder.setLength(0); builder.append(DownloadUtils.getPathConfig(downloader.getApplicationContext()).getInternalPath(true));
            otherBuilder.setLength(0); otherBuilder.append(DownloadUtils.getPathConfig(downloader.getApplicationContext()).getInternalPath(true));
            // The field shows the folder that resolveFolder produced, while the builders hold only
            // the bare base path.
            text.setTextProgrammatically(fileName);
        } else {
            final String newPath = DownloadUtils.getPathConfig(downloader.getApplicationContext())
                    .getExternalPath(true);
            String fileName = DownloadUtils.resolveFolder(downloader.getApplicationContext(), newPath,
                    DownloadUtils.getSpinnerValue(spinner.getTag(), info.getFileType())
                    , info.isFromCache());
            builder.setLength(0); builder.append(DownloadUtils.getPathConfig(downloader.getApplicationContext()).getExternalPath(true));
            otherBuilder.setLength(0); otherBuilder.append(DownloadUtils.getPathConfig(downloader.getApplicationContext()).getExternalPath(true));
            text.setTextProgrammatically(fileName);
        }
    }
}
