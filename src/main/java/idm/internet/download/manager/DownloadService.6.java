package idm.internet.download.manager;

import android.app.Service;
import android.net.wifi.WifiManager;
import android.text.Html;

import com.aspsine.multithreaddownload.DownloadInfo;
import app.download.AppUtils;
import app.download.BroadcastHelper;
import app.download.DownloadInfoCache;
import app.download.DownloadNotifier;
import core.DownloadTaskListener;
import app.download.DownloadUtils;
import core.TaskManager;
import core.TaskRequest;
import app.download.TorrentEventListener;
import app.download.TorrentTask;
import app.download.WebsiteDownloadLimit;

import idm.internet.download.manager.adm.lite.R;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Android service that holds the download and torrent tasks and builds the notification and
 * summary text from them. activeInfos may hold a DownloadTaskListener, a DownloadInfo or a
 * TorrentTask per key, so every reader has to unwrap all three kinds.
 */
public class DownloadService extends Service implements TorrentEventListener,BroadcastHelper.Callback {

    /**
     * Keyed by the id from ۦۛۦ(); only entries in this map count toward the concurrent task limit
     * in enqueue.
     */
    public final ConcurrentHashMap<String,DownloadTaskListener> tasks=new ConcurrentHashMap<>();
    /**
     * Everything shown in notifications, including entries parked with state 116 that have no
     * running task in tasks.
     */
    public final ConcurrentHashMap<String,Object> activeInfos=new ConcurrentHashMap<String,Object>();
    public final DownloadInfoCache<String, DownloadInfo> infoCache=new DownloadInfoCache<String, DownloadInfo>();
    public final AtomicBoolean foreground=new AtomicBoolean(false);
    public final AtomicBoolean running=new AtomicBoolean(false);
    public final AtomicLong lastCheck=new AtomicLong(0);
    public final Executor executor=Executors.newCachedThreadPool();
    public DownloadNotifier notifier=null;
    public Timer timer=null;
    public volatile DownloadInfo titleInfo=null;
    public WifiManager.WifiLock wifiLock=null;
    public final AtomicBoolean stopRequested=new AtomicBoolean(false);

    /**
     * Builds the notification body and returns the short text. The builder, titleBuilder and
     * progressHolder arguments are outputs and are cleared on entry; error is only ever set to
     * true here, never reset. Any Throwable is swallowed, and whatever text was built so far is
     * returned, possibly the empty string.
     */
    public final String buildNotificationText(final AtomicBoolean error, final StringBuilder builder, final StringBuilder titleBuilder, final AtomicInteger progressHolder) {
        String text = "";
        builder.setLength(0);
        progressHolder.set(0);
        final boolean detail=DownloadUtils.getSettings(getApplicationContext()).isDetailed();
        try {
            // With nothing tracked, returns "" and leaves titleBuilder untouched.
            if (activeInfos.size() <= 0) return text;
            long done=0;
            float progressSum=0;
            long speedSum=0;
            long totalSize=0;
            long estimateSum=0;
            long downloadSpeed=0;
            long uploadSpeed=0;
            boolean hasTorrentActive=false;
            int completedCount=0;
            int waitingCount=0;
            int activeCount=0;
            int queuedCount=0;
            int finishedCount=0;
            int pausedCount=0;
            int totalActive=0;
            StringBuilder completedBuilder = new StringBuilder();
            StringBuilder activeBuilder = new StringBuilder();
            StringBuilder queuedBuilder = new StringBuilder();
            Iterator<Object> iterator=activeInfos.values().iterator();
            while (iterator.hasNext()) {
                Object info=iterator.next();
                         if(info!=null) {
                             DownloadInfo down=null;
                             if(info instanceof DownloadTaskListener) {
                                 down = ((DownloadTaskListener) info).getInfo();
                             }else     if(info instanceof  DownloadInfo) {
                                 down=(DownloadInfo) info;
                             }else     if(info instanceof TorrentTask) {
                                 down = ((TorrentTask) info).getInfo();
                             }
                             if (down != null ) {
                                 if ((!down.ۦۡۖ())) {
                                     // Entries passing this test add a fractional progress from
                                     // ۦۙۧ(); all others add bytes to done and totalSize. The two
                                     // sums are merged into one percent further down.
                                     if (down.ۦ۠ۖ() && !down.ۦۜۜ() && (!down.ۦ۟ۤ(true,true)) ) {
                                         totalActive++;

                                         progressSum += down.ۦۙۧ();

                                         speedSum += (long) down.ۦۚۘ();
                                         estimateSum += (long) down.ۦۛۨ();

                                     } else {
                                         // When the size from ۦۘۧ() is zero or negative, the bytes
                                         // done from ۦۗۘ() are counted as the size. That entry
                                         // then shows as complete in the byte share instead of
                                         // dividing by zero.
                                         totalSize += down.ۦۘۧ() > 0 ? down.ۦۘۧ() : down.ۦۗۘ();
                                         done += down.ۦۗۘ();
                                     }
                                     activeCount++;
                                 }
                                if (down.ۥۡۤۗ())
                                    error.set(true);
                                 if(down.ۦۜۖ()) {
                                     // Torrent entries report separate download and upload rates,
                                     // but only while torrents are enabled; otherwise only the
                                     // plain rate from ۦۚ۬() is counted.
                                     if (down.ۦ۠ۡ() && DownloadUtils.isTorrentEnabled()) {
                                         downloadSpeed += down.ۦۚۗ().getDownloadSpeed();
                                         uploadSpeed += down.ۦۚۗ().getUploadSpeed();
                                         hasTorrentActive = true;
                                     } else {
                                         downloadSpeed += down.ۦۚ۬();
                                     }
                                 }
                                 // Detailed mode fills the per-file sections. The else branch only
                                 // counts entries and picks the first one to use as the title.
                                 if(detail){
                                     boolean added=false;
                                     if(!down.ۦ۠ۙ()){
                                         if(down.ۦۜۜ()) {
                                             completedCount++;
                                             added=true;
                                         }
                                         else if(down.ۦۜۗ()){
                                             pausedCount++;
                                             added=true;
                                         }
                                         else if(down.ۦ۠ۢ()) {
                                             waitingCount++;
                                             added=true;
                                         }
                                         else if(down.ۦۡۖ()) {
                                             finishedCount++;
                                             added=true;
                                         }
                                     }
                                     else {
                                         queuedCount++;
                                         if (down.ۦۜۙ()) {
                                             activeBuilder.append("\n\n");
                                             activeBuilder.append(down.ۦۘ۟());
                                             activeBuilder.append("\n");
                                             activeBuilder.append(down.ۦۘۗ(this));
                                         }else {
                                             queuedBuilder.append("\n\n");
                                             queuedBuilder.append(down.ۦۘ۟());
                                             queuedBuilder.append("\n");
                                             queuedBuilder.append(down.ۦۘۗ(this));
                                         }
                                     }

                                     if(added){
                                         completedBuilder.append("\n\n");
                                         completedBuilder.append(down.ۦۘ۟());
                                         completedBuilder.append("\n");
                                         completedBuilder.append(down.ۦۘۗ(this));
                                     }
                                 }else {
                                     if (down.ۦ۠ۙ()) {
                                         queuedCount++;
                                         // Only the first queued entry becomes the title. If later
                                         // code finds more than one, it clears the title again.
                                         if (titleBuilder.length() == 0) {
                                             if (DownloadUtils.getSettings(getApplicationContext()).isShowTitle()) {
                                                 titleBuilder.append(down.ۦۘ۟());
                                                 titleInfo = down;
                                             }
                                         }
                                     }else if(down.ۦ۠ۢ()) {
                                         waitingCount++;
                                     }
                                 }
                             }
                         }
                }
            int downloadCount=tasks.size();

            // With no tasks registered, any reported speed comes from parked entries, so it is
            // shown as zero.
            if (downloadCount == 0) {
                downloadSpeed = 0;
                uploadSpeed = 0;
            }

            // averages the simple downloads' progress with the byte progress of the others
            int percent = 0;
            if (totalActive > 0 && totalSize > 0) {
                // Gives equal weight to both groups no matter how many files each has. For
                // example, two tracked downloads at 0.5 and 0.7 average 60%, and 300 of 1000 bytes
                // is 30%, so the result is (60+30)/2 = 45.
                percent = (int) ((progressSum * 100 / totalActive + done * 100D / totalSize) / 2);
            } else if(totalActive > 0){
                percent = (int) (progressSum * 100 / totalActive);
            }else if (totalSize > 0) {
                percent = (int) (done * 100D / totalSize);
            }
            // Both terms can exceed 100 when bytes done outrun the known size, so the result is
            // capped; it is not floored at zero.
            if (percent > 100) {
                percent = 100;
            }
            progressHolder.set(percent);
            if(detail){
               text = getString(R.string.detailed_notification_format, String.valueOf(activeInfos.size()), String.valueOf(completedCount), String.valueOf(queuedCount), String.valueOf(waitingCount),String.valueOf(finishedCount),pausedCount+" | "+DownloadUtils.formatProgress(this, percent, done, totalSize, totalActive, estimateSum, speedSum));
            }else {
                // When more than one download is queued, the shared notification must not carry
                // the name of just one file.
                if(queuedCount>1) {
                    titleBuilder.setLength(0);
                    titleInfo=null;
                }
                // In the compact mode these returns skip the builder and titleBuilder updates
                // below, so builder stays empty.
                if (queuedCount > 0 || waitingCount>0) {
                    if (hasTorrentActive) {
                        return getString(R.string.total)+": " + activeCount + " | " + DownloadUtils.formatProgress(this, percent, done, totalSize, totalActive,estimateSum, speedSum) + " | " + Html.fromHtml(DownloadUtils.formatSpeed(true,downloadSpeed, 1) + "/s<big>↓</big> " + DownloadUtils.formatSpeed(true,uploadSpeed, 1) + "/s<big>↑</big>");
                    } else {
                        return getString(R.string.total)+": " + activeCount + " | " +DownloadUtils.formatProgress(this, percent, done, totalSize, totalActive,estimateSum,speedSum) + " | " + DownloadUtils.formatSpeed(true,downloadSpeed, 2) + "/s";
                    }
                } else{
                    return getString(R.string.total)+": " + activeCount + " | " + DownloadUtils.formatProgress(this, percent, done, totalSize, totalActive, estimateSum, speedSum);
                }
            }
            // This is reached only in detailed mode. Sections are appended as active, then queued,
            // then completed/paused/waiting/finished.
            builder.append(text);
            builder.append(activeBuilder);
            builder.append(queuedBuilder);
            builder.append(completedBuilder);
            activeBuilder.setLength(0);
            completedBuilder.setLength(0);
            queuedBuilder.setLength(0);
            // While anything is queued or waiting, the title becomes a speed line and replaces any
            // file name. Otherwise the title falls back to idle only if it is still empty.
            if(queuedCount+waitingCount>0) {
                titleBuilder.setLength(0);
                titleBuilder.append(getString(R.string.downloading_files) + " - ");
                if (hasTorrentActive)
                    titleBuilder.append(Html.fromHtml(DownloadUtils.formatSpeed(true,downloadSpeed, 1) + "/s<big>↓</big> " + DownloadUtils.formatSpeed(true,uploadSpeed, 1) + "/s<big>↑</big>"));
                else {
                    titleBuilder.append(Html.fromHtml(DownloadUtils.formatSpeed(true,downloadSpeed, 2) + "/s"));
                }
            }
            else if(titleBuilder.length()==0)
                titleBuilder.append(getString(R.string.idle));
        }catch (Throwable e){

        }
        return text;
    }

    /**
     * Returns overall progress as a fraction from 0 to 1 and writes a one-line summary into
     * builder. Returns 0 with an empty builder when nothing is tracked or when iterating fails.
     */
    public final float buildSpeedSummary(final StringBuilder builder) {
        builder.setLength(0);
        long done=0;
        long totalSize=0;
        float progressSum=0;
        long speedSum=0;
        long estimateSum=0;
        long downloadSpeed=0;
        long uploadSpeed=0;
        boolean hasTorrentActive=false;
        int totalActive=0;
        int activeCount=0;
        try {
        if (activeInfos.size() <= 0)
            return 0;
        Iterator<Object> iterator=activeInfos.values().iterator();
        while (iterator.hasNext()) {
                Object info=iterator.next();
                if(info!=null) {
                    DownloadInfo down=null;
                    if(info instanceof DownloadTaskListener) {
                        down = ((DownloadTaskListener) info).getInfo();
                    }else     if(info instanceof  DownloadInfo) {
                        down=(DownloadInfo) info;
                    }else     if(info instanceof TorrentTask){
                        down=((TorrentTask) info).getInfo();
                    }
                    if(down!=null) {
                        if (down.ۦ۠ۖ() && !down.ۦۜۜ() && (!down.ۦ۟ۤ(true,true)) ) {

                            totalActive++;
                            progressSum += down.ۦۙۧ();
                            speedSum += (long) down.ۦۚۘ();

                            estimateSum += (long) down.ۦۛۨ();

                        } else {
                            totalSize += down.ۦۘۧ() > 0 ? down.ۦۘۧ() : down.ۦۗۘ();
                            done += down.ۦۗۘ();
                        }
                        activeCount++;
                        // Speed here is gated by ۦۜۢ(), not ۦۜۖ() as in buildNotificationText, so
                        // the two texts can count different entries.
                        if (down.ۦۜۢ()) {
                            if ( down.ۦ۠ۡ() && DownloadUtils.isTorrentEnabled()) {
                                downloadSpeed += down.ۦۚۗ().getDownloadSpeed();
                                uploadSpeed += down.ۦۚۗ().getUploadSpeed();
                                hasTorrentActive = true;
                            }
                            else {
                                downloadSpeed += down.ۦۚ۬();
                            }
                        }
                    }
                }
        }
        } catch (Throwable e) {
            return 0;
        }
        // averages the simple downloads' progress with the byte progress of the others
        int percent = 0;
        if (totalActive > 0 && totalSize > 0) {
            percent = (int) ((progressSum * 100 / totalActive + done * 100D / totalSize) / 2);
        } else if(totalActive > 0){
            percent = (int) (progressSum * 100 / totalActive);
        }else if (totalSize > 0) {
            percent = (int) (done * 100D / totalSize);
        }
        if (percent > 100) {
            percent = 100;
        }
        try {
        builder.append(getString(R.string.files)+": " + activeCount + " | ");
        builder.append(DownloadUtils.formatProgress(this,(float) percent, done, totalSize, totalActive,estimateSum,speedSum));
        builder.append(" | ");

        if (hasTorrentActive) {
            builder.append(DownloadUtils.formatSpeed(true,downloadSpeed, 1));
            builder.append("/s<big>↓</big> ");
            builder.append(DownloadUtils.formatSpeed(true,uploadSpeed, 1));
            builder.append("/s<big>↑</big>");
        }
        else{
            // Unlike the torrent branch, this uses formatSpeedValue. The "<big>" markup in the
            // torrent branch is left raw for the caller to interpret.
            builder.append(DownloadUtils.formatSpeedValue(true,downloadSpeed));
            builder.append("/s");
        }
        // The time remaining is shown only when every entry is tracked by bytes. The estimate is
        // remaining bytes divided by speed, for example 6 MB left at 2 MB/s gives 3 s. A zero
        // speed or an unknown size shows "unknown" instead. When speed is known but done has
        // passed totalSize, only the separator is appended.
        if(totalActive==0){
            if(totalSize<=0||totalSize!=done){
                builder.append(" | ");
                if(downloadSpeed>0&&totalSize>0) {
                    if(totalSize>done)
                    builder.append(DownloadUtils.formatTime((double) (totalSize - done) / downloadSpeed));
                }
                else
                    builder.append(getString(R.string.unknown));
            }
        }
        } catch (Throwable e) {
        }

        return ((float)percent)/100F;
    }

    /**
     * Starts or queues one download. A key already present in tasks is resumed rather than
     * duplicated. When the website connection limit or the global task limit is reached, the entry
     * is parked in infoCache and activeInfos with state 116 and no task.
     */
    public final void enqueue(final DownloadInfo newEntry,boolean sendToObservers) {
        resetState();
        setStarted(true);
        updateWifiLock(true);
        setNotifyEnabled(false);
        // The torrent state set next to this is written to disk before any task exists, so the
        // entry survives if starting fails.
        newEntry.ۦۧۙ(false);
        if(newEntry.ۦ۠ۡ()){
            newEntry.ۦۦ۬(102);
            sendUpdate(newEntry);
            persistState();
        }
        boolean waitingForPeers = false;
        // This path ends with tasks.get(...).getInfo(), which assumes the key still maps to a task
        // after the check above.
        if (tasks.containsKey(newEntry.ۦۛۦ())) {
            if(newEntry.ۦ۠ۡ()) {
                if (notifier != null)
                    notifier.update(newEntry);
            }
            else if (!TaskManager.getInstance().isRunning(newEntry.ۦۛۦ())) {
                try {
                    TaskRequest taskRequest = new TaskRequest.Builder().setInfo(newEntry).build();
                    TaskManager.getInstance().startTask(this, taskRequest, newEntry.ۦۛۦ(), tasks.get(newEntry.ۦۛۦ()), false);
                }catch (Exception ignored){}
            }
            sendUpdate(tasks.get(newEntry.ۦۛۦ()).getInfo());
            return;
        }
        // Limits are matched on three hosts from the entry. The smallest positive maximum wins,
        // and host3 is skipped when it is the same host as host2. The first host's limit applies
        // only when enabled; the other two apply only when active.
        if (DownloadUtils.getWebsiteLimits().size() > 0) {
            WebsiteDownloadLimit downloadLimit = null;
            String host1 = DownloadUtils.normalizeHost(newEntry.ۦۛ۟());
            String host2 = DownloadUtils.normalizeHost(newEntry.ۦۙۜ());
            String host3 = DownloadUtils.normalizeHost(newEntry.ۦۙ۟());
            int maxConnection = 0;
            List<String> urls = new ArrayList<>();
            if (!DownloadUtils.isEmpty(host1)) {
                downloadLimit = DownloadUtils.findWebsiteLimit(host1);
                if (downloadLimit != null) {
                    if (downloadLimit.isEnabled())
                        maxConnection = downloadLimit.getMaxConnections();
                    addHostEntries(urls, downloadLimit.getHost(), downloadLimit.isEnabled(), downloadLimit.isActive());
                }
            }
            if (!DownloadUtils.isEmpty(host2)) {
                WebsiteDownloadLimit item = DownloadUtils.findWebsiteLimit(host2);
                if (item != null && item.isActive()) {
                    addHostEntries(urls, item.getHost(), item.isEnabled(), true);
                    if (item.getMaxConnections() > 0 && (maxConnection<=0 || item.getMaxConnections() < maxConnection))
                        maxConnection = item.getMaxConnections();
                }
            }
            if (!DownloadUtils.isEmpty(host3) && !DownloadUtils.isSameHost(host3, host2)) {
                WebsiteDownloadLimit item = DownloadUtils.findWebsiteLimit(host3);
                if (item != null && item.isActive()) {
                    addHostEntries(urls, item.getHost(), item.isEnabled(), true);
                    if (item.getMaxConnections() > 0 && (maxConnection<=0 || item.getMaxConnections() < maxConnection))
                        maxConnection = item.getMaxConnections();
                }
            }
            // The entries collected by addHostEntries are compared with the cap. Reaching the cap
            // parks the entry even when the global slots are free.
            if (maxConnection > 0 && urls.size() >= maxConnection) {
                waitingForPeers = true;
            }
        }
        // The global limit is the configured maximum plus getExtraSlots(), and it is counted
        // against tasks only.
        if (waitingForPeers || tasks.size() >= DownloadUtils.getSettings(getApplicationContext()).getMaxTasks()+getExtraSlots()) {
            infoCache.put(newEntry.ۦۛۦ(), newEntry);
            // This cannot be true after the early return above, so it never runs here.
            if(tasks.containsKey(newEntry.ۦۛۦ())) {
                tasks.get(newEntry.ۦۛۦ()).stop();
                tasks.remove(newEntry.ۦۛۦ());
            }
            newEntry.ۦۦ۬(116);
            activeInfos.put(newEntry.ۦۛۦ(), newEntry);
            if(sendToObservers)sendUpdate(newEntry);
            final AtomicBoolean errorState=new AtomicBoolean(false);
            final StringBuilder message=new StringBuilder();
            final StringBuilder title=new StringBuilder();
            final AtomicInteger percent=new AtomicInteger(0);
            // The notification is rebuilt at once so the parked entry shows up. A foreground
            // service checks the notification manager, while a background one checks the user
            // setting.
            if (foreground.get()) {
                if (!DownloadUtils.getNotificationManager(getApplicationContext(), false).isNotificationDisabled())
                    AppUtils.showNotification(DownloadService.this, buildNotificationText(errorState,message,title,percent), message, title, true, errorState.get(), activeInfos,percent.get());
            } else if (DownloadUtils.getSettings(getApplicationContext()).isNotificationEnabled())
                AppUtils.showNotification(DownloadService.this, buildNotificationText(errorState,message,title,percent), message, title, false, errorState.get(), activeInfos,percent.get());
        } else {
            DownloadTaskListener downloadListener;
            if(newEntry.ۦ۠ۡ()){
                // Without a notifier the torrent entry is dropped quietly: it is neither
                // registered in tasks nor marked as failed.
                if(notifier!=null) {
                    TorrentTask torrentTask = new TorrentTask(getApplicationContext(), notifier, newEntry);
                    if (!tasks.containsKey(newEntry.ۦۛۦ()))
                        tasks.put(newEntry.ۦۛۦ(), new DownloadTaskImpl(torrentTask));

                    activeInfos.put(newEntry.ۦۛۦ(), torrentTask);
                    notifier.update(newEntry);
                }
            }
            else {
                downloadListener = new DownloadTask(newEntry, getApplicationContext());
                if(!tasks.containsKey(newEntry.ۦۛۦ()))
                    tasks.put(newEntry.ۦۛۦ(), downloadListener);
                activeInfos.put(newEntry.ۦۛۦ(), downloadListener);
                TaskRequest taskRequest = new TaskRequest.Builder().setInfo(newEntry).build();
                try{
                    TaskManager.getInstance().startTask(this, taskRequest, newEntry.ۦۛۦ(), downloadListener, false);
                }catch (Exception e){
                    sendUpdate(newEntry.ۦۦ۬(130).ۦۤۜ(e.getMessage()));
                }
            }
        }
    }

    /**
     * Acquiring needs either the keep-Wi-Fi setting or foreground mode, and the lock is created
     * once and reused. Calling it twice does not acquire the lock twice, and release does nothing
     * when the lock is not held. Errors from the system service are swallowed.
     */
    public final void updateWifiLock(boolean acquire) {
        try {
            if (acquire) {
                if (DownloadUtils.getSettings(getApplicationContext()).isKeepWifi() || foreground.get()) {
                    if (wifiLock == null || !wifiLock.isHeld()) {
                        if (wifiLock == null)
                            wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "IDML");
                        wifiLock.acquire();
                    }
                }
            } else {
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        } catch (Throwable e) {
        }
    }

}
