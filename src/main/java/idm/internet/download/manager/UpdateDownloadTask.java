/*
 * Downloads an app update APK into the cache directory while a modal progress dialog is shown,
 * then starts installing it. onPreExecute shows the dialog. doInBackground either reuses a cached
 * file whose MD5 matches expectedHash or streams the response to disk in 8 KiB chunks, updating
 * the progress bar as it goes. onPostExecute dismisses the dialog, then either starts the
 * installer or shows the error. The error field and the cancelled flag are set by the background
 * work and the cancel listener and read in onPostExecute. A failed or cancelled download's file is
 * deleted.
 */
package idm.internet.download.manager;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.afollestad.materialdialogs.MaterialDialog;
import app.download.BackgroundTask;
import app.download.DownloadError;
import app.download.StorageFile;
import app.download.DownloadUtils;
import app.download.HttpConnection;
import app.download.HttpRequest;

import idm.internet.download.manager.adm.lite.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

public class UpdateDownloadTask extends BackgroundTask<Void> {
    public final MainActivity activity;
    public final String expectedHash;
    public final String downloadUrl;
    public Throwable error = null;
    /**
     * Checked once per chunk, so a cancel stops the loop at the next read. The finally block then
     * deletes the partial file.
     */
    public AtomicBoolean cancelled = new AtomicBoolean(false);
    public MaterialDialog dialog;

    public UpdateDownloadTask(MainActivity activity, String expectedHash, String downloadUrl) {
        super();
        this.activity = activity;
        this.expectedHash = expectedHash;
        this.downloadUrl = downloadUrl;
    }

    @Override
    public void onPreExecute() {
        // The dialog cannot be dismissed by back or an outside tap; its only button is the cancel
        // action, whose listener receives this task.
        dialog = new MaterialDialog.Builder(activity)
                .content(activity.getString(R.string.downloading_update, activity.getUpdateAttempts().get()))
                .progress(false, 100)
                .cancelable(false)
                .positiveText(activity.getString(R.string.action_cancel))
                .onPositive(new CancelUpdateClickListener(UpdateDownloadTask.this))
                .show();
    }

    @Override
    public Void doInBackground() {
        InputStream in = null;
        OutputStream out = null;
        HttpConnection conn = null;
        // The file location is fixed, so a file left there by an earlier run is found again by the
        // hash check below.
        activity.setDownloadFile(new StorageFile(activity.getCacheDir(), "idm_lite_update.apk"));
        try {
            String hash = null;
            // Skips the network only when the file exists, updates are enabled and both hashes are
            // non-empty and equal, ignoring case. With an empty expectedHash a cached file is
            // never reused.
            if (activity.getDownloadFile().exists() && activity.isUpdateEnabled() &&
                    !DownloadUtils.isEmpty(hash = activity.getDownloadFile().computeMd5(new AtomicBoolean())) &&
                    !DownloadUtils.isEmpty(expectedHash) && expectedHash.equalsIgnoreCase(hash)) {
                //file previously downloaded and matches expected hash
                error = null;
                return null;
            }
            HttpRequest.Builder builder = new HttpRequest.Builder().url(new URL(downloadUrl));
            builder.addOption("Accept-Encoding", "gzip, deflate");
            builder.addOption("CONNECT_TIMEOUT", "" + 120 * 1000);
            builder.addOption("READ_TIMEOUT", "" + 120 * 1000);
            conn = DownloadUtils.getHttpClient(DownloadUtils.getHttpManager(activity.getApplicationContext()).getClient()).newCall(builder.build()).execute();
            final int responseCode = conn.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK || responseCode == HttpsURLConnection.HTTP_PARTIAL) {
                out = activity.getDownloadFile().openOutputStream();
                in = conn.getInputStream();
                long content_length = DownloadUtils.getContentLength(conn, responseCode == HttpsURLConnection.HTTP_PARTIAL);
                final int BUFFER_SIZE = 8 * 1024;
                byte[] buf = new byte[BUFFER_SIZE];
                // Example: content_length 1,000,000 gives onePercent 10,000, so 250,000 bytes
                // downloaded shows 25. If the length is under 100 or unknown, onePercent is 0 and
                // progress stays at 0 until the final 100.
                long onePercent = content_length / 100;
                long downloaded = 0;
                int oldProgress = 0;
                int n = in.read(buf);
                while (n != -1) {
                    if (cancelled.get()) {
                        return null;
                    }
                    out.write(buf, 0, n);
                    downloaded += n;
                    int progress = onePercent > 0 ? (int) (downloaded / onePercent) : 0;
                    // Only pushes to the dialog when the percentage rises, which keeps UI updates
                    // to at most about 100. No update is made once 100 has been reached.
                    if (progress > oldProgress && oldProgress < 100) {
                        oldProgress = progress;
                        dialog.setProgress(progress);
                    }
                    n = in.read(buf);
                }
                // The stream is closed before hashing so the MD5 covers every byte written. The
                // finally block closes it again.
                DownloadUtils.closeQuietly(out);
                hash = activity.getDownloadFile().computeMd5(new AtomicBoolean());
                // A download counts as failed if updates were turned off meanwhile or the hash
                // differs. An empty expectedHash accepts any content.
                if (!activity.isUpdateEnabled() || (!DownloadUtils.isEmpty(expectedHash) && !expectedHash.equalsIgnoreCase(hash))) {
                    error = new Exception(activity.getString(R.string.some_error_occurred_try_again));
                    return null;
                }
                dialog.setProgress(100);
            } else {
                error = new DownloadError(responseCode, conn.getResponseMessage());
            }
        } catch (Throwable error) {
            // The catch parameter shadows the field, so this.error is needed to store it. The
            // finally block below reads the field.
            this.error = error;
        } finally {
            if (error != null || cancelled.get()) {
                try {
                    activity.getDownloadFile().delete();
                } catch (Throwable e) {
                }
            }
            DownloadUtils.closeQuietly(out);
            DownloadUtils.closeQuietly(conn);
        }
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        // Dismissed first, so the dialog closes whether the task was cancelled, failed or
        // succeeded.
        dialog.dismiss();
        if (cancelled.get()) {
            return;
        }
        if (error == null) {
            try {
                Uri uri = activity.getDownloadFile().getUri();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    intent.setDataAndType(Uri.fromFile(activity.getDownloadFile().getFile()), "application/vnd.android.package-archive");
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                } else {//Android O
                    // From Android O, installing needs the unknown-sources permission. Without it
                    // the user is sent to this package's settings page, and the installer is not
                    // started in this run.
                    if (!DownloadUtils.canInstallPackages(activity.getApplicationContext())) {
                        intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivityForResult(intent, 136);
                        return;
                    }
                    intent.setAction(Intent.ACTION_INSTALL_PACKAGE);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                }
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                activity.startActivityForResult(intent, 137);
            } catch (Throwable e1) {
                DownloadUtils.showToast(activity, e1.getMessage());
            }
        } else {
            DownloadUtils.showToast(activity, error.getMessage());
        }
    }

}
