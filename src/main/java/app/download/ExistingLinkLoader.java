/*
 * Finds finished downloads that a new download info could refresh, and lets the user pick one.
 * doInBackground filters and sorts the stored downloads into DownloadItem entries, and onSuccess2
 * shows them in a single-choice list. showConfirm then asks whether to update only the link or to
 * update and restart the download. It hands that choice to UpdateLinkTask or ReplaceDownloadTask,
 * together with the old entry, the new info and the extras list.
 */
package app.download;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;

import android.app.Activity;
import android.text.TextUtils;

import com.aspsine.multithreaddownload.DownloadInfo;

import idm.internet.download.manager.adm.lite.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExistingLinkLoader extends LoadingTask<List<ExistingLinkLoader.DownloadItem>> {

    /**
     * One finished download offered in the picker: the download and the name the list shows.
     * Not app.download.DownloadItem (a media entry), which only shares the name.
     */
    public static class DownloadItem {
        private final DownloadInfo info;
        private final String name;

        public DownloadItem(DownloadInfo info, String name) {
            this.info = info;
            this.name = name;
        }

        public DownloadInfo getInfo() {
            return info;
        }

        public String getName() {
            return name;
        }

        /**
         * The picker list builds its rows from each entry's toString, so this name is the text the
         * user sees.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    public final Activity activity;
    public final DownloadInfo info;
    public final boolean strict;
    public final List list;
    public final MaterialDialog dialog;

    public ExistingLinkLoader(TaskHost host, Activity activity, DownloadInfo info, boolean strict, List list, MaterialDialog dialog) {
        super(host);
        this.activity = activity;
        this.info = info;
        this.strict = strict;
        this.list = list;
        this.dialog = dialog;
    }

    private void showConfirm(final List<DownloadItem> items, final Activity activity,
                             final DownloadInfo info, final List list, final MaterialDialog dialog,
                             final MaterialDialog listDialog,
                             DialogAction which) {
        // The list starts with no row chosen, so pressing Update before choosing gives -1; a
        // snackbar asks for a choice, and the list stays open because it was built with
        // autoDismiss off.
        if (listDialog.getSelectedIndex() == -1) {

            SnackbarUtils.make(listDialog.getView(), R.string.select_an_option, -1).show();

            return;
        }

        // The selected index lines up with items because the list was built from this same sorted
        // list.
        final DownloadItem item = items.get(listDialog.getSelectedIndex());

        final DownloadInfo currentInfo = item.getInfo();

        // Cancel only closes this prompt. The neutral button runs updateLink, which rewrites the
        // stored entry only. The positive button runs replaceDownload, which also starts the
        // download service.
        new MaterialDialog.Builder(activity)
                .cancelable(false)
                .title(R.string.confirm)
                .content(DownloadUtils.formatMessage(activity, R.string.q_confirm_x, activity.getString(R.string.update_existing_link)))
                .negativeText(R.string.action_cancel)
                .neutralText(R.string.update)
                .positiveText(R.string.update_download)
                .onNegative((dialog1, which1) -> dialog1.dismiss())
                .onPositive((dialog12, which12) -> replaceDownload(activity, currentInfo, info, list, listDialog, dialog, dialog12, which12))
                .onNeutral((dialog13, which13) -> updateLink(activity, currentInfo, info, list, listDialog, dialog, dialog13, which13))
                .show();

    }

    private void updateLink(final Activity activity, final DownloadInfo oldInfo,
                            final DownloadInfo newInfo, final List list,
                            final MaterialDialog confirmDialog, final MaterialDialog listDialog,
                            final MaterialDialog dialog, DialogAction which) {
        new UpdateLinkTask(this, activity, oldInfo, newInfo, list, dialog, confirmDialog, listDialog).execute();
    }

    private void replaceDownload(final Activity activity, final DownloadInfo oldInfo,
                                 final DownloadInfo newInfo, final List list,
                                 final MaterialDialog confirmDialog, final MaterialDialog listDialog,
                                 final MaterialDialog dialog, DialogAction which) {
        new ReplaceDownloadTask(this, activity, oldInfo, newInfo, list, dialog, confirmDialog, listDialog).execute();
    }

    @Override
    public List<DownloadItem> doInBackground() throws Throwable {
        final List<DownloadInfo> downloads = DownloadStore.getInstance(activity).getDownloads();
        final List<DownloadItem> items = new ArrayList<>(downloads.size());

        for (DownloadInfo item : downloads) {
            // Entries with no URL and name, entries that are downloading or paused, and the
            // download itself (same id) are skipped; only the rest are compared.
            if (!item.hasUrlAndName()) {

            } else if (item.isDownloading()) {

            } else if (item.isPaused()) {

            } else if (DownloadUtils.isSameDownload(info.getId(), item.getId())) {

            } else {

                // In strict mode, two resumable downloads match when the item has no torrent hash
                // or its hash matches info's. When info is not resumable and both sizes are known,
                // the sizes must be equal, and any other mix matches. For example, a non-resumable
                // info of 1000 bytes keeps an item of 1000 and drops one of 999. A resumable info
                // with a non-resumable item falls to the last branch and is kept.
                if (strict) {
                    if (info.isResumable() && item.isResumable()) {
                        if (TextUtils.isEmpty(item.getTorrentHash())) {
                            items.add(new DownloadItem(item, item.getFileName()));
                        } else if (DownloadUtils.hashesMatch(item.getTorrentHash(), info.getTorrentHash())) {
                            items.add(new DownloadItem(item, item.getFileName()));
                        }
                    } else if (info.getTotalSize() > 0 && item.getTotalSize() > 0
                            && !info.isResumable()) {
                        if (info.getTotalSize() == item.getTotalSize()) {
                            items.add(new DownloadItem(item, item.getFileName()));
                        }
                    } else {
                        items.add(new DownloadItem(item, item.getFileName()));
                    }
                } else {
                    // Loose mode compares sizes only when both are known and neither download is
                    // resumable; the sizes must then be equal, and in every other case the item is
                    // kept.
                    if (info.getTotalSize() > 0 && item.getTotalSize() > 0
                            && !info.isResumable() && !item.isResumable()) {
                        if (info.getTotalSize() == item.getTotalSize()) {
                            items.add(new DownloadItem(item, item.getFileName()));
                        }
                    } else {
                        items.add(new DownloadItem(item, item.getFileName()));
                    }
                }
            }
        }

        // Rows are ordered by comparing sort keys derived from the display names rather than the
        // raw names.
        Collections.sort(items, (o1, o2) -> {
            return DownloadUtils.compareNames(DownloadUtils.sortKey(o1.getName()), DownloadUtils.sortKey(o2.getName()));
        });

        return items;
    }

    @Override
    public void onSuccess2(List<DownloadItem> items) throws Exception {
        // An empty result shows an information dialog instead of the picker.
        if (items.size() == 0) {
            new MaterialDialog.Builder(activity)
                    .title(R.string.information)
                    .content(R.string.no_matching_link_found)
                    .positiveText(R.string.action_ok)
                    .show();
        } else {
            // autoDismiss is off, so the buttons decide when the list closes; the choice callback
            // returns true to accept each selection, and -1 starts with nothing chosen.
            new MaterialDialog.Builder(activity)
                    .canceledOnTouchOutside(false)
                    .title(R.string.refresh_link)
                    .autoDismiss(false)
                    .items(items)
                    .itemsCallbackSingleChoice(-1, (listDialog, view, which, text) -> true)
                    .negativeText(R.string.action_cancel)
                    .positiveText(R.string.update)
                    .onNegative((dialog, which) -> dialog.dismiss())
                    .onPositive((listDialog, which) -> showConfirm(items, activity, info, list, dialog, listDialog, which))
                    .show();
        }
    }
}
