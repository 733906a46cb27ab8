/*
 * Base fragment whose subclasses must handle download progress given as DownloadInfo.
 */
package app.download;

import androidx.fragment.app.Fragment;

import com.aspsine.multithreaddownload.DownloadInfo;

public abstract class DownloadFragment extends Fragment {

    public abstract void onDownloadUpdate(DownloadInfo downloadInfo);
}
