/*
 * Forwards each checked-state change of a compound button to an IDMDownloadListener's
 * onAdvancedToggle. Along with the button and its new state, it passes the download info, string
 * builder, edit text and two image views captured at construction. It holds no logic of its own;
 * all handling lives in the listener.
 */
package app.download;

import acr.browser.lightning.view.IDMDownloadListener;

import android.widget.CompoundButton;
import android.widget.ImageView;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

public final class DownloadToggleListener implements CompoundButton.OnCheckedChangeListener {

    /**
     * Receives every toggle; it must be non-null, since onCheckedChanged calls it without a check.
     */
    public final IDMDownloadListener listener;
    public final DownloadInfo info;
    public final StringBuilder builder;
    public final MaterialEditText editText;
    public final ImageView firstImage;
    public final ImageView secondImage;

    public DownloadToggleListener(

            final IDMDownloadListener listener,
            final DownloadInfo info,
            final StringBuilder builder,
            final MaterialEditText editText,
            final ImageView firstImage,
            final ImageView secondImage) {

        this.listener = listener;
        this.info = info;
        this.builder = builder;
        this.editText = editText;
        this.firstImage = firstImage;
        this.secondImage = secondImage;
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

        listener.onAdvancedToggle(

                info,
                builder,
                editText,
                firstImage,
                secondImage,
                buttonView,
                isChecked
        );
    }
}
