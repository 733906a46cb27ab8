package idm.internet.download.manager;

import android.view.View;
import android.widget.AdapterView;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.DownloadUtils;

/**
 * Stores the user agent at the tapped position of the user-agent list in info.
 */
public class AdapterSelectListener implements AdapterView.OnItemClickListener {
    public final Downloader downloader;
    public final DownloadInfo info;

    public AdapterSelectListener(Downloader downloader, DownloadInfo info) {
        this.downloader = downloader;
        this.info = info;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is taken as an index into the user-agent list (default, desktop, mobile, custom).
        String userAgent = DownloadUtils.getPathConfig(downloader.getApplicationContext()).getUserAgentAt(downloader.getApplicationContext(), position);
        info.setUserAgent(userAgent);
    }
}
