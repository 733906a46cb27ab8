package app.download;

import android.text.TextUtils;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * Task class that represents a single download
 */
public class DownloadTask5 implements DownloadController, TaskScheduler.ResponseListener, DownloadThread.ResourceListener {

    public final DownloadInfo downloadInfo;
    public final DownloadOptions options;
    public final DownloadDatabase database;
    public final DownloadListener2 listener;
    public final Map<Integer, Long> progressByIndex = new TreeMap<>();

    public volatile int status;
    public volatile int threadCount = 1;

    public final AtomicBoolean started = new AtomicBoolean(false);
    public final AtomicBoolean stopped = new AtomicBoolean(false);
    public final Object lock = new Object();
    public TaskScheduler scheduler;

    public long startTime = 0L;
    public int retryCount = 0;
    public boolean merged = false;

    public static class DownloadException extends Exception {
        public DownloadException(Throwable cause) {
            super(cause);
        }
    }

    public final void download(Map<String, String> info) throws DownloadError {
        DownloadFile2 src = null;
        DownloadFile2 dst = null;
        OutputStream dstf = null;
        InputStream srcf = null;
        try {
            downloadInfo.setStatus(status = 170);
            database.updateStatus(downloadInfo.getTag(), status);
            src = new DownloadFile2(downloadInfo.getFolder(), downloadInfo.getFileName());
            dst = new DownloadFile2(downloadInfo.getFolder(), AppSettings.buildFileName(getContext(), downloadInfo, false));
            CountingInputStream cis = new CountingInputStream(src.openInputStream());
            if ("gzip".equalsIgnoreCase(downloadInfo.getContentEncoding())) {
                srcf = new GZIPInputStream(cis);// support for gzip stream
            } else if ("deflate".equalsIgnoreCase(downloadInfo.getContentEncoding())) {
                srcf = new InflaterInputStream(cis, new Inflater(true));// raw deflate
            } else {
                srcf = cis;
            }
            dstf = dst.openOutputStream();
            byte[] block = new byte[8192];
            int len;
            long fil;
            long lop = 0;
            long len2 = src.getLength(false);
            Cipher aes;
            aes = Cipher.getInstance(AppSettings.valueOrDefault(info.get("trans"), "AES/CTR/NoPadding"));
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AppSettings.hexToBytes(info.get("key")),
                    AppSettings.valueOrDefault(info.get("algo"), "AES")),
                    new IvParameterSpec(AppSettings.hexToBytes(AppSettings.valueOrDefault(info.get("iv"), "00000000000000000000000000000000"))));
            while ((len = srcf.read(block)) != -1) {

                byte[] out = aes.update(block, 0, len);
                if (out != null) dstf.write(out, 0, out.length);
                fil = System.currentTimeMillis();
                if (fil - lop >= 1000) {
                    float progress = len2 > 0 ? cis.getBytesRead() * 100L / len2 : 0f;
                    if (progress > 100f) progress = 100f;
                    listener.onDownloadProgress(progress);
                    lop = fil;
                }
            }
            try {
                byte[] out = aes.doFinal();
                if (out != null) dstf.write(out, 0, out.length);
            } catch (Throwable ignored) {
            }
            src.create();
            boolean fixSize = !dst.isLengthEqual(src.getName());
            if (fixSize) {
                String prevFolder = downloadInfo.getFolder();
                String prevFile = downloadInfo.getFileName();
                downloadInfo.setFileSize(dst.getSize());
                downloadInfo.setFileName(dst.getName());
                dst = null;
                database.updateDownload(downloadInfo);
                AppSettings.replaceFile(prevFolder, prevFile, true);
                listener.onFinished(downloadInfo.getFolder(), downloadInfo.getFileName(), downloadInfo.getMimeType());
            }

        } catch (Throwable ex) {
            ex.printStackTrace();
            AppSettings.deleteFile(dst);
            throw new DownloadError(171, ex);
        } finally {
            AppSettings.closeQuietly(srcf);
            AppSettings.closeQuietly(dstf);
        }
    }

    public final List<DownloadFile2> prepareFiles(List<ThreadInfo> threads, DownloadFile2 videoInput, DownloadFile2 audioInput,
                                             List<DownloadFile2> videoChunks, List<DownloadFile2> audioChunks,
                                             AtomicLong lop, boolean canMergeFast) throws Throwable {
        try {
            downloadInfo.setStatus(status = 149);
            database.updateStatus(downloadInfo.getTag(), status);
            List<DownloadFile2> extraFiles = new ArrayList<>(threads.size());
            float percent = 0f;
            reportProgress(status, percent);
            if (videoInput != null && audioInput != null) {
                if (downloadInfo.isMerged()) {
                    percent = mergeTracks(threads, 2, extraFiles, videoChunks, percent, lop, canMergeFast);
                    mergeTracks(threads, 1, extraFiles, audioChunks, percent, lop, canMergeFast);
                } else {
                    boolean update = false;
                    if (downloadInfo.isVideoDone() || checkTrack(threads, 2, false, canMergeFast)) {
                        if (!downloadInfo.isVideoDone()) {
                            downloadInfo.setVideoDone(true);
                            update = true;
                        }
                    }
                    if (downloadInfo.isAudioDone() || checkTrack(threads, 1, false, canMergeFast)) {
                        if (!downloadInfo.isAudioDone()) {
                            downloadInfo.setAudioDone(true);
                            update = true;
                        }
                    }
                    if (update) {
                        database.getWritableDatabase().execSQL("update downloads set ffmpeg_concat_required_audio = 1, ffmpeg_concat_required_video = 1 where tag = ?",
                                new Object[]{downloadInfo.getTag()});
                        listener.onMergeState(downloadInfo.isMerged(), downloadInfo.isAudioDone(), downloadInfo.isVideoDone());
                    }
                    percent = downloadInfo.isVideoDone() ? mergeTracks(threads, 2, extraFiles, videoChunks, 0, lop, canMergeFast)
                            : appendTracks(threads, 2, videoInput, extraFiles, percent, lop, canMergeFast);
                    if (downloadInfo.isAudioDone()) {
                        mergeTracks(threads, 1, extraFiles, audioChunks, percent, lop, canMergeFast);
                    } else {
                        appendTracks(threads, 1, audioInput, extraFiles, percent, lop, canMergeFast);
                    }
                }
            } else if (audioInput != null) {
                if (downloadInfo.isAudioDone() || checkTrack(threads, 0, true, canMergeFast)) {
                    if (!downloadInfo.isAudioDone()) {
                        downloadInfo.setAudioDone(true);
                        database.getWritableDatabase().execSQL("update downloads set ffmpeg_concat_required_audio = 1 where tag = ?",
                                new Object[]{downloadInfo.getTag()});
                        listener.onMergeState(downloadInfo.isMerged(), downloadInfo.isAudioDone(), downloadInfo.isVideoDone());
                    }
                    mergeTracks(threads, 0, extraFiles, audioChunks, percent, lop, canMergeFast);
                } else {
                    appendTracks(threads, 0, audioInput, extraFiles, percent, lop, canMergeFast);
                }
            } else if (videoInput != null) {
                if (downloadInfo.isVideoDone() || checkTrack(threads, 0, false, canMergeFast)) {
                    if (!downloadInfo.isVideoDone()) {
                        downloadInfo.setVideoDone(true);
                        database.getWritableDatabase().execSQL("update downloads set ffmpeg_concat_required_video = 1 where tag = ?",
                                new Object[]{downloadInfo.getTag()});
                        listener.onMergeState(downloadInfo.isMerged(), downloadInfo.isAudioDone(), downloadInfo.isVideoDone());
                    }
                    mergeTracks(threads, 0, extraFiles, videoChunks, percent, lop, canMergeFast);
                } else {
                    appendTracks(threads, 0, videoInput, extraFiles, percent, lop, canMergeFast);
                }
            }
            reportProgress(status, 100f);
            return extraFiles;
        } catch (Throwable th) {
            downloadInfo.setStatus(status = 154);
            AppSettings.deleteFile(videoInput);
            AppSettings.deleteFile(audioInput);
            throw th;
        }
    }

    public final void merge(int status, List<DownloadFile2> sources, boolean fast, AtomicLong lop) throws DownloadException {
        fast = fast && AppSettings.getPreferences(getContext()).isFfmpegEnabled();
        if (listener.canMerge()) {
            downloadInfo.setStatus(this.status = status);
            database.updateStatus(downloadInfo.getTag(), this.status);
            reportProgress(this.status, 0f);
            try {
                sources.get(0).create();
                if (sources.size() > 1) sources.get(sources.size() - 1).create();
                final int total = sources.size();
                List<String> files = new ArrayList<>(2000);
                DownloadFile2 tmp;
                for (int i = 0; i < total; i++) {
                    tmp = sources.get(i);
                    if (files.size() >= 2000) {
                        listener.addFiles(files, fast);
                        files.clear();
                    }
                    files.add(tmp.getAbsolutePath());
                    if (System.currentTimeMillis() - lop.get() >= 1000) {
                        lop.set(System.currentTimeMillis());
                        reportProgress(this.status, 100f * i / total);
                    }
                }
                if (files.size() > 0) {
                    listener.addFiles(files, fast);
                    files.clear();
                }
                reportProgress(this.status, 100f);
                return;
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        if (fast) {
            mergeFast(status, sources, lop);
        } else {
            copyFiles(status, sources, lop);
        }
    }

    public final void copyFiles(int status, List<DownloadFile2> sources, AtomicLong lop) throws DownloadException {
        try {
            downloadInfo.setStatus(this.status = status);
            database.updateStatus(downloadInfo.getTag(), this.status);
            reportProgress(this.status, 0f);
            DownloadFile2 tmp;
            final int total = sources.size();
            for (int i = 0; i < total; i++) {
                tmp = sources.get(i);
                if (System.currentTimeMillis() - lop.get() >= 1000) {
                    lop.set(System.currentTimeMillis());
                    reportProgress(this.status, 100f * i / total);
                }
                try {
                    tmp.create();
                } catch (Throwable ex) {
                    // ignored
                }
            }
            reportProgress(this.status, 100f);
        } catch (Throwable ex) {
            throw new DownloadException(ex);
        }
    }

    public final void copyTree(DownloadFile2 src, DownloadFile2 dst, AtomicLong lop, AtomicLong copied) throws Exception {
        if (src.getPath().equals(dst.getPath())) return;
        if (src.isDirectory()) {
            dst.mkdirs();
            List<DownloadFile2> files = src.listFiles();
            if (files != null) {
                for (DownloadFile2 f : files) {
                    copyTree(f, new DownloadFile2(dst.getFile(), f.getName()), lop, copied);
                }
            }
        } else {
            InputStream dsr = null;
            OutputStream outr = null;
            dst.create();
            try {
                dsr = src.openInputStream();
                outr = dst.openOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = dsr.read(buffer)) != -1) {
                    outr.write(buffer, 0, n);
                    copied.addAndGet(n);
                    long fil = System.currentTimeMillis();
                    if (fil - lop.get() >= 1000) {
                        lop.set(fil);
                        listener.onMergeProgress(downloadInfo.getTotalSize() > 0 ? 100L * copied.get() / downloadInfo.getTotalSize() : 0f);
                    }
                }
            } finally {
                AppSettings.closeQuietly(dsr);
                AppSettings.closeQuietly(outr);
            }
        }
    }

    public void start() {
        getExecutor().execute(() -> runTask());
    }

    public final void connect() {
        startTime = 0L;
        downloadInfo.setStartTime(System.currentTimeMillis());
        getExecutor().execute(scheduler = new ConnectTask(getContext(), options.getConfig(), options.getConfig().getConnectTimeout(),
                options.getConfig().getReadTimeout(), options.getConfig().getMaxRetries(), options.getConfig().getBufferSize(),
                options.getConfig().getHeaders(), this, options.getConfig().isDebug(), false, options.getConfig().getProxy(),
                options.getConfig().getCookies(), options.getConfig().getReferer(), options.getConfig().getUserAgent(),
                TextUtils.isEmpty(options.getConfig().getAuthToken()) ? AppSettings.valueOrDefault(options.getConfig().getCipherKey(),
                options.getConfig().getDefaultCipherKey()) : null, options.getConfig().getPriority(), options.getConfig().isSslVerified()));
    }

}
