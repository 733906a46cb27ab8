/*
 * Switches a download between cache and regular storage when a check box changes. It stores the
 * choice in the DownloadInfo, resets the working path builder from the source builder and resolves
 * the folder for the spinner's file type. It then locks or unlocks the path field and its two
 * icons.
 */
package idm.internet.download.manager;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import app.download.DownloadUtils;

public class SpinnerCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final Downloader downloader;
    public final DownloadInfo info;
    public final StringBuilder builder;
    public final StringBuilder sourceBuilder;
    public final MaterialBetterSpinner spinner;
    public final MaterialEditText text;
    public final ImageView view;
    public final ImageView secondView;

    public SpinnerCheckListener(Downloader downloader,
                                DownloadInfo info, StringBuilder builder,
                                StringBuilder sourceBuilder, MaterialBetterSpinner spinner,
                                MaterialEditText text, ImageView view,ImageView secondView) {
        this.downloader = downloader;
        this.info = info;
        this.builder = builder;
        this.sourceBuilder = sourceBuilder;
        this.spinner = spinner;
        this.text = text;
        this.view = view;
        this.secondView = secondView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // This must come first: resolveFolder below reads info.isFromCache(), so the new state has
        // to be stored before the folder is resolved.
        info.setFromCache(isChecked);
        Downloader.getDefaultPathFlag(downloader).set( false );
        // builder is reset to a copy of sourceBuilder's current contents, and whatever it held
        // before is dropped.
        builder.setLength(0); builder.append(sourceBuilder);
        String filename = DownloadUtils.resolveFolder(downloader.getApplicationContext(), sourceBuilder.toString(),
                DownloadUtils.getSpinnerValue(spinner.getTag(), info.getFileType()), info.isFromCache());
        if (isChecked) {
            // While the cache option is on, the path field is read-only and both icons are removed
            // from the layout.
            text.setEnabled(false);
            view.setVisibility(View.GONE);
            secondView.setVisibility(View.GONE);
        } else {
            text.setEnabled(true);
            view.setVisibility(View.VISIBLE);
            secondView.setVisibility(View.VISIBLE);
        }
        text.setTextProgrammatically(filename);
    }
}
