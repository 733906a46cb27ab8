/*
 * Holds the whole mutable state of one download: identity, target file, byte and segment progress,
 * speed limits, retry settings, flags and an optional torrent. It also turns that state into
 * status, progress and remaining-time text for display. Counters that several threads may change
 * are atomics, and most live values are volatile fields. The object crosses process boundaries as
 * a Parcelable, so writeToParcel and the Parcel constructor must keep exactly the same field
 * order. Copies come either from copy(), which runs the long constructor and then sets the
 * table-column fields, or from copyFrom, which overwrites an existing instance in place.
 */
package com.aspsine.multithreaddownload;

import idm.internet.download.manager.adm.lite.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfRenderer;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;

import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.frostwire.jlibtorrent.Priority;
import com.google.gson.reflect.TypeToken;

import app.download.Credential;
import app.download.DownloadManager;
import app.download.DownloadRecord;
import app.download.DownloadStore;
import app.download.DownloadUtils;
import app.download.StorageFile;
import app.download.TriState;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

/**
 * Four constructors exist: the no-argument one that reads settings, the boolean one that can also
 * make a key and takes a fresh sequence number, the long copying one, and the Parcel one. Each
 * first assigns the same defaults (priority 1, retryLimit 3, errorCode -1, ready and completeFlag
 * true) before its own values.
 */
public class DownloadInfo implements Parcelable {
   /**
    * Framework hook for unparcelling: createFromParcel delegates to the Parcel constructor, and
    * newArray only allocates an empty array of the requested size.
    */
   public static final Parcelable.Creator<DownloadInfo> CREATOR = new Parcelable.Creator<DownloadInfo>() {
      @Override
      public DownloadInfo[] newArray(int size) {
         return new DownloadInfo[size];
      }

      @Override
      public DownloadInfo createFromParcel(Parcel parcel) {
         return new DownloadInfo(parcel);
      }
   };
   /**
    * Filled lazily by getCachePath from the app cache directory and the key; copyFrom leaves it
    * untouched, and copy() does not pass it, so a copy builds its own.
    */
   public String cachePath;
   public String label;
   /**
    * Bytes written so far. It is atomic so addDownloaded can add from several threads while others
    * read it; setDownloaded clamps negative values to 0, and resetProgress raises it to totalSize.
    */
   public final AtomicLong downloadedSize = new AtomicLong(0L);
   /**
    * Bytes still to fetch; getRemainingTimeText divides it by speed, and resetDownload sets it
    * from totalSize after the optional size reset.
    */
   public final AtomicLong remainingBytes = new AtomicLong(0L);
   public int retryCount;
   public TriState rangeSupport;
   public volatile boolean completeFlag;
   /**
    * Raw per-download cap. Read it through getDownloadLimit, which returns the settings value
    * instead while an override is on. getSpeedText multiplies it by 1024 for display, and
    * hasDownloadLimit treats only 8 to 10239 as a real cap.
    */
   public volatile int downloadLimit;
   /**
    * Raw upload cap, read through getUploadLimit for the same settings override; getSpeedText
    * treats 1 to 10239 as a cap and anything else as none.
    */
   public volatile int uploadLimit;
   public boolean defaultFlag;
   public boolean trackable;
   public boolean autoRetry;
   /**
    * Offset to resume from; cleared by the reset methods and parcelled, but not passed by copy()
    * or copyFrom, so a copy starts at 0.
    */
   public volatile long resumeOffset;
   /**
    * Baseline for updateSpeed: the downloaded size at the previous sample, or 0 when no sample has
    * been taken yet, which makes the next call record a baseline instead of a speed.
    */
   public final AtomicLong sampleBytes;
   public boolean customFlag;
   public boolean useCustomFlag;
   public boolean forceDisabled;
   public volatile long elapsed;
   public volatile boolean fromCache;
   public volatile int retryCountOverride;
   public volatile int sequenceNumber;
   public volatile boolean silent;
   public volatile boolean autoStart;
   public volatile int priority;
   public volatile boolean forceBrowser;
   public String sourceName;
   public volatile boolean fileMissing;
   public volatile boolean restarted;
   public volatile boolean live;
   public volatile boolean segmented;
   public volatile boolean preview;
   public int selectedIndex;
   public boolean extractAudio;
   public boolean converting;
   public boolean keepParts;
   public boolean withSubtitles;
   /**
    * Number of segments for a segmented download; getProgressText may raise it to the completed
    * count so the percentage it prints stays at 100 or below.
    */
   public volatile int totalCount;
   /**
    * Segments finished; atomic so incrementCompleted can run from several threads.
    * getEffectiveCompletedCount compares it with segmentProgress divided by 100.
    */
   public final AtomicInteger completedCount;
   public volatile float ratio;
   public boolean ready;
   public boolean postConvert;
   public double duration;
   // segment progress in hundredths of a segment
   public final AtomicInteger segmentProgress;
   public boolean seedingEnabled;
   /**
    * Active time in milliseconds; getElapsedTime compares it with the torrent's elapsed time
    * scaled by 1000.
    */
   public volatile long activeTime;
   public volatile long pausedTime;
   /**
    * Remaining time in milliseconds for segmented downloads. In getRemainingTimeText a value of 0
    * shows unavailable only while segments remain, and a negative value shows it in every case.
    */
   public volatile long remainingMs;
   public boolean ignoreSize;
   public int retryLimit;
   public boolean canResume;
   public boolean mirrored;
   public boolean confirmed;
   public boolean nonSeekable;
   public long lastAccess;
   public int errorCode;
   public boolean ignoreSizeFlag;
   public String name;
   public int id;
   /**
    * Upper-cased by setKey and by the copying constructor. It names the cache directory in
    * getCachePath and finds the stored torrent copy in loadDetails.
    */
   public String key;
   public String fileName;
   /**
    * Capped at 230 characters: setShortName ignores a longer value, while the copying constructor
    * stores an empty string instead.
    */
   public String shortName;
   public String displayName;
   public String url;
   public String folder;
   public long totalSize;
   public boolean resumable;
   /**
    * Ordered map of integer keys to float progress values; null means none. The parcel marks null
    * with a size of -1, and hasMultipleSelected counts the values above 0.
    */
   public TreeMap<Integer, Float> threadProgress;
   public int defaultThreads;
   public int maxThreads;
   /**
    * Numeric status code tested by the predicates below: 104 is what isDownloading checks, 105
    * isCompleted, 106 isPaused, 107 isFailed and 135 isMagnetResolving.
    */
   public volatile int status;
   /**
    * Secondary code that getStatusLabel reads to pick an explanation line for status 111.
    */
   public volatile int reason;
   public int fileType;
   /**
    * Current speed, smoothed by updateSpeed and shown with a "/s" suffix. A value of 0 makes the
    * byte-based remaining time unavailable.
    */
   public volatile long speed;
   public int sourceType;
   public volatile String progressText;
   public volatile long timestamp;
   public volatile long finishTime;
   public String referer;
   public String pageUrl;
   public String mimeType;
   public String message;
   public int mode;
   public int streamType;
   /**
    * Second code checked by isPostProcessing, isErrorSub and the large-file branch of
    * getStatusDescription; pause() clears it.
    */
   public int subStatus;
   public String metaInfo;
   public String tag;
   /**
    * Attached torrent state, or null for a plain download. When one is attached and torrents are
    * supported, fileType is forced to 8.
    */
   public Torrent torrent;
   /**
    * Copied into a fresh array by the copying constructor and copyFrom, but stored as given by
    * setFetchedTrackerUrls; InfoFile.getFileNames returns this array itself.
    */
   public String[] fetchedTrackerUrls;
   public String host;
   public String metadataJson;
   public String headersJson;
   public String userAgent;
   public String responseHeadersJson;
   /**
    * Label-to-value lines built by loadDetails, or null when nothing could be read. copy() hands
    * the same map object to the copy rather than a new one.
    */
   public LinkedHashMap<CharSequence, CharSequence> details;
   public String username;
   public String password;
   /**
    * Parcelled, but not passed by copy() or copyFrom, so copies start with false for this field
    * and autoResume.
    */
   public boolean strictFlag;
   public boolean autoResume;
   // Kept by the add-download dialog only (not stored or parcelled): the link and length as first
   // found, before the user edits the link; the file name the server gave; probe attempts so far.
   public String originalUrl;
   public long originalContentLength;
   public String serverFileName;
   public int attempts;

   /**
    * Copying constructor used by copy(). Every field is set first to its default and then
    * overwritten from the arguments. The key is upper-cased, as in setKey, so keys compare
    * consistently. A shortName longer than 230 characters is replaced with an empty string rather
    * than truncated. threadProgress and fetchedTrackerUrls are copied into new containers, so later
    * changes to the source's map or array are not seen here.
    */
   public DownloadInfo(int id, String key, String name, String fileName, String displayName, String url, String folder,
         long totalSize, long downloadedSize, boolean resumable, Map<Integer, Float> threadProgress, int defaultThreads,
         String username, String password, int status, int fileType, long speed, long remainingBytes, int retryCount,
         int sourceType, TriState rangeSupport, String progressText, long timestamp, long finishTime,
         boolean completeFlag, int downloadLimit, int uploadLimit, boolean defaultFlag, boolean trackable,
         boolean autoRetry, String referer, String mimeType, String message, long sampleBytes, boolean customFlag,
         boolean useCustomFlag, long elapsed, boolean fromCache, boolean silent, int retryCountOverride, int reason,
         int sequenceNumber, Torrent torrent, String[] fetchedTrackerUrls, boolean autoStart, int priority,
         String pageUrl, boolean forceBrowser, String shortName, boolean copyTorrentState, boolean forceDisabled,
         boolean restarted, boolean segmented, boolean live, int maxThreads, String sourceName, boolean fileMissing,
         boolean preview, int selectedIndex, boolean extractAudio, boolean converting, boolean keepParts,
         boolean withSubtitles, boolean ignoreSizeFlag, int mode, int streamType, int totalCount, int completedCount,
         float ratio, boolean ready, boolean postConvert, double duration, int subStatus, int segmentProgress,
         String metaInfo, boolean seedingEnabled, long activeTime, long pausedTime, long remainingMs, String tag,
         int retryLimit, boolean ignoreSize, String host, String metadataJson, boolean canResume, boolean mirrored,
         String headersJson, boolean confirmed, String userAgent, boolean nonSeekable, String responseHeadersJson,
         LinkedHashMap<CharSequence, CharSequence> details) {
      // Defaults come first, matching the other constructors, so any field not overwritten below
      // (resumeOffset, lastAccess, errorCode and similar) starts from the same value in every
      // copy.
      this.retryCount = 0;
      this.rangeSupport = TriState.NONE;
      this.completeFlag = true;
      this.downloadLimit = 0;
      this.uploadLimit = 0;
      this.defaultFlag = true;
      this.trackable = false;
      this.autoRetry = true;
      this.resumeOffset = 0L;
      this.sampleBytes = new AtomicLong(0L);
      this.customFlag = true;
      this.useCustomFlag = false;
      this.forceDisabled = false;
      this.elapsed = 0L;
      this.fromCache = false;
      this.retryCountOverride = 0;
      this.sequenceNumber = 0;
      this.silent = false;
      this.autoStart = false;
      this.priority = 1;
      this.forceBrowser = false;
      // Fallback stored when the given shortName is over the length cap.
      String empty = "";
      this.sourceName = "";
      this.fileMissing = false;
      this.restarted = false;
      this.live = false;
      this.segmented = false;
      this.preview = false;
      this.selectedIndex = 0;
      this.extractAudio = false;
      this.converting = false;
      this.keepParts = false;
      this.withSubtitles = false;
      this.totalCount = 0;
      this.completedCount = new AtomicInteger(0);
      this.ratio = 0.0F;
      this.ready = true;
      this.postConvert = false;
      this.duration = 0.0;
      this.segmentProgress = new AtomicInteger(0);
      this.seedingEnabled = false;
      this.activeTime = 0L;
      this.pausedTime = 0L;
      this.remainingMs = 0L;
      this.ignoreSize = false;
      this.retryLimit = 3;
      this.canResume = false;
      this.mirrored = false;
      this.confirmed = false;
      this.nonSeekable = false;
      this.lastAccess = 0L;
      this.errorCode = -1;
      this.id = id;
      this.key = key != null ? key.toUpperCase() : key;
      this.name = name;
      this.fileName = fileName;
      // Example: a 231-character name becomes "", while 230 or fewer characters are kept; null
      // counts as length 0 and is kept as null.
      this.shortName = nullLength(shortName) <= 230 ? shortName : empty;
      this.displayName = displayName;
      this.url = url;
      this.folder = folder;
      this.totalSize = totalSize;
      this.downloadedSize.set(downloadedSize);
      this.resumable = resumable;
      // On a freshly built object the field is still null at this point, so the branch that makes
      // a new TreeMap is the one taken.
      if (threadProgress == null) {
         this.threadProgress = null;
      } else {
         TreeMap<Integer, Float> current = this.threadProgress;
         if (current == null) {
            this.threadProgress = new TreeMap<>();
         } else {
            current.clear();
         }
         this.threadProgress.putAll(threadProgress);
      }
      this.defaultThreads = defaultThreads;
      this.maxThreads = maxThreads;
      this.selectedIndex = selectedIndex;
      // Runs after url has been assigned, so a saved credential for that link can replace a
      // missing user name or password.
      applyCredentials(username, password);
      this.status = status;
      this.reason = reason;
      this.fileType = fileType;
      this.speed = speed;
      this.remainingBytes.set(remainingBytes);
      this.retryCount = retryCount;
      this.sourceType = sourceType;
      this.rangeSupport = rangeSupport;
      this.progressText = progressText;
      this.timestamp = timestamp;
      this.finishTime = finishTime;
      this.completeFlag = completeFlag;
      this.downloadLimit = downloadLimit;
      this.uploadLimit = uploadLimit;
      this.defaultFlag = defaultFlag;
      this.trackable = trackable;
      this.autoRetry = autoRetry;
      this.referer = referer;
      this.pageUrl = pageUrl;
      this.mimeType = mimeType;
      this.message = message;
      this.sampleBytes.set(sampleBytes);
      this.customFlag = customFlag;
      this.useCustomFlag = useCustomFlag;
      this.forceDisabled = forceDisabled;
      this.elapsed = elapsed;
      this.fromCache = fromCache;
      this.silent = silent;
      this.autoStart = autoStart;
      this.retryCountOverride = retryCountOverride;
      this.sequenceNumber = sequenceNumber;
      this.priority = priority;
      this.forceBrowser = forceBrowser;
      this.sourceName = sourceName;
      this.restarted = restarted;
      this.segmented = segmented;
      this.live = live;
      this.converting = converting;
      this.preview = preview;
      this.fileMissing = fileMissing;
      this.extractAudio = extractAudio;
      this.keepParts = keepParts;
      this.withSubtitles = withSubtitles;
      this.ignoreSizeFlag = ignoreSizeFlag;
      this.mode = mode;
      this.streamType = streamType;
      this.totalCount = totalCount;
      this.completedCount.set(completedCount);
      this.ratio = ratio;
      this.ready = ready;
      this.postConvert = postConvert;
      this.duration = duration;
      this.subStatus = subStatus;
      this.segmentProgress.set(segmentProgress);
      this.metaInfo = metaInfo;
      this.seedingEnabled = seedingEnabled;
      this.activeTime = activeTime;
      this.pausedTime = pausedTime;
      this.remainingMs = remainingMs;
      this.tag = tag;
      this.retryLimit = retryLimit;
      this.ignoreSize = ignoreSize;
      // Without torrent support the torrent is dropped even when one is passed, and fileType keeps
      // the passed value.
      if (torrent != null && DownloadUtils.isTorrentSupported()) {
         this.fileType = 8;
         if (this.torrent == null) {
            this.torrent = new Torrent();
         }
         // copyTorrentState is passed straight through to Torrent.copyFrom.
         this.torrent.copyFrom(torrent, copyTorrentState);
      } else {
         this.torrent = null;
      }
      if (fetchedTrackerUrls == null) {
         this.fetchedTrackerUrls = null;
      } else {
         this.fetchedTrackerUrls = Arrays.copyOf(fetchedTrackerUrls, fetchedTrackerUrls.length);
      }
      this.host = host;
      this.metadataJson = metadataJson;
      this.canResume = canResume;
      this.mirrored = mirrored;
      this.headersJson = headersJson;
      this.confirmed = confirmed;
      this.userAgent = userAgent;
      this.nonSeekable = nonSeekable;
      this.responseHeadersJson = responseHeadersJson;
      // Stored by reference, not copied, so the source and the copy share one details map.
      this.details = details;
   }

   /**
    * Settings are read on each call, so switching the override on or off changes the result at
    * once without touching this item.
    */
   public int getDownloadLimit() {
      if (DownloadUtils.getSettings(DownloadUtils.getContext()).hasOverrideLimit()) {
         return DownloadUtils.getSettings(DownloadUtils.getContext()).getDownloadSpeedLimit();
      }
      return downloadLimit;
   }

   @Override
   public void writeToParcel(Parcel parcel, int flags) {
      // Field order here must match the Parcel constructor exactly. Adding a field means adding a
      // write here and a read at the same position there.
      parcel.writeInt(id);
      parcel.writeString(key);
      parcel.writeString(name);
      parcel.writeString(fileName);
      parcel.writeString(displayName);
      parcel.writeString(shortName);
      parcel.writeString(url);
      parcel.writeString(referer);
      parcel.writeString(pageUrl);
      parcel.writeString(mimeType);
      parcel.writeString(folder);
      parcel.writeLong(totalSize);
      parcel.writeLong(downloadedSize.get());
      parcel.writeByte(resumable ? (byte) 1 : (byte) 0);
      // A null map is written as size -1 so the reader can restore null rather than an empty map;
      // each entry is written as a boxed key and value with writeValue.
      TreeMap<Integer, Float> progress = threadProgress;
      if (progress == null) {
         parcel.writeInt(-1);
      } else {
         parcel.writeInt(progress.size());
         for (Map.Entry<Integer, Float> entry : threadProgress.entrySet()) {
            parcel.writeValue(entry.getKey());
            parcel.writeValue(entry.getValue());
         }
      }
      parcel.writeInt(defaultThreads);
      parcel.writeInt(maxThreads);
      parcel.writeString(username);
      parcel.writeString(password);
      parcel.writeInt(status);
      parcel.writeInt(reason);
      parcel.writeInt(fileType);
      parcel.writeLong(speed);
      parcel.writeLong(remainingBytes.get());
      parcel.writeInt(retryCount);
      parcel.writeInt(sourceType);
      TriState range = rangeSupport;
      // Null is sent as -1, otherwise the enum ordinal, so reordering the TriState constants would
      // change the meaning of parcelled values.
      parcel.writeInt(range != null ? range.ordinal() : -1);
      parcel.writeString(progressText);
      parcel.writeLong(timestamp);
      parcel.writeLong(finishTime);
      parcel.writeByte(completeFlag ? (byte) 1 : (byte) 0);
      // The effective limits are written, so while a settings override is on the receiver gets the
      // override as its own stored limit.
      parcel.writeInt(getDownloadLimit());
      parcel.writeInt(getUploadLimit());
      parcel.writeByte(defaultFlag ? (byte) 1 : (byte) 0);
      parcel.writeByte(trackable ? (byte) 1 : (byte) 0);
      parcel.writeByte(autoRetry ? (byte) 1 : (byte) 0);
      parcel.writeByte(strictFlag ? (byte) 1 : (byte) 0);
      parcel.writeByte(autoResume ? (byte) 1 : (byte) 0);
      parcel.writeLong(resumeOffset);
      parcel.writeString(message);
      parcel.writeLong(sampleBytes.get());
      parcel.writeByte(customFlag ? (byte) 1 : (byte) 0);
      parcel.writeByte(useCustomFlag ? (byte) 1 : (byte) 0);
      parcel.writeByte(forceDisabled ? (byte) 1 : (byte) 0);
      parcel.writeLong(elapsed);
      parcel.writeByte(fromCache ? (byte) 1 : (byte) 0);
      parcel.writeInt(retryCountOverride);
      parcel.writeInt(sequenceNumber);
      parcel.writeByte(silent ? (byte) 1 : (byte) 0);
      parcel.writeByte(autoStart ? (byte) 1 : (byte) 0);
      parcel.writeInt(priority);
      parcel.writeByte(forceBrowser ? (byte) 1 : (byte) 0);
      parcel.writeString(sourceName);
      parcel.writeByte(fileMissing ? (byte) 1 : (byte) 0);
      parcel.writeByte(restarted ? (byte) 1 : (byte) 0);
      parcel.writeByte(live ? (byte) 1 : (byte) 0);
      parcel.writeByte(segmented ? (byte) 1 : (byte) 0);
      parcel.writeByte(preview ? (byte) 1 : (byte) 0);
      // Tracker URLs and the torrent sit between the boolean flags and selectedIndex; the reader
      // expects them exactly here.
      parcel.writeStringArray(fetchedTrackerUrls);
      parcel.writeParcelable(torrent, flags);
      parcel.writeInt(selectedIndex);
      parcel.writeByte(extractAudio ? (byte) 1 : (byte) 0);
      parcel.writeByte(converting ? (byte) 1 : (byte) 0);
      parcel.writeByte(keepParts ? (byte) 1 : (byte) 0);
      parcel.writeByte(withSubtitles ? (byte) 1 : (byte) 0);
      parcel.writeByte(ignoreSizeFlag ? (byte) 1 : (byte) 0);
      parcel.writeInt(mode);
      parcel.writeInt(streamType);
      parcel.writeInt(totalCount);
      parcel.writeInt(completedCount.get());
      parcel.writeFloat(ratio);
      parcel.writeByte(ready ? (byte) 1 : (byte) 0);
      parcel.writeByte(postConvert ? (byte) 1 : (byte) 0);
      parcel.writeDouble(duration);
      parcel.writeInt(subStatus);
      parcel.writeInt(segmentProgress.get());
      parcel.writeString(metaInfo);
      parcel.writeByte(seedingEnabled ? (byte) 1 : (byte) 0);
      parcel.writeLong(activeTime);
      parcel.writeLong(pausedTime);
      parcel.writeLong(remainingMs);
      parcel.writeString(tag);
      parcel.writeInt(retryLimit);
      parcel.writeByte(ignoreSize ? (byte) 1 : (byte) 0);
      parcel.writeString(host);
      parcel.writeString(metadataJson);
      parcel.writeByte(canResume ? (byte) 1 : (byte) 0);
      parcel.writeByte(mirrored ? (byte) 1 : (byte) 0);
      parcel.writeString(headersJson);
      parcel.writeByte(confirmed ? (byte) 1 : (byte) 0);
      parcel.writeString(userAgent);
      parcel.writeByte(nonSeekable ? (byte) 1 : (byte) 0);
      parcel.writeString(responseHeadersJson);
      // From here on come the error code and the table-column extras, in the same order the Parcel
      // constructor reads them back.
      parcel.writeInt(errorCode);
      parcel.writeString(additionalFields);
      parcel.writeByte(hasNoAudio ? (byte) 1 : (byte) 0);
      parcel.writeString(initialUrl);
      parcel.writeByte(m3u8 ? (byte) 1 : (byte) 0);
      parcel.writeByte(oldM3u8Type ? (byte) 1 : (byte) 0);
      parcel.writeByte(oldPartsType ? (byte) 1 : (byte) 0);
      parcel.writeByte(scheduled ? (byte) 1 : (byte) 0);
      parcel.writeInt(version);
      parcel.writeString(refererOrig);
   }

   /**
    * Compared with isDownloadable, this also includes 101, 102, 103, 111 and 116.
    */
   public boolean isInProgress() {
      return status == 101 || status == 104 || status == 116 || status == 103 || status == 102 || status == 111
            || status == 131 || status == 133 || status == 134 || status == 135 || status == 136 || status == 137
            || status == 149 || status == 150 || status == 144 || status == 151 || status == 152 || status == 153
            || status == 158 || status == 170 || status == 160;
   }

   public boolean isPostProcessing() {
      boolean converting = this.converting;
      boolean result = false;
      // A converting or post-convert item counts when subStatus is 149 or 154, any other item when
      // it is 144 or 145. The status field itself is not checked.
      if (!converting && !postConvert) {
         int code = subStatus;
         if (code != 144 && code != 145) {
            return result;
         }
      } else {
         int code = subStatus;
         if (code != 149 && code != 154) {
            return result;
         }
      }
      return true;
   }

   /**
    * Parses headersJson afresh on each call, so changes to the returned map are not written back
    * to the stored string.
    */
   public Map<String, String> getHeaders() {
      return DownloadUtils.parseHeaders(headersJson);
   }

   public long estimateTime(List<ThreadInfo> threads) {
      long result = 0L;
      if (threads != null && threads.size() > 0) {
         // The first thread is used unless it has finished nothing and a second one exists; only
         // that single fallback is tried.
         ThreadInfo info = threads.get(0);
         if (info.getFinished() <= 0L && threads.size() > 1) {
            info = threads.get(1);
         }
         if (duration > 0.0 && info.getSpeed() > 0.0 && info.getFinished() > 0L) {
            double total = duration;
            double downloaded = info.getFinished();
            // Duration times finished bytes, with a 10% margin, divided by speed. For example
            // duration 600, finished 200 and speed 50 give 600*200*1.1/50 = 2640. The result is 0
            // when any input is missing or not positive.
            result = (long) (total * downloaded * 1.1 / info.getSpeed());
         }
      }
      return result;
   }

   public String getTag() {
      return tag;
   }

   public String getResponseHeadersJson() {
      return responseHeadersJson;
   }

   public Map<String, String> getResponseHeaders() {
      return DownloadUtils.parseHeaders(responseHeadersJson);
   }

   public long getActiveTime() {
      return activeTime;
   }

   public long getTimestamp() {
      return timestamp;
   }

   public String getHeadersJson() {
      return headersJson;
   }

   public Map<CharSequence, CharSequence> getDetails() {
      return details;
   }

   /**
    * A random UUID followed by the current time in milliseconds, upper-cased like keys passed to
    * setKey; returns this so it can be chained.
    */
   public DownloadInfo generateKey() {
      key = (UUID.randomUUID().toString() + System.currentTimeMillis()).toUpperCase();
      return this;
   }

   /**
    * Fills record with the key (its url), name and id of an existing record for this file. Records in
    * this item's own folder are checked first. Then records with the same file name in any folder
    * are checked, preferring the one whose id equals recordId and otherwise taking the first. A
    * folder hit returns true without checking the disk. Otherwise the result is whether the file
    * exists on storage. Lookup failures are swallowed so the existence check still runs. An empty
    * fileName returns false at once.
    */
   public boolean isAlreadyDownloaded(DownloadRecord record, long recordId) {
      try {
         // The check sits inside the try, so an empty name returns false without touching storage.
         if (TextUtils.isEmpty(fileName)) {
            return false;
         }
         // Records are looked up by file name within this item's folder.
         TreeMap<String, DownloadRecord> records = DownloadManager.getInstance().getRecordsByFolder(folder, null);
         if (records.containsKey(fileName)) {
            DownloadRecord existing = records.get(fileName);
            // A null entry under the name still counts as a hit, and record is then left
            // unchanged.
            if (existing != null) {
               record.setUrl(existing.getUrl());
               record.setFileName(fileName);
               record.setId(existing.getId());
            }
            return true;
         }
         List<DownloadRecord> matches = DownloadManager.getInstance().getRecordsByName(fileName);
         // Matches by name in other folders only fill record and do not return, so the storage
         // check below still decides the result.
         if (matches != null && matches.size() > 0) {
            record.setFileName(fileName);
            boolean found = false;
            if (recordId > 0L) {
               for (DownloadRecord match : matches) {
                  if (recordId == match.getId()) {
                     record.setUrl(match.getUrl());
                     record.setId(match.getId());
                     found = true;
                     break;
                  }
               }
            }
            if (!found) {
               // When no id matches, or recordId is 0 or less, the first match supplies the url
               // and id.
               record.setUrl(matches.get(0).getUrl());
               record.setId(matches.get(0).getId());
            }
         }
      } catch (Exception e) {
      }
      try {
         // Runs even after a failed lookup. A record filled above is returned together with false
         // when the file itself is gone.
         boolean exists = new StorageFile(folder, fileName).exists();
         if (exists) {
            record.setFileName(fileName);
         }
         return exists;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Copies running totals, the file list and the effective limits from another instance of the
    * same torrent; it does nothing when either side has no torrent. The limits come from info's
    * getters, so an active settings override is stored as this item's own value.
    */
   public void syncTorrent(DownloadInfo info) {
      if (torrent != null && info != null && info.isTorrentInfo()) {
         torrent.setTotalDownloaded(info.getTorrent().getTotalDownloaded());
         torrent.setTotalUploaded(info.getTorrent().getTotalUploaded());
         uploadLimit = info.getUploadLimit();
         downloadLimit = info.getDownloadLimit();
         torrent.setFiles(info.getTorrent().getFiles());
      }
   }

   /**
    * The torrent's elapsed time is scaled by 1000 to match activeTime, which getRemainingTimeText
    * divides by 1000 into seconds. The larger value wins: torrent 90 and activeTime 85000 give
    * 90000.
    */
   public long getElapsedTime() {
      Torrent current = torrent;
      return current != null ? Math.max(current.getTimeElapsed() * 1000L, activeTime) : activeTime;
   }

   /**
    * Unlike getElapsedTime, takes the torrent's time alone without comparing, and falls back to
    * activeTime only when there is no torrent.
    */
   public long getTorrentTime() {
      Torrent current = torrent;
      return current != null ? current.getTimeElapsed() * 1000L : activeTime;
   }

   public String getOriginalUrl() {
      return originalUrl;
   }

   public DownloadInfo setOriginalUrl(String originalUrl) {
      this.originalUrl = originalUrl;
      return this;
   }

   public long getOriginalContentLength() {
      return originalContentLength;
   }

   public DownloadInfo setOriginalContentLength(long originalContentLength) {
      this.originalContentLength = originalContentLength;
      return this;
   }

   public String getServerFileName() {
      return serverFileName;
   }

   public DownloadInfo setServerFileName(String serverFileName) {
      this.serverFileName = serverFileName;
      return this;
   }

   public int getAttempts() {
      return attempts;
   }

   public DownloadInfo setAttempts(int attempts) {
      this.attempts = attempts;
      return this;
   }

   /** The address a download is known by besides its link: the page it came from, else the link. */
   public String getAlternateUrl() {
      return TextUtils.isEmpty(pageUrl) ? url : pageUrl;
   }

   /** Sets the user agent only when none is set yet. */
   public DownloadInfo setDefaultUserAgent(String userAgent) {
      if (TextUtils.isEmpty(this.userAgent)) {
         setUserAgent(userAgent);
      }
      return this;
   }

   /** The Range header among the stored request headers, or null. */
   public String getRangeHeader() {
      return headerValue("Range");
   }

   /** The Cookie header among the stored request headers, or null. */
   public String getCookieHeader() {
      return headerValue("Cookie");
   }

   /**
    * Case-insensitive search for the first header with this name; returns null when headersJson
    * parses to null or does not contain it.
    */
   private String headerValue(String name) {
      Map<String, String> headers = getHeaders();
      if (headers == null) {
         return null;
      }
      for (Map.Entry<String, String> entry : headers.entrySet()) {
         if (name.equalsIgnoreCase(entry.getKey())) {
            return entry.getValue();
         }
      }
      return null;
   }

   /**
    * Clears speed, retry and timing counters and then marks the item finished: status 105, with
    * downloadedSize raised to totalSize, so getProgress reports 1.0 when the size is known. A
    * supported torrent also has its rates, ETA and totals zeroed and is reset.
    */
   public DownloadInfo resetProgress() {
      subStatus = 0;
      speed = 0L;
      remainingBytes.set(0L);
      retryCount = 0;
      reason = 0;
      resumeOffset = 0L;
      pausedTime = 0L;
      remainingMs = 0L;
      status = 105;
      downloadedSize.set(totalSize);
      sampleBytes.set(0L);
      elapsed = 0L;
      restarted = false;
      if (isTorrentInfo() && DownloadUtils.isTorrentSupported()) {
         torrent.setBytesDone(0L);
         torrent.setEta(0L);
         torrent.setTotalUploaded(0L);
         torrent.setDownloadRate(0L);
         torrent.setUploadRate(0L);
         torrent.setStatusText(null);
         torrent.reset();
      }
      return this;
   }

   public DownloadInfo updateSpeed(long interval) {
      // The first call only records a baseline; speed is computed from the second call on.
      if (sampleBytes.get() <= 0L) {
         sampleBytes.set(downloadedSize.get());
         return this;
      }
      boolean limited = hasDownloadLimit();
      double time = interval;
      if (!limited) {
         // Without a cap the interval is shortened to 90%, which raises the result by about 11%.
         time *= 0.9;
      }
      // Byte delta times 1000 over the interval. With interval 1000, no cap and 1,000,000 new
      // bytes this gives 1,000,000,000 / 900 = 1,111,111.
      double bytes = (downloadedSize.get() - sampleBytes.get()) * 1000L;
      long current = (long) (bytes / time);
      // A rise is averaged with the old speed, so 800,000 and 1,111,111 give 955,555 and speed
      // climbs in steps; a drop is taken at once.
      if (speed < current) {
         speed = (speed + current) / 2L;
      } else {
         speed = current;
      }
      // The baseline moves to the current size so the next call measures only the new bytes.
      sampleBytes.set(downloadedSize.get());
      return this;
   }

   /**
    * Passes the raw limits rather than the effective ones (copyFrom takes the effective ones).
    * cachePath, label, resumeOffset, strictFlag, autoResume, lastAccess, errorCode and the
    * timeouts are left at the constructor's defaults.
    */
   public DownloadInfo copy(boolean copyTorrentState) {
      DownloadInfo copy = new DownloadInfo(id, key, name, fileName, displayName, url, folder, totalSize, downloadedSize.get(),
            resumable, threadProgress, defaultThreads, username, password, status, fileType, speed,
            remainingBytes.get(), retryCount, sourceType, rangeSupport, progressText, timestamp, finishTime,
            completeFlag, downloadLimit, uploadLimit, defaultFlag, trackable, autoRetry, referer, mimeType, message,
            sampleBytes.get(), customFlag, useCustomFlag, elapsed, fromCache, silent, retryCountOverride, reason,
            sequenceNumber, torrent, fetchedTrackerUrls, autoStart, priority, pageUrl, forceBrowser, shortName,
            copyTorrentState, forceDisabled, restarted, segmented, live, maxThreads, sourceName, fileMissing, preview,
            selectedIndex, extractAudio, converting, keepParts, withSubtitles, ignoreSizeFlag, mode, streamType,
            totalCount, completedCount.get(), ratio, ready, postConvert, duration, subStatus, segmentProgress.get(),
            metaInfo, seedingEnabled, activeTime, pausedTime, remainingMs, tag, retryLimit, ignoreSize, host,
            metadataJson, canResume, mirrored, headersJson, confirmed, userAgent, nonSeekable, responseHeadersJson,
            details);
      // The column fields are not constructor parameters, so they are set here afterwards. A new
      // column needs a line here as well as in both parcel methods.
      copy.additionalFields = additionalFields;
      copy.hasNoAudio = hasNoAudio;
      copy.initialUrl = initialUrl;
      copy.m3u8 = m3u8;
      copy.oldM3u8Type = oldM3u8Type;
      copy.oldPartsType = oldPartsType;
      copy.scheduled = scheduled;
      copy.version = version;
      copy.refererOrig = refererOrig;
      return copy;
   }

   /**
    * Atomic add with no clamping, so a negative argument lowers the count, unlike setDownloaded.
    */
   public DownloadInfo addDownloaded(long bytes) {
      downloadedSize.addAndGet(bytes);
      return this;
   }

   /**
    * Overwrites this item's state with another item's, keeping this item's id, key and cachePath.
    * The same copy rules as the full constructor apply to threadProgress, torrent and
    * fetchedTrackerUrls. The limits copied are the source's effective values, so an active settings
    * override is written in as this item's own limit.
    */
   public DownloadInfo copyFrom(DownloadInfo info, boolean copyTorrentState) {
      // shortName is taken as it is here, without the 230-character check that setShortName and
      // the copying constructor apply.
      fileName = info.getFileName();
      shortName = info.getShortName();
      displayName = info.getDisplayName();
      url = info.getUrl();
      folder = info.getFolder();
      totalSize = info.getTotalSize();
      downloadedSize.set(info.getDownloadedBytes());
      resumable = info.resumable;
      if (info.getThreadProgress() == null) {
         threadProgress = null;
      } else {
         TreeMap<Integer, Float> current = threadProgress;
         if (current == null) {
            threadProgress = new TreeMap<>();
         } else {
            current.clear();
         }
         threadProgress.putAll(info.getThreadProgress());
      }
      defaultThreads = info.defaultThreads;
      maxThreads = info.maxThreads;
      selectedIndex = info.selectedIndex;
      // Credentials are copied directly, without the saved-credential lookup the constructor runs
      // through applyCredentials.
      username = info.getUsername();
      password = info.getPassword();
      name = info.getName();
      rangeSupport = info.getRangeSupport();
      status = info.getStatus();
      reason = info.reason;
      speed = info.speed;
      // fileType may be forced to 8 again below when a torrent is attached.
      fileType = info.getFileType();
      remainingBytes.set(info.remainingBytes.get());
      retryCount = info.retryCount;
      sourceType = info.sourceType;
      progressText = info.progressText;
      timestamp = info.timestamp;
      finishTime = info.finishTime;
      completeFlag = info.completeFlag;
      downloadLimit = info.getDownloadLimit();
      uploadLimit = info.getUploadLimit();
      defaultFlag = info.defaultFlag;
      trackable = info.trackable;
      autoRetry = info.autoRetry;
      referer = info.referer;
      pageUrl = info.pageUrl;
      mimeType = info.mimeType;
      message = info.message;
      sampleBytes.set(info.sampleBytes.get());
      customFlag = info.customFlag;
      useCustomFlag = info.useCustomFlag;
      forceDisabled = info.forceDisabled;
      elapsed = info.getElapsed();
      fromCache = info.isFromCache();
      silent = info.silent;
      autoStart = info.autoStart;
      retryCountOverride = info.retryCountOverride;
      priority = info.priority;
      forceBrowser = info.forceBrowser;
      sourceName = info.sourceName;
      restarted = info.restarted;
      segmented = info.segmented;
      live = info.live;
      converting = info.converting;
      preview = info.preview;
      fileMissing = info.fileMissing;
      extractAudio = info.extractAudio;
      keepParts = info.keepParts;
      withSubtitles = info.withSubtitles;
      ignoreSizeFlag = info.ignoreSizeFlag;
      mode = info.mode;
      streamType = info.streamType;
      totalCount = info.totalCount;
      completedCount.set(info.completedCount.get());
      ratio = info.ratio;
      ready = info.ready;
      postConvert = info.postConvert;
      duration = info.duration;
      subStatus = info.subStatus;
      segmentProgress.set(info.segmentProgress.get());
      metaInfo = info.getMetaInfo();
      seedingEnabled = info.seedingEnabled;
      activeTime = info.activeTime;
      pausedTime = info.pausedTime;
      remainingMs = info.remainingMs;
      tag = info.tag;
      ignoreSize = info.ignoreSize;
      retryLimit = info.retryLimit;
      host = info.host;
      metadataJson = info.metadataJson;
      canResume = info.canResume;
      mirrored = info.mirrored;
      headersJson = info.headersJson;
      confirmed = info.confirmed;
      userAgent = info.userAgent;
      nonSeekable = info.nonSeekable;
      // details, sequenceNumber, resumeOffset, strictFlag, autoResume and the table-column fields
      // are not overwritten and keep this item's values.
      responseHeadersJson = info.responseHeadersJson;
      if (info.torrent != null && DownloadUtils.isTorrentSupported()) {
         fileType = 8;
         if (torrent == null) {
            torrent = new Torrent();
         }
         torrent.copyFrom(info.torrent, copyTorrentState);
      } else {
         torrent = null;
      }
      String[] names = info.fetchedTrackerUrls;
      if (names == null) {
         fetchedTrackerUrls = null;
      } else {
         fetchedTrackerUrls = Arrays.copyOf(names, names.length);
      }
      return this;
   }

   /**
    * Returns the torrent's hash, or an empty string when there is no torrent, whereas
    * getTorrentHash returns null in that case.
    */
   public String getTorrentSummary() {
      Torrent current = torrent;
      return current != null ? current.getHash() : "";
   }

   /**
    * Text from the last dot onward, dot included: "a.tar.gz" gives ".gz", while "readme" or a null
    * name gives "".
    */
   public String getExtension() {
      String current = fileName;
      int lastIndexOf;
      if (current != null) {
         lastIndexOf = current.lastIndexOf('.');
      } else {
         lastIndexOf = -1;
      }
      if (lastIndexOf >= 0) {
         return fileName.substring(lastIndexOf);
      }
      return "";
   }

   public long getDownloadedBytes() {
      return downloadedSize.get();
   }

   public int getReason() {
      return reason;
   }

   public String getRemainingTimeText(Context context) {
      int current = status;
      String text = "";
      // An estimate is only computed while status is 104; other statuses can still get the elapsed
      // part added below.
      if (current == 104) {
         // A torrent uses its own ETA value instead of the byte or segment arithmetic.
         if (torrent != null) {
            if (status == 104) {
               text = DownloadUtils.formatRemaining(torrent.getEtaSeconds());
            }
         } else if (!isPostProcessState(true, true) && !isCancelable()) {
            if (segmented) {
               if (status == 104) {
                  // Zero means not yet known: unavailable is shown while segments remain, and
                  // nothing once all of them are done.
                  if (remainingMs == 0L) {
                     if (getEffectiveCompletedCount() < totalCount) {
                        text = context.getString(R.string.remainingUnavailable);
                     }
                  } else if (remainingMs > 0L) {
                     // A remainingMs of 12,500 becomes 12.5 seconds.
                     double millis = remainingMs;
                     text = DownloadUtils.formatRemaining(millis / 1000.0);
                  } else {
                     text = context.getString(R.string.remainingUnavailable);
                  }
               }
            } else if (remainingBytes.get() > 0L) {
               // With no known total size the text is unavailable; with no speed it is unavailable
               // only while status is 104.
               if (totalSize <= 0L) {
                  text = context.getString(R.string.remainingUnavailable);
               } else if (speed <= 0L) {
                  if (status == 104) {
                     text = context.getString(R.string.remainingUnavailable);
                  }
               } else if (hasDownloadLimit()) {
                  double bytes = remainingBytes.get();
                  double rate = speed;
                  text = DownloadUtils.formatRemaining(bytes / rate);
               } else {
                  double bytes = remainingBytes.get();
                  double rate = speed;
                  text = DownloadUtils.formatRemaining(bytes * 1.05 / rate);
               }
            }
         }
      }
      // With the elapsed setting on, the result becomes the elapsed time alone, or the elapsed
      // time, a "/" and the estimate.
      if (DownloadUtils.getSettings(context).isShowElapsed()) {
         double millis = getElapsedTime();
         double seconds = millis / 1000.0;
         return TextUtils.isEmpty(text) ? DownloadUtils.formatElapsed(seconds, true)
               : TextUtils.concat(DownloadUtils.formatElapsed(seconds, true), "/", text).toString();
      }
      return text;
   }

   public long getResumeOffset() {
      return resumeOffset;
   }

   public String getProgressText(Context context) {
      // A supported torrent whose size is still 0 shows a fixed zero size.
      if (isTorrentInfo() && DownloadUtils.isTorrentSupported() && totalSize <= 0L) {
         return "0.0B";
      }
      int completed = getEffectiveCompletedCount();
      // Status 131 formats elapsed against totalSize instead of downloaded bytes.
      if (status == 131) {
         return progressText = DownloadUtils.formatProgress(context, elapsed, totalSize, 2);
      }
      // Segmented progress while running: totalCount is raised to the completed count first, so
      // 125 done of 120 becomes 125 of 125 and the percentage stays at 100 or below.
      if (segmented && totalCount > 0 && status != 105 && !isPostProcessState(true, true)) {
         if (completed > totalCount) {
            totalCount = completed;
         }
         int displayMode = DownloadUtils.getSettings(context).getDisplayMode();
         // Integer percent from segments: 41 of 120 gives 4100 / 120 = 34.
         String percent = String.valueOf(completed * 100 / totalCount);
         // The display setting picks the layout: 4 gives percent with compact size, 2 compact size
         // only, 1 full size only, and any other value full size with percent.
         if (displayMode == 4) {
            return progressText = TextUtils.concat(percent, "% | ",
                  DownloadUtils.formatSizeCompact(downloadedSize.get()), " - ",
                  context.getString(R.string.segmentsProgress, completed, totalCount)).toString();
         }
         if (displayMode == 2) {
            return progressText = TextUtils.concat(DownloadUtils.formatSizeCompact(downloadedSize.get()), " - ",
                  context.getString(R.string.segmentsProgress, completed, totalCount)).toString();
         }
         if (displayMode == 1) {
            return progressText = TextUtils.concat(DownloadUtils.formatSize(false, downloadedSize.get(), 2), " - ",
                  context.getString(R.string.segmentsProgress, completed, totalCount)).toString();
         }
         return progressText = TextUtils.concat(percent, "% | ",
               DownloadUtils.formatSize(false, downloadedSize.get(), 2), " - ",
               context.getString(R.string.segmentsProgress, completed, totalCount)).toString();
      }
      // These two texts are returned without being cached in progressText.
      if (status == 102) {
         if ((mode > 0 || streamType > 0 || segmented) && totalCount <= 0) {
            return context.getString(R.string.statusText102Segments);
         }
         if (totalSize <= 0L) {
            return context.getString(R.string.statusText102NoSize);
         }
      }
      // A finished segmented item whose counts disagree shows size out of size, so it reads as
      // complete.
      if (segmented && status == 105 && totalCount != getCompletedCount()) {
         long size = totalSize;
         return progressText = DownloadUtils.formatProgressBytes(context, size, size);
      }
      // The default path formats downloaded against total bytes and caches the result in
      // progressText as well.
      return progressText = DownloadUtils.formatProgressBytes(context, downloadedSize.get(), totalSize);
   }

   public int getErrorCode() {
      return errorCode;
   }

   /**
    * The folder goes through trimEnd with "/" before the separator is added, then the file name is
    * appended.
    */
   public String getPath() {
      return DownloadUtils.trimEnd(folder, "/") + "/" + fileName;
   }

   public String getMetaInfo() {
      String info = metaInfo;
      return info == null ? "" : info;
   }

   public String getMimeType() {
      return mimeType;
   }

   public long getFinishTime() {
      return finishTime;
   }

   public String getFolder() {
      return folder;
   }

   /**
    * The stored cap itself, ignoring any settings override.
    */
   public int getDownloadLimitValue() {
      return downloadLimit;
   }

   public String getSourceName() {
      return sourceName;
   }

   public long getElapsed() {
      return elapsed;
   }

   /**
    * Torrent-only fraction: 1.0 when completed, the torrent's own progress while downloading,
    * otherwise the byte ratio from getProgress. Plain downloads get 0.
    */
   public double getRatio() {
      if (torrent != null) {
         if (isCompleted()) {
            return 1.0;
         }
         if (isDownloading()) {
            return torrent.getProgress();
         }
         return getProgress();
      }
      return 0.0;
   }

   public String getCredentials() {
      return DownloadUtils.formatCredentials(username, password);
   }

   public String getNameFor(String suffix) {
      return DownloadUtils.getNameWithSuffix(fileName, suffix);
   }

   public CharSequence getStatusLine(Context context) {
      if (status == 104) {
         // On this path the remaining-time text is built twice, once to test it and once to print
         // it.
         if (!DownloadUtils.isEmptyString(getRemainingTimeText(context))) {
            return getProgressText(context) + " | " + getSpeedLabel() + " | " + getRemainingTimeText(context);
         }
         return getProgressText(context) + " | " + getSpeedLabel();
      }
      // Status 135 with a torrent shows getTitleWithSize and the torrent's speed text.
      if (torrent != null && status == 135) {
         return getProgressText(context) + " | " + getTitleWithSize(context) + " | " + torrent.getSpeedText(true);
      }
      // Every other case uses the compact, non-plain status description.
      return getProgressText(context) + " | " + getStatusDescription(context, true, false);
   }

   public String getDisplayName() {
      return DownloadUtils.isEmptyString(displayName) ? getFileName() : displayName;
   }

   public String getShortName() {
      String current = shortName;
      return current == null ? "" : current;
   }

   public long getRemainingMs() {
      return remainingMs;
   }

   public int getSegmentProgress() {
      return segmentProgress.get();
   }

   public int getMode() {
      return mode;
   }

   public String getFileName() {
      return fileName;
   }

   public int getRetryCountOverride() {
      return retryCountOverride;
   }

   public int getSourceType() {
      return sourceType;
   }

   /**
    * The stored path only, without building one the way getCachePath does.
    */
   public String getCachePathValue() {
      return cachePath;
   }

   public String getUserAgent() {
      return userAgent;
   }

   /**
    * Null without a key; otherwise built once as the cache directory plus "/" plus the key and
    * kept in cachePath, so a later key change does not move it.
    */
   public String getCachePath() {
      if (TextUtils.isEmpty(key)) {
         return null;
      }
      if (TextUtils.isEmpty(cachePath)) {
         cachePath = DownloadUtils.getContext().getCacheDir().getAbsolutePath() + "/" + key;
      }
      return cachePath;
   }

   /**
    * Length with null counted as 0; used by both 230-character shortName checks.
    */
   public final int nullLength(String value) {
      return value == null ? 0 : value.length();
   }

   public long getTotalSize() {
      return totalSize;
   }

   public long getPausedTime() {
      return pausedTime;
   }

   public String getMetadataJson() {
      return metadataJson;
   }

   public int getId() {
      return id;
   }

   public int getRetryCount() {
      return retryCount;
   }

   /**
    * Builds the status-105 text followed by the seeding label in parentheses; no size is included.
    */
   public final String getTitleWithSize(Context context) {
      return TextUtils.concat(context.getString(R.string.statusText105), " (",
            context.getString(R.string.seedingLabel), ")").toString();
   }

   public int getStreamType() {
      return streamType;
   }

   public final CharSequence getStatusLabel(Context context, boolean compact) {
      // The compact form is only the retry label and count, with the count shown as at least 1, so
      // retryCount 0 shows (1).
      if (compact) {
         return TextUtils.concat(context.getString(R.string.retryLabel), " (",
               String.valueOf(Math.max(retryCount, 1)), ")");
      }
      // Reasons 108, 109, 124, 128 and 129 map to their status texts, 130 to message (or N/A when
      // it is empty), and any other reason to no text.
      int code = reason;
      CharSequence reasonText;
      if (code != 108) {
         if (code != 109) {
            if (code != 124) {
               switch (code) {
                  case 128:
                     reasonText = DownloadUtils.wrapText(context.getString(R.string.statusText128));
                     break;
                  case 129:
                     reasonText = DownloadUtils.wrapText(context.getString(R.string.statusText129));
                     break;
                  case 130:
                     if (DownloadUtils.isEmptyString(message)) {
                        reasonText = "N/A";
                        break;
                     }
                     reasonText = message;
                     break;
                  default:
                     reasonText = "";
                     break;
               }
            } else {
               reasonText = DownloadUtils.wrapText(context.getString(R.string.statusText124));
            }
         } else {
            reasonText = DownloadUtils.wrapText(context.getString(R.string.statusText109));
         }
      } else {
         reasonText = DownloadUtils.wrapText(context.getString(R.string.statusText108));
      }
      // With no reason text, a hint line is added once retryCount passes 2.
      if (DownloadUtils.isEmptyCharSequence(reasonText)) {
         if (retryCount > 2) {
            return TextUtils.concat(context.getString(R.string.retryLabel), " (", String.valueOf(retryCount), ")\n",
                  context.getText(R.string.hintPrefix), " ", getRetryHint(context));
         }
         return TextUtils.concat(context.getString(R.string.retryLabel), " (",
               String.valueOf(Math.max(retryCount, 1)), ")");
      }
      // With a reason, the hint is added after more than 2 retries except for reasons 124, 128 and
      // 129. For example retryCount 3 with reason 108 gives the label (3), the reason and the
      // hint.
      if (retryCount > 2 && reason != 129 && reason != 128 && reason != 124) {
         return TextUtils.concat(context.getString(R.string.retryLabel), " (", String.valueOf(retryCount), ")\n",
               reasonText, "\n", context.getText(R.string.hintPrefix), " ", getRetryHint(context));
      }
      return TextUtils.concat(context.getString(R.string.retryLabel), " (",
            String.valueOf(Math.max(retryCount, 1)), ")\n", reasonText);
   }

   public double getDuration() {
      return duration;
   }

   public String getHostOrUrl() {
      return DownloadUtils.formatHost(host, url);
   }

   public String getReferer() {
      return referer;
   }

   public String getPageUrl() {
      return pageUrl;
   }

   public TriState getRangeSupport() {
      return rangeSupport;
   }

   /**
    * referer when it is set, otherwise pageUrl even if that is empty or null.
    */
   public String getBestName() {
      if (!DownloadUtils.isEmptyString(referer)) {
         return referer;
      }
      return pageUrl;
   }

   /**
    * pageUrl first, then referer, with url as the last resort.
    */
   public String getBestNameFallback() {
      if (!DownloadUtils.isEmptyString(pageUrl)) {
         return pageUrl;
      }
      if (!DownloadUtils.isEmptyString(referer)) {
         return referer;
      }
      return url;
   }

   /**
    * Only plain downloads, neither segmented nor torrent, with a threadProgress map get a summary;
    * any other case returns null.
    */
   public String getThreadSummary() {
      if (!segmented && torrent == null) {
         TreeMap<Integer, Float> progress = threadProgress;
         if (progress != null) {
            return DownloadUtils.joinFloats(progress.values());
         }
      }
      return null;
   }

   public String getPassword() {
      return password;
   }

   public Map<Integer, Float> getThreadProgress() {
      return threadProgress;
   }

   public float getProgress() {
      if (segmented && totalCount > 0) {
         // Segmented: the larger of the completed segments and segmentProgress/100, over
         // totalCount, capped at 1. For example 40 done with segmentProgress 4150 out of 100 gives
         // 41.5/100 = 0.415.
         return Math.min(Math.max(completedCount.get(), segmentProgress.get() / 100.0F) / totalCount, 1.0F);
      }
      long total = totalSize;
      if (total > 0L) {
         // Bytes: downloaded over total, and 1.0 once downloaded reaches or passes the total. When
         // the size is unknown the result is 0.
         if (total > downloadedSize.get()) {
            double done = downloadedSize.get();
            double size = totalSize;
            return (float) (done / size);
         }
         return 1.0F;
      }
      return 0.0F;
   }

   /**
    * The value is truncated, so 0.415 gives 41 and 0.999 gives 99.
    */
   public int getProgressPercent() {
      return (int) (getProgress() * 100.0F);
   }

   public int getSequenceNumber() {
      return sequenceNumber;
   }

   public int getSubStatus() {
      return subStatus;
   }

   public int getDefaultThreads() {
      return defaultThreads;
   }

   public Torrent getTorrent() {
      return torrent;
   }

   /** The info hash of the attached torrent; null for a download without one. */
   public String getTorrentHash() {
      return torrent != null ? torrent.getHash() : null;
   }

   /**
    * The addresses of the attached torrent's trackers (as the session reported them); null for a
    * download without a torrent or trackers.
    */
   public String[] getTrackerUrls() {
      if (torrent == null || torrent.getTrackers() == null) {
         return null;
      }
      Tracker[] trackers = torrent.getTrackers();
      // One entry per tracker, in the order the torrent holds them.
      String[] urls = new String[trackers.length];
      for (int i = 0; i < trackers.length; i++) {
         urls[i] = trackers[i].getUrl();
      }
      return urls;
   }

   public int getTotalCount() {
      return totalCount;
   }

   /**
    * A non-segmented item with no segment count reports maxThreads instead, so totalCount 0 with
    * maxThreads 8 gives 8.
    */
   public int getDisplayTotal() {
      return !segmented && totalCount <= 0 ? maxThreads : totalCount;
   }

   public String getSizeText() {
      long done = downloadedSize.get();
      long total = totalSize;
      // An over-count beyond a known size is shown as total/total (100%).
      if (done > total && total > 0L) {
         return DownloadUtils.formatBytes(false, totalSize) + "/" + DownloadUtils.formatBytes(false, totalSize)
               + " (100%)";
      }
      // Integer percent in long arithmetic: 500 of 2000 gives 25%.
      if (total > 0L) {
         return DownloadUtils.formatBytes(false, downloadedSize.get()) + "/"
               + DownloadUtils.formatBytes(false, totalSize) + " (" + downloadedSize.get() * 100L / totalSize + "%)";
      }
      // With an unknown size, no percentage is shown.
      return DownloadUtils.formatBytes(false, downloadedSize.get()) + "/" + DownloadUtils.formatBytes(false, totalSize);
   }

   /**
    * The first torrent file whose path equals path exactly supplies the priority; fallback is
    * returned for plain downloads, a missing file list or no match.
    */
   public Priority getFilePriority(String path, Priority fallback) {
      if (!isTorrentInfo()) {
         return fallback;
      }
      if (torrent.getFiles() == null) {
         return fallback;
      }
      for (TorrentFile file : torrent.getFiles()) {
         if (file.getPath().equals(path)) {
            return file.getPriority();
         }
      }
      return fallback;
   }

   public String getLabel() {
      return label;
   }

   public String[] getFetchedTrackerUrls() {
      return fetchedTrackerUrls;
   }

   /** Handle on this download's .torrent file; never parcelled or serialized. */
   public transient InfoFile infoFile;

   /** The handle on this download's .torrent file, made on first use. */
   public InfoFile getInfoFile() {
      // Made on the first call and reused afterwards; the field is transient and is not parcelled.
      InfoFile file = infoFile;
      if (file == null) {
         file = new InfoFile(this);
         infoFile = file;
      }
      return file;
   }

   /**
    * The .torrent file of a download: where it is kept (by info hash), the file names read from
    * it, and a listener that is told once when the handle is closed.
    */
   public static class InfoFile implements java.io.Closeable {
      public final DownloadInfo owner;
      public volatile Runnable listener;

      public InfoFile(DownloadInfo owner) {
         this.owner = owner;
      }

      /**
       * The location follows the owner's current torrent hash, which is read again on each call.
       */
      public String getPath() {
         return DownloadUtils.getTorrentPath(DownloadUtils.getContext(), owner.getTorrentHash());
      }

      /**
       * Returns the owner's fetchedTrackerUrls array itself, not a copy.
       */
      public String[] getFileNames() {
         return owner.getFetchedTrackerUrls();
      }

      public void setListener(Runnable listener) {
         this.listener = listener;
      }

      @Override
      public void close() {
         // The listener is read and cleared before it runs, so a second close, or a close from
         // inside the listener, finds null and does nothing.
         Runnable current = listener;
         listener = null;
         if (current != null) {
            current.run();
         }
      }
   }

   /**
    * A value of 0 or less falls back to defaultThreads.
    */
   public int getMaxThreads() {
      int current = maxThreads;
      return current <= 0 ? defaultThreads : current;
   }

   public int getSelectedIndex() {
      return selectedIndex;
   }

   /**
    * Non-seekable or bare-name downloads get the plain hint; others get the formatted hint with
    * its two arguments.
    */
   public final CharSequence getRetryHint(Context context) {
      if (!nonSeekable && !isBareNameState()) {
         return DownloadUtils.joinText(context, R.string.retryHintFormat,
               context.getString(R.string.retryHintFirstArg), context.getString(R.string.retryHintSecondArg));
      }
      return context.getString(R.string.retryHintPlain);
   }

   public int getStatus() {
      return status;
   }

   /**
    * With completedFirst, status 135 is reported as 105; every other status is returned unchanged.
    */
   public int getStatusFor(boolean completedFirst) {
      return completedFirst && status == 135 ? 105 : status;
   }

   public CharSequence getSpeedText() {
      // The caps are read through the effective getters and multiplied by 1024 before formatting.
      // Download counts as capped for 8 to 10239 and upload for 1 to 10239, and an uncapped
      // direction shows the infinity sign. For example download 512 and upload 0 format 524288
      // bytes per second down and infinity up.
      if (getDownloadLimit() >= 8 && getDownloadLimit() < 10240 || getUploadLimit() >= 1 && getUploadLimit() < 10240) {
         if (getDownloadLimit() >= 8 && getDownloadLimit() < 10240) {
            if (getUploadLimit() >= 1 && getUploadLimit() < 10240) {
               return Html.fromHtml(DownloadUtils.formatBytes(true, getDownloadLimit() * 1024L) + "/s<big>\u2193</big> "
                     + DownloadUtils.formatBytes(true, getUploadLimit() * 1024L) + "/s<big>\u2191</big>");
            }
            return Html.fromHtml(DownloadUtils.formatBytes(true, getDownloadLimit() * 1024L)
                  + "/s<big>\u2193</big> <big>\u221e\u2191</big>");
         }
         return Html.fromHtml("<big>\u221e\u2193</big> " + DownloadUtils.formatBytes(true, getUploadLimit() * 1024L)
               + "/s<big>\u2191</big>");
      }
      return Html.fromHtml("<big>\u221e\u2193</big> <big>\u221e\u2191</big>");
   }

   /**
    * Supported torrents use the torrent's speed text, passing whether status is 135; others format
    * speed with a "/s" suffix.
    */
   public CharSequence getSpeedLabel() {
      if (isTorrentInfo() && DownloadUtils.isTorrentSupported()) {
         return torrent.getSpeedText(status == 135);
      }
      return DownloadUtils.formatBytes(true, speed) + "/s";
   }

   public long getLastAccess() {
      return lastAccess;
   }

   public CharSequence getStatusDescription(Context context, boolean compact, boolean plain) {
      // True when the server supports ranges and some bytes are already on disk; it adds a hint to
      // the 114 and 115 texts.
      boolean partial = rangeSupport == TriState.YES && downloadedSize.get() > 0L;
      // Fixed source name used for bare-name items in 166 to 168; the 168 branch may replace it.
      String source = "Mega";
      switch (status) {
         case 101:
            return context.getString(R.string.statusText101);
         case 102:
            return context.getString(R.string.statusText102);
         case 103:
            return context.getString(R.string.statusText103);
         case 104:
            // Shows the live speed unless plain is asked for, in which case the 103 text is used.
            return plain ? context.getString(R.string.statusText103) : getSpeedLabel();
         case 105:
            return context.getString(R.string.statusText105);
         case 106:
            return context.getString(R.string.statusText106);
         case 107:
            return context.getString(R.string.statusText107);
         case 108:
            return context.getString(R.string.statusText108);
         case 109:
            return context.getString(R.string.statusText109);
         case 110:
            return context.getString(R.string.statusText110);
         case 111:
            return getStatusLabel(context, compact);
         case 112:
            return context.getString(R.string.statusText112);
         case 113:
            return context.getString(R.string.statusText113);
         case 114:
            // The base text loses trailing spaces and its final period, then gets ". " and a hint:
            // the alternate-source hint when referer and pageUrl match, else the retry hint.
            return partial
                  ? TextUtils.concat(DownloadUtils.trimEnd(context.getString(R.string.statusText114).trim(), ".").trim(),
                  ". ", DownloadUtils.isSameText(referer, pageUrl)
                  ? context.getString(R.string.alternateSourceHint) : getRetryHint(context))
                  : context.getString(R.string.statusText114);
         case 115:
            return partial
                  ? TextUtils.concat(DownloadUtils.trimEnd(context.getString(R.string.statusText115).trim(), ".").trim(),
                  ". ", DownloadUtils.isSameText(referer, pageUrl)
                  ? context.getString(R.string.alternateSourceHint) : getRetryHint(context))
                  : context.getString(R.string.statusText115);
         case 116:
            return context.getString(R.string.statusText116);
         case 117:
            // Near the end of a segmented download, a connector word and a partial-file hint are
            // appended after the usual hint.
            if (isAlmostDone()) {
               return TextUtils.concat(DownloadUtils.trimEnd(context.getString(R.string.statusText117).trim(), ".").trim(),
                     ". ", DownloadUtils.isSameText(referer, pageUrl)
                     ? context.getString(R.string.alternateSourceHint) : getRetryHint(context), " ",
                     context.getString(R.string.connectorLabel).toLowerCase(), " ",
                     DownloadUtils.joinText(context, R.string.partialHintFormat,
                     context.getString(R.string.partialHintArg)));
            }
            // Bare-name items use the 169 text instead.
            if (isBareNameState()) {
               return context.getString(R.string.statusText169);
            }
            // Unlike 114, a matching referer and pageUrl here gets the source hint format rather
            // than the alternate-source hint.
            return TextUtils.concat(DownloadUtils.trimEnd(context.getString(R.string.statusText117).trim(), ".").trim(),
                  ". ", DownloadUtils.isSameText(referer, pageUrl)
                  ? context.getString(R.string.sourceHintFormat, context.getString(R.string.sourceHintArg))
                  : getRetryHint(context));
         case 118:
            return context.getString(R.string.statusText118);
         case 119:
            return context.getString(R.string.statusText119);
         case 120:
            return context.getString(R.string.statusText120);
         case 121:
            if (isAlmostDone()) {
               return TextUtils.concat(DownloadUtils.trimEnd(context.getString(R.string.statusText121).trim(), ".").trim(),
                     ". ", DownloadUtils.isSameText(referer, pageUrl)
                     ? context.getString(R.string.alternateSourceHint) : getRetryHint(context), " ",
                     context.getString(R.string.connectorLabel).toLowerCase(), " ",
                     DownloadUtils.joinText(context, R.string.partialHintFormat,
                     context.getString(R.string.partialHintArg)));
            }
            // Single-stream items use the Single variant of the 121 text, with or without the
            // hint.
            return partial
                  ? TextUtils.concat(DownloadUtils.trimEnd(context.getString(segmented ? R.string.statusText121
                  : R.string.statusText121Single).trim(), ".").trim(), ". ",
                  DownloadUtils.isSameText(referer, pageUrl)
                  ? context.getString(R.string.alternateSourceHint) : getRetryHint(context))
                  : context.getString(segmented ? R.string.statusText121 : R.string.statusText121Single);
         case 122:
            if (isAlmostDone()) {
               return TextUtils.concat(DownloadUtils.trimEnd(context.getString(R.string.statusText122).trim(), ".").trim(),
                     ". ", DownloadUtils.isSameText(referer, pageUrl)
                     ? context.getString(R.string.alternateSourceHint) : getRetryHint(context), " ",
                     context.getString(R.string.connectorLabel).toLowerCase(), " ",
                     DownloadUtils.joinText(context, R.string.partialHintFormat,
                     context.getString(R.string.partialHintArg)));
            }
            if (isBareNameState()) {
               return context.getString(R.string.statusText169);
            }
            return TextUtils.concat(DownloadUtils.trimEnd(context.getString(R.string.statusText122).trim(), ".").trim(),
                  ". ", DownloadUtils.isSameText(referer, pageUrl)
                  ? context.getString(R.string.alternateSourceHint) : getRetryHint(context));
         case 123:
            return context.getString(R.string.statusText123);
         case 124:
            return context.getString(R.string.statusText124);
         case 125:
            return context.getString(R.string.statusText125);
         case 126:
            return context.getString(R.string.statusText126);
         case 127:
            if (isAlmostDone()) {
               return TextUtils.concat(DownloadUtils.trimEnd(context.getString(R.string.statusText127).trim(), ".").trim(),
                     ". ", DownloadUtils.isSameText(referer, pageUrl)
                     ? context.getString(R.string.alternateSourceHint) : getRetryHint(context), " ",
                     context.getString(R.string.connectorLabel).toLowerCase(), " ",
                     DownloadUtils.joinText(context, R.string.partialHintFormat,
                     context.getString(R.string.partialHintArg)));
            }
            if (isBareNameState()) {
               return context.getString(R.string.statusText169);
            }
            return TextUtils.concat(DownloadUtils.trimEnd(context.getString(R.string.statusText127).trim(), ".").trim(),
                  ". ", DownloadUtils.isSameText(referer, pageUrl)
                  ? context.getString(R.string.alternateSourceHint) : getRetryHint(context));
         case 128:
            return context.getString(R.string.statusText128);
         case 129:
            return context.getString(R.string.statusText129);
         case 130:
            return DownloadUtils.isEmptyString(message) ? "N/A" : message;
         case 131:
            return context.getString(R.string.statusText131);
         case 132:
            // At 2^31 bytes (2 GiB) or more without large-file access to the folder, the
            // large-file text is shown, with its argument in bold unless compact.
            if (totalSize >= 2147483648L && !DownloadUtils.hasLargeFileAccess(context, folder)) {
               if (compact) {
                  return context.getString(R.string.largeFileFormat, context.getString(R.string.largeFileArg));
               }
               return Html.fromHtml(context.getString(R.string.largeFileFormat,
                     "<b>" + context.getString(R.string.largeFileArg) + "</b>"));
            }
            // When isSupportedFile rejects the folder and size, the 118 text is appended.
            if (!DownloadUtils.isSupportedFile(folder, totalSize)) {
               return TextUtils.concat(context.getString(R.string.statusText132), ". ",
                     context.getString(R.string.statusText118));
            }
            return context.getString(R.string.statusText132);
         case 133:
            // Torrents add their progress times 100, so 0.4567 is passed to formatPercent as
            // 45.67.
            if (isTorrentInfo()) {
               return context.getString(R.string.statusText133) + " ("
                     + DownloadUtils.formatPercent(getTorrent().getProgress() * 100.0F, 1) + "%)";
            }
            return context.getString(R.string.statusText133);
         case 134:
            return context.getString(R.string.statusText134);
         case 135:
            return !plain && torrent != null ? getTitleWithSize(context) + " | " + torrent.getSpeedText(true)
                  : getTitleWithSize(context);
         case 136:
            return context.getString(R.string.statusText136);
         case 137:
            return context.getString(R.string.statusText137);
         case 138:
            return context.getString(R.string.statusText138);
         case 140:
            return context.getString(R.string.statusText140);
         case 141:
            return context.getString(R.string.statusText141);
         case 142:
            return context.getString(R.string.statusText142);
         case 144:
            return context.getString(R.string.statusText144, ratio);
         case 145:
         case 154:
         case 155:
         case 156: {
            int code = subStatus;
            // subStatus 145 or 155 with a file of 2 GiB or more and no large-file access gets the
            // large-file hint. Otherwise 145, 154 or 155 with an unsupported file adds the 118
            // text.
            if (code != 145 && code != 155 || totalSize < 2147483648L
                  || DownloadUtils.hasLargeFileAccess(context, folder)) {
               int sub = subStatus;
               if (sub != 154 && sub != 145 && sub != 155 || DownloadUtils.isSupportedFile(folder, totalSize)) {
                  return context.getString(R.string.statusText145);
               }
               return TextUtils.concat(context.getString(R.string.statusText145), ". ",
                     context.getString(R.string.statusText118));
            }
            return TextUtils.concat(context.getString(R.string.statusText145), ". ",
                  DownloadUtils.joinText(context, R.string.largeFileHintFormat,
                  context.getString(R.string.largeFileHintArgFormat, context.getString(R.string.largeFileArg))));
         }
         case 146:
            return context.getString(R.string.statusText146);
         case 147:
            return context.getString(R.string.statusText147);
         case 148:
            // Includes the low-battery threshold from settings.
            return context.getString(R.string.statusText148, DownloadUtils.getSettings(context).getLowBatteryThreshold());
         case 149:
            return context.getString(R.string.statusText149, ratio);
         case 150:
         case 151:
            return context.getString(R.string.statusText150, ratio);
         case 152:
            return context.getString(R.string.statusText152, ratio);
         case 153:
         case 158:
            return context.getString(R.string.statusText153, ratio);
         case 157:
            return context.getString(R.string.statusText157);
         case 159:
            return context.getString(R.string.statusText159, getPath());
         case 160:
            return context.getString(R.string.statusText160, ratio);
         case 161:
            return DownloadUtils.formatHost(message, context.getString(R.string.statusText161Default));
         case 162:
            return context.getString(R.string.statusText162);
         case 163:
            return context.getString(R.string.statusText163);
         case 164:
            return context.getString(R.string.statusText164);
         case 165:
            return context.getString(R.string.statusText165);
         case 166:
            // Names the host of url, or the fixed source name for bare-name items.
            return DownloadUtils.joinText(context, R.string.statusText166,
                  !isBareNameState() ? DownloadUtils.getHost(url) : source);
         case 167:
            return DownloadUtils.joinText(context, R.string.statusText167,
                  !isBareNameState() ? DownloadUtils.getHost(url) : source);
         case 168: {
            // A matching referer and pageUrl choose the second fixed name, otherwise the url's
            // host is used; bare-name items keep the first name.
            if (!isBareNameState()) {
               if (DownloadUtils.isSameText(referer, pageUrl)) {
                  source = "Google";
               } else {
                  source = DownloadUtils.getHost(url);
               }
            }
            return DownloadUtils.joinText(context, R.string.statusText168, source);
         }
         case 169:
            return context.getString(R.string.statusText169);
         case 170:
            // Status 170 reuses the 149 text.
            return context.getString(R.string.statusText149, ratio);
         case 171:
            if (!DownloadUtils.isSupportedFile(folder, totalSize)) {
               return TextUtils.concat(context.getString(R.string.statusText171), ". ",
                     context.getString(R.string.statusText118)).toString();
            }
            return context.getString(R.string.statusText171);
         case 172:
            return context.getString(R.string.statusText172);
         // Codes not listed, including 139, 143 and 0, get the default text.
         default:
            return context.getString(R.string.statusTextDefault);
      }
   }

   public long getSpeed() {
      return speed;
   }

   public DownloadInfo incrementCompleted() {
      completedCount.incrementAndGet();
      return this;
   }

   /**
    * Counts the values above 0; two or more give true, so a null, empty or single-entry map gives
    * false.
    */
   public boolean hasMultipleSelected() {
      TreeMap<Integer, Float> progress = threadProgress;
      boolean multiple = false;
      if (progress != null && progress.size() != 0) {
         int selected = 0;
         for (Float value : threadProgress.values()) {
            if (value > 0.0F) {
               selected++;
            }
         }
         if (selected > 1) {
            multiple = true;
         }
      }
      return multiple;
   }

   /**
    * A set pageUrl that differs from url, ignoring case, decides the result; otherwise a set
    * referer that differs does. url must be non-null when either is set.
    */
   public boolean isUrlMismatch() {
      if (!DownloadUtils.isEmptyString(pageUrl) && !url.equalsIgnoreCase(pageUrl)) {
         return true;
      }
      if (DownloadUtils.isEmptyString(referer)) {
         return false;
      }
      return !url.equalsIgnoreCase(referer);
   }

   public boolean isResumable() {
      return resumable;
   }

   public boolean isIgnoreSizeFlag() {
      return ignoreSizeFlag;
   }

   /**
    * Returns the new total, in hundredths of a segment.
    */
   public int addSegmentProgress(int amount) {
      return segmentProgress.addAndGet(amount);
   }

   public int incrementRetryCount() {
      return ++retryCount;
   }

   public String getUrl() {
      return url;
   }

   public int getPriority() {
      return priority;
   }

   public String getName() {
      return name;
   }

   public int getRetryLimit() {
      return retryLimit;
   }

   public String getUsername() {
      return username;
   }

   /**
    * Returns 8 for a supported torrent whatever value is stored.
    */
   public int getFileType() {
      return isTorrentInfo() && DownloadUtils.isTorrentSupported() ? 8 : fileType;
   }

   public String getKey() {
      return key;
   }

   public int getCompletedCount() {
      return completedCount.get();
   }

   /**
    * Integer division: segmentProgress 4150 counts as 41 even if completedCount is 40.
    */
   public int getEffectiveCompletedCount() {
      return Math.max(completedCount.get(), getSegmentProgress() / 100);
   }

   public int getUploadLimit() {
      if (DownloadUtils.getSettings(DownloadUtils.getContext()).hasOverrideLimit()) {
         return DownloadUtils.getSettings(DownloadUtils.getContext()).getUploadSpeedLimit();
      }
      return uploadLimit;
   }

   public int getUploadLimitValue() {
      return uploadLimit;
   }

   public boolean isDownloadingOrMagnet() {
      return status == 104 || status == 135;
   }

   public boolean isActiveState() {
      return DownloadUtils.isActiveStatus(status);
   }

   public boolean isDownloading() {
      return status == 104;
   }

   /**
    * The subset of isInProgress without 101, 102, 103, 111 and 116.
    */
   public boolean isDownloadable() {
      return status == 104 || status == 131 || status == 133 || status == 134 || status == 135 || status == 136
            || status == 137 || status == 149 || status == 150 || status == 144 || status == 151 || status == 152
            || status == 153 || status == 158 || status == 170 || status == 160;
   }

   /**
    * The threshold is the larger of 90% and 50 short of the total: 1000 segments need 950, 100
    * need 90 and 20 need 18.
    */
   public boolean isAlmostDone() {
      return segmented && totalCount > 0 && getCompletedCount() >= (int) Math.max(totalCount * 0.9F, totalCount - 50);
   }

   public boolean isPreviewable() {
      return preview;
   }

   public boolean isCompleted() {
      return status == 105;
   }

   public boolean isAutoStart() {
      return autoStart;
   }

   /**
    * Segmented, either confirmed or not live, not completed, and not in a post-processing status
    * or subStatus.
    */
   public boolean isReady() {
      return segmented && (confirmed || !live) && !isCompleted() && !isPostProcessState(true, true);
   }

   public boolean isFailed() {
      return status == 107;
   }

   public boolean isStoppable() {
      return status == 102 || status == 104 || status == 112 || status == 116 || status == 135 || status == 133
            || status == 136 || status == 134 || status == 137;
   }

   public boolean isFinishedStatus() {
      return status == 113 || status == 107;
   }

   /**
    * Any error, including a bad folder or name, reads as not existing.
    */
   public boolean isExists() {
      try {
         return new StorageFile(folder, fileName).exists();
      } catch (Throwable e) {
         return false;
      }
   }

   public boolean isAutoResume() {
      return autoResume;
   }

   /**
    * The same set as isInProgress, with 112 and 113 added and 103 and 111 left out.
    */
   public boolean isStoppedFamily() {
      return status == 101 || status == 112 || status == 113 || status == 102 || status == 116 || status == 104
            || status == 131 || status == 133 || status == 134 || status == 135 || status == 136 || status == 137
            || status == 149 || status == 150 || status == 144 || status == 151 || status == 152 || status == 153
            || status == 158 || status == 170 || status == 160;
   }

   public boolean isStrict() {
      return strictFlag;
   }

   /**
    * Statuses 170 and 171 are cancelable; getRemainingTimeText, isReusableState and isPausable
    * exclude them.
    */
   public boolean isCancelable() {
      return status == 171 || status == 170;
   }

   public boolean isPostConvert() {
      return postConvert;
   }

   public boolean isFromCache() {
      return fromCache;
   }

   public boolean isPrimaryMode() {
      return streamType == 1;
   }

   public boolean isWithSubtitles() {
      return withSubtitles;
   }

   public boolean isKeepParts() {
      return keepParts;
   }

   public boolean isExtractAudio() {
      return extractAudio;
   }

   /**
    * Not completed, not a blob link, not post-processing by status or subStatus, no torrent and
    * not cancelable.
    */
   public boolean isReusableState() {
      return !isCompleted() && !isBlob() && !isPostProcessState(true, true) && !isTorrentInfo() && !isCancelable();
   }

   /**
    * Inside means equal to the download root or below it across a "/" boundary: with root
    * /a/Download, /a/Download/x is inside but /a/Downloads is not. An empty folder or an empty
    * root counts as outside.
    */
   public boolean isOutsideFolder(Context context) {
      if (!TextUtils.isEmpty(folder)) {
         String root = DownloadUtils.getSettings(context).getDownloadFolder(false);
         if (!TextUtils.isEmpty(root) && (folder.equals(root) || folder.startsWith(root + "/"))) {
            return false;
         }
      }
      return true;
   }

   public boolean isPaused() {
      return status == 106;
   }

   public boolean isPausedOrCompleted() {
      return status == 106 || status == 105;
   }

   public boolean isErrorSub(boolean includeSpecial) {
      int code = subStatus;
      return code == 149 || code == 150 || code == 144 || code == 151 || code == 152 || code == 153
            || includeSpecial && (code == 154 || code == 145 || code == 155 || code == 156);
   }

   public boolean isCompletedButMissing() {
      return isCompleted() && fileMissing;
   }

   /** True once the download was marked as missing (its file or record is gone). */
   public boolean isMissing() {
      return fileMissing;
   }

   /**
    * Post-processing statuses 144 and 149 to 153 (joining parts, processing, converting, merging,
    * moving the file) always count. With includeSpecial, 145 and 154 to 156 (could not finish the
    * file) also count. With includeSub, subStatus is checked by the same rules through isErrorSub.
    */
   public boolean isPostProcessState(boolean includeSpecial, boolean includeSub) {
      if (status != 149 && status != 150 && status != 144 && status != 151 && status != 152 && status != 153) {
         if (includeSpecial && (status == 154 || status == 145 || status == 155 || status == 156)) {
            return true;
         }
         if (includeSub) {
            return isErrorSub(includeSpecial);
         }
         return false;
      }
      return true;
   }

   public boolean isFailedOrError() {
      return status == 153 || status == 159 || status == 158 || status == 171 || status == 170;
   }

   public boolean isSecondaryMode() {
      return mode == 2;
   }

   public boolean isSeedingEnabled() {
      return seedingEnabled;
   }

   public boolean isPostProcessError() {
      return status == 158 || status == 170;
   }

   public boolean isLive() {
      return live;
   }

   public boolean isBareNameState() {
      return DownloadUtils.isBareName(url, referer);
   }

   public boolean isSegmented() {
      return segmented;
   }

   public boolean isConfirmed() {
      return confirmed;
   }

   /**
    * isRunningStatus without 116.
    */
   public boolean isRunningOrStopping() {
      return status == 101 || status == 104 || status == 103 || status == 102 || status == 111 || status == 131
            || status == 133 || status == 134 || status == 135 || status == 136 || status == 137 || status == 112
            || status == 113 || status == 149 || status == 150 || status == 144 || status == 151 || status == 152
            || status == 153 || status == 158 || status == 170 || status == 160;
   }

   /**
    * isInProgress without 116.
    */
   public boolean isFinishedOrRunning() {
      return status == 101 || status == 104 || status == 103 || status == 131 || status == 102 || status == 111
            || status == 133 || status == 134 || status == 135 || status == 136 || status == 137 || status == 149
            || status == 150 || status == 144 || status == 151 || status == 152 || status == 153 || status == 158
            || status == 170 || status == 160;
   }

   public boolean isNonSeekable() {
      return nonSeekable;
   }

   public boolean isMagnetResolving() {
      return status == 135;
   }

   public boolean isCompleteFlag() {
      return completeFlag;
   }

   public boolean isForceBrowser() {
      return forceBrowser;
   }

   public boolean isConverting() {
      return converting;
   }

   public boolean isTorrentInfo() {
      return torrent != null;
   }

   public boolean isUnknownSize() {
      return status == 116;
   }

   /**
    * Unlike isCompleted, which tests 105, this covers 112, 113 and the failed status 107.
    */
   public boolean isCompletedState() {
      return status == 112 || status == 113 || status == 107;
   }

   public boolean isTrackable() {
      return trackable;
   }

   public boolean isAutoRetry() {
      return autoRetry;
   }

   /**
    * A completed item is pausable only when it carries a torrent and the seed-after-complete
    * setting is on.
    */
   public boolean isPausable(Context context) {
      return !isBlob() && !isPostProcessState(true, true) && !isCancelable()
            && (!isCompleted() || isTorrentInfo() && DownloadUtils.getSettings(context).isSeedAfterComplete());
   }

   public boolean isRestarted() {
      return restarted;
   }

   public boolean isInactive() {
      return status == 112 || status == 113 || status == 106 || status == 107;
   }

   public boolean isCompletedOrOtherState() {
      return status == 112 || status == 113 || status == 149 || status == 150 || status == 144 || status == 151
            || status == 152 || status == 153 || status == 158 || status == 170 || status == 160;
   }

   /**
    * True for 106, 112 and any status of 0 or below, such as the 0 that resetDownload sets.
    */
   public boolean isDirectOnly() {
      return status == 106 || status == 112 || status <= 0;
   }

   public boolean isCompletedOrError() {
      return status == 112 || status == 113;
   }

   /**
    * 112 and 113 plus the post-processing statuses 144 and 149 to 153.
    */
   public boolean isFinishedGroup() {
      return status == 112 || status == 113 || status == 149 || status == 150 || status == 144 || status == 151
            || status == 152 || status == 153;
   }

   public boolean isHalted() {
      return status == 106 || status == 112 || status == 113 || status == 107;
   }

   public boolean isNewOrUnknown() {
      return status == 106 || status <= 0;
   }

   /**
    * Null or non-numeric text stores 0 instead of throwing.
    */
   public DownloadInfo parseTimestamp(String value) {
      try {
         timestamp = Long.parseLong(value);
      } catch (Exception e) {
         timestamp = 0L;
      }
      return this;
   }

   public DownloadInfo setResponseHeadersJson(String responseHeadersJson) {
      this.responseHeadersJson = responseHeadersJson;
      return this;
   }

   public DownloadInfo setTag(String tag) {
      this.tag = tag;
      return this;
   }

   public DownloadInfo setFinishTime(long finishTime) {
      this.finishTime = finishTime;
      return this;
   }

   public DownloadInfo setHeadersJson(String headersJson) {
      this.headersJson = headersJson;
      return this;
   }

   public DownloadInfo setIgnoreSizeFlag(boolean ignoreSizeFlag) {
      this.ignoreSizeFlag = ignoreSizeFlag;
      return this;
   }

   public DownloadInfo resetRetries() {
      retryCount = 0;
      return this;
   }

   public void loadDetails(Context context) {
      try {
         // Cleared first, so a failure below leaves no stale lines; the outer catch clears it
         // again.
         details = null;
         int type = fileType;
         // Types 3 and 4 read media metadata: 4 collects bitrate, duration, width and height, and
         // 3 collects bitrate, duration, artist, year and title.
         if (type == 3 || type == 4) {
            double mediaDuration = 0.0;
            int width = 0;
            int height = 0;
            String artist = null;
            int year = 0;
            String title = null;
            long bitrate = 0L;
            // An unfinished segmented item is not probed on disk; the stored duration and
            // metadataJson are used instead.
            if (isSegmented() && !isCompleted()) {
               mediaDuration = duration;
               try {
                  if (!TextUtils.isEmpty(metadataJson)) {
                     // Only the part before the `~> marker is parsed as JSON.
                     String json = metadataJson.contains("`~>") ? metadataJson.split(Pattern.quote("`~>"))[0]
                           : metadataJson;
                     Map<String, String> map = DownloadUtils.getGson()
                           .fromJson(json, new TypeToken<Map<String, String>>() {}.getType());
                     String size = map.get("width");
                     // The width entry may hold both sizes, so "1280x720" gives width 1280 and
                     // height 720; otherwise width and height are read from separate keys.
                     if (size != null && size.toLowerCase().contains("x")) {
                        String[] parts = size.toLowerCase().split("x");
                        width = DownloadUtils.toInt(parts[0]);
                        height = DownloadUtils.toInt(parts[1]);
                     } else {
                        width = DownloadUtils.toInt(map.get("width"));
                        height = DownloadUtils.toInt(map.get("height"));
                     }
                  }
               } catch (Throwable e) {
                  // Bad JSON keeps whatever width was parsed and zeroes height.
                  height = 0;
               }
            } else {
               ParcelFileDescriptor descriptor = null;
               MediaMetadataRetriever retriever = null;
               try {
                  // Other items are probed through a file descriptor opened on storage.
                  descriptor = new StorageFile(folder, fileName).openFileDescriptor(false);
                  retriever = new MediaMetadataRetriever();
                  retriever.setDataSource(descriptor.getFileDescriptor());
                  width = DownloadUtils.toInt(retriever.extractMetadata(18));
                  height = DownloadUtils.toInt(retriever.extractMetadata(19));
                  // The value read is divided by 1000 and rounded up, so 61200 gives 62.
                  mediaDuration = Math.ceil(DownloadUtils.toDouble(retriever.extractMetadata(9)) / 1000.0);
                  bitrate = DownloadUtils.toLong(retriever.extractMetadata(20));
                  if (fileType == 3) {
                     artist = retriever.extractMetadata(2);
                     year = DownloadUtils.toInt(retriever.extractMetadata(8));
                     title = retriever.extractMetadata(7);
                  }
               } catch (Throwable e) {
                  // fall back to the stored duration and size when the file can't be read
                  if (isSegmented()) {
                     mediaDuration = duration;
                     try {
                        if (!TextUtils.isEmpty(metadataJson)) {
                           String json = metadataJson.contains("`~>")
                                 ? metadataJson.split(Pattern.quote("`~>"))[0] : metadataJson;
                           Map<String, String> map = DownloadUtils.getGson()
                                 .fromJson(json, new TypeToken<Map<String, String>>() {}.getType());
                           String size = map.get("width");
                           if (size != null && size.toLowerCase().contains("x")) {
                              String[] parts = size.toLowerCase().split("x");
                              width = DownloadUtils.toInt(parts[0]);
                              height = DownloadUtils.toInt(parts[1]);
                           } else {
                              width = DownloadUtils.toInt(map.get("width"));
                              height = DownloadUtils.toInt(map.get("height"));
                           }
                        }
                     } catch (Throwable ignored) {
                     }
                  }
               } finally {
                  // The retriever and the descriptor are released even after a failure, each in
                  // its own try, so one failing close does not skip the other.
                  if (retriever != null) {
                     try {
                        retriever.release();
                     } catch (Throwable ignored) {
                     }
                  }
                  if (descriptor != null) {
                     try {
                        descriptor.close();
                     } catch (Throwable ignored) {
                     }
                  }
               }
            }
            if (fileType == 4) {
               // When nothing useful was read, details stays null.
               if (!(mediaDuration > 0.0) && width <= 0 && height <= 0 && bitrate <= 0L) {
                  return;
               }
               // Lines keep insertion order: bitrate, duration, width, height, each only when it
               // is positive.
               LinkedHashMap<CharSequence, CharSequence> map = details = new LinkedHashMap<>(4);
               if (bitrate > 0L) {
                  map.put(context.getString(R.string.detailBitrate),
                        DownloadUtils.formatBitrate(false, bitrate, 1, null, true).toLowerCase() + "/s");
               }
               if (mediaDuration > 0.0) {
                  details.put(context.getString(R.string.detailDuration),
                        DownloadUtils.formatDuration(mediaDuration, true, false));
               }
               if (width > 0) {
                  details.put(context.getString(R.string.detailWidth), String.valueOf(width));
               }
               if (height > 0) {
                  details.put(context.getString(R.string.detailHeight), String.valueOf(height));
               }
               return;
            }
            if (!(mediaDuration > 0.0) && bitrate <= 0L && year <= 0 && TextUtils.isEmpty(artist)
                  && TextUtils.isEmpty(title)) {
               return;
            }
            // Lines keep insertion order: bitrate, duration, artist, year, title, each only when
            // present.
            LinkedHashMap<CharSequence, CharSequence> map = details = new LinkedHashMap<>(5);
            if (bitrate > 0L) {
               map.put(context.getString(R.string.detailBitrate),
                     DownloadUtils.formatBitrate(false, bitrate, 1, null, true).toLowerCase() + "/s");
            }
            if (mediaDuration > 0.0) {
               details.put(context.getString(R.string.detailDuration),
                     DownloadUtils.formatDuration(mediaDuration, true, false));
            }
            if (!TextUtils.isEmpty(artist)) {
               details.put(context.getString(R.string.detailArtist), artist);
            }
            if (year > 0) {
               details.put(context.getString(R.string.detailYear), String.valueOf(year));
            }
            if (!TextUtils.isEmpty(title)) {
               details.put(context.getString(R.string.detailTitle), title);
            }
         } else if (type == 5) {
            try {
               StorageFile file = new StorageFile(folder, fileName);
               ParcelFileDescriptor descriptor = null;
               int width = 0;
               int height = 0;
               int orientation = 0;
               String artist = null;
               try {
                  ExifInterface exif;
                  // From API 24 the EXIF data is read through a descriptor; older systems read it
                  // by path.
                  if (Build.VERSION.SDK_INT >= 24) {
                     descriptor = file.openFileDescriptor(false);
                     exif = new ExifInterface(descriptor.getFileDescriptor());
                  } else {
                     exif = new ExifInterface(file.getPath());
                     descriptor = null;
                  }
                  width = exif.getAttributeInt("ImageWidth", 0);
                  height = exif.getAttributeInt("ImageLength", 0);
                  orientation = exif.getAttributeInt("Orientation", 0);
                  artist = exif.getAttribute("Artist");
               } catch (Throwable e) {
               } finally {
                  if (descriptor != null) {
                     try {
                        descriptor.close();
                     } catch (Throwable ignored) {
                     }
                  }
               }
               // A missing EXIF size falls back to decoding the whole bitmap to read its size, and
               // the bitmap is recycled at once.
               if (width <= 0 || height <= 0) {
                  Bitmap bitmap = null;
                  try {
                     descriptor = file.openFileDescriptor(false);
                     bitmap = BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor());
                     width = bitmap.getWidth();
                     height = bitmap.getHeight();
                  } finally {
                     if (bitmap != null) {
                        try {
                           bitmap.recycle();
                        } catch (Throwable ignored) {
                        }
                     }
                     if (descriptor != null) {
                        try {
                           descriptor.close();
                        } catch (Throwable ignored) {
                        }
                     }
                  }
               }
               // Lines are written only when both sizes are known; the orientation value is shown
               // as read, with a degree sign.
               if (width > 0 && height > 0) {
                  (details = new LinkedHashMap<>(3)).put(context.getString(R.string.detailWidth), String.valueOf(width));
                  details.put(context.getString(R.string.detailHeight), String.valueOf(height));
                  if (!TextUtils.isEmpty(artist)) {
                     details.put(context.getString(R.string.detailArtist), artist);
                  }
                  details.put(context.getString(R.string.detailOrientation), orientation + "\u00b0");
               }
            } catch (Throwable e) {
            }
         } else if (type == 2) {
            // A page count needs API 21 for PdfRenderer and a name ending in .pdf; only a count
            // above 0 is stored.
            if (Build.VERSION.SDK_INT >= 21 && fileName.toLowerCase().endsWith(".pdf")) {
               ParcelFileDescriptor descriptor = null;
               PdfRenderer renderer = null;
               try {
                  descriptor = new StorageFile(folder, fileName).openFileDescriptor(false);
                  renderer = new PdfRenderer(descriptor);
                  int pageCount = renderer.getPageCount();
                  if (pageCount > 0) {
                     details = DownloadUtils.mapOf(context.getString(R.string.detailPages), String.valueOf(pageCount));
                  }
               } catch (Throwable e) {
               } finally {
                  if (renderer != null) {
                     try {
                        renderer.close();
                     } catch (Throwable ignored) {
                     }
                  }
                  if (descriptor != null) {
                     try {
                        descriptor.close();
                     } catch (Throwable ignored) {
                     }
                  }
               }
            }
         } else if (type == 1) {
            // A name ending in .zip reports its entry count, with the archive opened at getPath.
            if (fileName.toLowerCase().endsWith(".zip")) {
               ZipFile zip = null;
               try {
                  zip = new ZipFile(getPath());
                  int size = zip.size();
                  if (size > 0) {
                     details = DownloadUtils.mapOf(context.getString(R.string.detailFileCount), String.valueOf(size));
                  }
               } catch (Throwable e) {
               } finally {
                  if (zip != null) {
                     try {
                        zip.close();
                     } catch (Throwable ignored) {
                     }
                  }
               }
            }
         } else if (isTorrentInfo()) {
            try {
               // The stored copy is found by this item's key, and files not set to IGNORE count as
               // selected, so 10 files with 3 ignored give 10 and 7.
               DownloadInfo stored = DownloadStore.getInstance(context).getDownloadInfoByTag(getKey());
               if (stored != null && stored.isTorrentInfo() && stored.getTorrent().getFiles() != null
                     && stored.getTorrent().getFiles().length > 0) {
                  TorrentFile[] files = stored.getTorrent().getFiles();
                  int selected = 0;
                  for (TorrentFile file : files) {
                     if (file.getPriority() != Priority.IGNORE) {
                        selected++;
                     }
                  }
                  details = DownloadUtils.mapOfTwo(context.getString(R.string.detailFiles),
                        String.valueOf(stored.getTorrent().getFiles().length),
                        context.getString(R.string.detailSelected), String.valueOf(selected));
               }
            } catch (Throwable e) {
            }
         }
      } catch (Throwable e) {
         details = null;
      }
   }

   public DownloadInfo resetDownload(boolean resetSize, boolean resetCounters) {
      speed = 0L;
      // With resetSize the size is cleared before remainingBytes is set from it, so remaining
      // becomes 0; without it, remaining becomes the full size.
      if (resetSize) {
         totalSize = 0L;
      }
      downloadedSize.set(0L);
      sampleBytes.set(0L);
      threadProgress = null;
      remainingBytes.set(totalSize);
      message = null;
      retryCount = 0;
      finishTime = 0L;
      // timestamp becomes the current time, while the other timers go to 0.
      timestamp = System.currentTimeMillis();
      elapsed = 0L;
      status = 0;
      reason = 0;
      resumeOffset = 0L;
      pausedTime = 0L;
      activeTime = 0L;
      remainingMs = 0L;
      autoStart = false;
      restarted = false;
      // resetCounters also restores the retry limit of 3 and clears the segment counters.
      if (resetCounters) {
         retryLimit = 3;
         completedCount.set(0);
         segmentProgress.set(0);
      }
      return this;
   }

   public void setActiveTime(long activeTime) {
      this.activeTime = activeTime;
   }

   public DownloadInfo setTimestamp(long timestamp) {
      this.timestamp = timestamp;
      return this;
   }

   public boolean isCanResume() {
      return canResume;
   }

   public boolean isMirrored() {
      return mirrored;
   }

   public boolean isReadyFlag() {
      return ready;
   }

   public boolean hasUrlAndName() {
      return !DownloadUtils.isEmptyString(url) && !DownloadUtils.isEmptyString(fileName);
   }

   /**
    * forceDisabled wins; otherwise the custom flag applies when useCustomFlag is set, else the
    * default flag.
    */
   public boolean isNetworkRestricted() {
      if (forceDisabled) {
         return false;
      }
      return useCustomFlag ? customFlag : defaultFlag;
   }

   public boolean isIgnoreSize() {
      return ignoreSize;
   }

   /**
    * Allowed when the chosen flag is off, when forceDisabled is set, or when DownloadUtils reports
    * a network. The chosen flag is the same one isNetworkRestricted returns.
    */
   public boolean isAllowedBy(Context context) {
      return (useCustomFlag ? !customFlag : !defaultFlag) || forceDisabled || DownloadUtils.isNetworkAvailable(context);
   }

   public boolean isDefaultFlag() {
      return defaultFlag;
   }

   /**
    * The saved credential for url is looked up only when url is set and user or pass is empty. If
    * one is found it replaces both, even a non-empty one of the pair; otherwise the arguments are
    * stored as given.
    */
   public DownloadInfo applyCredentials(String user, String pass) {
      if (!DownloadUtils.isEmptyString(url) && (DownloadUtils.isEmptyString(user) || DownloadUtils.isEmptyString(pass))) {
         Credential credential = DownloadUtils.findCredential(url);
         if (credential != null) {
            username = credential.getUsername();
            password = credential.getPassword();
         } else {
            username = user;
            password = pass;
         }
      } else {
         username = user;
         password = pass;
      }
      return this;
   }

   public DownloadInfo setElapsed(long elapsed) {
      this.elapsed = elapsed;
      return this;
   }

   public DownloadInfo setAutoStart(boolean autoStart) {
      this.autoStart = autoStart;
      return this;
   }

   public DownloadInfo setFolder(String folder) {
      this.folder = DownloadUtils.isEmptyString(folder) ? "" : folder.trim();
      return this;
   }

   /**
    * Copies the global limits into this item's own fields, so they stay in place after an override
    * is switched off.
    */
   public DownloadInfo refreshLimits(Context context) {
      uploadLimit = DownloadUtils.getSettings(context).getUploadSpeedLimit();
      downloadLimit = DownloadUtils.getSettings(context).getDownloadSpeedLimit();
      return this;
   }

   public void setMetaInfo(String metaInfo) {
      this.metaInfo = metaInfo;
   }

   public DownloadInfo setMimeType(String mimeType) {
      this.mimeType = mimeType;
      return this;
   }

   public void setStrict(boolean strict) {
      strictFlag = strict;
   }

   public void setAutoResume(boolean autoResume) {
      this.autoResume = autoResume;
   }

   public DownloadInfo setSourceName(String sourceName) {
      this.sourceName = sourceName;
      return this;
   }

   public DownloadInfo setPostConvert(boolean postConvert) {
      this.postConvert = postConvert;
      return this;
   }

   public DownloadInfo parseFinishTime(String value) {
      try {
         finishTime = Long.parseLong(value);
      } catch (Exception e) {
         finishTime = 0L;
      }
      return this;
   }

   public DownloadInfo setReason(int reason) {
      this.reason = reason;
      return this;
   }

   public void setErrorCode(int errorCode) {
      this.errorCode = errorCode;
   }

   public DownloadInfo setDownloadLimit(int downloadLimit) {
      this.downloadLimit = downloadLimit;
      return this;
   }

   public void setResumeOffset(long resumeOffset) {
      this.resumeOffset = resumeOffset;
   }

   /**
    * Negative values are stored as 0.
    */
   public DownloadInfo setDownloaded(long downloaded) {
      downloadedSize.set(downloaded < 0L ? 0L : downloaded);
      return this;
   }

   public DownloadInfo setForceDisabled(boolean forceDisabled) {
      this.forceDisabled = forceDisabled;
      return this;
   }

   public DownloadInfo setMessage(String message) {
      this.message = message;
      return this;
   }

   public DownloadInfo setConfirmed(boolean confirmed) {
      this.confirmed = confirmed;
      return this;
   }

   public DownloadInfo setMode(int mode) {
      this.mode = mode;
      return this;
   }

   public DownloadInfo setSegmented(boolean segmented) {
      this.segmented = segmented;
      return this;
   }

   public DownloadInfo setSegmentProgress(int progress) {
      segmentProgress.set(progress);
      return this;
   }

   public DownloadInfo setLive(boolean live) {
      this.live = live;
      return this;
   }

   public void setRemainingMs(long remainingMs) {
      this.remainingMs = remainingMs;
   }

   public void setPausedTime(long pausedTime) {
      this.pausedTime = pausedTime;
   }

   public DownloadInfo setSampleBytes(long bytes) {
      sampleBytes.set(bytes);
      return this;
   }

   /**
    * isInProgress plus 112 and 113; onTorrentStopped uses it to decide whether to pause.
    */
   public boolean isRunningStatus() {
      return status == 101 || status == 104 || status == 116 || status == 103 || status == 102 || status == 111
            || status == 131 || status == 133 || status == 134 || status == 135 || status == 136 || status == 137
            || status == 112 || status == 113 || status == 149 || status == 150 || status == 144 || status == 151
            || status == 152 || status == 153 || status == 158 || status == 170 || status == 160;
   }

   public DownloadInfo setKey(String key) {
      this.key = key != null ? key.toUpperCase() : key;
      return this;
   }

   public DownloadInfo setTotalSize(long totalSize) {
      this.totalSize = totalSize;
      return this;
   }

   public DownloadInfo setRemainingBytes(long bytes) {
      remainingBytes.set(bytes);
      return this;
   }

   public DownloadInfo setResumable(boolean resumable) {
      this.resumable = resumable;
      return this;
   }

   public DownloadInfo setUserAgent(String userAgent) {
      this.userAgent = userAgent;
      return this;
   }

   public boolean isForceDisabled() {
      return forceDisabled;
   }

   public DownloadInfo setWithSubtitles(boolean withSubtitles) {
      this.withSubtitles = withSubtitles;
      return this;
   }

   public boolean isBlob() {
      String current = url;
      return current != null && current.toLowerCase().startsWith("blob:");
   }

   public DownloadInfo setFromCache(boolean fromCache) {
      this.fromCache = fromCache;
      return this;
   }

   public DownloadInfo setPreview(boolean preview) {
      this.preview = preview;
      return this;
   }

   public DownloadInfo setUseCustomFlag(boolean useCustomFlag) {
      this.useCustomFlag = useCustomFlag;
      return this;
   }

   public DownloadInfo setId(int id) {
      this.id = id;
      return this;
   }

   public DownloadInfo setMetadataJson(String metadataJson) {
      this.metadataJson = metadataJson;
      return this;
   }

   public DownloadInfo setTrackable(boolean trackable) {
      this.trackable = trackable;
      return this;
   }

   public DownloadInfo setHost(String host) {
      this.host = host;
      return this;
   }

   public DownloadInfo setRatio(float ratio) {
      this.ratio = ratio;
      return this;
   }

   public DownloadInfo setThreadProgress(TreeMap<Integer, Float> threadProgress) {
      this.threadProgress = threadProgress;
      return this;
   }

   /**
    * Code 1 gives YES, 2 gives NO, and any other code gives NONE.
    */
   public DownloadInfo setRangeSupportCode(int code) {
      if (code != 1) {
         if (code != 2) {
            rangeSupport = TriState.NONE;
         } else {
            rangeSupport = TriState.NO;
         }
      } else {
         rangeSupport = TriState.YES;
      }
      return this;
   }

   public DownloadInfo setReferer(String referer) {
      this.referer = referer;
      return this;
   }

   public DownloadInfo setPageUrl(String pageUrl) {
      this.pageUrl = pageUrl;
      return this;
   }

   public DownloadInfo setKeepParts(boolean keepParts) {
      this.keepParts = keepParts;
      return this;
   }

   public DownloadInfo setExtractAudio(boolean extractAudio) {
      this.extractAudio = extractAudio;
      return this;
   }

   public DownloadInfo setSequenceNumber(int sequenceNumber) {
      this.sequenceNumber = sequenceNumber;
      return this;
   }

   public void setSubStatus(int subStatus) {
      this.subStatus = subStatus;
   }

   public DownloadInfo setDisplayName(String displayName) {
      this.displayName = displayName;
      return this;
   }

   /**
    * Over 230 characters the call is ignored and the old value stays, unlike the copying
    * constructor, which stores an empty string.
    */
   public DownloadInfo setShortName(String shortName) {
      if (nullLength(shortName) > 230) {
         return this;
      }
      this.shortName = shortName;
      return this;
   }

   public DownloadInfo setFileMissing(boolean fileMissing) {
      this.fileMissing = fileMissing;
      return this;
   }

   public DownloadInfo refreshResumable(boolean check) {
      if (!check) {
         return this;
      }
      try {
         boolean enabled = DownloadUtils.getSettings(DownloadUtils.getContext()).isResumeEnabled();
         boolean missing = false;
         // With resume disabled, the missing mark is cleared. With it on, the mark follows whether
         // the file exists, but only when both folder and name are set. An error leaves the mark
         // as it was.
         if (!enabled) {
            fileMissing = false;
         } else if (!DownloadUtils.isEmptyString(folder) && !DownloadUtils.isEmptyString(fileName)) {
            fileMissing = !new StorageFile(folder, fileName).exists() ? true : missing;
         }
      } catch (Throwable e) {
      }
      return this;
   }

   public DownloadInfo setRetryCountOverride(int retryCountOverride) {
      this.retryCountOverride = retryCountOverride;
      return this;
   }

   public DownloadInfo setSourceType(int sourceType) {
      this.sourceType = sourceType;
      return this;
   }

   /**
    * "/" is replaced by "-" and the result trimmed, so " a/b.mp4 " becomes "a-b.mp4".
    */
   public DownloadInfo setFileName(String fileName) {
      this.fileName = fileName != null ? fileName.replace("/", "-").trim() : fileName;
      return this;
   }

   public DownloadInfo setSeedingEnabled(boolean seedingEnabled) {
      this.seedingEnabled = seedingEnabled;
      return this;
   }

   public void setLastAccess(long lastAccess) {
      this.lastAccess = lastAccess;
   }

   public void setFetchedTrackerUrls(String[] fetchedTrackerUrls) {
      this.fetchedTrackerUrls = fetchedTrackerUrls;
   }

   public DownloadInfo setSilent(boolean silent) {
      this.silent = silent;
      return this;
   }

   public DownloadInfo setSelectedIndex(int selectedIndex) {
      this.selectedIndex = selectedIndex;
      return this;
   }

   /**
    * With override, the same number also goes into retryCountOverride, the field getM3u8ThreadNum
    * reads.
    */
   public DownloadInfo setDefaultThreads(int defaultThreads, boolean override) {
      this.defaultThreads = defaultThreads;
      if (override) {
         retryCountOverride = defaultThreads;
      }
      return this;
   }

   public void setLabel(String label) {
      this.label = label;
   }

   public DownloadInfo setMaxThreads(int maxThreads) {
      this.maxThreads = maxThreads;
      return this;
   }

   public DownloadInfo setConverting(boolean converting) {
      this.converting = converting;
      return this;
   }

   public DownloadInfo setSpeed(long speed) {
      this.speed = speed;
      return this;
   }

   public DownloadInfo setStatus(int status) {
      this.status = status;
      return this;
   }

   public DownloadInfo setStreamType(int streamType) {
      this.streamType = streamType;
      return this;
   }

   public DownloadInfo setCompleteFlag(boolean completeFlag) {
      this.completeFlag = completeFlag;
      return this;
   }

   public DownloadInfo setNonSeekable(boolean nonSeekable) {
      this.nonSeekable = nonSeekable;
      return this;
   }

   public DownloadInfo setRestarted(boolean restarted) {
      this.restarted = restarted;
      return this;
   }

   public DownloadInfo setRetryCount(int retryCount) {
      this.retryCount = retryCount;
      return this;
   }

   /** Connect timeout for this download's requests (as the network settings give it). */
   public int connectTimeout;
   /** Read timeout for this download's requests (as the network settings give it). */
   public int readTimeout;

   public DownloadInfo setConnectTimeout(int connectTimeout) {
      this.connectTimeout = connectTimeout;
      return this;
   }

   public DownloadInfo setReadTimeout(int readTimeout) {
      this.readTimeout = readTimeout;
      return this;
   }

   public DownloadInfo setRangeSupport(TriState rangeSupport) {
      this.rangeSupport = rangeSupport;
      return this;
   }

   public DownloadInfo setRangeSupported(boolean supported) {
      rangeSupport = supported ? TriState.YES : TriState.NO;
      return this;
   }

   public DownloadInfo setAutoRetry(boolean autoRetry) {
      this.autoRetry = autoRetry;
      return this;
   }

   public DownloadInfo setDuration(double duration) {
      this.duration = duration;
      return this;
   }

   public DownloadInfo setIgnoreSize(boolean ignoreSize) {
      this.ignoreSize = ignoreSize;
      return this;
   }

   public DownloadInfo setCanResume(boolean canResume) {
      this.canResume = canResume;
      return this;
   }

   public DownloadInfo setCustomFlag(boolean customFlag) {
      this.customFlag = customFlag;
      return this;
   }

   public boolean shouldRetry(int code, int maxRetries) {
      boolean custom = useCustomFlag;
      boolean result = false;
      int limit;
      // With useCustomFlag the configured retry count decides: 0 disables retries and a positive
      // number caps them, while a negative one falls through to the default path.
      if (custom) {
         limit = DownloadUtils.getDownloadConfig(DownloadUtils.getContext(), false).getRetryCount();
      } else {
         limit = -1;
      }
      boolean enabled;
      if (limit >= 0) {
         enabled = limit > 0;
      } else {
         // Otherwise autoRetry switches retries on or off and maxRetries caps them.
         enabled = autoRetry;
         limit = maxRetries;
      }
      if (!enabled) {
         return false;
      }
      // Codes that are not retryable or are fatal do not retry, and neither do inactive items.
      if (!DownloadUtils.isRetryableCode(code)) {
         return false;
      }
      if (DownloadUtils.isFatalCode(code, true)) {
         return false;
      }
      if (isInactive()) {
         return false;
      }
      // A cap of 0 or less, reachable only through maxRetries, means unlimited. Otherwise retries
      // go on while retryCount is below the cap, so a cap of 3 allows retries at counts 0, 1 and
      // 2.
      if (limit <= 0) {
         return true;
      }
      return retryCount < limit ? true : result;
   }

   /**
    * Blob links are tracked in every state, torrents only at status 105, and others while active,
    * completed or at 159.
    */
   public boolean isSpeedTracked() {
      boolean blob = isBlob();
      boolean result = true;
      if (blob) {
         return true;
      }
      if (isTorrentInfo()) {
         return status != 105 ? false : result;
      }
      return isActiveState() || status == 105 || status == 159;
   }

   public DownloadInfo setMirrored(boolean mirrored) {
      this.mirrored = mirrored;
      return this;
   }

   /**
    * An effective cap from 8 to 10239 counts; 0 or any larger value means no cap, which turns on
    * the margins in updateSpeed and getRemainingTimeText.
    */
   public boolean hasDownloadLimit() {
      return getDownloadLimit() >= 8 && getDownloadLimit() < 10240;
   }

   public DownloadInfo setRetryLimit(int retryLimit) {
      this.retryLimit = retryLimit;
      return this;
   }

   public DownloadInfo setDefaultFlag(boolean defaultFlag) {
      this.defaultFlag = defaultFlag;
      return this;
   }

   public void setReadyFlag(boolean ready) {
      this.ready = ready;
   }

   public DownloadInfo setName(String name) {
      this.name = name == null ? "" : name;
      return this;
   }

   public DownloadInfo setForceBrowser(boolean forceBrowser) {
      this.forceBrowser = forceBrowser;
      return this;
   }

   public DownloadInfo setPriority(int priority) {
      this.priority = priority;
      return this;
   }

   public DownloadInfo setTotalCount(int totalCount) {
      this.totalCount = totalCount;
      return this;
   }

   public DownloadInfo setCompletedCount(int count) {
      completedCount.set(count);
      return this;
   }

   /**
    * Stores the torrent without copying it, forces fileType 8 when torrents are supported, and
    * reads seedingEnabled from settings; a settings failure keeps the old value.
    */
   public DownloadInfo setTorrent(Torrent torrent) {
      this.torrent = torrent;
      if (torrent != null && DownloadUtils.isTorrentSupported()) {
         fileType = 8;
      }
      try {
         seedingEnabled = DownloadUtils.getSettings(DownloadUtils.getContext()).isSeedingEnabled(true);
      } catch (Throwable e) {
      }
      return this;
   }

   /**
    * Trims a non-empty url and then re-runs the credential lookup with the current pair, so
    * changing the link can pull in that link's saved credential.
    */
   public DownloadInfo setUrl(String url) {
      this.url = !DownloadUtils.isEmptyString(url) ? url.trim() : url;
      applyCredentials(username, password);
      return this;
   }

   /**
    * A supported torrent keeps 8 whatever value is passed.
    */
   public DownloadInfo setFileType(int fileType) {
      this.fileType = isTorrentInfo() && DownloadUtils.isTorrentSupported() ? 8 : fileType;
      return this;
   }

   public DownloadInfo setUploadLimit(int uploadLimit) {
      this.uploadLimit = uploadLimit;
      return this;
   }

   /**
    * Also clears subStatus, so the post-processing checks that read it stop matching.
    */
   public void pause() {
      status = 106;
      subStatus = 0;
   }

   /**
    * Called when the torrent engine has stopped this item: an item still in a running status is
    * put into the paused status 106 (as pause()); a completed, failed or already paused item keeps
    * its status.
    */
   public void onTorrentStopped() {
      if (isRunningStatus()) {
         pause();
      }
   }

   /**
    * The same clearing as resetProgress, but downloadedSize is left alone and the item goes to
    * status 106 instead of 105.
    */
   public DownloadInfo resetWithDefault() {
      speed = 0L;
      retryCount = 0;
      reason = 0;
      resumeOffset = 0L;
      pausedTime = 0L;
      remainingMs = 0L;
      status = 106;
      sampleBytes.set(0L);
      restarted = false;
      if (isTorrentInfo() && DownloadUtils.isTorrentSupported()) {
         torrent.setBytesDone(0L);
         torrent.setEta(0L);
         torrent.setTotalUploaded(0L);
         torrent.setDownloadRate(0L);
         torrent.setUploadRate(0L);
         torrent.setStatusText(null);
         torrent.reset();
      }
      return this;
   }

   public DownloadInfo() {
      this.retryCount = 0;
      this.rangeSupport = TriState.NONE;
      this.completeFlag = true;
      this.downloadLimit = 0;
      this.uploadLimit = 0;
      this.defaultFlag = true;
      this.trackable = false;
      this.autoRetry = true;
      this.resumeOffset = 0L;
      this.sampleBytes = new AtomicLong(0L);
      this.customFlag = true;
      this.useCustomFlag = false;
      this.forceDisabled = false;
      this.elapsed = 0L;
      this.fromCache = false;
      this.retryCountOverride = 0;
      this.sequenceNumber = 0;
      this.silent = false;
      this.autoStart = false;
      this.priority = 1;
      this.forceBrowser = false;
      this.sourceName = "";
      this.fileMissing = false;
      this.restarted = false;
      this.live = false;
      this.segmented = false;
      this.preview = false;
      this.selectedIndex = 0;
      this.extractAudio = false;
      this.converting = false;
      this.keepParts = false;
      this.withSubtitles = false;
      this.totalCount = 0;
      this.completedCount = new AtomicInteger(0);
      this.ratio = 0.0F;
      this.ready = true;
      this.postConvert = false;
      this.duration = 0.0;
      this.segmentProgress = new AtomicInteger(0);
      this.seedingEnabled = false;
      this.activeTime = 0L;
      this.pausedTime = 0L;
      this.remainingMs = 0L;
      this.ignoreSize = false;
      this.retryLimit = 3;
      this.canResume = false;
      this.mirrored = false;
      this.confirmed = false;
      this.nonSeekable = false;
      this.lastAccess = 0L;
      this.errorCode = -1;
      // Each settings read has its own try, so a missing context or a settings failure skips only
      // that value and keeps the default set above.
      try {
         this.ignoreSizeFlag = DownloadUtils.getSettings(DownloadUtils.getContext()).isIgnoreSizeSetting();
      } catch (Throwable e) {
      }
      try {
         this.seedingEnabled = DownloadUtils.getSettings(DownloadUtils.getContext()).isSeedingEnabled(false);
      } catch (Throwable e) {
      }
      try {
         this.completeFlag = DownloadUtils.getSettings(DownloadUtils.getContext()).isReadyDefault();
      } catch (Throwable e) {
      }
      try {
         // name starts from the default URL in settings.
         this.name = DownloadUtils.getSettings(DownloadUtils.getContext()).getDefaultUrl();
      } catch (Throwable e) {
      }
   }

   public DownloadInfo(boolean autoGenKey) {
      this.retryCount = 0;
      this.rangeSupport = TriState.NONE;
      this.completeFlag = true;
      this.downloadLimit = 0;
      this.uploadLimit = 0;
      this.defaultFlag = true;
      this.trackable = false;
      this.autoRetry = true;
      this.resumeOffset = 0L;
      this.sampleBytes = new AtomicLong(0L);
      this.customFlag = true;
      this.useCustomFlag = false;
      this.forceDisabled = false;
      this.elapsed = 0L;
      this.fromCache = false;
      this.retryCountOverride = 0;
      this.sequenceNumber = 0;
      this.silent = false;
      this.autoStart = false;
      this.priority = 1;
      this.forceBrowser = false;
      this.sourceName = "";
      this.fileMissing = false;
      this.restarted = false;
      this.live = false;
      this.segmented = false;
      this.preview = false;
      this.selectedIndex = 0;
      this.extractAudio = false;
      this.converting = false;
      this.keepParts = false;
      this.withSubtitles = false;
      this.totalCount = 0;
      this.completedCount = new AtomicInteger(0);
      this.ratio = 0.0F;
      this.ready = true;
      this.postConvert = false;
      this.duration = 0.0;
      this.segmentProgress = new AtomicInteger(0);
      this.seedingEnabled = false;
      this.activeTime = 0L;
      this.pausedTime = 0L;
      this.remainingMs = 0L;
      this.ignoreSize = false;
      this.retryLimit = 3;
      this.canResume = false;
      this.mirrored = false;
      this.confirmed = false;
      this.nonSeekable = false;
      this.lastAccess = 0L;
      this.errorCode = -1;
      // Key and timestamp are made only when asked for; otherwise key stays null until setKey or
      // generateKey sets it.
      if (autoGenKey) {
         generateKey();
         this.timestamp = System.currentTimeMillis();
      }
      // Each instance built this way takes the next value of the shared counter, whether or not a
      // key is made.
      this.sequenceNumber = DownloadUtils.nextSlot.incrementAndGet();
      try {
         this.ignoreSizeFlag = DownloadUtils.getSettings(DownloadUtils.getContext()).isIgnoreSizeSetting();
      } catch (Throwable e) {
      }
      try {
         this.seedingEnabled = DownloadUtils.getSettings(DownloadUtils.getContext()).isSeedingEnabled(false);
      } catch (Throwable e) {
      }
      try {
         this.completeFlag = DownloadUtils.getSettings(DownloadUtils.getContext()).isReadyDefault();
      } catch (Throwable e) {
      }
      try {
         this.name = DownloadUtils.getSettings(DownloadUtils.getContext()).getDefaultUrl();
      } catch (Throwable e) {
      }
   }

   public DownloadInfo(Parcel parcel) {
      this.retryCount = 0;
      this.rangeSupport = TriState.NONE;
      this.completeFlag = true;
      this.downloadLimit = 0;
      this.uploadLimit = 0;
      this.defaultFlag = true;
      this.trackable = false;
      this.autoRetry = true;
      this.resumeOffset = 0L;
      this.sampleBytes = new AtomicLong(0L);
      this.customFlag = true;
      this.useCustomFlag = false;
      this.forceDisabled = false;
      this.elapsed = 0L;
      this.fromCache = false;
      this.retryCountOverride = 0;
      this.sequenceNumber = 0;
      this.silent = false;
      this.autoStart = false;
      this.priority = 1;
      this.forceBrowser = false;
      this.sourceName = "";
      this.fileMissing = false;
      this.restarted = false;
      this.live = false;
      this.segmented = false;
      this.preview = false;
      this.selectedIndex = 0;
      this.extractAudio = false;
      this.converting = false;
      this.keepParts = false;
      this.withSubtitles = false;
      this.totalCount = 0;
      this.completedCount = new AtomicInteger(0);
      this.ratio = 0.0F;
      this.ready = true;
      this.postConvert = false;
      this.duration = 0.0;
      this.segmentProgress = new AtomicInteger(0);
      this.seedingEnabled = false;
      this.activeTime = 0L;
      this.pausedTime = 0L;
      this.remainingMs = 0L;
      this.ignoreSize = false;
      this.retryLimit = 3;
      this.canResume = false;
      this.mirrored = false;
      this.confirmed = false;
      this.nonSeekable = false;
      this.lastAccess = 0L;
      this.errorCode = -1;
      // Reads in the order writeToParcel writes. Settings are not consulted here, so parcelled
      // values replace the defaults, and key is taken as written without upper-casing.
      this.id = parcel.readInt();
      this.key = parcel.readString();
      this.name = parcel.readString();
      this.fileName = parcel.readString();
      this.displayName = parcel.readString();
      this.shortName = parcel.readString();
      this.url = parcel.readString();
      this.referer = parcel.readString();
      this.pageUrl = parcel.readString();
      this.mimeType = parcel.readString();
      this.folder = parcel.readString();
      this.totalSize = parcel.readLong();
      this.downloadedSize.set(parcel.readLong());
      this.resumable = parcel.readByte() != 0;
      // A size of -1 restores a null map; readValue is given the boxed types' class loaders to
      // rebuild each key and value.
      int progressSize = parcel.readInt();
      if (progressSize >= 0) {
         this.threadProgress = new TreeMap<>();
         for (int i = 0; i < progressSize; i++) {
            Integer index = (Integer) parcel.readValue(Integer.class.getClassLoader());
            Float value = (Float) parcel.readValue(Float.class.getClassLoader());
            this.threadProgress.put(index, value);
         }
      }
      this.defaultThreads = parcel.readInt();
      this.maxThreads = parcel.readInt();
      this.username = parcel.readString();
      this.password = parcel.readString();
      this.status = parcel.readInt();
      this.reason = parcel.readInt();
      this.fileType = parcel.readInt();
      this.speed = parcel.readLong();
      this.remainingBytes.set(parcel.readLong());
      this.retryCount = parcel.readInt();
      this.sourceType = parcel.readInt();
      int rangeOrdinal = parcel.readInt();
      // -1 restores null; any other number is used as a TriState ordinal.
      this.rangeSupport = rangeOrdinal == -1 ? null : TriState.values()[rangeOrdinal];
      this.progressText = parcel.readString();
      this.timestamp = parcel.readLong();
      this.finishTime = parcel.readLong();
      this.completeFlag = parcel.readByte() != 0;
      this.downloadLimit = parcel.readInt();
      this.uploadLimit = parcel.readInt();
      this.defaultFlag = parcel.readByte() != 0;
      this.trackable = parcel.readByte() != 0;
      this.autoRetry = parcel.readByte() != 0;
      this.strictFlag = parcel.readByte() != 0;
      this.autoResume = parcel.readByte() != 0;
      this.resumeOffset = parcel.readLong();
      this.message = parcel.readString();
      this.sampleBytes.set(parcel.readLong());
      this.customFlag = parcel.readByte() != 0;
      this.useCustomFlag = parcel.readByte() != 0;
      this.forceDisabled = parcel.readByte() != 0;
      this.elapsed = parcel.readLong();
      this.fromCache = parcel.readByte() != 0;
      this.retryCountOverride = parcel.readInt();
      this.sequenceNumber = parcel.readInt();
      this.silent = parcel.readByte() != 0;
      this.autoStart = parcel.readByte() != 0;
      this.priority = parcel.readInt();
      this.forceBrowser = parcel.readByte() != 0;
      this.sourceName = parcel.readString();
      this.fileMissing = parcel.readByte() != 0;
      this.restarted = parcel.readByte() != 0;
      this.live = parcel.readByte() != 0;
      this.segmented = parcel.readByte() != 0;
      this.preview = parcel.readByte() != 0;
      this.fetchedTrackerUrls = parcel.createStringArray();
      // A null written by writeParcelable comes back as a null torrent.
      this.torrent = (Torrent) parcel.readParcelable(Torrent.class.getClassLoader());
      this.selectedIndex = parcel.readInt();
      this.extractAudio = parcel.readByte() != 0;
      this.converting = parcel.readByte() != 0;
      this.keepParts = parcel.readByte() != 0;
      this.withSubtitles = parcel.readByte() != 0;
      this.ignoreSizeFlag = parcel.readByte() != 0;
      this.mode = parcel.readInt();
      this.streamType = parcel.readInt();
      this.totalCount = parcel.readInt();
      this.completedCount.set(parcel.readInt());
      this.ratio = parcel.readFloat();
      this.ready = parcel.readByte() != 0;
      this.postConvert = parcel.readByte() != 0;
      this.duration = parcel.readDouble();
      this.subStatus = parcel.readInt();
      this.segmentProgress.set(parcel.readInt());
      this.metaInfo = parcel.readString();
      this.seedingEnabled = parcel.readByte() != 0;
      this.activeTime = parcel.readLong();
      this.pausedTime = parcel.readLong();
      this.remainingMs = parcel.readLong();
      this.tag = parcel.readString();
      this.retryLimit = parcel.readInt();
      this.ignoreSize = parcel.readByte() != 0;
      this.host = parcel.readString();
      this.metadataJson = parcel.readString();
      this.canResume = parcel.readByte() != 0;
      this.mirrored = parcel.readByte() != 0;
      this.headersJson = parcel.readString();
      this.confirmed = parcel.readByte() != 0;
      this.userAgent = parcel.readString();
      this.nonSeekable = parcel.readByte() != 0;
      this.responseHeadersJson = parcel.readString();
      this.errorCode = parcel.readInt();
      this.additionalFields = parcel.readString();
      this.hasNoAudio = parcel.readByte() != 0;
      this.initialUrl = parcel.readString();
      this.m3u8 = parcel.readByte() != 0;
      this.oldM3u8Type = parcel.readByte() != 0;
      this.oldPartsType = parcel.readByte() != 0;
      this.scheduled = parcel.readByte() != 0;
      this.version = parcel.readInt();
      this.refererOrig = parcel.readString();
   }

   /**
    * Returns 0, so no special objects are flagged in the parcel.
    */
   @Override
   public int describeContents() {
      return 0;
   }

   // Columns of the downloads table that the download also carries (named after the column
   // in each comment); read and written by ThreadInfoDao, and kept by copy() and the parcel.
   // The other columns' setters and getters below are second names of the fields the store
   // writes those columns from (cookies: sourceName, hidden: fromCache, proxy: trackable ...).
   public String additionalFields; // additional_fields
   public boolean hasNoAudio; // has_no_audio
   public String initialUrl; // initial_url
   public boolean m3u8; // is_m3u8
   public boolean oldM3u8Type; // old_m3u8_type
   public boolean oldPartsType; // old_parts_type
   public String refererOrig; // referer_orig
   public boolean scheduled; // scheduled
   public int version = 1; // version: rows stored below 1 are of the old format the loader migrates

   // The additional_fields column is the one the store writes from responseHeadersJson: it is
   // read back into that field too.
   public String getAdditionalFields() {
      return responseHeadersJson;
   }

   /** The additional fields (stored encrypted) as names and values: a MEGA file's "key" and "iv". */
   public Map<String, String> getAdditionalFieldsMap() {
      return DownloadUtils.parseHeaders(DownloadUtils.decrypt(responseHeadersJson));
   }

   /**
    * Sets both the column field and responseHeadersJson, so getAdditionalFields and
    * getResponseHeaders read the new value.
    */
   public DownloadInfo setAdditionalFields(String additionalFields) {
      this.additionalFields = additionalFields;
      this.responseHeadersJson = additionalFields;
      return this;
   }

   public String getAdditionalHeaders() {
      return headersJson;
   }

   public DownloadInfo setAdditionalHeaders(String additionalHeaders) {
      this.headersJson = additionalHeaders;
      return this;
   }

   public boolean isAdvanceDownloadMethod() {
      return ignoreSizeFlag;
   }

   public DownloadInfo setAdvanceDownloadMethod(boolean advanceDownloadMethod) {
      this.ignoreSizeFlag = advanceDownloadMethod;
      return this;
   }

   public String getAudioUri() {
      return tag;
   }

   public DownloadInfo setAudioUri(String audioUri) {
      this.tag = audioUri;
      return this;
   }

   public String getContentEncoding() {
      return getMetaInfo();
   }

   public DownloadInfo setContentEncoding(String contentEncoding) {
      this.metaInfo = contentEncoding;
      return this;
   }

   public boolean isConversionNeeded() {
      return postConvert;
   }

   public DownloadInfo setConversionNeeded(boolean conversionNeeded) {
      this.postConvert = conversionNeeded;
      return this;
   }

   public String getCookies() {
      return sourceName;
   }

   public DownloadInfo setCookies(String cookies) {
      this.sourceName = cookies;
      return this;
   }

   public boolean isFfmpegConcatRequired() {
      return ignoreSize;
   }

   public DownloadInfo setFfmpegConcatRequired(boolean ffmpegConcatRequired) {
      this.ignoreSize = ffmpegConcatRequired;
      return this;
   }

   public boolean isFfmpegConcatRequiredAudio() {
      return canResume;
   }

   public DownloadInfo setFfmpegConcatRequiredAudio(boolean ffmpegConcatRequiredAudio) {
      this.canResume = ffmpegConcatRequiredAudio;
      return this;
   }

   public boolean isFfmpegConcatRequiredVideo() {
      return mirrored;
   }

   public DownloadInfo setFfmpegConcatRequiredVideo(boolean ffmpegConcatRequiredVideo) {
      this.mirrored = ffmpegConcatRequiredVideo;
      return this;
   }

   public DownloadInfo setHasNoAudio(boolean hasNoAudio) {
      this.hasNoAudio = hasNoAudio;
      return this;
   }

   public DownloadInfo setHidden(boolean hiddenDownload) {
      this.fromCache = hiddenDownload;
      return this;
   }

   public String getIdentifier() {
      return metadataJson;
   }

   public DownloadInfo setIdentifier(String identifier) {
      this.metadataJson = identifier;
      return this;
   }

   public String getInitialUrl() {
      return initialUrl;
   }

   public DownloadInfo setInitialUrl(String initialUrl) {
      this.initialUrl = initialUrl;
      return this;
   }

   public boolean isM3u8() {
      return m3u8;
   }

   public DownloadInfo setM3u8(boolean m3u8) {
      this.m3u8 = m3u8;
      // The store's is_m3u8 column is written from isSegmented, the flag the engine reads.
      this.segmented = m3u8;
      return this;
   }

   public boolean isM3u8Encrypted() {
      return live;
   }

   public DownloadInfo setM3u8Encrypted(boolean m3u8Encrypted) {
      this.live = m3u8Encrypted;
      return this;
   }

   public boolean isSplitType() {
      return converting;
   }

   public DownloadInfo setSplitType(boolean splitType) {
      this.converting = splitType;
      return this;
   }

   public int getLinkType() {
      return mode;
   }

   public DownloadInfo setLinkType(int linkType) {
      this.mode = linkType;
      return this;
   }

   public boolean isM3u8KeyReq() {
      return confirmed;
   }

   public DownloadInfo setM3u8KeyReq(boolean m3u8KeyReq) {
      this.confirmed = m3u8KeyReq;
      return this;
   }

   /**
    * Reads the effective count, which may come from segmentProgress, while the setter writes
    * completedCount, so a value read back can be higher than the one set.
    */
   public int getM3u8PercentCompletion() {
      return getEffectiveCompletedCount();
   }

   public DownloadInfo setM3u8PercentCompletion(int m3u8PercentCompletion) {
      completedCount.set(m3u8PercentCompletion);
      return this;
   }

   public int getM3u8ThreadNum() {
      return retryCountOverride;
   }

   public DownloadInfo setM3u8ThreadNum(int m3u8ThreadNum) {
      this.retryCountOverride = m3u8ThreadNum;
      return this;
   }

   public boolean isMoveFile() {
      return seedingEnabled;
   }

   public DownloadInfo setMoveFile(boolean moveFile) {
      this.seedingEnabled = moveFile;
      return this;
   }

   public DownloadInfo setOldM3u8Type(boolean oldM3u8Type) {
      this.oldM3u8Type = oldM3u8Type;
      return this;
   }

   public DownloadInfo setOldPartsType(boolean oldPartsType) {
      this.oldPartsType = oldPartsType;
      return this;
   }

   public String getOriginalName() {
      return displayName;
   }

   public DownloadInfo setOriginalName(String originalName) {
      this.displayName = originalName;
      return this;
   }

   /**
    * Goes through getDisplayTotal, so a non-segmented item with no count reports maxThreads, while
    * setPartCount writes totalCount.
    */
   public int getPartCount() {
      return getDisplayTotal();
   }

   public DownloadInfo setPartCount(int partCount) {
      this.totalCount = partCount;
      return this;
   }

   public boolean isProxy() {
      return trackable;
   }

   public DownloadInfo setProxy(boolean useProxy) {
      this.trackable = useProxy;
      return this;
   }

   public String getRefererOrig() {
      return refererOrig;
   }

   public DownloadInfo setRefererOrig(String refererOrig) {
      this.refererOrig = refererOrig;
      return this;
   }

   // The store's "retry" column, written from isAutoRetry().
   public boolean isRetry() {
      return autoRetry;
   }

   public DownloadInfo setRetry(boolean autoRetry) {
      this.autoRetry = autoRetry;
      return this;
   }

   public double getRuntime() {
      return duration;
   }

   public DownloadInfo setRuntime(double runtime) {
      this.duration = runtime;
      return this;
   }

   public boolean isScheduled() {
      return scheduled;
   }

   public DownloadInfo setScheduled(boolean scheduled) {
      this.scheduled = scheduled;
      return this;
   }

   public boolean isSecureUri() {
      return nonSeekable;
   }

   public DownloadInfo setSecureUri(boolean secureUri) {
      this.nonSeekable = secureUri;
      return this;
   }

   public int getSpecialType() {
      return streamType;
   }

   public DownloadInfo setSpecialType(int specialType) {
      this.streamType = specialType;
      return this;
   }

   public int getThreadCountUser() {
      return selectedIndex;
   }

   public DownloadInfo setThreadCountUser(int threadCountUser) {
      this.selectedIndex = threadCountUser;
      return this;
   }

   public long getTorrentFinished() {
      return getDownloadedBytes();
   }

   /**
    * Goes through setDownloaded, so negative values become 0.
    */
   public DownloadInfo setTorrentFinished(long torrentFinished) {
      setDownloaded(torrentFinished);
      return this;
   }

   public boolean isUseDbResume() {
      return forceBrowser;
   }

   public DownloadInfo setUseDbResume(boolean useDbResume) {
      this.forceBrowser = useDbResume;
      return this;
   }

   public int getUseReferer() {
      return priority;
   }

   public DownloadInfo setUseReferer(int useReferer) {
      this.priority = useReferer;
      return this;
   }

   public boolean isUseUuid4Parts() {
      return ready;
   }

   public DownloadInfo setUseUuid4Parts(boolean useUuid4Parts) {
      this.ready = useUuid4Parts;
      return this;
   }

   public int getVersion() {
      return version;
   }

   public DownloadInfo setVersion(int version) {
      this.version = version;
      return this;
   }

   public DownloadInfo setWifiOnly(boolean wifiOnly) {
      this.defaultFlag = wifiOnly; // the wifionly column's flag
      return this;
   }

   /** Sets the user name the download logs in with (column user). */
   public DownloadInfo setUsername(String username) {
      this.username = username;
      return this;
   }

   // The column values above as the browser's add dialog reads and writes them.
   public boolean isMoveOnFinish() {
      return seedingEnabled;
   }

   public boolean isHidden() {
      return fromCache;
   }

   public boolean isWifiOnly() {
      return defaultFlag;
   }

   public boolean isRetryEnabled() {
      return autoRetry;
   }

   public boolean isAdvancedDownload() {
      return ignoreSizeFlag;
   }

   /** A video found without its audio track (the add dialog says so beside "save as"). */
   public boolean isAdvanced() {
      return hasNoAudio;
   }

   public String getCookie() {
      return sourceName;
   }

   /**
    * Same as setCookies: the value is stored in sourceName.
    */
   public DownloadInfo setCookie(String cookie) {
      return setCookies(cookie);
   }

   /** A private link is not shown (the secure_uri column). */
   public DownloadInfo setPrivate(boolean secure) {
      return setSecureUri(secure);
   }

}
