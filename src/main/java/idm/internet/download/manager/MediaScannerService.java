/*
 * Runs media scans of paths sent to it by intent, and stops itself once no scan is still running.
 * A start command with the media-scanner action and a non-empty path extra submits a ScanPathTask
 * to a thread pool and keeps the task's Future in a shared collection. Any other start command
 * runs an idle check at once. After each scan, the task posts stopIfIdle to the main thread 3
 * seconds later, and the service stops only if every stored Future is done. On Android O and
 * later, with notifications enabled, the service goes to the foreground on a start unless it
 * already is foreground or AppUtils reports it running.
 */
package idm.internet.download.manager;

import acr.browser.lightning.app.BrowserApp;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import app.download.AppUtils;
import app.download.DownloadUtils;
import androidx.core.app.NotificationCompat;
import app.download.MediaScannerHelper;
import app.download.ResourceCollection;

import idm.internet.download.manager.adm.lite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class MediaScannerService extends Service {
    /**
     * In a cached pool each submitted scan gets an idle or new thread, so several paths can be
     * scanned at the same time.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Futures of the submitted scans; stopIfIdle reads whether they are done to decide if the
     * service may stop.
     */
    public final ResourceCollection<Future<?>> futures = new ResourceCollection<>();
    /**
     * Main-looper handler that worker threads use to post the delayed idle checks.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set only when startForeground was called, so onDestroy calls stopForeground only in that
     * case.
     */
    public volatile boolean foreground = false;

    public static Handler getHandler(MediaScannerService service){
        return service.handler;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A started service only; binding returns null.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Sets up BrowserApp with this service's application and context before any start command
        // is handled.
        BrowserApp.initApp(getApplication(),getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            // Removes pending delayed idle checks and interrupts running scans before the process
            // is ended.
            handler.removeCallbacksAndMessages(null);
            executor.shutdownNow();
            if(foreground) {
                stopForeground(true);
            }
        }catch (Throwable t){
        }
        // Kills this whole process after cleanup, even if other components are running in it.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try{
            // Once foreground is true, this block is skipped on later commands.
            if(!foreground && !AppUtils.isServiceRunning(this)) {
                foreground = startForegroundIfNeeded();
            }
            if(intent!=null){
                String action = intent.getAction();
                if(!TextUtils.isEmpty(action)){
                    if(action.equals("idm.internet.download.manager.adm.lite:action_media_scanner")){
                        String path = intent.getStringExtra("path");
                        if(!TextUtils.isEmpty(path)){
                            // Each intent with a path submits its own task; two intents for the
                            // same path give two separate scans.
                            futures.add(executor.submit(new ScanPathTask(path)));
                        }
                        else {
                            // An empty path, another action, a missing action or a null intent all
                            // lead to an idle check, so a start with no work does not keep the
                            // service alive.
                            stopIfIdle();
                        }
                    }
                    else {
                        stopIfIdle();
                    }
                }
                else {
                    stopIfIdle();
                }
            }
            else {
                stopIfIdle();
            }
        }catch (Throwable t){
            // A failure while handling the command also ends in an idle check.
            stopIfIdle();
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated without a new
        // intent.
        return START_NOT_STICKY;
    }

    public final boolean startForegroundIfNeeded(){
        // Below O, or with notifications off, no notification is posted, and returning false
        // leaves foreground unset.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                DownloadUtils.isNotificationEnabled(getApplicationContext())) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(),
                    AppUtils.getChannelId(this));
            builder.setContentTitle(getString(R.string.syncing))
                    .setSmallIcon(R.drawable.idm_notification_white);
            builder.setColor(Color.WHITE);
            builder.setWhen(System.currentTimeMillis());
            builder.setContentText(getString(R.string.my_app_name));
            builder.setOngoing(true);
            // Notification id 3 names the ongoing notification that stopForeground(true) removes
            // in onDestroy.
            startForeground(3,builder.build());
            return true;
        }
        return false;
    }

    public void stopIfIdle(){
        // Starts as true (idle) and becomes false at the first Future that is not done.
        final AtomicBoolean b = new AtomicBoolean(true);
        futures.forEach(new ResourceCollection.EventListener<Future<?>>() {
            @Override
            public boolean isBusy() {
                return !b.get();
            }

            @Override
            public void onItem(Future<?> future) {
                if(!future.isDone()){
                    b.set(false);
                }
            }
        });
        // Stops only when every Future seen is done; an empty collection also counts as idle.
        if(b.get()){
            stopSelf();
        }
    }

    /**
     * Scans one path on an executor thread and then schedules the service's idle check.
     */
    public class ScanPathTask implements Runnable {

        public final String path;

        public ScanPathTask(String path){
            this.path = path;
        }

        @Override
        public void run() {
            try{
                List<String> files = new ArrayList<>();
                // Gathers the files under path; the media scanner is called only when at least one
                // file was found.
                DownloadUtils.collectFiles(new File(path),files);
                if(files.size()>0){
                    MediaScannerHelper.scanMediaFiles(getApplicationContext(),files);
                }
            }catch (Throwable e){
            }
            try{
                // The check is posted rather than called directly. While run is still running,
                // this task's own Future is not done, so a direct call would always find the
                // service busy.
                getHandler(MediaScannerService.this)
                        .postDelayed(MediaScannerService.this::stopIfIdle,3000);
            }catch (Throwable t){
                // If posting fails, the service stops at once without checking the other scans.
                stopSelf();
            }
        }
    }
}
