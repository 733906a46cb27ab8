/*
 * Writes a diagnostic log file in the background and then offers to share or open it.
 * doInBackground writes a support info header, then any old crash log, then a dump of logcat, and
 * sets resultMessage only on failure or an empty log. onPostExecute uses that message to choose
 * between a toast and a dialog whose buttons read logFile through getLogFile. process is kept in a
 * field so that cancelling the task can destroy the logcat process.
 */
package idm.internet.download.manager;

import android.app.Activity;
import android.text.TextUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import app.download.AppUtils;
import app.download.DialogTask;
import app.download.DownloadUtils;
import app.download.StorageFile;
import app.download.SupportInfo;

import idm.internet.download.manager.adm.lite.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Calendar;

/**
 * Simple task to save log asynchronously.
 * It also writes a support info header and any old crash log
 * before the current logcat output.
 */
public class SaveLogTask extends DialogTask {
    public final MainActivity activity;
    public String resultMessage;
    public StorageFile logFile;
    public Process process;

    public SaveLogTask(MainActivity activity, Activity context, boolean showLoader, int bodyResId) {
        super(context, showLoader, bodyResId);
        this.activity = activity;
    }

    public static StorageFile getLogFile(SaveLogTask task) {
        return task.logFile;
    }

    @Override
    public void onCancelled2() {
        super.onCancelled2();
        try {
            if (process != null) {
                process.destroy();
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public Void doInBackground() {
        OutputStream outputStream = null;
        try {
            StorageFile logDir = new StorageFile(DownloadUtils.getSettings(activity.getApplicationContext())
                    .getAppDirectory(), "logs");

            logDir.ensureDirectory();

            // If the logs folder under the app directory cannot be made, the app's cache directory
            // is used instead.
            if (!logDir.isDirectory()) {
                logDir = new StorageFile(activity.getCacheDir());
            }

            // The name carries the current time in milliseconds between IDML_log_ and .txt, so
            // repeated saves get separate files.
            logFile = new StorageFile(logDir, "IDML_log_" + System.currentTimeMillis() + ".txt");

            outputStream = logFile.openOutputStream();

            // logcat -d dumps the buffered log and exits, so the read loop below reaches end of
            // stream.
            process = Runtime.getRuntime().exec("logcat -d");

            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            // Stays true until at least one logcat line is read; the header lines do not count.
            boolean isEmpty = true;

            // write default log header info first
            SupportInfo supportInfo = new SupportInfo(activity.getApplicationContext());
            outputStream.write(supportInfo.getInfo().getBytes("UTF-8"));

            outputStream.write("\n-------------------------------------------\n".getBytes("UTF-8"));

            StorageFile crashFile = new StorageFile(activity.getApplicationContext().getCacheDir(), "idm_crash.log");

            // The crash section is headed by a date taken from the crash file's own text and is
            // copied in 8192-byte chunks. A read failure stops the copy, but the section still
            // closes with its separator.
            if (crashFile.exists()) {
                outputStream.write("Old crash logs: ".getBytes("UTF-8"));
                outputStream.write(AppUtils.formatDate(activity.getApplicationContext(), DownloadUtils.extractDate(DownloadUtils.readTextFile(crashFile.getPath()))).toString().getBytes("UTF-8"));
                outputStream.write("\n...........................................\n".getBytes("UTF-8"));

                InputStream inputStream = null;

                try {
                    byte[] buffer = new byte[8192];
                    inputStream = crashFile.openInputStream();
                    int i;
                    while ((i = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, i);
                    }
                } catch (Throwable ignored) {
                }

                DownloadUtils.closeQuietly(inputStream);

                outputStream.write("\n-------------------------------------------\n".getBytes("UTF-8"));
            }

            outputStream.write("Current logcat: ".getBytes("UTF-8"));
            outputStream.write(AppUtils.formatDate(DownloadUtils.getAppContext(), Calendar.getInstance()).toString().getBytes("UTF-8"));
            outputStream.write("\n...........................................\n".getBytes("UTF-8"));

            String line;

            while ((line = bufferedReader.readLine()) != null) {
                isEmpty = false;
                outputStream.write(line.getBytes("UTF-8"));
                outputStream.write("\n".getBytes("UTF-8"));
            }


            try {
                process.destroy();
            } catch (Throwable ignored) {
            }

            // A missing file gives the I/O error message. An empty logcat gives the no-logs
            // message, and the file, which then holds only headers, is closed and deleted.
            // Otherwise resultMessage stays null, which onPostExecute reads as success.
            if (!logFile.exists()) {
                resultMessage = activity.getString(R.string.io_error);
            } else if (isEmpty) {
                resultMessage = activity.getString(R.string.no_logs_found);

                DownloadUtils.closeQuietly(outputStream);
                logFile.delete();
            }
        } catch (Throwable e) {
            // process is still null if the failure came before exec; the exception that raises is
            // swallowed by the inner catch.
            try {
                process.destroy();
            } catch (Throwable ignored) {
            }
            if (logFile != null) {
                DownloadUtils.closeQuietly(outputStream);
                logFile.delete();
            }
            // An exception without a message falls back to the generic I/O error string.
            resultMessage = TextUtils.isEmpty(e.getMessage()) ? activity.getString(R.string.io_error) : e.getMessage();
        } finally {
            DownloadUtils.closeQuietly(outputStream);
        }
        return null;
    }

    @Override
    public void onPostExecute(final Void result) {
        super.onPostExecute(result);

        // An empty message means the save succeeded and logFile is set. The dialog cannot be
        // cancelled with back or an outside tap, and it puts open on the neutral button and share
        // on the positive one.
        if (!TextUtils.isEmpty(resultMessage)) {
            DownloadUtils.showToast(activity.getApplicationContext(), resultMessage);
        } else {
            new MaterialDialog.Builder(activity)
                    .title(R.string.log_saved)
                    .cancelable(false)
                    .content(activity.getBoldString(R.string.log_saved_at_location, logFile.getPath()))
                    .positiveText(R.string.action_share)
                    .negativeText(R.string.close)
                    .neutralText(R.string.action_open)
                    .onNeutral(new OpenLogClickListener(this))
                    .onPositive(new ShareLogClickListener(this))
                    .show();
        }
    }
}
