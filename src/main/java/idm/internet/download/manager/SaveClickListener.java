/*
 * Handles the host dialog's positive button: it checks the trimmed text, splits it into URLs and
 * starts SaveHostTask. Because the dialog does not auto-dismiss, empty input shows an error while
 * the input dialog stays open for correction. An edit that leaves the URL unchanged closes the
 * dialog without saving.
 */
package idm.internet.download.manager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;
import app.download.DownloadUtils;
import app.download.HostEntry;

import idm.internet.download.manager.adm.lite.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Save Click Listener
 */
public class SaveClickListener implements MaterialDialog.SingleButtonCallback {
    public final HostsSourceManagement management;
    public final boolean multiple;
    public final HostEntry entry;
    public final int position;

    public SaveClickListener(HostsSourceManagement management , boolean multiple, HostEntry entry, int position){
        this.management = management;
        this.multiple = multiple;
        this.entry = entry;
        this.position = position;
    }

    @Override
    public void onClick(final MaterialDialog dialog, DialogAction which) {
        String inputString = dialog.getInputEditText().getText().toString().trim();
        if (inputString.length() > 0) {
            // In multi-line mode each line is one URL, split on \n or \r\n. For example,
            // "a\nb\r\na" gives a, b, a, and the HashSet then keeps only {a, b}, in no set order.
            String[] urls = multiple ? inputString.split("\r?\n") : new String[]{inputString};
            final Set<String> unique = new HashSet<>(Arrays.asList(urls));
            // In edit mode the whole input is compared with the current URL, and an unchanged
            // value skips the store write.
            if (entry != null && DownloadUtils.isSameUrl(inputString, entry.getUrl())) {
                dialog.dismiss();
                return;
            }
            new SaveHostTask(this, management, unique, inputString,dialog).execute();
        }else {
            new MaterialDialog.Builder(management)
                    .title(management.getString(R.string.title_error) + "!")
                    .content(management.getString(R.string.invalid_url))
                    .positiveText(management.getString(R.string.action_ok))
                    .show();
        }
    }
}
