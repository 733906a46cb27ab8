/*
 * Fetches a social media post, collects its media links and lets the user pick which ones to queue
 * or download. load runs the page request and the site-specific parser on a background DialogTask,
 * then either shows an error dialog or hands the link map to showDialog. showDialog sends a single
 * link straight to the callback's add dialog; for several links it shows a selectable list with
 * title, folder, Wi-Fi and skip-duplicate controls. Both the Download and Add paths end in
 * handleUrlDownload, which writes DownloadInfo rows to the database and optionally starts them.
 * Every path that does not end in showAddDialog reports the outcome through callback.onFinish.
 */
package acr.browser.lightning.dialog;

import acr.browser.lightning.view.DismissListener;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.ActivityResultHost;
import com.afollestad.materialdialogs.DialogAction;
import app.download.DialogTask;
import app.download.DownloadCallback;
import app.download.DownloadClickListener;
import app.download.DownloadManager;
import app.download.DownloadUtils;
import app.download.HttpCall;
import app.download.ItemPopupMenu;
import app.download.JsonHelper;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.MediaItem;
import app.download.MediaListAdapter;
import app.download.SocialMediaSite;
import app.download.StorageFile;

import idm.internet.download.manager.DownloadService;
import idm.internet.download.manager.FolderPicker;
import idm.internet.download.manager.adm.lite.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class MultiPostSocialMediaDownloadDialog {

    /**
     * Cleaned once in the constructor, then used both as the page to fetch and as the page URL
     * stored on every DownloadInfo built here.
     */
    private final String postUrl;
    private final SocialMediaSite type;
    /**
     * Receives onFinish(true/false) when the flow ends, or showAddDialog when only one link is
     * found.
     */
    private final DownloadCallback callback;
    /**
     * Passed along to the page fetch, to the list adapter and to setTrackable on each created
     * DownloadInfo.
     */
    private final boolean useProxy;

    public MultiPostSocialMediaDownloadDialog(String postUrl, SocialMediaSite type, boolean useProxy, DownloadCallback callback) {
        this.postUrl = DownloadUtils.cleanUrl(postUrl, false);
        this.type = type;
        this.useProxy = useProxy;
        this.callback = callback;
    }

    /**
     * Turns the url-to-type map into list rows in the map's iteration order: type 3 gets a video
     * icon, 2 music, 1 photo and anything else the generic icon, each in its dark or light
     * variant. Rows are numbered from 1, so the third entry's title is getString(titleRes, 3).
     */
    private List<MediaItem> convert(Activity context, int titleRes, Map<String, Integer> urls) {
        List<MediaItem> m = new ArrayList<>(urls.size());
        int count = 0;
        for (Map.Entry<String, Integer> entry : urls.entrySet()) {
            m.add(new MediaItem(entry.getValue() == 3 ? (isDarkTheme(context)) ? R.drawable.ic_action_video_dark : R.drawable.ic_action_video_light :
                    (entry.getValue() == 2 ? (isDarkTheme(context)) ? R.drawable.ic_action_music_dark : R.drawable.ic_action_music_light :
                            (entry.getValue() == 1 ? (isDarkTheme(context)) ? R.drawable.ic_action_photo_dark : R.drawable.ic_action_photo_light :
                                    (isDarkTheme(context)) ? R.drawable.ic_action_other_dark : R.drawable.ic_action_other_light)),
                    entry.getKey(),
                    context.getString(titleRes, ++count), entry.getValue(), true));
        }
        return m;
    }

    /**
     * Runs off the main thread and saves the selected URLs as downloads; commit is true for the
     * Download button and false for Add. The parameter appendIdForMultiple receives the state of
     * the dialog's wifi checkbox.
     */
    private void handleUrlDownload(final Activity context, final List<String> files, final boolean commit, final boolean appendIdForMultiple,
                                   final boolean skipDuplicates, final String title, final String location) {
        new DialogTask(context) {

            // Number of rows actually added, read in onPostExecute to pick the message.
            private int count = 0;
            private Throwable error;

            @Override
            public Void doInBackground() {
                try {
                    List<DownloadInfo> infos = new ArrayList<>();
                    // When skipping is on, the stored URIs and referers are loaded once for the
                    // whole batch; null means nothing is filtered.
                    Set<String> duplicateEntries = (!skipDuplicates) ? null : DownloadManager.getInstance().getDatabase().getUrisAndReferers();
                    // Incremented per created entry, so three files started at time t get t, t+1
                    // and t+2.
                    long startTime = System.currentTimeMillis();
                    int i = 0;
                    for (String f : files) {
                        // Counted before the duplicate check, so skipped URLs still use up a
                        // number.
                        i++;
                        if (duplicateEntries != null && duplicateEntries.contains(f))
                            continue;
                        // Each entry gets its own start time so the order is kept
                        DownloadInfo info = new DownloadInfo(true).setFolder(location);
                        info.setDefaultFlag(appendIdForMultiple).setUrl(f).setUserAgent(DownloadUtils.getSettings(context.getApplicationContext(), false).getUserAgent())
                                .setSourceName(DownloadUtils.getSettings(context.getApplicationContext(), false).getCookies()).setTrackable(useProxy).setTimestamp(startTime++)
                                .setDefaultThreads(DownloadUtils.getSettings(context.getApplicationContext(), false).getThreadCount(), true)
                                .refreshLimits(context.getApplicationContext()).setPageUrl(postUrl);
                        if (!TextUtils.isEmpty(title)) {
                            String fileName = title;
                            // i is at least 1 here and the list is non-empty inside the loop, so a
                            // title always gets the 1-based position appended; with title "Trip",
                            // the third selected URL becomes "Trip - 3".
                            if (i > 0 && files.size() > 0)
                                fileName = TextUtils.concat(fileName, " - ", String.valueOf(i)).toString();
                            info.setFileName(fileName);
                        }
                        // Only entries the database accepts are kept for starting and counting.
                        if (DownloadManager.getInstance().getDatabase().addDownload(info, null, false))
                            infos.add(info);
                    }
                    if (infos.size() > 0) {
                        // With commit false the entries stay in the database without being
                        // started.
                        if (commit)
                            DownloadService.startDownloads(context.getApplicationContext(), infos, false, R.id.date_asc);
                        count += infos.size();
                    }
                } catch (Throwable error) {
                    // Any failure ends the whole batch; entries added before it are not counted
                    // because count is only raised after the loop.
                    this.error = error;
                }
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Exactly one onFinish call is made: true when anything was added, false with the
                // error text if there is one, otherwise false with a zero-count message.
                if (count > 0) {
                    DownloadUtils.showSuccess(context, context.getString((!commit) ? R.string.n_links_added : R.string.n_links_downloaded, count));
                    callback.onFinish(true);
                } else if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    DownloadUtils.showError(context, error.getMessage());
                    callback.onFinish(false);
                } else {
                    DownloadUtils.showError(context, context.getString((!commit) ? R.string.n_links_added : R.string.n_links_downloaded, 0));
                    callback.onFinish(false);
                }
            }
        }.execute();
    }

    private boolean isDarkTheme(Activity context) {
        return DownloadUtils.isNightMode(context);
    }

    /**
     * Starts the fetch-and-parse task; its result decides between an error dialog, a "no links"
     * dialog and showDialog.
     */
    public void load(final Activity context) {
        new DialogTask(context, true, -1) {

            private Throwable error;
            private int titleId;
            private Map<String, Integer> urlsToDownload;
            // Handed to fetchPage so onCancelled2 can cancel a page request that is still running.
            private final AtomicReference<HttpCall> callAtomicReference = new AtomicReference<>();
            private String title;

            @Override
            public void onCancelled2() {
                // Cancelling clears the reference so the call is not cancelled twice, then reports
                // failure to the callback.
                if (callAtomicReference.get() != null) {
                    callAtomicReference.get().cancel();
                    callAtomicReference.set(null);
                }
                super.onCancelled2();
                callback.onFinish(false);
            }

            @Override
            public Void doInBackground() {
                try {
                    StringBuilder message = new StringBuilder();
                    AtomicInteger code = new AtomicInteger(0);
                    // Twitter links are parsed from the post URL alone, so no page is fetched and
                    // html starts as an empty string.
                    String html = (type == SocialMediaSite.TWITTER) ? "" : DownloadUtils.fetchPage(postUrl, null, null, useProxy, 30 * 1000,
                            DownloadUtils.getUserAgent(context), null, null, code, message, callAtomicReference, false, null);
                    // Any non-zero status other than 404 is turned into an error carrying the
                    // collected message; a 404 falls through and is treated like an empty page.
                    if (code.get() > 0 && code.get() != 404) {
                        error = new Exception(message.toString());
                        return null;
                    }
                    // An empty page leaves urlsToDownload null with no error, which onPostExecute
                    // shows as "no download links".
                    if (TextUtils.isEmpty(html) && type != SocialMediaSite.TWITTER)
                        return null;
                    // Replaces &quot; entities with plain quotes before the site parsers read the
                    // markup.
                    html = html.replace("&quot;", "\"");
                    StringBuilder error = new StringBuilder();
                    // Only the Reddit parser receives this builder, so for Twitter this.title ends
                    // up as an empty string and for Tumblr it stays null.
                    StringBuilder title = new StringBuilder();
                    if (type == SocialMediaSite.TUMBLR) {
                        urlsToDownload = DownloadUtils.parseTumblrLinks(html, postUrl);
                        titleId = R.string.slide_number_x;
                    } else if (type == SocialMediaSite.REDDIT) {
                        urlsToDownload = DownloadUtils.parseRedditLinks(html, postUrl, title);
                        this.title = title.toString();
                        titleId = R.string.slide_number_x;
                    } else if (type == SocialMediaSite.TWITTER) {
                        urlsToDownload = DownloadUtils.parseTwitterLinks(postUrl, null);
                        this.title = title.toString();
                        titleId = R.string.slide_number_x;
                    } else
                        urlsToDownload = null;
                    if ((urlsToDownload == null || urlsToDownload.size() <= 0) && error.length() > 0)
                        throw new Exception(error.toString());
                } catch (Throwable error) {
                    // Assigns the field, not the local builder of the same name declared in the
                    // try block.
                    this.error = error;
                }
                return null;
            }

            @Override
            public void onPostExecute(Void param) {
                super.onPostExecute(param);
                // An error without a message falls back to the generic no-links text; dismissing
                // either error dialog reports failure to the callback.
                if (error != null) {
                    new MaterialDialog.Builder(context)
                            .title(context.getString(R.string.title_error) + "!")
                            .autoDismiss(true)
                            .content(!TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : context.getString(R.string.no_download_links))
                            .positiveText(context.getString(R.string.action_ok)).dismissListener(new DismissListener() {
                        @Override
                        public void onDialogDismiss(DialogInterface dialogInterface) {
                            callback.onFinish(false);
                        }
                    }).show();
                } else if (urlsToDownload == null || urlsToDownload.size() == 0) {
                    // The no-links text gets a site-specific hint about logging in to the site in
                    // the browser; other site types get an empty message.
                    CharSequence name = "";
                    if (type == SocialMediaSite.TUMBLR)
                        name = TextUtils.concat(context.getString(R.string.no_download_links), ". ", DownloadUtils.getLoginMessage(context, R.string.login_website_x, context.getString(R.string.tumblr), context.getString(R.string.app_name_browser)));
                    else if (type == SocialMediaSite.REDDIT)
                        name = TextUtils.concat(context.getString(R.string.no_download_links), ". ", DownloadUtils.getLoginMessage(context, R.string.login_website_x, context.getString(R.string.reddit), context.getString(R.string.app_name_browser)));
                    else if (type == SocialMediaSite.TWITTER)
                        name = TextUtils.concat(context.getString(R.string.no_download_links), ". ", DownloadUtils.getLoginMessage(context, R.string.login_website_x, context.getString(R.string.twitter), context.getString(R.string.app_name_browser)));
                    new MaterialDialog.Builder(context)
                            .title(context.getString(R.string.title_error) + "!")
                            .content(name)
                            .positiveText(context.getString(R.string.action_ok)).dismissListener(new DismissListener() {
                        @Override
                        public void onDialogDismiss(DialogInterface dialogInterface) {
                            callback.onFinish(false);
                        }
                    }).show();
                } else
                    showDialog(context, urlsToDownload, titleId, title);
            }
        }.execute();
    }

    /**
     * Passes a null message so the dialog title falls back to the site-based "download x files"
     * text.
     */
    public void showDialog(final Activity context, final Map<String, Integer> urlsToDownload, final int titleId, String title) {
        showDialog(context, urlsToDownload, titleId, title, null);
    }

    public void showDialog(final Activity context, final Map<String, Integer> urlsToDownload, final int titleId, String title, CharSequence message) {
        // A single link skips the list dialog: it is built into a DownloadInfo for the resolved
        // default folder and handed to showAddDialog, and onFinish is not called here.
        if (urlsToDownload.size() == 1) {
            DownloadInfo info = new DownloadInfo(true).setFolder(DownloadUtils.resolveFolder(context.getApplicationContext(), DownloadUtils.getPrefs(context.getApplicationContext()).getDefaultFolder(), 7, false));
            // setDefaultFlag gets the Wi-Fi-only preference here, as the multi-link path passes
            // the wifi checkbox that starts from that same preference.
            info.setDefaultFlag(DownloadUtils.getSettings(context.getApplicationContext(), false).isWifiOnly()).setUrl(urlsToDownload.keySet().iterator().next()).setUserAgent(DownloadUtils.getSettings(context.getApplicationContext(), false).getUserAgent())
                    .setSourceName(DownloadUtils.getSettings(context.getApplicationContext(), false).getCookies()).setTrackable(useProxy).setDefaultThreads(DownloadUtils.getSettings(context.getApplicationContext(), false).getThreadCount(), true)
                    .refreshLimits(context.getApplicationContext()).setPageUrl(postUrl);
            callback.showAddDialog(info, null, DownloadUtils.sanitizeName(title), true);
            return;
        }
        final List<MediaItem> list = convert(context, titleId, urlsToDownload);
        final MediaListAdapter adapter = new MediaListAdapter(context, useProxy, list);
        View rootView = context.getLayoutInflater().inflate(R.layout.dialog_multi_post_download, null);
        final MaterialEditText edit = rootView.findViewById(idm.internet.download.manager.adm.lite.R.id.title);
        final MaterialEditText folderEdit = rootView.findViewById(R.id.location);
        RecyclerView recyclerView = rootView.findViewById(R.id.download_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);
        android.widget.CheckBox selectAll = rootView.findViewById(R.id.select_all);
        final CheckBox skipExisting = rootView.findViewById(R.id.skip_existing_url);
        final CheckBox wifi = rootView.findViewById(R.id.wifi);
        // Toggling select-all checks or unchecks every row through the adapter.
        selectAll.setOnCheckedChangeListener((buttonView, isChecked) -> adapter.selectAll(isChecked));
        wifi.setChecked(DownloadUtils.getPrefs(context).isWifiOnly());
        edit.setText(title);
        folderEdit.setText(DownloadUtils.getPrefs(context).getDefaultFolder());
        // A non-empty message becomes the title; otherwise the site name is used, and an unknown
        // site gets an empty title.
        CharSequence dialogTitle = message;
        if (TextUtils.isEmpty(message))
            dialogTitle = type == SocialMediaSite.TUMBLR ? context.getString(R.string.download_x_files, context.getString(R.string.tumblr)) :
                    (type == SocialMediaSite.REDDIT ? context.getString(R.string.download_x_files, context.getString(R.string.reddit)) : (type == SocialMediaSite.TWITTER) ? context.getString(R.string.download_x_files, context.getString(R.string.twitter)) : "");
        ((TextView) rootView.findViewById(R.id.dialog_title)).setText(dialogTitle);
        rootView.findViewById(R.id.action_help).setOnClickListener(v -> new MaterialDialog.Builder(context)
                .title(R.string.information)
                .content(R.string.click_on_icon_to_preview).positiveText(R.string.action_ok).show());
        // Shows the recent-folder list as a popup; any exception while loading or building it is
        // caught and no popup is shown.
        rootView.findViewById(R.id.fmDestRecent).setOnClickListener(v -> {
            try {
                List<String> items = DownloadManager.getInstance().getDatabase().getRecentFolders();
                if (items != null && items.size() > 0) {
                    ItemPopupMenu menu;
                    menu = new ItemPopupMenu(context, v, items, ContextCompat.getDrawable(context, (isDarkTheme(context)) ? R.drawable.ic_action_close_dark : R.drawable.ic_action_close_light), new ItemPopupMenu.DialogCallback() {
                        @Override
                        public void onIconClick(ItemPopupMenu context, int position, CharSequence item) {
                            // Deleting a recent folder runs on the JsonHelper executor, while the
                            // row is removed from the popup at once.
                            JsonHelper.getInstance().execute(() -> DownloadManager.getInstance().getDatabase().deleteRecentFolder(item.toString()));
                            context.removeItem(position);
                        }

                        @Override
                        public void onItemClick(ItemPopupMenu menu, int position, CharSequence item) {
                            // The folder field is re-enabled before being filled, in case it was
                            // disabled.
                            folderEdit.setEnabled(true);
                            folderEdit.setText(item);
                            try {
                                menu.dismiss();
                            } catch (Throwable error) {
                                error.printStackTrace();
                            }
                        }

                        @Override
                        public void onDismiss(ItemPopupMenu menu) {
                        }
                    });
                    menu.show();
                }
            } catch (Throwable e) {
            }
        });
        rootView.findViewById(R.id.fmDestBrowse).setOnClickListener(v -> {
            // The picker opens at the typed folder when it is an existing directory, otherwise at
            // the default folder; request code 123 is matched by the result listener set in
            // showListener.
            if (!TextUtils.isEmpty(folderEdit.getText()) && new StorageFile(folderEdit.getText().toString()).isDirectory())
                context.startActivityForResult(new Intent(context, FolderPicker.class).putExtra("ext_disable_finish_anim", true).putExtra("type", 140).putExtra("path", folderEdit.getText().toString()), 123);
            else
                context.startActivityForResult(new Intent(context, FolderPicker.class).putExtra("ext_disable_finish_anim", true).putExtra("type", 140).putExtra("path", DownloadUtils.getPrefs(context).getDefaultFolder()), 123);
        });
        // autoDismiss is off, so each button dismisses the dialog itself; this keeps the list open
        // when nothing is selected. Back presses are ignored, but touching outside cancels and the
        // cancel listener reports failure.
        new MaterialDialog.Builder(context)
                .cancelable(false).canceledOnTouchOutside(true)
                .autoDismiss(false).customView(rootView, false).positiveText(context.getString(R.string.action_download))
                .negativeText(context.getString(R.string.action_cancel)).neutralText(context.getString(R.string.add)).onNegative((dialog, which) -> {
                    dialog.dismiss();
                    callback.onFinish(false);
                }).onNeutral(new DownloadClickListener(this, adapter, context, wifi, skipExisting, edit, folderEdit)).onPositive((dialog, which) -> {
                    // Download uses commit true, the wifi and skip-existing checkboxes, the
                    // sanitized title and the trimmed folder text.
                    List<String> files = adapter.getSelectedUrls();
                    if (files.size() == 0) {
                        new MaterialDialog.Builder(context)
                                .title(context.getString(R.string.title_error) + "!")
                                .content(context.getString(R.string.select_files_to_download))
                                .positiveText(context.getString(R.string.action_ok)).show();
                    } else {
                        handleUrlDownload(context, files, true, wifi.isChecked(), skipExisting.isChecked(), DownloadUtils.sanitizeName(edit.getText()), folderEdit.getText().toString().trim());
                        dialog.dismiss();
                    }
                }).dismissListener(new DismissListener() {
            @Override
            public void onDialogDismiss(DialogInterface dialogInterface) {
                // Clears the host's result listener so picker results that arrive later are not
                // delivered to this closed dialog's fields.
                if (context instanceof ActivityResultHost)
                    ((ActivityResultHost) context).setActivityResultListener(null);
            }
        }).showListener(dialog -> {
            // Receives the folder chosen in the folder picker while the dialog is shown
            if (context instanceof ActivityResultHost) {
                ((ActivityResultHost) context).setActivityResultListener((requestCode, resultCode, data) -> {
                    // Request 123 is always consumed, even when the picker was cancelled; other
                    // codes return false so the host can handle them.
                    if (requestCode == 123) {
                        if (resultCode == Activity.RESULT_OK) {
                            String folder = data.getStringExtra("result");
                            if (!TextUtils.isEmpty(folder)) {
                                folderEdit.setEnabled(true);
                                folderEdit.setText(folder);
                                folderEdit.setSelection(folderEdit.length());
                                // A chosen folder is also saved to the recent-folder list shown by
                                // the fmDestRecent popup.
                                DownloadManager.getInstance().getDatabase().addRecentFolder(folder);
                            }
                        }
                        return true;
                    }
                    return false;
                });
            }
        }).cancelListener(dialogInterface -> callback.onFinish(false)).show();
    }

    /**
     * Same as the Download button except that commit is false, so the links are only added, and
     * the empty-selection message differs.
     */
    private void addSelectedLinks(final MediaListAdapter adapter, final Activity context, final CheckBox appendIdForMultiple, final CheckBox skipDuplicates,
                                  final MaterialEditText edit, final MaterialEditText locationEdit, final MaterialDialog dialog, final DialogAction which) {
        List<String> files = adapter.getSelectedUrls();
        if (files.size() == 0) {
            new MaterialDialog.Builder(context)
                    .title(context.getString(R.string.title_error) + "!")
                    .content(context.getString(R.string.select_files))
                    .positiveText(context.getString(R.string.action_ok)).show();
        } else {
            handleUrlDownload(context, files, false, appendIdForMultiple.isChecked(), skipDuplicates.isChecked(), DownloadUtils.sanitizeName(edit.getText()), locationEdit.getText().toString().trim());
            dialog.dismiss();
        }
    }

    /**
     * Public entry point for the Add action; it only forwards its arguments to addSelectedLinks.
     */
    public void onAddClick(final MediaListAdapter adapter, final Activity context, final CheckBox appendIdForMultiple, final CheckBox skipDuplicates,
                           final MaterialEditText edit, final MaterialEditText locationEdit, final MaterialDialog dialog, final DialogAction which) {
        addSelectedLinks(adapter, context, appendIdForMultiple, skipDuplicates, edit, locationEdit, dialog, which);
    }
}
