package app.download;

import android.app.Activity;
import android.text.TextUtils;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.rengwuxian.materialedittext.HeaderFooterRecyclerView;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.download.mega.CryptoInfo;
import idm.internet.download.manager.adm.lite.R;

/**
 * The MEGA list: the files behind MEGA file and folder links, read from MEGA's API, shown with
 * MegaLinksAdapter under its header of options. Download stores and starts the selected files,
 * Add only stores them; the end of the flow is reported to the callback.
 */
public class MegaLinksDialog {

    private final String links;
    private final boolean useProxy;
    private final DownloadCallback callback;

    public MegaLinksDialog(String links, boolean useProxy, DownloadCallback callback) {
        this.links = links;
        this.useProxy = useProxy;
        this.callback = callback;
    }

    /** Reads the files of the links in the background, then shows them, or an error when none. */
    public void load(final Activity context) {
        // Set on cancel and passed to getCryptoList, so the background lookup can tell that the
        // user gave up.
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        new DialogTask(context, true, -1) {
            private List<CryptoInfo> files;

            @Override
            public void onCancelled2() {
                cancelled.set(true);
                super.onCancelled2();
                // A cancelled load ends the flow and reports false, as every other path that
                // stores nothing does.
                callback.onFinish(false);
            }

            @Override
            public Void doInBackground() {
                // Runs off the main thread. The wifi-only setting goes to the lookup with the
                // links.
                files = DownloadUtils.getCryptoList(context, links, DownloadUtils.getSettings(context).isWifiOnly(), cancelled);
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                super.onPostExecute(result);
                // A null list and an empty list both lead to the error dialog, and closing that
                // dialog reports the end of the flow.
                if (files == null || files.size() == 0) {
                    new MaterialDialog.Builder(context).title(context.getString(R.string.title_error) + "!")
                            .content(R.string.no_download_links).positiveText(R.string.action_ok)
                            .dismissListener(dialog -> callback.onFinish(false)).show();
                } else {
                    show(context, files);
                }
            }
        }.execute();
    }

    private void show(final Activity context, List<CryptoInfo> files) {
        // Only files count toward the header's totals. Folders add nothing, and a negative size
        // counts as zero. Example: sizes 100 and -1 plus one folder give count 2 and 100 bytes.
        long totalBytes = 0;
        int count = 0;
        for (CryptoInfo file : files) {
            if (!file.isFolder()) {
                count++;
                totalBytes += Math.max(0, file.getSize());
            }
        }
        final MegaLinksAdapter adapter = new MegaLinksAdapter(context, files, count, totalBytes, DownloadUtils.isDarkTheme(context));
        HeaderFooterRecyclerView list = new HeaderFooterRecyclerView(context, null);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setItemAnimator(null);
        list.setAdapter(adapter.getAdapter());
        // Shared by Download and Add. which tells them apart: POSITIVE also starts the files.
        // Because autoDismiss is off, the dialog stays open when nothing is selected or when
        // startDownload returns false.
        MaterialDialog.SingleButtonCallback start = (dialog, which) -> {
            List<CryptoInfo> selected = adapter.getSelectedItems();
            if (selected.size() == 0) {
                new MaterialDialog.Builder(context).title(context.getString(R.string.title_error) + "!")
                        .content(R.string.select_files_to_download).positiveText(R.string.action_ok).show();
            } else if (adapter.startDownload(selected, which == com.afollestad.materialdialogs.DialogAction.POSITIVE, useProxy, callback)) {
                dialog.dismiss();
            }
        };
        // The dialog cannot be cancelled and does not close on its own, so it closes only through
        // the buttons, each of which dismisses it itself.
        new MaterialDialog.Builder(context).title(R.string.select_files_to_download)
                .cancelable(false).autoDismiss(false).customView(list, false)
                .positiveText(R.string.action_download).neutralText(R.string.add).negativeText(R.string.action_cancel)
                .onPositive(start).onNeutral(start).onNegative((dialog, which) -> {
                    dialog.dismiss();
                    callback.onFinish(false);
                })
                .showListener(dialog -> {
                    // The header's browse button asks FolderPicker for a folder with request code 123.
                    if (context instanceof ActivityResultHost) {
                        ((ActivityResultHost) context).setActivityResultListener((requestCode, resultCode, data) -> {
                            // Returning false leaves results of other requests to the activity.
                            if (requestCode != 123) {
                                return false;
                            }
                            // A refused or empty result leaves the location field as it was.
                            String folder = resultCode == Activity.RESULT_OK && data != null ? data.getStringExtra("result") : null;
                            if (!TextUtils.isEmpty(folder) && adapter.getLocationInput() != null) {
                                adapter.getLocationInput().setText(folder);
                                // The chosen folder is also added to the recent folders.
                                DownloadManager.getInstance().getDatabase().addRecentFolder(folder);
                            }
                            return true;
                        });
                    }
                })
                .dismissListener(dialog -> {
                    // The listener is removed on dismissal so later results no longer reach this
                    // dialog's adapter.
                    if (context instanceof ActivityResultHost) {
                        ((ActivityResultHost) context).setActivityResultListener(null);
                    }
                }).show();
    }
}
