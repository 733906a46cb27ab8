/*
 * Turns WebView download requests into download records and the dialogs that confirm them.
 * onDownloadStart normalizes the link and runs an ad-block lookup; when the tab already holds a
 * DownloadInfo, it restores the tab's resource list instead. It then builds a DownloadInfo from
 * the settings and either opens showAddDialog at once or first probes the link with the Connect
 * task. Connect fills in size, MIME type, name, range support and torrent metadata from an HTTP
 * reply, a file or content URI, or a stored torrent file, then checks the tab's download for a
 * match before falling through to showAddDialog. showAddDialog builds the editable dialog whose
 * Start and Add buttons hand the edited values to StartButtonCallback and AddButtonCallback, while
 * SaveBlobTask saves blob: links by running script in the page and waiting on JSInterface
 * callbacks.
 */
package acr.browser.lightning.view;

import acr.browser.lightning.utils.UrlUtils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.DownloadListener;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import app.download.ActivityResultHost;
import app.download.AdBlockResult;
import app.download.AppUtils;
import app.download.BackgroundTask;
import app.download.ConnectTask;
import com.afollestad.materialdialogs.DialogAction;
import app.download.DialogTask;
import app.download.DownloadDialogs;
import app.download.DownloadManager;
import app.download.DownloadRecord;
import app.download.M3u8Segment;
import app.download.DownloadToggleListener;
import app.download.DownloadUtils;
import app.download.HttpCall;
import app.download.HttpConnection;
import app.download.ItemPopupMenu;
import app.download.JsonHelper;
import app.download.LoadingTask;
import com.afollestad.materialdialogs.MaterialDialog;
import app.download.RequestInfo;
import app.download.StorageFile;
import app.download.TriState;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Torrent;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.frostwire.jlibtorrent.AnnounceEntry;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.frostwire.jlibtorrent.swig.add_torrent_params;
import com.frostwire.jlibtorrent.swig.error_code;
import com.rengwuxian.materialedittext.EImageView;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import idm.internet.download.manager.DownloadService;
import idm.internet.download.manager.FolderPicker;
import idm.internet.download.manager.MediaScannerService;
import idm.internet.download.manager.adm.lite.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * An upgraded {@link DownloadListener} that sends the request to IDM for
 * processing.
 */
public class IDMDownloadListener implements DownloadListener {

    /**
     * Handed to DownloadUtils.fetchTasks by Connect. A fetched segment is forwarded to
     * WClient.onResponse wrapped in a one-item list, and resources that could not be fetched go to
     * onResourcesNotFetched, both under the view's id.
     */
    private final ConnectTask.FetchCallback listener;

    /**
     * Package-visible view that supplies the activity, web view, JS bridge, referer and headers,
     * and the tab's current DownloadInfo; every dialog and task here reads it.
     */
    final LightningView mLightningView;
    private final WClient mWClient;

    /**
     * The callback built here reads mWClient and mLightningView only when it is called, and both
     * fields are assigned before it is created.
     */
    public IDMDownloadListener(WClient WClient, LightningView lightningView) {
        this.mWClient = WClient;
        this.mLightningView = lightningView;
        listener = new ConnectTask.FetchCallback() {
            @Override
            public void fetched(String url, String agent, String referer, M3u8Segment task, String cookie,
                                int encryption, int attempts, String auth) {
                // A null segment sends nothing, so this path only ever gives WClient a list with
                // exactly one non-null entry.
                if(task != null){
                    List<M3u8Segment> list;
                    list = new ArrayList<M3u8Segment>();
                    list.add(task);
                    // Reports the segment as connected under code 103, using the segment's own
                    // URL, name, MIME type, size and resume flag. The referer fills both referer
                    // slots, and the encryption, attempt and auth values pass through unchanged.
                    mWClient.onResponse(mLightningView.getId(),
                            referer, 103,
                            "Connected",
                            url,
                            task.getUrl(),
                            agent,
                            task.getFileName(),
                            task.getMimeType(),
                            task.getTotalSize(), task.isResumable(), referer, "", list
                            , cookie, false, null, -1, encryption, attempts, auth, true, null, null);
                }
            }
            @Override
            public void resourcesNotFetched(Set<String> resources, boolean requiresWifi) {
                mWClient.onResourcesNotFetched(mLightningView.getId(), resources, requiresWifi);
            }
        };
    }

    /**
     * Sends an explicit-action broadcast carrying info.copy(true) under the extra_download_info
     * key. Any Throwable from the copy or the send is swallowed, so callers never see a failure.
     */
    final void sendBroadCast(DownloadInfo info)
    {
        try {
            Intent intent = new Intent();
            intent.setAction("idm.internet.download.manager.adm.lite:action_download_broad_cast");
            intent.putExtra("extra_download_info", info.copy(true));
            mLightningView.getAppActivity().sendBroadcast(intent);
        }catch (Throwable e){
            //
        }
    }
    /**
     * Saves a blob: link that only the page itself can read. onPreExecute shows a non-cancelable
     * progress dialog. doInBackground stores the record, asks the page script to read the blob and
     * pass it to JSInterface, then waits on a latch. onPostExecute reports the result and may
     * close the tab.
     */
    public class SaveBlobTask extends BackgroundTask<Void>{
        private MaterialDialog dialog;
        /**
         * Error text read by onPostExecute. It stays empty on success and is set by the JS onError
         * callback, by a blob that never appears, or by an exception message.
         */
        private String error;
        /**
         * When false, a fresh file name is asked for before saving. When true and the record was
         * redirected to a move folder, the file at the old full path is deleted instead.
         */
        private boolean overWrite;
        private DownloadInfo downloadInfo;
        private MaterialDialog.Builder dialogBuilder;

        /**
         * The dialog is only built here; onPreExecute shows it, it auto-dismisses, and it cannot
         * be cancelled by the user.
         */
        public SaveBlobTask(DownloadInfo downloadInfo, boolean overWrite) {
            this.overWrite = overWrite;
            this.downloadInfo = downloadInfo;
            dialogBuilder = new MaterialDialog.Builder(mLightningView.getAppActivity())
                    .autoDismiss(true).cancelable(false)
                    .progress(true, 0).title(mLightningView.getAppActivity().getString(R.string.downloading))
                    .content(mLightningView.getAppActivity().getString(R.string.please_wait));
        }

        @Override
        public void onPreExecute() {
            dialog = dialogBuilder.show();
        }

        @Override
        public Void doInBackground() {
            try {
                // A blob arrives in one piece, so the record is forced to a single thread, which
                // matches the single ThreadInfo written on success.
                downloadInfo.setDefaultThreads(1, true);
                String oldFullPath = null;
                // Move-on-finish handling. With a configured target path that differs from the
                // current folder, the existing file is moved first. Unless different-storage moves
                // are allowed and that move succeeded, the record itself is pointed at a built
                // move path, given a rebuilt name, and the old full path is kept in oldFullPath.
                if(downloadInfo.isMoveOnFinish()){
                    String newPath = DownloadUtils.getPrefs(mLightningView.getAppActivity()).getString(
                            "idm_pref_move_files_download_finish_path");
                    if(!TextUtils.isEmpty(newPath) && !newPath.equals(downloadInfo.getFolder())){
                        StorageFile source = new StorageFile(downloadInfo.getFolder(), downloadInfo.getFileName());
                        boolean moved = DownloadUtils.moveFile(source, new StorageFile(newPath));
                        if(!DownloadUtils.getPrefs(mLightningView.getAppActivity()).getBoolean(
                                "idm_pref_move_files_different_storage", true) || !moved){
                            StorageFile sf = new StorageFile(DownloadUtils.buildMovePath(downloadInfo.getFolder(), newPath,
                                    DownloadUtils.getPrefs(mLightningView.getAppActivity()).getBoolean(
                                            "idm_pref_move_file_disable_cataloguing", true)));
                            // Redirects only when the built path differs from both the file's
                            // parent and the file itself, so a target equal to the current
                            // location leaves oldFullPath null.
                            if(!sf.getFile().equals(source.getParent()) && !sf.getFile().equals(source.getFile())){
                                oldFullPath = downloadInfo.getPath();
                                downloadInfo.setFolder(sf.getPath());
                                downloadInfo.setFileName(DownloadUtils.buildFileName(mLightningView.getAppActivity(), downloadInfo, false));
                            }
                        }

                    }
                }
                // An empty oldFullPath means no redirect happened, so a new name is built unless
                // overwriting. After a redirect the name was already rebuilt, and with overWrite
                // the file at the old path is removed.
                if(TextUtils.isEmpty(oldFullPath)){
                    if(!overWrite){
                        downloadInfo.setFileName(DownloadUtils.buildFileName(mLightningView.getAppActivity(), downloadInfo, true));
                    }
                }else {
                    if(overWrite){
                        DownloadUtils.deleteFile(oldFullPath);
                    }
                }
                try{
                    // Clears any earlier record under the same key before inserting. A failure
                    // here is ignored, so a key with no record still proceeds.
                    DownloadManager.getInstance().removeDownload(downloadInfo.getKey());
                }catch (Throwable throwable){
                    //
                }
                // The record is stored before the blob is requested. It is stored again at the end
                // with either the finished state or status 108.
                DownloadManager.getInstance().getDatabase().insertDownload(downloadInfo, false, true);
                // Count of one: whichever of onError or onFinished arrives first releases the
                // waiting thread. The listener is registered with the target path before the
                // script runs, so a fast saveBlob call still finds it.
                final CountDownLatch signal = new CountDownLatch(1);
                mLightningView.getJsInterface().setBlobDownloadListener(new JSInterface.IBlobDownloadListener() {
                    @Override
                    public void onError(String message) {
                        error = message;
                        signal.countDown();
                    }

                    @Override
                    public void onFinished() {
                        signal.countDown();
                    }
                }, downloadInfo.getPath());
                // Millisecond timestamp used as a request id. It is embedded in the script's
                // saveBlob call and polled through hasBlob(id), so only this request's blob ends
                // the polling loop.
                long id = System.currentTimeMillis();
                // The script re-fetches the blob URL inside the page with XMLHttpRequest and turns
                // the Blob into a data URL with FileReader. It then calls
                // window.JSInterface.saveBlob with id, target path and data URL. JSONObject.quote
                // turns the path and URL into escaped JavaScript string literals.
                AppUtils.evaluateJs(mLightningView.getWebView(), "(function() {\n" +
                        "var xhr = new XMLHttpRequest;\n" +
                        "xhr.responseType = 'blob';\n" +
                        "xhr.onload = function() {\n" +
                        "   var recoveredBlob = xhr.response;\n" +
                        "   var reader = new FileReader;\n" +
                        "   reader.onload = function() {\n" +
                        "     var blobAsDataUrl = reader.result;\n" +
                        "     window.JSInterface.saveBlob("+id +", " + JSONObject.quote(downloadInfo.getPath())+", blobAsDataUrl);\n" +
                        "   };\n" +
                        "   reader.readAsDataURL(recoveredBlob);\n" +
                        "};\n" +
                        "xhr.open('GET', " + JSONObject.quote(downloadInfo.getUrl()) +");\n" +
                        "xhr.send();\n" +
                        "})();") ;

                boolean blobFound = false;

                // Polls every 50 ms up to 200 times, so the page has about 10 seconds (200 × 50
                // ms) to hand the blob over before the save is reported as a download error.
                for(int i=0; i< 200; i++){
                    SystemClock.sleep(50);
                    if(mLightningView.getJsInterface().hasBlob(id)){
                        blobFound = true;
                        break;
                    }
                }

                if(blobFound){
                    // Once the blob has arrived, waits up to 120 seconds for the JS interface to
                    // call onFinished or onError.
                    signal.await(120, TimeUnit.SECONDS);
                }else{
                    error = mLightningView.getAppActivity().getString(R.string.download_error, downloadInfo.getFileName());
                }

                // Unregisters the callback and path so a late saveBlob result cannot count down
                // this task's latch or target this path.
                mLightningView.getJsInterface().setBlobDownloadListener(null, null);

                // Success path: progress is reset and the finish time stamped. The record is
                // rewritten with one thread record built from the total size, and a media scan is
                // requested for the saved path.
                if(TextUtils.isEmpty(error)){
                    downloadInfo.resetProgress();
                    downloadInfo.setFinishTime(System.currentTimeMillis());
                    List<ThreadInfo> infos = new ArrayList<>();
                    infos.add(new ThreadInfo(0, downloadInfo.getKey(), downloadInfo.getTotalSize(), downloadInfo.getTotalSize()));
                    DownloadManager.getInstance().getDatabase().insertDownload(downloadInfo, false, true);
                    DownloadManager.getInstance().getDatabase().insertThreadsWithTag(downloadInfo.getKey(), infos);
                    AppUtils.startMediaScan(mLightningView.getAppActivity(),
                            new Intent(mLightningView.getAppActivity(), MediaScannerService.class)
                                    .setAction("idm.internet.download.manager.adm.lite:action_media_scanner")
                                    .putExtra("path", downloadInfo.getPath()));
                }else{
                    // Failure path: the record is rewritten with status 108 and without thread
                    // records.
                    downloadInfo.setStatus(108);
                    DownloadManager.getInstance().getDatabase().insertDownload(downloadInfo, false, true);
                }

            } catch (Exception e) {
                // Any exception ends the save, and its message becomes the error shown by
                // onPostExecute.
                error = e.getMessage();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            try{
                // Dismissal errors are ignored so the result toast still appears.
                dialog.dismiss();
            }catch (Throwable e){
                //
            }

            if(TextUtils.isEmpty(error)){
                DownloadUtils.showToast(mLightningView.getAppActivity(), mLightningView.getAppActivity().getString(R.string.download_complete,
                        downloadInfo.getFileName()));
            }else{
                DownloadUtils.showErrorToast(mLightningView.getAppActivity(), error);
            }

            // The tab is closed whenever the setting asks for it, whether the save succeeded or
            // failed.
            if(DownloadUtils.getSettings(mLightningView.getAppActivity()).shouldCloseTab()){
                mLightningView.getBrowserPresenter().deleteTab(mLightningView);
            }


        }
    }

    /**
     * WebView entry point: the view supplies the referer and any extra headers for this URL, and
     * the request continues with fromStream false.
     */
    @Override
    public void onDownloadStart(final String sourceUrl, final String userAgent,
                                final String contentDisposition, final String mimeTypeOri,
                                final long contentLength) {

        String referer = mLightningView.getReferer(sourceUrl);
        onDownloadStart(sourceUrl, referer, userAgent, contentDisposition, mimeTypeOri, contentLength, false,
                mLightningView.getAdditionalHeaders(sourceUrl));
    }

    /**
     * Entry for magnet links. It takes the same path as a page download but with no extra headers,
     * and with fromStream false a failed probe still opens the dialog.
     */
    public void onMagnetDownloadStart(String magnet, String referer, String userAgent, String contentDisposition,
                                      String mimeTypeOri,
                                             long contentLength){
        onDownloadStart(magnet, referer, userAgent, contentDisposition, mimeTypeOri, contentLength, false, null);
    }

    /**
     * Shows the editable add-download dialog for downloadInfoC. exists is passed to both button
     * callbacks and lets the no-confirm shortcut start even when the URL is already known. A valid
     * torrentInfo fills the file and tracker sections.
     */
    public void showAddDialog(final DownloadInfo downloadInfoC, final boolean exists, final TorrentInfo torrentInfo){

        // Blob links get no link-edit control and no Add button, and they always open the dialog
        // instead of taking the no-confirm shortcut.
        final boolean isBlob = downloadInfoC.getUrl().toLowerCase().startsWith("blob:");

        // Builds and shows the dialog. Because it inflates views, it is run either directly from
        // the caller or from the loading task's success callback when the shortcut returns false.
        Runnable downloadVideo = () -> {
                final DownloadInfo downloadInfo = downloadInfoC;
                downloadInfo.setPrivate(false);
                View view = mLightningView.getAppActivity().getLayoutInflater().inflate(R.layout.new_download, null, false);
                final TextView mDownloadLocationText = (TextView)view.findViewById(R.id.download_location);
                final MaterialEditText fname_text = view.findViewById(R.id.link);
                FileNameView fileNameView = view.findViewById(R.id.file_name_layout);
                final MaterialEditText loc_text = view.findViewById(R.id.location);
                final SeekBar sliderThreadNum = view.findViewById(R.id.sliderThreadNum);
                final SeekBar sliderLimit = view.findViewById(R.id.sliderSpeed);
                final TextView speedLimitText = view.findViewById(R.id.speedText);
                final SeekBar sliderUpLimit = view.findViewById(R.id.sliderUpSpeed);
                final TextView speedUpLimitText = view.findViewById(R.id.upSpeedText);
                final LinearLayout upSpeedLimitSection = view.findViewById(R.id.upLimitLL);
                LinearLayout threadLimitSection = view.findViewById(R.id.threadLL);
                CheckBox sequential = view.findViewById(R.id.cbSequential);
                final TextView linkText = view.findViewById(R.id.linkText);
                final ImageView fmDestBrowse = view.findViewById(R.id.fmDestBrowse);
                final ImageView fmDestRecent =view.findViewById(R.id.fmDestRecent);
                final MaterialBetterSpinner spinner = view.findViewById(R.id.category);
                final TextView threadText = view.findViewById(R.id.threadText);
                final TextView fileSize = view.findViewById(R.id.size);
                AppCompatButton selectTorrentFiles = view.findViewById(R.id.select_torrent_files);
                AppCompatButton editTorrentTrackers = view.findViewById(R.id.edit_trackers);
                final TextView httpUserView = view.findViewById(R.id.user);
                final TextView httpPassView = view.findViewById(R.id.pass);
                final LinearLayout advanceSection = view.findViewById(R.id.advanceSection);
                LinearLayout content = view.findViewById(idm.internet.download.manager.adm.lite.R.id.content);
                MaterialProgressBar progressWheel = view.findViewById(R.id.progressWheel);
                EImageView editCopy = view.findViewById(R.id.edit_link);
                final CheckBox cbAdvanceOption = view.findViewById(R.id.cbAdvanceOption);
                final CheckBox cbWifi = view.findViewById(R.id.cbWifi);
                final CheckBox cbRetry = view.findViewById(R.id.cbRetry);
                final CheckBox cbAdvanceDownload = view.findViewById(R.id.cbAdvanceDownload);
                final CheckBox cbProxy = view.findViewById(R.id.cbProxy);
                final CheckBox cbHidden = view.findViewById(R.id.cbHidden);
                final View previewAV = view.findViewById(R.id.preview_audio_video);
                CheckBox cbDisableFileMove = view.findViewById(R.id.cbDisableFileMove);
                // The option to skip moving is offered only when a move folder is set. It starts
                // checked when the settings do not allow moving for this kind of download, torrent
                // or not.
                if(!TextUtils.isEmpty(DownloadUtils.getSettings(mLightningView.getAppActivity()).getMoveFolder())){
                    cbDisableFileMove.setVisibility(View.VISIBLE);
                    cbDisableFileMove.setChecked(!DownloadUtils.getSettings(mLightningView.getAppActivity()).isMoveAllowed(downloadInfo.isTorrentInfo()));
                }

                // Preview is offered for non-torrent links whose name, MIME type and size count as
                // streamable. Playback failures show an error dialog instead of propagating.
                if(!TextUtils.isEmpty(downloadInfo.getUrl()) && !downloadInfo.isTorrentInfo()
                        && DownloadUtils.isStreamable(downloadInfo.getFileName(), downloadInfo.getMimeType(),
                        downloadInfo.getTotalSize())){
                    previewAV.setVisibility(View.VISIBLE);
                    previewAV.setOnClickListener(v -> {
                        try{
                            // The proxy checkbox is read at click time, so the player gets its
                            // current state; file types 3 and 5 are passed as two separate flags.
                            DownloadDialogs.playStream(mLightningView.getAppActivity(), mLightningView.isIncognito(),
                                    downloadInfo.getUrl(), downloadInfo.getReferer(),
                                    downloadInfo.getCookie(), downloadInfo.getUserAgent(), null,
                                    downloadInfo.getHeaders(), downloadInfo.getFileType() == 3,
                                    downloadInfo.getFileType() == 5, null, downloadInfo.additionalFields, cbProxy.isChecked());
                        }catch (Throwable e){
                            new MaterialDialog.Builder(mLightningView.getAppActivity())
                                    .title(mLightningView.getAppActivity().getString(R.string.title_error) + "!")
                                    .content(e.getMessage())
                                   .positiveText(mLightningView.getAppActivity().getString(R.string.action_ok)).show();
                        }
                    });
                }

                // Advanced downloads get their save-as label extended with the video-with-no-audio
                // text, in the "no" colour.
                if(downloadInfo.isAdvanced()){
                    TextView saveAs = view.findViewById(R.id.save_as_label);
                    saveAs.setText(DownloadUtils.formatSaveAs(mLightningView.getAppActivity().getString(R.string.save_as),
                            " " + mLightningView.getAppActivity().getString(R.string.video_with_no_audio),
                            DownloadUtils.getNoColor(mLightningView.getAppActivity())));
                }

                // The category and authentication parts of the shared layout are hidden in this
                // dialog.
                view.findViewById(R.id.categoryHead).setVisibility(View.GONE);

                final int accentColor =  DownloadUtils.getAccentColor(mLightningView.getAppActivity());
                cbWifi.setButtonColor(accentColor).setTextColor(accentColor);

                // The link field starts read-only. A click on the edit control unlocks it, and a
                // long click shows the link's details with its referer, agents, headers and extra
                // fields.
                fname_text.setEnabled(false);

                if(!isBlob){
                    editCopy.setVisibility(View.VISIBLE);
                    editCopy.setOnClickListener(v -> fname_text.setEnabled(true));
                    editCopy.setOnLongClickListener(v -> {
                        AppUtils.showFileInfo(mLightningView.getAppActivity(), DownloadUtils.getText(fname_text),
                                downloadInfo.getReferer(), downloadInfo.getUserAgent(), downloadInfo.refererOrig,
                                downloadInfo.getHeadersJson(), downloadInfo.additionalFields);
                        return true;
                    });
                }
                spinner.setVisibility(View.GONE);

                view.findViewById(R.id.auth_head).setVisibility(View.GONE);
                view.findViewById(R.id.auth_body_user).setVisibility(View.GONE);
                view.findViewById(R.id.auth_body_pass).setVisibility(View.GONE);
                view.findViewById(R.id.savepassword).setVisibility(View.GONE);
                view.findViewById(R.id.use4Subdomain).setVisibility(View.GONE);
                view.findViewById(R.id.auth_body_user_agent).setVisibility(View.GONE);


                // Falls back to the default save path when no folder is set. The location field is
                // editable only if a folder exists after that fallback.
                if(TextUtils.isEmpty(downloadInfo.getFolder())){
                    downloadInfo.setFolder(DownloadUtils.getDefaultSavePath());
                }

                loc_text.setEnabled(!TextUtils.isEmpty(downloadInfo.getFolder()));

                // Base directory shared by the browse button, the SD-card toggle and the hidden
                // toggle. It is a mutable StringBuilder, so the lambdas and DownloadToggleListener
                // see the changes the SD-card toggle makes.
                final StringBuilder mExternalDir = new StringBuilder(DownloadUtils.getSettings(mLightningView.getAppActivity())
                        .getDownloadDirectory());
                // Recent-folder popup; nothing opens when the list is null or empty. Tapping a
                // row's close icon deletes that folder from the database on JsonHelper's executor
                // and removes the row. Tapping a row fills and unlocks the location field. Any
                // failure is swallowed.
                fmDestRecent.setOnClickListener(v -> {
                    try{
                        List<String> list = DownloadManager.getInstance().getDatabase().getRecentFolders();
                        if(list != null && list.size() > 0){
                            ItemPopupMenu popup = new ItemPopupMenu(mLightningView.getAppActivity(), v, list,
                                    ContextCompat.getDrawable(mLightningView.getAppActivity(), DownloadUtils.isDarkTheme(mLightningView.getAppActivity()) ?
                                    R.drawable.ic_action_close_dark: R.drawable.ic_action_close_light)
                            , new ItemPopupMenu.DialogCallback() {
                                @Override
                                public void onIconClick(ItemPopupMenu itemPopupMenu1, int pos, CharSequence item) {
                                    JsonHelper.getInstance().execute(() -> DownloadManager.getInstance().getDatabase().deleteRecentFolder(item.toString()));
                                    itemPopupMenu1.removeItem(pos);
                                }
                                @Override
                                public void onItemClick(final ItemPopupMenu itemPopupMenu1, int pos, CharSequence item) {
                                    loc_text.setEnabled(true);
                                    loc_text.setText(item);
                                    try{
                                        itemPopupMenu1.dismiss();
                                    }catch (Throwable e){
                                        e.printStackTrace();
                                    }

                                }
                                @Override
                                public void onDismiss(ItemPopupMenu itemPopupMenu1) {

                                }
                            });
                            popup.show();
                        }
                    }catch (Throwable e){
                        //
                    }
                });
                // Opens FolderPicker with request code 123, starting from the typed folder when it
                // exists and from the base directory otherwise. The result comes back through the
                // activity result listener set when the dialog shows.
                fmDestBrowse.setOnClickListener(v -> {
                    if(!TextUtils.isEmpty(loc_text.getText()) && new StorageFile(loc_text.getText().toString()).exists()){
                        mLightningView.getAppActivity().startActivityForResult(new Intent(mLightningView.getAppActivity(), FolderPicker.class)
                                .putExtra("type", 140)
                                .putExtra("path", loc_text.getText().toString()), 123);
                    }else {
                        mLightningView.getAppActivity().startActivityForResult(new Intent(mLightningView.getAppActivity(), FolderPicker.class)
                        .putExtra("type", 140)
                        .putExtra("path", mExternalDir.toString()), 123);
                    }

                });
                // Every edit of the location refreshes the location label through
                // AppUtils.updateDownloadLocation.
                loc_text.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        AppUtils.updateDownloadLocation(mLightningView.getAppActivity(), mDownloadLocationText, s);
                    }
                });

                fileNameView.setFileName(downloadInfo.getFileName());

                final CheckBox cbSdcard = view.findViewById(R.id.cbSdcard);

                // The SD-card toggle appears only when SD cards are enabled and are either the
                // default or already hold the folder. Its starting state shows whether the folder
                // is on the card.
                if(DownloadUtils.getSettings(mLightningView.getAppActivity()).isSdcardEnabled()
                        && (DownloadUtils.getSettings(mLightningView.getAppActivity()).isSdcardDefault()
                        || DownloadUtils.getSettings(mLightningView.getAppActivity()).isSdcardPath(downloadInfo.getFolder()))){
                    cbSdcard.setVisibility(View.VISIBLE);
                    cbSdcard.setChecked(DownloadUtils.getSettings(mLightningView.getAppActivity()).isSdcardPath(downloadInfo.getFolder()));
                    // Switching resets the base directory to the card or internal root and
                    // rebuilds the location from it with the file type and hidden flag, replacing
                    // any typed folder.
                    cbSdcard.setOnCheckedChangeListener((v, checked) -> {
                        if(checked){
                            mExternalDir.setLength(0);
                            mExternalDir.append(DownloadUtils.getSettings(mLightningView.getAppActivity()).getSdcardDirectory(true));
                            loc_text.setText(DownloadUtils.buildSavePath(mLightningView.getAppActivity(),
                                    DownloadUtils.getSettings(mLightningView.getAppActivity()).getSdcardDirectory(true), downloadInfo.getFileType(), downloadInfo.isHidden()));

                        }else {
                            mExternalDir.setLength(0);
                            mExternalDir.append(DownloadUtils.getSettings(mLightningView.getAppActivity()).getInternalDirectory(true));
                            loc_text.setText(DownloadUtils.buildSavePath(mLightningView.getAppActivity(),
                                    DownloadUtils.getSettings(mLightningView.getAppActivity()).getInternalDirectory(true), downloadInfo.getFileType(), downloadInfo.isHidden()));
                        }
                    });
                }



                // When hidden downloads are disabled, the flag is forced off and the checkbox
                // removed. Otherwise toggling goes to a DownloadToggleListener that gets this
                // listener and the same fields that onAdvancedToggle takes.
                if(DownloadUtils.getSettings(mLightningView.getAppActivity()).isHiddenDisabled()){
                    downloadInfo.setHidden(false);
                    cbHidden.setChecked(false);
                    cbHidden.setVisibility(View.GONE);
                }else{
                    cbHidden.setChecked(downloadInfo.isHidden());
                    cbHidden.setOnCheckedChangeListener(new DownloadToggleListener(IDMDownloadListener.this, downloadInfo, mExternalDir,
                            loc_text, fmDestBrowse, fmDestRecent));
                }

                // A valid torrent shows its file and tracker buttons and a summary written as
                // count/count files and size/size. Its files and trackers are copied into the
                // record's Torrent before the dialog opens.
                if(torrentInfo != null && torrentInfo.isValid()){
                    selectTorrentFiles.setVisibility(View.VISIBLE);
                    editTorrentTrackers.setVisibility(View.VISIBLE);
                    fileSize.setText(Html.fromHtml(mLightningView.getAppActivity().getString(R.string.files) + ": <b>" + torrentInfo.numFiles()
                            + "/" + torrentInfo.numFiles() + "</b><br />"
                            + mLightningView.getAppActivity().getString(R.string.size_1) + ": <b>"
                            + DownloadUtils.formatSize(false, torrentInfo.totalSize(),1) + "/" + DownloadUtils.formatSize(false, torrentInfo.totalSize(),1) + "</b>") );
                    downloadInfo.getTorrent().setFilesFromInfo(torrentInfo);
                    downloadInfo.getTorrent().setTrackersFromEntries(torrentInfo.trackers());
                }else if(downloadInfo.getTotalSize() > 0){
                    fileSize.setText(DownloadUtils.formatSizeShort(false, downloadInfo.getTotalSize())
                            + " (" + mLightningView.getAppActivity().getString(R.string.n_bytes,String.valueOf(downloadInfo.getTotalSize())) + ")");
                }else{
                    fileSize.setText(mLightningView.getAppActivity().getString(R.string.unknown));
                }

                // The resumable line is filled only for non-torrent downloads or when torrents are
                // disabled. YES and NO are coloured, and any other range state shows N/A.
                if(!downloadInfo.isTorrentInfo() || !DownloadUtils.isTorrentEnabled()){
                    if(downloadInfo.getRangeSupport() == TriState.YES){
                        linkText.setText(Html.fromHtml(mLightningView.getAppActivity().getString(R.string.link_resume,
                                "<font color='" + DownloadUtils.getYesColor(mLightningView.getAppActivity()) + "'>"
                                        + mLightningView.getAppActivity().getString(R.string.action_yes) + "</font>")));
                    }else if(downloadInfo.getRangeSupport() == TriState.NO){
                        linkText.setText(Html.fromHtml(mLightningView.getAppActivity().getString(R.string.link_resume,
                                "<font color='" + DownloadUtils.getNoColor(mLightningView.getAppActivity()) + "'>"
                                        + mLightningView.getAppActivity().getString(R.string.action_no) + "</font>")));
                    }else{
                        linkText.setText(Html.fromHtml(mLightningView.getAppActivity().getString(R.string.link_resume,
                                "N/A")));
                    }
                }

                progressWheel.setVisibility(View.GONE);
                content.setVisibility(View.VISIBLE);

                cbAdvanceOption.setOnCheckedChangeListener((compoundButton, b) -> {
                    if(b){
                        advanceSection.setVisibility(View.VISIBLE);
                    }else {
                        advanceSection.setVisibility(View.GONE);
                    }
                });

                // The thread slider is zero-based: progress 0 means one part, so progress 3 is
                // labelled 4 parts.
                Spanned spanned= Html.fromHtml(mLightningView.getAppActivity().getString(R.string.no_of_parts,
                        "<b>" + downloadInfo.getDefaultThreads() + "</b>"));

                threadText.setText(spanned);

                try{

                    sliderThreadNum.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                            Spanned spanned = Html.fromHtml(mLightningView.getAppActivity().getString(R.string.no_of_parts,
                                    "<b>" + (progress + 1) + "</b>"));
                            threadText.setText(spanned);
                        }
                    });

                }catch (Throwable e){
                    //
                }

                try{

                    sliderLimit.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


                            // The right end of the speed slider means no limit and is labelled
                            // max; every other position is formatted as a download speed.
                            if(progress == seekBar.getMax()){
                                Spanned spanned = Html.fromHtml(mLightningView.getAppActivity().getString(R.string.download_speed_limit,
                                        "<b>" + mLightningView.getAppActivity().getString(R.string.max) + "</b>"));
                                speedLimitText.setText(spanned);
                            }else {
                                Spanned spanned = Html.fromHtml(mLightningView.getAppActivity().getString(R.string.download_speed_limit,
                                        "<b>" + DownloadUtils.formatSpeed(mLightningView.getAppActivity(), progress, false) + "</b>"));
                                speedLimitText.setText(spanned);
                            }


                        }
                    });

                }catch (Throwable e){
                    //
                }

                try{

                    sliderUpLimit.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


                            // Same rule for upload: the maximum position reads max, and other
                            // positions are formatted as an upload speed.
                            if(progress == seekBar.getMax()){
                                Spanned spanned = Html.fromHtml(mLightningView.getAppActivity().getString(R.string.upload_speed_limit,
                                        "<b>" + mLightningView.getAppActivity().getString(R.string.max) + "</b>"));
                                speedUpLimitText.setText(spanned);
                            }else {
                                Spanned spanned = Html.fromHtml(mLightningView.getAppActivity().getString(R.string.upload_speed_limit,
                                        "<b>" + DownloadUtils.formatSpeed(mLightningView.getAppActivity(), progress, true) + "</b>"));
                                speedUpLimitText.setText(spanned);
                            }


                        }
                    });

                }catch (Throwable e){
                    //
                }

                cbWifi.setChecked(downloadInfo.isWifiOnly());
                cbRetry.setChecked(downloadInfo.isRetryEnabled());
                cbAdvanceDownload.setChecked(downloadInfo.isAdvancedDownload());
                // The proxy option always starts off and is switched off again on every click,
                // which opens the upgrade dialog with a buy button.
                cbProxy.setChecked(false);
                cbProxy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cbProxy.setChecked(false);
                        new MaterialDialog.Builder(mLightningView.getAppActivity()).cancelable(false)
                                .title(mLightningView.getAppActivity().getString(R.string.upgrade_required))
                                .content(mLightningView.getAppActivity().getString(R.string.upgrade_required_proxy))
                               .positiveText(mLightningView.getAppActivity().getString(R.string.buy_now))
                                .negativeText(mLightningView.getAppActivity().getString(R.string.close))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog materialDialog, DialogAction which) {
                                        DownloadUtils.openBuyPage(mLightningView.getAppActivity());
                                    }
                                }).show();
                    }
                });

                // Thread counts outside 1 to max+1 are replaced by the slider's current progress
                // plus one. With a slider max of 15 the allowed range is 1 to 16, so a stored 0 or
                // 20 is replaced.
                if(downloadInfo.getDefaultThreads() > sliderThreadNum.getMax()+1
                        || downloadInfo.getDefaultThreads() < 1){
                    downloadInfo.setDefaultThreads(sliderThreadNum.getProgress() + 1, true);
                }

                // The listeners are attached before these calls so that the calls can refresh the
                // labels. The thread slider takes the thread count minus one, e.g. 4 threads gives
                // progress 3.
                sliderLimit.setProgress(DownloadUtils.toProgress(downloadInfo.getDownloadLimitValue(), false));
                sliderThreadNum.setProgress(downloadInfo.getDefaultThreads() - 1);

                loc_text.setText(downloadInfo.getFolder());

                // The link and size as first seen are kept as the original values before the user
                // can edit the link.
                downloadInfo.setOriginalUrl(downloadInfo.getUrl());
                downloadInfo.setOriginalContentLength(downloadInfo.getTotalSize());

                fname_text.setText(downloadInfo.getUrl());

                (view.findViewById(R.id.linkCopy)).setOnClickListener(v -> {
                    String urlToCopy = DownloadUtils.getText(fname_text);

                    if (!TextUtils.isEmpty(urlToCopy)) {
                        if (DownloadUtils.copyText(mLightningView.getAppActivity(), urlToCopy)) {
                            DownloadUtils.showToast(mLightningView.getAppActivity(),
                                    mLightningView.getAppActivity().getString(R.string.download_link_copied));
                        } else {
                            DownloadUtils.showErrorToast(mLightningView.getAppActivity(), mLightningView.getAppActivity().getString(R.string.download_link_not_copied));
                        }
                    }
                });

                (view.findViewById(R.id.linkShare)).setOnClickListener(v -> {
                    String urlToCopy = DownloadUtils.getText(fname_text);
                    if (!TextUtils.isEmpty(urlToCopy)) {
                        DownloadUtils.shareText(mLightningView.getAppActivity(), urlToCopy, null);
                    }
                });

                // The stream option is shown for file types 3 and 4 or for any audio/ or video/
                // MIME type.
                if(downloadInfo.getFileType() == 3 || downloadInfo.getFileType() == 4
                        || (downloadInfo.getMimeType() != null && (downloadInfo.getMimeType().startsWith("audio/") ||
                        downloadInfo.getMimeType().startsWith("video/")))){
                    View linkStream = view.findViewById(R.id.linkStream);
                    linkStream.setVisibility(View.VISIBLE);
                    linkStream.setOnClickListener(v -> {
                        DownloadUtils.showStreamDialog(mLightningView.getAppActivity(), downloadInfo.getUrl(), downloadInfo.getFileType(),
                                downloadInfo.getMimeType(), downloadInfo.getReferer(), downloadInfo.getCookie(),
                                downloadInfo.getUserAgent(), downloadInfo.getHeaders(), mLightningView.getAppActivity().getString(R.string.stream_using),
                                mLightningView.getAppActivity().getString(R.string.err_stream_app_not_found),
                                downloadInfo.getFileType() == 3);
                    });
                }
                // Torrent layout: upload limit and sequential switch are shown, the name is
                // locked, and the retry, advanced and thread options are hidden. The HTTP layout
                // is the reverse.
                if(downloadInfo.isTorrentInfo() && DownloadUtils.isTorrentEnabled()){
                    sliderUpLimit.setProgress(DownloadUtils.toProgress(downloadInfo.getUploadLimit(),true));
                    upSpeedLimitSection.setVisibility(View.VISIBLE);
                    sequential.setVisibility(View.VISIBLE);
                    Torrent torrent = downloadInfo.getTorrent();
                    sequential.setChecked(torrent.isActive());
                    fileNameView.setEnabled(false);
                    cbRetry.setVisibility(View.GONE);
                    cbAdvanceDownload.setVisibility(View.GONE);
                    threadLimitSection.setVisibility(View.GONE);
                }else{
                    upSpeedLimitSection.setVisibility(View.GONE);
                    sequential.setVisibility(View.GONE);
                    fileNameView.setEnabled(true);
                    cbRetry.setVisibility(View.VISIBLE);
                    cbAdvanceDownload.setVisibility(View.VISIBLE);
                    threadLimitSection.setVisibility(View.VISIBLE);
                }
                // The dialog is non-cancelable and uses autoDismiss(false), so each button closes
                // it itself; a null neutral text leaves out Add for blob links. Cancel deletes the
                // cached torrent file only when torrents are enabled, its path is set and no
                // record under another key shares the info hash; delete errors are ignored.
                MaterialDialog.Builder mdb = new MaterialDialog.Builder(mLightningView.getAppActivity())
                        .cancelable(false)
                        .positiveText(mLightningView.getAppActivity().getString(R.string.start))
                        .negativeText(mLightningView.getAppActivity().getString(R.string.action_cancel))
                        .neutralText(isBlob ? null : mLightningView.getAppActivity().getString(R.string.add))
                        .autoDismiss(false)
                        .onNegative((dialog, which) -> {
                            try{
                                if(downloadInfo.isTorrentInfo() && DownloadUtils.isTorrentEnabled()
                                        && !TextUtils.isEmpty(downloadInfo.getTorrent().getTorrentFilePath())
                                        && !DownloadManager.getInstance().getDatabase().hasInfoHashOtherTag(
                                                downloadInfo.getTorrentHash(), downloadInfo.getKey())){
                                    new StorageFile(downloadInfo.getTorrent().getTorrentFilePath()).delete();
                                }

                            }catch (Exception e){
                                //
                            }

                            dialog.dismiss();
                        })
                        .customView(view, false)
                        .dismissListener(new DismissListener() {
                            @Override
                            public void onDialogDismiss(DialogInterface dialog) {
                                if(mLightningView.getAppActivity() instanceof ActivityResultHost){
                                    ((ActivityResultHost)(mLightningView.getAppActivity())).setActivityResultListener(null);
                                }
                            }
                        });

                // Built before showing so the show listener can wire the torrent buttons and the
                // folder-picker result to this instance.
                final MaterialDialog fi = mdb.build();

                fi.setOnShowListener(dialog -> {
                    // Choosing torrent files updates the size text in the dialog; editing trackers
                    // works directly on the record.
                    selectTorrentFiles.setOnClickListener(v -> DownloadDialogs.showTorrentFiles(mLightningView.getAppActivity(), dialog, downloadInfo, fileSize));

                    editTorrentTrackers.setOnClickListener(v -> DownloadDialogs.showTrackersDialog(mLightningView.getAppActivity(), downloadInfo, null, null));


                    if(mLightningView.getAppActivity() instanceof ActivityResultHost){
                        ((ActivityResultHost)(mLightningView.getAppActivity())).setActivityResultListener((requestCode, resultCode, dataIntent) -> {
                            // Request code 123 is the browse button's folder pick. A non-empty
                            // result unlocks and fills the location, moves the cursor to its end
                            // and saves the folder as recent. True consumes the code even on
                            // cancel; other codes return false.
                            if(requestCode == 123){
                                if(resultCode == Activity.RESULT_OK){
                                    String result = dataIntent.getStringExtra("result");
                                    if(!TextUtils.isEmpty(result)){
                                        loc_text.setEnabled(true);
                                        loc_text.setText(result);
                                        loc_text.setSelection(loc_text.length());
                                        DownloadManager.getInstance().getDatabase().addRecentFolder(result);
                                    }

                                }
                                return true;
                            }
                            return false;
                        });
                    }


                    try {
                        // The keyboard is hidden from a 10 ms post, so the call runs after this
                        // show callback has returned.
                        view.postDelayed(() -> {
                            AppUtils.hideKeyboard(fi.getWindow());
                        }, 10);

                    }catch (Throwable e){
                        //
                    }


                });

                fi.show();

                // takes over the edited values and starts the download, after the location,
                // duplicate and storage checks; a blob link is saved from the page
                mdb.onPositive(new StartButtonCallback(this, fname_text, loc_text, isBlob, downloadInfo, fileNameView,
                        cbDisableFileMove, fi, cbWifi, cbRetry, cbAdvanceDownload, cbProxy, sliderThreadNum, sliderLimit,
                        sliderUpLimit, sequential, exists))
                // takes over the edited values and only adds the download, after the same checks
                .onNeutral(new AddButtonCallback(this, fname_text, loc_text, downloadInfo, fileNameView,
                        cbDisableFileMove, fi, cbWifi, cbRetry, cbAdvanceDownload, cbProxy, sliderThreadNum, sliderLimit,
                        sliderUpLimit, sequential, exists));

        };


        // Confirmation check for non-blob links: when the settings ask for no confirmation, the
        // link is new (or exists is set) and no matching earlier record is found, the download
        // starts at once without showing the dialog. Otherwise the dialog opens on the UI thread.
        if(!isBlob && !DownloadUtils.getSettings(mLightningView.getAppActivity()).shouldConfirm(downloadInfoC.getAlternateUrl(), true)){
            new LoadingTask<Boolean>(mLightningView.getUIController().getLoadingOverlaySubject()) {
                @Override
                public Boolean doInBackground() throws Throwable {
                    boolean shouldGo;
                    // exists skips the known-URL check. Otherwise the shortcut applies only to
                    // URLs the manager does not hold and that are not already downloaded at this
                    // size.
                    shouldGo = exists || !DownloadManager.getInstance().hasUrl(downloadInfoC.getUrl());
                    if(shouldGo){
                        shouldGo = !downloadInfoC.isAlreadyDownloaded(new DownloadRecord(), downloadInfoC.getTotalSize());
                    }

                    if(!shouldGo){
                        return Boolean.FALSE;
                    }

                    try{
                        // Any stored record with the same key is cleared before the service starts
                        // the download; a failure here is ignored.
                        DownloadManager.getInstance().removeDownload(downloadInfoC.getKey());
                    }catch (Throwable e){
                        //
                    }


                    DownloadService.startDownload(mLightningView.getAppActivity(), downloadInfoC,
                            true);
                    return Boolean.TRUE;
                }

                @Override
                public void onSuccess2(Boolean done) throws Exception {
                    // TRUE means the service was started, so only a toast is shown; FALSE falls
                    // back to the dialog.
                    if(DownloadUtils.isTrue(done)){
                        DownloadUtils.showToast(mLightningView.getAppActivity(),
                                mLightningView.getAppActivity().getString(R.string.downloading_file, downloadInfoC.getFileName()));
                    }else {
                        downloadVideo.run();
                    }
                }
            }.execute();
        }else{
            downloadVideo.run();
        }



    }

    /**
     * Main download entry. fromStream becomes Connect's cancelOnFailure, so a failed probe started
     * from a stream ends without a dialog. headers are encoded into the record.
     */
    public void onDownloadStart(final String sourceUrl, String referer, final String userAgent,
                                final String contentDisposition, final String mimeTypeOri,
                                final long contentLength, final boolean fromStream,
                                final Map<String, String> headers) {

        try{
            final String url = DownloadUtils.normalizeUrl(sourceUrl);
            // When the tab already carries a DownloadInfo, the ad-block lookup is skipped and that
            // record is the one checked for a matching link.
            final DownloadInfo currentDownloadInfo = mLightningView.getDownloadInfo();
            // about:blank, file and cid referers are dropped to null, so they are neither stored
            // nor matched.
            final String innerReferer = DownloadUtils.isUrlIn(referer, new CharSequence[]{"about:blank"})
                    || UrlUtils.isFileOrCidUrl(referer) ? null : referer;
            Runnable downloadVideo =  () -> {
                String mimeType = mimeTypeOri;
                try{
                    // Tells WClient that a download started for this URL; errors are ignored.
                    mWClient.onDownloadStart(mLightningView.getId(), url);
                }catch (Throwable throwable){
                    //
                }

                try{
                    // With no MIME type, one is read from the query after the last '?'. E.g.
                    // '...?id=1&mime=video%2Fmp4&x=2' gives '?id=1&mime=video%2Fmp4&x=2', then
                    // 'video%2Fmp4&x=2', which is cut at '&' to 'video%2Fmp4' and URL-decoded to
                    // 'video/mp4'.
                    if(TextUtils.isEmpty(mimeType) &&  url.contains("?")){
                        String mime = url.substring(url.lastIndexOf('?'));
                        int mimeIndex = mime.indexOf("&mime=");
                        if(mimeIndex != -1){
                            mimeType = mime.substring(mimeIndex + 6);
                            String d = "&";
                            String h = "#";
                            if(mimeType.contains(d)){
                                // Cut at the first '&' and then at the first '#', so later
                                // parameters and any fragment are dropped.
                                mimeType = mimeType.substring(0, mimeType.indexOf(d.charAt(0)));
                            }
                            if(mimeType.contains(h)){
                                mimeType = mimeType.substring(0, mimeType.indexOf(h.charAt(0)));
                            }
                        }else if(mime.startsWith("mime=")){
                            mimeType = mime.substring(5);
                            String d = "&";
                            String h = "#";
                            if(mimeType.contains(d)){
                                mimeType = mimeType.substring(0, mimeType.indexOf(d.charAt(0)));
                            }
                            if(mimeType.contains(h)){
                                mimeType = mimeType.substring(0, mimeType.indexOf(h.charAt(0)));
                            }
                        }

                        if(!TextUtils.isEmpty(mimeType)){
                            try {
                                mimeType = URLDecoder.decode(mimeType, "UTF-8");
                            }catch (Exception e){
                                //
                            }
                        }


                    }

                }catch (Exception e){
                    // Any parse error leaves an empty MIME type rather than a partial one.
                    mimeType = "";
                }

                String normalizedMime = DownloadUtils.normalizeMime(mimeType);
                // The file name is guessed from the URL, the Content-Disposition and the
                // normalized MIME type; the file type comes from that name and the raw MIME type.
                String fileName = DownloadUtils.guessFileName(url, contentDisposition, normalizedMime, null);
                AtomicInteger type = new AtomicInteger(DownloadUtils.getFileType(fileName, mimeType));

                // HTTP path, unless torrents are enabled and the link is a magnet, has a .torrent
                // name or has an application/x-bittorrent MIME type.
                if(!DownloadUtils.isTorrentEnabled() || (!url.toLowerCase().startsWith("magnet:?")
                        && (TextUtils.isEmpty(fileName) || !fileName.toLowerCase().endsWith(".torrent"))
                        && (TextUtils.isEmpty(normalizedMime) || !normalizedMime.equalsIgnoreCase("application/x-bittorrent")))){

                    // Network values and the default agent come from the settings. The save folder
                    // is built from the download directory for this file type and is hidden when
                    // the tab's current download is hidden.
                    final DownloadInfo downloadInfo = new DownloadInfo(true)
                            .setFolder(DownloadUtils.buildSavePath(mLightningView.getAppActivity(),
                                    DownloadUtils.getSettings(mLightningView.getAppActivity()).getDownloadDirectory(), type.get(),
                                    (currentDownloadInfo != null && currentDownloadInfo.isHidden()))).setFileName(fileName).setUrl(url)
                            .setReferer(innerReferer).setMimeType(normalizedMime)
                            .setFileType(type.get()).setUserAgent(userAgent)
                            .setDefaultUserAgent(DownloadUtils.getSettings(mLightningView.getAppActivity()).getUserAgent())
                            .setConnectTimeout(DownloadUtils.getNetworkSettings(mLightningView.getAppActivity(), false).getConnectTimeout())
                            .setReadTimeout(DownloadUtils.getNetworkSettings(mLightningView.getAppActivity(), false).getReadTimeout())
                            .setRetryCount(DownloadUtils.getNetworkSettings(mLightningView.getAppActivity(), false).getRetryCount())
                            .setDefaultThreads(DownloadUtils.getNetworkSettings(mLightningView.getAppActivity(), false)
                                    .getThreadCount(), true).refreshLimits(mLightningView.getAppActivity()).setTotalSize(contentLength)
                            .setHeadersJson(DownloadUtils.encodeHeaders(headers));
                    downloadInfo.setPageUrl(downloadInfo.getName());

                    DownloadUtils.saveDownloadInfo(downloadInfo);

                    // Duplicate check against the tab's download, only for a known length. A quick
                    // match needs the referer to match its name or page URL, plus the same size
                    // and MIME type. Otherwise a stored record must match both this link and the
                    // tab's download.
                    if(currentDownloadInfo != null && contentLength > 0){
                        CharSequence text;
                        if(!TextUtils.isEmpty(url)
                                && !TextUtils.isEmpty(innerReferer)
                                && !TextUtils.isEmpty(normalizedMime)
                                && (DownloadUtils.nameMatches(innerReferer, currentDownloadInfo.getName())
                                || DownloadUtils.nameMatches(innerReferer, currentDownloadInfo.getPageUrl()))
                                && (contentLength == currentDownloadInfo.getTotalSize())
                                && (DownloadUtils.mimeEquals(normalizedMime, currentDownloadInfo.getMimeType()))){
                            text = TextUtils.concat(mLightningView.getAppActivity().getString(R.string.possible_download_link_short),
                                    ". ", mLightningView.getAppActivity().getString(R.string.file_name), ": ",
                                    DownloadUtils.getFileNameSpan(currentDownloadInfo.getFileName()));
                        }else{
                            DownloadRecord record = new DownloadRecord();
                            boolean duplicate = downloadInfo.isAlreadyDownloaded(record, downloadInfo.getTotalSize())
                                    && record.matches(currentDownloadInfo, downloadInfo.getTotalSize());

                            if(duplicate){
                                text = TextUtils.concat(mLightningView.getAppActivity().getString(R.string.possible_download_link),
                                        ". ", mLightningView.getAppActivity().getString(R.string.file_name),
                                        ": ", DownloadUtils.getFileNameSpan(record.getFileName()));
                            }else {
                                text = null;
                            }

                        }

                        if(text != null){
                            new MaterialDialog.Builder(mLightningView.getAppActivity()).cancelable( false ).title(
                                    mLightningView.getAppActivity().getString(R.string.files_detected) )
                                    .content(text)
                                    .items(new String[]{mLightningView.getAppActivity().getString(R.string.update_existing_link),
                                            mLightningView.getAppActivity().getString(R.string.add_new_download)})
                                   .itemsCallbackSingleChoice(0, (dialog, view, i, text12) -> false)
                                    .positiveText(mLightningView.getAppActivity().getString(R.string.action_ok))
                                    .negativeText(mLightningView.getAppActivity().getString(R.string.close))
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog materialDialog, DialogAction which) {

                                            // Option 0 points the tab's existing record at the new
                                            // link, page, cookie, headers and server name, then
                                            // saves and resumes it in the background. It then
                                            // toasts unless silent and may close the tab. Option 1
                                            // opens the add dialog with exists true.
                                            if ( materialDialog.getSelectedIndex() == 0 ){
                                                new DialogTask(mLightningView.getAppActivity()){
                                                    @Override
                                                    public Void doInBackground() throws Throwable {
                                                        currentDownloadInfo.setUrl(downloadInfo.getUrl())
                                                                .setPageUrl(downloadInfo.getPageUrl());
                                                        currentDownloadInfo.setCookie(downloadInfo.getCookie());
                                                        currentDownloadInfo.setHeadersJson(downloadInfo.getHeadersJson());
                                                        currentDownloadInfo.setServerFileName(downloadInfo.getServerFileName());
                                                        DownloadManager.getInstance().getDatabase().update(currentDownloadInfo);
                                                        DownloadService.resumeDownload(mLightningView.getAppActivity(), currentDownloadInfo.getKey());
                                                        return null;
                                                    }

                                                    @Override
                                                    public void onPostExecute(Void aVoid) {
                                                        super.onPostExecute(aVoid);
                                                        if(!DownloadUtils.getSettings(mLightningView.getAppActivity()).isSilent()){
                                                            DownloadUtils.showToast(mLightningView.getAppActivity(),
                                                                    mLightningView.getAppActivity().getString(R.string.downloading_file, currentDownloadInfo.getFileName()));

                                                        }
                                                        if(DownloadUtils.getSettings(mLightningView.getAppActivity()).shouldCloseTab()){
                                                            mLightningView.getBrowserPresenter().deleteTab(mLightningView);
                                                        }
                                                    }
                                                }.execute();


                                            }else if(materialDialog.getSelectedIndex() == 1){
                                                showAddDialog(downloadInfo, true, null);
                                            }

                                        }
                                    }).show();
                            // The choice dialog replaces both the probe and the add dialog for
                            // this request.
                            return;
                        }
                    }

                    // Probe first when the name or size is unknown, the MIME type is HTML or a web
                    // page, or the name ends in .m3u8 or .mpd. E.g. 'list.m3u8' is probed, while a
                    // named file with a known size goes on to the extension check.
                    if(TextUtils.isEmpty(downloadInfo.getFileName())
                            || downloadInfo.getTotalSize() <= 0
                            || DownloadUtils.isHtmlMime(mimeType)
                            || DownloadUtils.isWebPage(mimeType)
                            || downloadInfo.getFileName().toLowerCase().endsWith(".m3u8")
                            || downloadInfo.getFileName().toLowerCase().endsWith(".mpd")){
                        new Connect(downloadInfo, fromStream).execute();
                    }else {
                        // A name without a dot, e.g. 'video', has no extension to judge, so it is
                        // probed.
                        if(!downloadInfo.getFileName().contains(".")){
                            new Connect(downloadInfo, fromStream).execute();
                        }else {
                            // The extension keeps its dot, e.g. 'a.b.zip' gives '.zip'. Extensions
                            // in DIRECT_DOWNLOAD_EXTENSIONS are still probed; any other extension
                            // opens the dialog without a connection.
                            String temp = downloadInfo.getFileName().substring(downloadInfo.getFileName().lastIndexOf('.'));
                            if(DownloadUtils.DIRECT_DOWNLOAD_EXTENSIONS.contains(temp)){
                                new Connect(downloadInfo, fromStream).execute();
                            }else {
                                showAddDialog(downloadInfo, false, null);
                            }
                        }

                    }
                }else {

                    // The torrent path uses file type 8 for the save folder and stores an empty
                    // referer for magnet links.
                    type.set(8);
                    final DownloadInfo downloadInfo = new DownloadInfo(true)
                            .setFolder(DownloadUtils.buildSavePath(mLightningView.getAppActivity(),
                                    DownloadUtils.getSettings(mLightningView.getAppActivity()).getDownloadDirectory(), type.get(),
                                    (currentDownloadInfo != null && currentDownloadInfo.isHidden()))).setFileName(fileName).setUrl(url)
                            .setReferer(url.toLowerCase().startsWith("magnet:?") ? "" : innerReferer).setMimeType(normalizedMime)
                            .setFileType(type.get()).setUserAgent(userAgent)
                            .setDefaultUserAgent(DownloadUtils.getSettings(mLightningView.getAppActivity()).getUserAgent())
                            .setConnectTimeout(DownloadUtils.getNetworkSettings(mLightningView.getAppActivity(), false).getConnectTimeout())
                            .setReadTimeout(DownloadUtils.getNetworkSettings(mLightningView.getAppActivity(), false).getReadTimeout())
                            .setRetryCount(DownloadUtils.getNetworkSettings(mLightningView.getAppActivity(), false).getRetryCount())
                            .setDefaultThreads(DownloadUtils.getNetworkSettings(mLightningView.getAppActivity(), false)
                                    .getThreadCount(), true).refreshLimits(mLightningView.getAppActivity()).setTotalSize(contentLength)
                            .setHeadersJson(DownloadUtils.encodeHeaders(headers));

                    downloadInfo.setPageUrl(downloadInfo.getName());
                    DownloadUtils.saveDownloadInfo(downloadInfo);

                    if(url.toLowerCase().startsWith("magnet:?")){
                        error_code ec = new error_code();
                        // An error_code value of 0 means the magnet parsed. Then the name, hex
                        // info hash, cache dir and a never-hidden type-8 folder are set, and
                        // non-empty trackers are copied, or null when there are none. A parse
                        // error leaves the record as built.
                        add_torrent_params p = add_torrent_params.parse_magnet_uri(url, ec);
                        if (ec.value() == 0) {
                            downloadInfo.setFileName(p.getName());
                            Torrent torrent = new Torrent();
                            torrent.setHash(p.getInfo_hash().to_hex());
                            torrent.setCacheDir(DownloadUtils.getSettings(mLightningView.getAppActivity()).getTorrentCacheDir());
                            downloadInfo.setFolder(DownloadUtils.buildSavePath(mLightningView.getAppActivity(),
                                    DownloadUtils.getSettings(mLightningView.getAppActivity()).getDownloadDirectory(),
                                    8, false));
                            downloadInfo.setTorrent(torrent);
                            List<String> trackers = new ArrayList<>();
                            if(p.get_trackers() != null){
                                for(int i=0; i< p.get_trackers().size(); i++){
                                    if(!TextUtils.isEmpty(p.get_trackers().get(i))){
                                        trackers.add(p.get_trackers().get(i));
                                    }
                                }
                            }
                            torrent.setTrackerUrls(trackers.size() > 0 ? trackers.toArray(new String[0]) : null);
                        }
                    }

                    // Torrents always go through Connect. An info hash set here gives its dialog
                    // the downloading-metadata title, and Connect then reads the stored torrent
                    // file path instead of opening a connection.
                    new Connect(downloadInfo, fromStream).execute();
                }

            };



            // With a tab download present, a result built from the request info restores the
            // resource list and the request continues at once. Otherwise the ad-block lookup runs
            // in a LoadingTask.
            if(currentDownloadInfo != null){
                try{
                    mLightningView.restoreResourceListFromLastAfterDownloadConfirm(
                            new AdBlockResult().setRequestInfo(RequestInfo.create(mLightningView.getId(), DownloadUtils.getOrigin(innerReferer, url), url,
                                    null, null, null, null,
                                    null, null, Boolean.TRUE, null, null)));

                }catch (Throwable e){
                    //
                }
                downloadVideo.run();
            }else{
                new LoadingTask<AdBlockResult>(mLightningView.getUIController().getLoadingOverlaySubject()) {
                    @Override
                    public AdBlockResult doInBackground() throws Throwable {
                        try{
                            // The origin comes from the referer and URL, and any lookup error
                            // returns null, which lets the download continue.
                            return mLightningView.mAdBlock.getDownloadResponse(
                                    true, mLightningView.getId(), DownloadUtils.getOrigin(innerReferer, url), url,
                                    mLightningView.mAdBlock.isBlockAd(DownloadUtils.getOrigin(innerReferer, url))
                            );
                        }catch (Throwable throwable){
                            return null;
                        }
                    }

                    @Override
                    public void onSuccess2(AdBlockResult result) throws Exception {
                        if(result != null){
                            // A non-null result always restores the resource list, whether or not
                            // the download is blocked.
                            mLightningView.restoreResourceListFromLastAfterDownloadConfirm(result);
                        }

                        try{
                            // A blocked download shows a 3-second snackbar when isAdBlockNotify(2)
                            // is true; snackbar errors are ignored.
                            if(result != null && result.isBlocked() && DownloadUtils.getSettings(mLightningView.getAppActivity()).isAdBlockNotify(2)){
                                mLightningView.getUIController().
                                        showSnackView(mLightningView.getAppActivity().getString(R.string.x_is_blocked_by_adblocker,
                                                mLightningView.getAppActivity().getString(R.string.action_download)),
                                                mLightningView.getAppActivity().getString(R.string.dismiss), () -> {},
                                                false, 3000);
                            }
                        }catch (Throwable t){
                            //
                        }

                        // Continues only when the lookup failed or did not block the download.
                        if(result == null || !result.isBlocked()){
                            downloadVideo.run();
                        }
                    }
                }.execute();
            }




        }catch (Throwable throwable){
            // Any error while setting up the request shows its message as an error toast.
            DownloadUtils.showErrorToast(mLightningView.getAppActivity(), throwable.getMessage());
        }

    }

    /**
     * Public entry through which the hidden-toggle handler applies a change to the dialog.
     */
    public void onAdvancedToggle(DownloadInfo downloadInfo, StringBuilder mExternalDir,
                                 MaterialEditText loc_text, ImageView fmDestBrowse, ImageView fmDestRecent,
                                 CompoundButton button, boolean b) {

        applyAdvancedToggle(downloadInfo, mExternalDir, loc_text, fmDestBrowse, fmDestRecent, button, b);
    }

    /**
     * Sets the hidden flag and rebuilds the location from the base directory. While hidden, the
     * location is locked and the browse and recent buttons are hidden; unhiding unlocks them.
     */
    private void applyAdvancedToggle(DownloadInfo downloadInfo, StringBuilder mExternalDir,
                                     MaterialEditText loc_text, ImageView fmDestBrowse, ImageView fmDestRecent,
                                     CompoundButton button, boolean b) {

        downloadInfo.setHidden(b);
        loc_text.setText(DownloadUtils.buildSavePath(mLightningView.getAppActivity(), mExternalDir.toString(), downloadInfo.getFileType(), downloadInfo.isHidden()));
        if(b){
            loc_text.setEnabled(false);
            fmDestBrowse.setVisibility(View.GONE);
            fmDestRecent.setVisibility(View.GONE);
        }else{
            loc_text.setEnabled(true);
            fmDestBrowse.setVisibility(View.VISIBLE);
            fmDestRecent.setVisibility(View.VISIBLE);
        }

    }



    /**
     * Probes a download before the dialog. onPreExecute shows a progress dialog that only its
     * Cancel button can close. doInBackground fills downloadInfo and torrentInfo from the network,
     * a file or content URI, or a stored torrent file. onPostExecute checks for a duplicate of the
     * tab's download before opening showAddDialog.
     */
    public class Connect extends BackgroundTask<Void> {
        private MaterialDialog dialog;
        private TorrentInfo torrentInfo;
        /**
         * When true, a failed probe ends without any dialog; set from fromStream.
         */
        private boolean cancelOnFailure = false;
        /**
         * Set from the worker thread on a reply other than 200 or 206, on an HTML reply or on any
         * exception; read in onPostExecute.
         */
        private AtomicBoolean failed = new AtomicBoolean(false);
        /**
         * Set by the Cancel button or after captured playlist segments were handed to WClient, and
         * passed into fetchTasks. In both cases onPostExecute shows nothing.
         */
        private AtomicBoolean cancel = new AtomicBoolean(false);
        private DownloadInfo downloadInfo;
        private MaterialDialog.Builder dialogBuilder;

        public Connect(DownloadInfo downloadInfo, boolean cancelOnFailure) {
            this.downloadInfo = downloadInfo;
            this.cancelOnFailure = cancelOnFailure;
            // The title depends on whether an info hash is set. Cancel marks the task cancelled
            // before dismissing and cancelling, so onPostExecute returns early.
            dialogBuilder = new MaterialDialog.Builder(mLightningView.getAppActivity())
                    .autoDismiss(false).cancelable(false).progress(true, 0)
                    .title(!TextUtils.isEmpty(downloadInfo.getTorrentHash()) ?
                            mLightningView.getAppActivity().getString(R.string.downloading_metadata):
                            mLightningView.getAppActivity().getString(R.string.connecting)
                    )
                    .content(mLightningView.getAppActivity().getString(R.string.please_wait))
                    .negativeText(mLightningView.getAppActivity().getString(R.string.action_cancel))
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction which) {
                            cancel.set(true);
                            materialDialog.dismiss();
                            cancel();
                        }
                    });
        }

        /**
         * Opens the link once and derives the size, final URL, MIME type, name, range support and,
         * for torrent files, the metadata. Returns the parsed TorrentInfo or null, and reports
         * problems through failed instead of throwing.
         */
        private TorrentInfo getFileNameOkHttp(final DownloadInfo downloadInfo, AtomicBoolean failed) throws Exception {
            HttpConnection httpConnection = null;
            TorrentInfo torrentInfo = null;
            try {
                DownloadUtils.saveDownloadInfo(downloadInfo);
                final String rangeHeader = downloadInfo.getRangeHeader();
                String userAgent = downloadInfo.getUserAgent();
                // A missing agent is replaced by the default agent unless isSafeUrl accepts the
                // link.
                if(TextUtils.isEmpty(userAgent) && !DownloadUtils.isSafeUrl(downloadInfo.getUrl())){
                    userAgent = DownloadUtils.getDefaultUserAgent(mLightningView.getAppActivity());
                }

                // The retry count for openConnection is taken from the maximum-threads setting.
                final int retries = DownloadUtils.getSettings(mLightningView.getAppActivity()).getMaxThreads();

                // A record already marked with status 13, which is set after a redirect, sends an
                // empty referer. Otherwise the stored referer is used or, failing that, the link
                // itself.
                final String referer = downloadInfo.getStatus() == 13 ? ""
                        : (TextUtils.isEmpty(downloadInfo.getReferer()) ? downloadInfo.getUrl() : downloadInfo.getReferer());
                StringBuilder builder = new StringBuilder();

                AtomicBoolean redirected = new AtomicBoolean(false);
                AtomicInteger attempts = new AtomicInteger(downloadInfo.getAttempts());

                // Requests 'bytes=0-' so that a 206 reply shows range support. builder, redirected
                // and attempts are out-values: a non-empty builder later replaces the record's
                // link.
                httpConnection = DownloadUtils.openConnection(null, builder, downloadInfo.getUrl(),
                        DownloadUtils.getSettings(mLightningView.getAppActivity()).getProxy(), downloadInfo.getCookie(), null, downloadInfo.getUsername(), downloadInfo.getPassword(),
                        userAgent, downloadInfo.getUserAgent(), referer, retries, "bytes=0-", DownloadUtils.ACCEPT_ALL,
                        false, redirected, attempts, null, downloadInfo.getHeaders());
                // The body text returned here is passed on as the redirect URL to fetchTasks and
                // WClient.
                String redirectUrl = httpConnection.readBody(userAgent);
                downloadInfo.setAttempts(attempts.get());
                // The length parser is told whether the reply was 206, and only a positive length
                // overwrites the size.
                long length = DownloadUtils.parseContentLength(httpConnection, httpConnection.getResponseCode() == 206);
                if(length > 0){
                    downloadInfo.setTotalSize(length);
                }

                String mime = DownloadUtils.resolveMime(DownloadUtils.resolveUrl(builder, httpConnection.getConnectionUrl(),
                        httpConnection.getUrl()), httpConnection.getHeader("Content-Type"));
                String finalUrl = DownloadUtils.resolveUrl(builder, httpConnection.getConnectionUrl(),
                        httpConnection.getUrl());
                String contentDisposition = httpConnection.getHeader("Content-Disposition");
                // The name is taken from the final URL, the Content-Disposition and the MIME type
                // before the status is judged, so failed probes still carry it.
                downloadInfo.setFileName(DownloadUtils.guessFileName(finalUrl, contentDisposition, mime, null));
                // Any reply other than 200 or 206, or an HTML body, marks the probe failed, but
                // the remaining fields are still filled in.
                if (httpConnection.getResponseCode() != 200 && httpConnection.getResponseCode() != 206) {
                    failed.set(true);
                } else if (!TextUtils.isEmpty(mime) && mime.contains("text/html")) {
                    failed.set(true);
                } else {
                    AtomicBoolean isPodcast = new AtomicBoolean();
                    AtomicReference<HttpCall> call = new AtomicReference<>();
                    // fetchTasks receives the open connection, the cancel flag and listener. It
                    // may set isPodcast and return the playlist's segments.
                    List<M3u8Segment> downloadTasks = DownloadUtils.fetchTasks(true, true, httpConnection, downloadInfo.getUrl(), builder.toString(), mime,
                            length, null, null, null,
                            redirectUrl, null, referer, downloadInfo.getReferer(),
                            DownloadUtils.getSettings(mLightningView.getAppActivity()).getProxy(), isPodcast,
                            cancel, listener, attempts, call, null, downloadInfo.getHeaders(), null);

                    // Captured segments go to WClient instead of the dialog, with encryption 2 if
                    // any segment is encrypted and 0 otherwise. A toast points to the toolbar,
                    // cancel is set so onPostExecute shows nothing, and null is returned.
                    if(isPodcast.get() && downloadTasks != null && downloadTasks.size() != 0){
                        try {
                            int encrypted = 0;
                            for(M3u8Segment task3: downloadTasks){
                                if(task3.isEncrypted()){
                                    encrypted = 2;
                                    break;
                                }
                            }
                            mWClient.onResponse(mLightningView.getId(), referer,
                                    103,
                                    "Connected",
                                    downloadInfo.getUrl(),
                                    downloadInfo.getPageUrl(),
                                    redirectUrl,
                                    downloadInfo.getFileName(),
                                    mime,
                                    length,
                                    true, referer, "", downloadTasks
                                    , downloadInfo.getCookie(), false, null, -1, encrypted, attempts.get(), null, false, null, null);
                        }catch (Throwable e){
                            //
                        }

                        JsonHelper.getInstance().runOnMain(() ->
                                DownloadUtils.showToast(mLightningView.getAppActivity(), mLightningView.getAppActivity().getString(R.string.please_check_download_icon_toolbar_for_captured_links)));

                        cancel.set(true);
                        DownloadUtils.closeQuietly(httpConnection);
                        return null;
                    }
                }

                // A redirect marks status 13, which makes a later probe of this record send an
                // empty referer.
                if (redirected.get()) {
                    downloadInfo.setStatus(13);
                }
                // A non-empty builder replaces the link, and WClient is told about the new URL.
                if (builder.length() > 0) {
                    downloadInfo.setUrl(builder.toString());


                    try{
                        mWClient.onDownloadStart(mLightningView.getId(), builder.toString());
                    }catch (Throwable e){
                        //
                    }


                }

                if (!TextUtils.isEmpty(mime)) {
                    downloadInfo.setMimeType(mime);
                }
                // 206 sets range support to YES and 200 sets it to NO; any other code leaves it
                // unchanged.
                if (httpConnection.getResponseCode() != 200){
                    if(httpConnection.getResponseCode() == 206){
                        downloadInfo.setRangeSupport(TriState.YES);
                    }
                }else{
                    downloadInfo.setRangeSupport(TriState.NO);
                }

                // Torrent file: the body is copied into a temp file in the cache dir and into
                // memory, then parsed. A valid torrent is written once under its info-hash path,
                // and a failed write deletes the target and throws. Name, size, hash and non-empty
                // trackers come from the torrent.
                if(DownloadUtils.isTorrentEnabled() && ((!TextUtils.isEmpty(downloadInfo.getFileName())
                        && downloadInfo.getFileName().toLowerCase().endsWith(".torrent"))
                        || (!TextUtils.isEmpty(mime) && mime.equalsIgnoreCase("application/x-bittorrent")))){
                    Torrent torrent = new Torrent();
                    File cacheDir = mLightningView.getAppActivity().getCacheDir();
                    File f = File.createTempFile("torrent", null, cacheDir);


                    StorageFile share = new StorageFile(f);
                    InputStream is = null;
                    OutputStream output = null;
                    try {
                        is = httpConnection.openStream();
                        output = share.openOutputStream();

                        // Copies in 16 KiB chunks, and every chunk goes both to the temp file and
                        // to the in-memory buffer used for the info-hash copy.
                        byte[] buffer = new byte[16384];
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        int n = 0;
                        while (-1 != (n = is.read(buffer))) {
                            output.write(buffer, 0, n);
                            bytes.write(buffer, 0, n);
                        }

                        DownloadUtils.closeQuietly(is);
                        DownloadUtils.closeQuietly(output);
                        File file = share.getFile();

                        torrentInfo = new TorrentInfo(file);
                        if(torrentInfo.isValid()){
                            StorageFile target = new StorageFile(DownloadUtils.buildTorrentPath(mLightningView.getAppActivity(),
                                    torrentInfo.infoHash().toString()));
                            // An existing file at the info-hash path is kept as it is; only a
                            // missing one is written.
                            if(!target.isFile() && !target.writeBytes(bytes.toByteArray())){
                                target.delete();
                                throw new IOException();
                            }
                            torrent.setHash(torrentInfo.infoHash().toString());
                            downloadInfo.setFileName(torrentInfo.name());
                            downloadInfo.setTotalSize(torrentInfo.totalSize());

                            List<String> trackers = new ArrayList<>();
                            for (AnnounceEntry entry : torrentInfo.trackers()){
                                if(!TextUtils.isEmpty(entry.url())){
                                    trackers.add(entry.url());
                                }
                            }

                            torrent.setTrackerUrls(trackers.size() > 0 ? trackers.toArray(new String[0]) : null);
                            if(!TextUtils.isEmpty(torrent.getTorrentFilePath())){
                                file = new File(torrent.getTorrentFilePath());
                                share = new StorageFile(file);
                            }
                        }
                    }catch (Throwable th){
                        // the temporary file is only kept when the download finished without errors
                        try{
                            // If deleting the temp file fails, the streams are closed and the
                            // delete error is thrown instead of the original one.
                            share.delete();
                        }catch (Throwable deleteError){
                            DownloadUtils.closeQuietly(is);
                            DownloadUtils.closeQuietly(output);
                            throw deleteError;
                        }
                        DownloadUtils.closeQuietly(is);
                        DownloadUtils.closeQuietly(output);
                        torrentInfo = null;
                        throw th;
                    }
                    DownloadUtils.closeQuietly(is);
                    DownloadUtils.closeQuietly(output);

                    // The torrent gets the cache dir and a never-hidden type-8 folder, and is
                    // attached to the record.
                    torrent.setCacheDir(DownloadUtils.getSettings(mLightningView.getAppActivity()).getTorrentCacheDir());
                    downloadInfo.setFolder(DownloadUtils.buildSavePath(mLightningView.getAppActivity(),
                            DownloadUtils.getSettings(mLightningView.getAppActivity()).getDownloadDirectory(),
                            8, false));
                    downloadInfo.setTorrent(torrent);
                }
                // The file type is recomputed from the final name and MIME type.
                downloadInfo.setFileType(DownloadUtils.getFileType(downloadInfo.getFileName(), mime));

                // The server file name is stored only when isUrlIn does not match it against the
                // link.
                if(!DownloadUtils.isUrlIn(downloadInfo.getUrl(), httpConnection.getServerFileName())){
                    downloadInfo.setServerFileName(httpConnection.getServerFileName());
                }

                DownloadUtils.closeQuietly(httpConnection);
                return torrentInfo;
            } catch (Throwable e) {
                // Any error marks the probe failed and closes the connection. The partly filled
                // record stays, and the returned torrentInfo may be null.
                try {
                    failed.set(true);
                } finally {
                    DownloadUtils.closeQuietly(httpConnection);
                }
            }

            return torrentInfo;
        }

        @Override
        public void onPreExecute() {
            dialog = dialogBuilder.show();
        }

        @Override
        public Void doInBackground() {
            // Without an info hash, any scheme other than file or content goes to
            // getFileNameOkHttp. File and content URIs are read in full through the content
            // resolver and parsed as a torrent.
            if(TextUtils.isEmpty(downloadInfo.getTorrentHash())){
                try {
                    Uri uri = Uri.parse(downloadInfo.getUrl());
                    if (uri == null || uri.getScheme() == null || (!uri.getScheme().equalsIgnoreCase("file") &&
                            !uri.getScheme().equalsIgnoreCase("content"))) {
                        torrentInfo = getFileNameOkHttp(downloadInfo, failed);
                    } else {
                        InputStream is = null;
                        ByteArrayOutputStream baos = null;
                        // Read or parse errors are swallowed, so the dialog still opens with the
                        // record unchanged; both streams are closed in finally.
                        try {
                            is = mLightningView.getAppActivity().getContentResolver().openInputStream(uri);

                            baos = new ByteArrayOutputStream();
                            byte[] buffer = new byte[8192];
                            int count;
                            while ((count = is.read(buffer)) >= 0) {
                                baos.write(buffer, 0, count);
                            }
                            byte[] array = baos.toByteArray();

                            // The bytes are wrapped by DownloadUtils.wrapTorrent before parsing,
                            // and an invalid torrent leaves torrentInfo null.
                            torrentInfo = new TorrentInfo(DownloadUtils.wrapTorrent(array));
                            if (torrentInfo.isValid()) {
                                List<String> trackers = new ArrayList<>();
                                for (AnnounceEntry entry : torrentInfo.trackers()){
                                    if(!TextUtils.isEmpty(entry.url())){
                                        trackers.add(entry.url());
                                    }
                                }

                                StorageFile f = new StorageFile(DownloadUtils.buildTorrentPath(mLightningView.getAppActivity(),
                                        torrentInfo.infoHash().toString()));
                                // A copy is stored at the info-hash path only if none exists yet.
                                // A failed write drops torrentInfo, so no Torrent is attached.
                                if(!f.isFile()){
                                    if(!f.writeBytes(array)){
                                        torrentInfo = null;
                                        f.delete();
                                    }
                                }

                                if(torrentInfo != null){
                                    Torrent torrent = new Torrent();
                                    torrent.setHash(torrentInfo.infoHash().toString());
                                    downloadInfo.setFileName(torrentInfo.name());
                                    downloadInfo.setTotalSize(torrentInfo.totalSize());
                                    torrent.setCacheDir(DownloadUtils.getSettings(mLightningView.getAppActivity()).getTorrentCacheDir());
                                    downloadInfo.setFolder(DownloadUtils.buildSavePath(mLightningView.getAppActivity(),
                                            DownloadUtils.getSettings(mLightningView.getAppActivity()).getDownloadDirectory(),
                                            8, false));
                                    downloadInfo.setTorrent(torrent);
                                    torrent.setTrackerUrls(trackers.size() > 0 ? trackers.toArray(new String[0]) : null);
                                }
                            } else {
                                torrentInfo = null;
                            }
                        } catch (Throwable e) {
                            //
                        } finally {
                            DownloadUtils.closeQuietly(is);
                            DownloadUtils.closeQuietly(baos);
                        }
                    }
                }catch (Exception e){
                    //
                }
            }else {
                // With an info hash, the torrent is read from the stored file path to refresh the
                // name, size and trackers. Any read or parse error is ignored and leaves them
                // unchanged.
                try{
                    torrentInfo = new TorrentInfo(new File(downloadInfo.getTorrent().getTorrentFilePath()));
                    if(torrentInfo.isValid()){
                        downloadInfo.setFileName(torrentInfo.name());
                        downloadInfo.setTotalSize(torrentInfo.totalSize());
                        List<String> trackers = new ArrayList<>();
                        for (AnnounceEntry entry : torrentInfo.trackers()){
                            if(!TextUtils.isEmpty(entry.url())){
                                trackers.add(entry.url());
                            }
                        }
                        downloadInfo.getTorrent().setTrackerUrls(trackers.size() > 0 ? trackers.toArray(new String[0]) : null);
                    }
                }catch (Throwable throwable){
                    //
                }

            }



            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            try{
                // Dismissal errors are ignored so the result handling below still runs.
                dialog.dismiss();
            }catch (Throwable e){
                //
            }

            // Cancelled probes, and failed ones when cancelOnFailure is set, end here without a
            // dialog.
            if(cancel.get() || (cancelOnFailure && failed.get())){
                return;
            }


            // Duplicate check only against an incomplete tab download and a known size. The quick
            // match compares this record's name with the tab's name or page URL, plus equal size
            // and MIME type. Otherwise a stored record must match both.
            final DownloadInfo currentDownloadInfo = mLightningView.getDownloadInfo();
            if(currentDownloadInfo != null && !currentDownloadInfo.isCompleted()){
                CharSequence text = null;
                boolean duplicate = false;
                if(downloadInfo.getTotalSize() > 0){
                    if(!TextUtils.isEmpty(downloadInfo.getUrl()) && !TextUtils.isEmpty(downloadInfo.getName())
                            && !TextUtils.isEmpty(downloadInfo.getMimeType())
                            && (DownloadUtils.nameMatches(downloadInfo.getName(), currentDownloadInfo.getName())
                            || DownloadUtils.nameMatches(downloadInfo.getName(), currentDownloadInfo.getPageUrl()))
                            && (downloadInfo.getTotalSize() == currentDownloadInfo.getTotalSize())
                            && (DownloadUtils.mimeEquals(downloadInfo.getMimeType(), currentDownloadInfo.getMimeType()))){
                        text= TextUtils.concat( mLightningView.getAppActivity().getString(R.string.possible_download_link_short)
                                , ". " , mLightningView.getAppActivity().getString(R.string.file_name) ,": "
                                ,DownloadUtils.getFileNameSpan(currentDownloadInfo.getFileName()));
                        duplicate = true;
                    }else{
                        DownloadRecord record = new DownloadRecord();
                        duplicate = downloadInfo.isAlreadyDownloaded(record, downloadInfo.getTotalSize())
                                && record.matches(currentDownloadInfo, downloadInfo.getTotalSize());
                        if(duplicate){
                            text= TextUtils.concat(mLightningView.getAppActivity().getString(R.string.possible_download_link)
                                    , ". ", mLightningView.getAppActivity().getString(R.string.file_name)
                                    , ": " , DownloadUtils.getFileNameSpan(record.getFileName()));
                        }
                    }

                    if(duplicate){
                        new MaterialDialog.Builder(mLightningView.getAppActivity()).cancelable( false ).title(
                                mLightningView.getAppActivity().getString(R.string.files_detected) ).canceledOnTouchOutside(false)
                                .content(text)
                                .items(new String[]{mLightningView.getAppActivity().getString(R.string.update_existing_link),
                                        mLightningView.getAppActivity().getString(R.string.add_new_download)})
                               .itemsCallbackSingleChoice(0,  (dialog, view, i, itemText) -> false)
                                .positiveText(mLightningView.getAppActivity().getString(R.string.action_ok))
                                .negativeText(mLightningView.getAppActivity().getString(R.string.close))
                                .onPositive((materialDialog, which) -> {

                                    // Option 0 rewrites the tab's record with the new link, page,
                                    // cookie, headers and server name, then saves and resumes it.
                                    // Option 1 opens the add dialog with exists true.
                                    if(materialDialog.getSelectedIndex() == 0){
                                        new DialogTask(mLightningView.getAppActivity()){
                                            @Override
                                            public Void doInBackground() throws Throwable {
                                                currentDownloadInfo.setUrl(downloadInfo.getUrl())
                                                        .setPageUrl(downloadInfo.getPageUrl());
                                                currentDownloadInfo.setCookie(downloadInfo.getCookie());
                                                currentDownloadInfo.setHeadersJson(downloadInfo.getHeadersJson());
                                                currentDownloadInfo.setServerFileName(downloadInfo.getServerFileName());
                                                DownloadManager.getInstance().getDatabase().update(currentDownloadInfo);
                                                DownloadService.resumeDownload(mLightningView.getAppActivity(), currentDownloadInfo.getKey());
                                                return null;
                                            }

                                            @Override
                                            public void onPostExecute(Void aVoid) {
                                                super.onPostExecute(aVoid);
                                                if(!DownloadUtils.getSettings(mLightningView.getAppActivity()).isSilent()){
                                                    DownloadUtils.showToast(mLightningView.getAppActivity(),
                                                            mLightningView.getAppActivity().getString(R.string.downloading_file, currentDownloadInfo.getFileName()));
                                                }
                                                if(DownloadUtils.getSettings(mLightningView.getAppActivity()).shouldCloseTab()){
                                                    mLightningView.getBrowserPresenter().deleteTab(mLightningView);
                                                }
                                            }
                                        }.execute();

                                    }else if(materialDialog.getSelectedIndex() == 1){
                                        showAddDialog(downloadInfo, true, null);
                                    }
                                }).show();

                        // The choice dialog replaces the add dialog for this probe.
                        return;

                    }
                }
            }

            // Reached when there is no tab download, it is completed, the size is unknown or
            // nothing matched. The add dialog then opens with the probe results and any parsed
            // torrent.
            showAddDialog(downloadInfo, false, torrentInfo);
        }
    }
}
