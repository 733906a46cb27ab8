/*
 * Filters the torrent file list as the user types in the search field by passing the trimmed text
 * to the fragment's adapter.
 */
package app.download;

import android.text.Editable;
import android.text.TextWatcher;

import com.rengwuxian.materialedittext.MaterialEditText;

public class SearchTextWatcher implements TextWatcher {

    private final TorrentFilesFragment fragment;
    private final MaterialEditText search;

    public SearchTextWatcher(TorrentFilesFragment fragment, MaterialEditText search) {
        this.fragment = fragment;
        this.search = search;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Text that the field reports as set programmatically is ignored, and nothing happens
        // until the fragment has an adapter.
        if(fragment.adapter != null && !this.search.isSettingTextProgrammatically()) {
            fragment.adapter.filter(s.toString().trim());
        }
    }
}
