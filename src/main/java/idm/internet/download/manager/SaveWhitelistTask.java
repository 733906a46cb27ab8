/*
 * Turns the lines typed in the add dialog into whitelist entries on a background thread. Each line
 * is normalized as a domain, and empty results are skipped. An entry already in the whitelist
 * holder's map is reused, otherwise a new one is created with that title; either way its flag is
 * set to 0, and all are written in one DownloadStore update. Errors are caught and kept in error
 * instead of thrown, so onSuccess2 always runs and decides the outcome. On failure the dialog
 * stays open with a snackbar; on success the list reloads, a message shows and the dialog closes.
 */
package idm.internet.download.manager;

import android.text.TextUtils;

import com.aspsine.multithreaddownload.WebsiteSettingsInfo;

import app.download.DownloadManager;
import app.download.DownloadStore;
import app.download.DownloadUtils;
import app.download.LoadingTask;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.SnackbarUtils;
import app.download.TaskHost;

import idm.internet.download.manager.adm.lite.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SaveWhitelistTask extends LoadingTask<Void> {

    public final AdblockWhitelistActivity activity;
    public final Set words;
    public final MaterialDialog dialog;
    /**
     * Written on the background thread and read in onSuccess2; null means the save worked.
     */
    public Throwable error = null;

    public SaveWhitelistTask(AdblockWhitelistActivity activity,
                             TaskHost host,
                             Set words,
                             MaterialDialog dialog) {
        super(host);
        this.activity = activity;
        this.words = words;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() {
        try {
            List<WebsiteSettingsInfo> list = new ArrayList<>(this.words.size());
            Map<String, WebsiteSettingsInfo> whitelistMap =
                    DownloadManager.getInstance().getWhitelistHolder().getWebsiteSettings();
            String word;
            final Iterator<String> it = this.words.iterator();
            while (it.hasNext()) {
                word = DownloadUtils.normalizeDomain(it.next());
                if (!TextUtils.isEmpty(word)) {
                    // The map is looked up with the normalized string, so an existing entry is
                    // reused and re-flagged, whatever its flag was, rather than duplicated.
                    WebsiteSettingsInfo whitelist = whitelistMap.get(word);
                    if (whitelist == null) {
                        whitelist = new WebsiteSettingsInfo();
                        whitelist.setTitle(word);
                    }
                    // status 0 puts the entry on the whitelist
                    whitelist.setFlag1(0);
                    list.add(whitelist);
                }
            }
            whitelistMap.clear();
            if (list.size() > 0) {
                DownloadStore.getInstance(activity.getApplicationContext()).update(list);
                DownloadUtils.notifySiteSettingsChanged(true);
                list.clear();
            } else {
                // Reached when every line normalized to empty; the message asks for a valid
                // website address.
                error = new Exception(activity.getString(R.string.please_enter_valid_x, activity.getString(R.string.website_address)));
            }
        } catch (Throwable e) {
            error = e;
        }
        return null;
    }

    @Override
    public void onSuccess2(Void result) throws Exception {
        if (error != null) {
            // The error shows inside the dialog's view and the dialog is not dismissed, so the
            // typed lines can be corrected and submitted again.
            SnackbarUtils.make(dialog.getCustomView(), error.getMessage()).show();
        } else {
            new AdblockWhitelistActivity.LoadWhitelistTask(this.activity)
                    .execute();
            DownloadUtils.showMessage(activity.getApplicationContext(),
                    activity.getString(R.string.success_action));
            dialog.dismiss();
        }
    }
}
