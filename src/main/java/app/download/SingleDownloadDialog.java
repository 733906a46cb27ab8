/*
 * Wraps TorrentFileAdapter with a fixed DownloadInfo: the entries, multiple flag, name field and
 * size text go to the parent, and getDownloadInfo returns the info given at construction.
 */
package app.download;

import android.widget.TextView;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.List;

public class SingleDownloadDialog extends TorrentFileAdapter {

    public final DownloadInfo info;

    public SingleDownloadDialog(List entries, boolean multiple, MaterialEditText nameEditText, TextView sizeText, DownloadInfo info) {
        super(entries, multiple, nameEditText, sizeText);
        this.info = info;
    }

    @Override
    public DownloadInfo getDownloadInfo() {
        return info;
    }
}
