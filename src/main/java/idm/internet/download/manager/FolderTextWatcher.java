/*
 * Reacts to each edit of a watched text field. It refreshes a status label from the new text and
 * may mark the Downloader's entry as changed. The changed flag is raised only when the name field
 * is not being set by code and the new text differs from the entry's stored folder.
 */
package idm.internet.download.manager;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.AppUtils;
import app.download.DownloadUtils;

public class FolderTextWatcher implements TextWatcher
{
    public final TextView       statusView;
    public final MaterialEditText nameInput;
    public final DownloadInfo   info;
    public final Downloader downloader;

    public FolderTextWatcher(
            final Downloader _downloader,
            final TextView _status,
            final MaterialEditText _name,
            final DownloadInfo _info)
    {
        this.downloader = _downloader;
        this.statusView = _status;
        this.nameInput = _name;
        this.info = _info;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {

    }

    @Override
    public void afterTextChanged(Editable editable)
    {
        // Runs on every edit, including ones made by code, before the change check below.
        AppUtils.updateLocationLabel(this.downloader, this.statusView, editable);

        // Only a change made by the user marks the entry as changed
        if (!this.nameInput.isSettingTextProgrammatically())
        {
            // isSameText compares the edit with info's folder. The flag is only ever set here and
            // never cleared, so typing the original folder back leaves it true.
            if (!DownloadUtils.isSameText(editable, this.info.getFolder()))
            {
                Downloader.getChangedFlag(this.downloader).set(true);
            }
        }
    }
}
