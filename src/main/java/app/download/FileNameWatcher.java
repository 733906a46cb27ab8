/*
 * Filters a torrent file adapter as the user types into a MaterialEditText, passing the trimmed
 * text to adapter.filter after each change.
 */
package app.download;

import android.text.Editable;
import android.text.TextWatcher;

import com.rengwuxian.materialedittext.MaterialEditText;

public class FileNameWatcher implements TextWatcher {
    private final MaterialEditText editText;
    private final TorrentFileAdapter adapter;

    public FileNameWatcher(MaterialEditText e, TorrentFileAdapter a) {
        editText = e;
        adapter = a;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Skips filtering while the edit text reports that it is updating.
        if (editText.isUpdating())
            return;
        adapter.filter(s.toString().trim());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
