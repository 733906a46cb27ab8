package app.download;

import android.content.Context;
import android.text.TextUtils;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;

/**
 * 内容下载任务
 */
public class DownloadTask5 implements DownloadTask2, ConnectTask.TaskListener, ThreadTask.ThreadListener {
    // 下载信息实体
    public final DownloadInfo downloadInfo;
    // 下载线程任务集合
    public final List<ThreadTask> threads;
    // 下载监听器
    public final DownloadListener2 listener;
    // 任务编号
    public volatile int taskId;
    // 进度状态
    public boolean progressSent = false;
    public final WeakReference<Context> contextRef;

    public static class DownloadException extends Exception {

        public DownloadException(Throwable throwable) {
            super(throwable);
        }
    }

    public final Context getContext() {
        // Falls back to the application context once the held context has been collected; get is
        // called twice, so the second call may see a different result.
        if (this.contextRef.get() == null) {
            return DownloadUtils.getAppContext();
        }
        return this.contextRef.get();
    }

    /**
     * 是否存在临时文件
     */
    public final boolean hasTempFile(StorageFile threadFile) {
        if (threadFile.exists() || (findExistingFile(threadFile) != null)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 是否存在已下载文件（包含合并后文件）
     */
    public final boolean hasOutputFile(StorageFile threadFile) {
        if (threadFile.exists() || (findOutputFile(threadFile) != null)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 是否所有线程均已停止
     */
    public final boolean allThreadsStopped() {
        for (ThreadTask t : threads) {
            if (t.isRunning()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 按条件查找文件集合，同时按线程类型收集对应的解码文件
     *
     * @param secondaryFiles 类型 2 线程的解码文件集合
     * @param primaryFiles   类型 1 线程的解码文件集合
     * @param isMain         类型 0 线程是否归入类型 1 集合
     * @param skipIncomplete 是否跳过未下载完成的文件
     */
    public final List<StorageFile> splitThreadFiles(List<ThreadInfo> infos, List<StorageFile> secondaryFiles, List<StorageFile> primaryFiles, boolean isMain, boolean skipIncomplete) throws Throwable {
        List<StorageFile> files = new ArrayList<>(infos.size());
        StorageFile f;
        for (ThreadInfo info : infos) {
            f = DownloadUtils.getThreadFile(this.downloadInfo, info);
            if (skipIncomplete && !f.exists()) {
                continue;
            }
            files.add(f);
            // When this flag is set, only types 2 and 1 are sorted and type 0 goes to neither
            // list; otherwise type 0 goes to the primary list when isMain is set and to the
            // secondary list when it is not, subject to the two enable flags.
            if (downloadInfo.ۦۢۙ()) {
                if (info.ۦۖ۟() == 2) {
                    secondaryFiles.add(DownloadUtils.getDecodedFile(this.downloadInfo, info));
                } else if (info.ۦۖ۟() == 1) {
                    primaryFiles.add(DownloadUtils.getDecodedFile(this.downloadInfo, info));
                }
                continue;
            }
            if (downloadInfo.ۦۡ۬() && (info.ۦۖ۟() == 2 || info.ۦۖ۟() == 0 && !isMain)) {
                secondaryFiles.add(DownloadUtils.getDecodedFile(this.downloadInfo, info));
            }
            if (downloadInfo.ۦۡ۫() && (info.ۦۖ۟() == 1 || info.ۦۖ۟() == 0 && isMain)) {
                primaryFiles.add(DownloadUtils.getDecodedFile(this.downloadInfo, info));
            }
        }
        return files;
    }

    /**
     * 按条件查找文件集合
     *
     * @param skipIncomplete 是否跳过未下载完成的文件
     */
    public final List<StorageFile> listThreadFiles(List<ThreadInfo> infos, boolean skipIncomplete) throws Throwable {
        List<StorageFile> files = new ArrayList<>(infos.size());
        StorageFile f;
        for (ThreadInfo info : infos) {
            f = DownloadUtils.getThreadFile(this.downloadInfo, info);
            if (skipIncomplete && !f.exists()) {
                continue;
            }
            files.add(f);
        }
        return files;
    }

    /**
     * 数据解密
     */
    public final float writeThreadFiles(List<ThreadInfo> infos, int priority, StorageFile outputFile, List<StorageFile> deleteFiles, float progress, AtomicLong lastProgress, boolean skipIncomplete) throws Exception {
        InputStream is = null;
        OutputStream os = null;
        int len = 0;
        byte[] buff = new byte[1 << 13];
        int size = infos.size();
        Cipher cp;
        ThreadInfo info;
        StorageFile f;
        // Stays -1 unless priority is 1, so only priority 1 produces a relative cipher offset.
        int oldSize = -1;
        try {
            byte[] m4aFirstBytes = new byte[6], aacFirstBytes = new byte[2], mp3FirstBytes = new byte[4];
            os = outputFile.openOutputStream();
            // Files with a non-matching type under priority 1 or 2 are skipped and do not advance
            // progress, while the divisor stays the full list size.
            for (int i = 0; i < infos.size(); i++) {
                info = infos.get(i);
                if (priority == 1 || priority == 2) {
                    if (priority != info.ۦۖ۟()) {
                        continue;
                    }
                }
                f = DownloadUtils.getThreadFile(this.downloadInfo, info);
                if (priority == 1 && oldSize == -1) {
                    oldSize = info.ۦۖۡ();
                }
                if (skipIncomplete && !f.exists()) {
                    continue;
                }
                cp = null;
                is = f.openInputStream(info.ۦۖ۬());
                try {
                    if (downloadInfo.ۦ۟۫()) {
                        // The cipher position is taken relative to the first matching thread's
                        // value once priority 1 has set oldSize; for example oldSize 4096 and a
                        // thread value of 12288 give 8192. Otherwise the thread's own value is
                        // used as it stands.
                        cp = DownloadUtils.createCipher(info.ۦۖۥ(), info.ۦۖۤ(), oldSize > 0 ? (info.ۦۖۡ() - oldSize) : info.ۦۖۡ());
                    }
                } catch (Throwable e) {
                    // 创建失败时按未加密处理
                }
                // If cipher creation throws, cp stays null and the file is copied as read.
                try {
                    byte[] finalFirstBytes;
                    // 已识别的文件头前缀不写入输出文件
                    if (downloadInfo.ۦ۠ۖ() && (!downloadInfo.ۦ۟۫())) {
                        int m4aFirstBytesLen = is.read(m4aFirstBytes);
                        // A 6-byte prefix match writes nothing of those 6 bytes; a short first
                        // read is checked as it stands.
                        if (!DownloadUtils.isHeaderPrefix(m4aFirstBytes)) {
                            if (m4aFirstBytesLen > 0) {
                                int aacFirstBytesLen = is.read(aacFirstBytes);
                                if (DownloadUtils.isHeaderPrefix8(m4aFirstBytes, aacFirstBytes)) {
                                    // 跳过该前缀
                                } else if (aacFirstBytesLen <= 0) {
                                    os.write(m4aFirstBytes, 0, m4aFirstBytesLen);
                                } else {
                                    int mp3FirstBytesLen = is.read(mp3FirstBytes);
                                    if (DownloadUtils.isHeaderPrefix12(m4aFirstBytes, aacFirstBytes, mp3FirstBytes)) {
                                        // 跳过该前缀
                                    } else {
                                        os.write(m4aFirstBytes, 0, m4aFirstBytesLen);
                                        os.write(aacFirstBytes, 0, aacFirstBytesLen);
                                        if (mp3FirstBytesLen > 0) {
                                            os.write(mp3FirstBytes, 0, mp3FirstBytesLen);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The buffer is 8 KiB; cipher output may be shorter than the input, or null,
                    // until doFinal flushes the remainder.
                    while ((len = is.read(buff)) != -1) {
                        if (cp != null) {
                            finalFirstBytes = cp.update(buff, 0, len);
                            if (finalFirstBytes != null) {
                                os.write(finalFirstBytes, 0, finalFirstBytes.length);
                            }
                        } else {
                            os.write(buff, 0, len);
                        }
                    }
                    if (cp != null) {
                        try {
                            // A failing doFinal is swallowed, so a bad final block silently drops
                            // the trailing bytes instead of aborting the merge.
                            finalFirstBytes = cp.doFinal();
                            if (finalFirstBytes != null) {
                                os.write(finalFirstBytes, 0, finalFirstBytes.length);
                            }
                        } catch (Throwable e) {
                            // 忽略
                        }
                    }
                    os.flush();
                    // 添加需要删除的文件
                    deleteFiles.add(f);
                } finally {
                    DownloadUtils.closeQuietly(is);
                }
                // Progress counts finished files, and updates are sent at most once per second,
                // shared through lastProgress across calls; for example 3 of 12 gives 25.0.
                progress++;
                if ((System.currentTimeMillis() - lastProgress.get()) >= 1000) {
                    lastProgress.set(System.currentTimeMillis());
                    this.publishProgress(this.taskId, 100.0F * progress / size);
                }
            }
        } finally {
            DownloadUtils.closeQuietly(os);
        }
        return progress;
    }

    /**
     * 将加密或压缩的线程文件解码为新文件，其余文件直接使用
     */
    public final float copyThreadFiles(List<ThreadInfo> infos, int priority, List<StorageFile> srcFiles, List<StorageFile> decryptFiles, float progress, AtomicLong lastProgress, boolean skipIncomplete) throws Exception {
        int len = 0;
        byte[] buff = new byte[1 << 13];
        int size = infos.size();
        Cipher cp;
        ThreadInfo info;
        StorageFile f, df;
        int oldSize = -1;
        for (int i = 0; i < infos.size(); i++) {
            info = infos.get(i);
            if (priority == 1 || priority == 2) {
                if (priority != info.ۦۖ۟()) {
                    continue;
                }
            }
            f = DownloadUtils.getThreadFile(this.downloadInfo, info);
            // Files that are neither encrypted nor gzip/deflate encoded are used in place with no
            // copy; skipped missing files still advance progress here, unlike in writeThreadFiles.
            if (!downloadInfo.ۦ۟۫() && (!DownloadUtils.matchesAny(info.ۦۖ۬(), "gzip", "deflate"))) {
                if (skipIncomplete && !f.exists()) {
                    progress++;
                    continue;
                }
                // 未加密且未压缩的文件直接加入结果文件集合
                decryptFiles.add(f);
                progress++;
                if ((System.currentTimeMillis() - lastProgress.get()) >= 1000) {
                    lastProgress.set(System.currentTimeMillis());
                    this.publishProgress(this.taskId, 100.0F * progress / size);
                }
                continue;
            }
            if (priority == 1 && oldSize == -1) {
                oldSize = info.ۦۖۡ();
            }
            if (skipIncomplete && !f.exists()) {
                progress++;
                continue;
            }
            df = DownloadUtils.getDecodedFile(this.downloadInfo, info);
            InputStream is = f.openInputStream(info.ۦۖ۬());
            OutputStream os = df.openOutputStream();
            cp = null;
            try {
                if (downloadInfo.ۦ۟۫()) {
                    cp = DownloadUtils.createCipher(info.ۦۖۥ(), info.ۦۖۤ(), oldSize > 0 ? (info.ۦۖۡ() - oldSize) : info.ۦۖۡ());
                }
            } catch (Throwable e) {
                // 创建失败时按未加密处理
            }
            try {
                byte[] finalFirstBytes;
                while ((len = is.read(buff)) != -1) {
                    if (cp != null) {
                        finalFirstBytes = cp.update(buff, 0, len);
                        if (finalFirstBytes != null) {
                            os.write(finalFirstBytes, 0, finalFirstBytes.length);
                        }
                    } else {
                        os.write(buff, 0, len);
                    }
                }
                if (cp != null) {
                    try {
                        finalFirstBytes = cp.doFinal();
                        if (finalFirstBytes != null) {
                            os.write(finalFirstBytes, 0, finalFirstBytes.length);
                        }
                    } catch (Throwable e) {
                        // 忽略
                    }
                }
                os.flush();
                // 将源文件加入需要删除或重命名的文件集合，解码后的文件加入结果文件集合
                srcFiles.add(f);
                // The source and decoded file are recorded only after a complete write, so an
                // exception leaves both lists without this pair.
                decryptFiles.add(df);
            } finally {
                DownloadUtils.closeQuietly(os);
                DownloadUtils.closeQuietly(is);
            }
            progress++;
            if ((System.currentTimeMillis() - lastProgress.get()) >= 1000) {
                lastProgress.set(System.currentTimeMillis());
                this.publishProgress(this.taskId, 100.0F * progress / size);
            }
        }
        return progress;
    }

    /**
     * 查找下载临时目录（包含合并后临时文件）
     */
    public final StorageFile findExistingFile(StorageFile file) {
        String mainKey = file.getName() + ".";
        String fKey = file.getName() + ".mp4";
        // A sibling counts only if it starts with this file's name plus a dot, is not the ".mp4"
        // sibling and is non-empty; a match is returned only when exactly one such file exists, so
        // zero or several candidates fall through to the cache directories.
        List<StorageFile> files = (new StorageFile(file.getParent())).listFiles(p -> (p.getName().startsWith(mainKey) && !p.getName().equals(fKey) && p.length() > 0));
        if (files != null && files.size() == 1) {
            return files.get(0);
        }
        // The same exactly-one rule applies in each cache ".tmp" directory, searched in this
        // order: storage root for false, storage root for true, then the app cache directory; the
        // first directory with a single match wins.
        String key = downloadInfo.ۦۛۦ() + "_ofile_a.";
        String dp = DownloadUtils.getStorageRoot(this.getContext(), false);
        if (!TextUtils.isEmpty(dp)) {
            dp = dp + "/Android/data/" + this.getContext().getPackageName() + "/cache/.tmp";
            files = (new StorageFile(dp)).listFiles(p -> (p.getName().startsWith(key) && p.length() > 0));
            if (files != null && files.size() == 1) {
                return files.get(0);
            }
        }
        dp = DownloadUtils.getStorageRoot(this.getContext(), true);
        if (!TextUtils.isEmpty(dp)) {
            dp = dp + "/Android/data/" + this.getContext().getPackageName() + "/cache/.tmp";
            files = (new StorageFile(dp)).listFiles(p -> (p.getName().startsWith(key) && p.length() > 0));
            if (files != null && files.size() == 1) {
                return files.get(0);
            }
        }
        dp = this.getContext().getCacheDir().getAbsolutePath() + "/.tmp";
        files = (new StorageFile(dp)).listFiles(p -> (p.getName().startsWith(key) && p.length() > 0));
        if (files != null && files.size() == 1) {
            return files.get(0);
        }
        return null;
    }

    /**
     * 查找合并后文件
     */
    public final StorageFile chooseOutputFile(StorageFile outputFile, StorageFile tempFile) {
        StorageFile nf = null;
        String dp = DownloadUtils.getStorageRoot(this.getContext(), false);
        if (!TextUtils.isEmpty(dp)) {
            // The suffix is ".mp4" whenever an output file is given, otherwise the value from
            // downloadInfo; a file that is missing or has length zero is discarded so the next
            // location is tried.
            nf = new StorageFile(dp + "/Android/data/" + this.getContext().getPackageName() + "/cache/.tmp", this.downloadInfo.ۦۛۦ() + "_ofile" + (outputFile != null ? ".mp4" : this.downloadInfo.ۦۗۗ()));
            if (!nf.exists() || nf.length(false) == 0) {
                nf = null;
            }
        }
        if (nf == null) {
            dp = DownloadUtils.getStorageRoot(this.getContext(), true);
            if (!TextUtils.isEmpty(dp)) {
                nf = new StorageFile(dp + "/Android/data/" + this.getContext().getPackageName() + "/cache/.tmp", this.downloadInfo.ۦۛۦ() + "_ofile" + (outputFile != null ? ".mp4" : this.downloadInfo.ۦۗۗ()));
                if (!nf.exists() || nf.length(false) == 0) {
                    nf = null;
                }
            }
        }
        if (nf == null) {
            nf = new StorageFile(this.getContext().getCacheDir().getAbsolutePath() + "/.tmp", this.downloadInfo.ۦۛۦ() + "_ofile" + (outputFile == null ? this.downloadInfo.ۦۗۗ() : ".mp4"));
            if (!nf.exists() || nf.length(false) == 0) {
                nf = null;
            }
        }
        // When no cached file is found, the temp file is preferred over the output file only if
        // one of the two arguments is null; with both given and nothing cached the result is null
        // even if they exist.
        if (nf == null && (tempFile == null || outputFile == null)) {
            return (tempFile != null && tempFile.exists()) ? tempFile : ((outputFile != null && outputFile.exists()) ? outputFile : null);
        } else {
            return nf;
        }
    }

    /**
     * 存储进度信息
     */
    public long updateDownloaded(long progress) {
        // Progress beyond the known length is added onto the stored value before progress is
        // saved; for example length 1000, stored 50 and progress 1200 give 50 + 1200 - 1000 = 250.
        long length = downloadInfo.ۦۘۨ();
        if (length > 0L && progress > length) {
            downloadInfo.ۦۡۧ(downloadInfo.ۦۖۚ() + progress - length);
        }
        downloadInfo.ۦۤۦ(progress);
        return downloadInfo.ۦۖۚ();
    }

    /**
     * 关键词扫描
     */
    public final boolean scanForKeywords(List<ThreadInfo> infos, int priority, boolean isMain, boolean skipIncomplete) {
        if (this.downloadInfo.ۦ۟ۦ()) {
            return false;
        }
        InputStream is = null;
        Cipher cp;
        int len;
        int count = 0;
        int hsm = 0;
        String text, key;
        ThreadInfo info;
        byte[] buff = new byte[1 << 13];
        // Keys mapped to true must start the trimmed text; on the first mismatch scanning of that
        // file stops. Keys mapped to false or null may appear anywhere.
        Map<String, Boolean> keywords = (isMain || priority == 1) ? DownloadUtils.primaryKeywords : DownloadUtils.secondaryKeywords;
        if (keywords == null || keywords.size() == 0) return false;
        int keyLength = 0, maxKeyLength = 0, keyTotalLength = 0, oldSize = -1;
        for (String k : keywords.keySet()) {
            if (k != null) {
                keyLength = k.length();
                keyTotalLength += keyLength;
                maxKeyLength = Math.max(maxKeyLength, keyLength);
            }
        }
        // The buffer is trimmed to its last maxKeyLength characters once it grows past max(1000,
        // sum of key lengths), so a key split across reads can still match.
        int minKeyTotalLength = 1000;
        keyTotalLength = Math.max(minKeyTotalLength, keyTotalLength);
        StringBuilder sb = new StringBuilder();
        StorageFile f;
        for (int i = 0; i < infos.size(); i++) {
            info = infos.get(i);
            if (!((priority == 1 || priority == 2) && priority != info.ۦۖ۟())) {
                try {
                    is = null;
                    // Unlike the copy methods, the offset base is taken from the first file
                    // examined whatever the priority.
                    if (oldSize == -1) {
                        oldSize = info.ۦۖۡ();
                    }
                    f = DownloadUtils.getThreadFile(this.downloadInfo, info);
                    if (skipIncomplete && !f.exists()) {
                        continue;
                    }
                    is = f.openInputStream(info.ۦۖ۬());
                    cp = null;
                    try {
                        if (this.downloadInfo.ۦ۟۫()) {
                            cp = DownloadUtils.createCipher(info.ۦۖۥ(), info.ۦۖۤ(), oldSize > 0 ? (info.ۦۖۡ() - oldSize) : info.ۦۖۡ());
                        }
                    } catch (Throwable e) {
                        // 创建失败时按未加密处理
                    }
                    while ((len = is.read(buff)) != -1) {
                        if (cp != null) {
                            byte[] bytes = cp.update(buff, 0, len);
                            if (bytes != null) {
                                // Bytes are decoded with the platform default charset per chunk,
                                // so a multi-byte character split across reads may not match.
                                sb.append(new String(bytes, 0, bytes.length));
                            }
                        } else {
                            sb.append(new String(buff, 0, len));
                        }
                        text = sb.toString();
                        text = text.trim();
                        boolean isEnd = false;
                        for (Map.Entry<String, Boolean> en : keywords.entrySet()) {
                            key = en.getKey();
                            if (TextUtils.isEmpty(key)) continue;
                            if (en.getValue() != null) {
                                if (en.getValue()) {
                                    if (text.startsWith(key)) {
                                        sb.setLength(0);
                                        return true;
                                    } else {
                                        isEnd = true;
                                        break;
                                    }
                                } else {
                                    if (text.contains(key)) {
                                        sb.setLength(0);
                                        return true;
                                    }
                                }
                            } else {
                                if (text.contains(key)) {
                                    sb.setLength(0);
                                    return true;
                                }
                            }
                        }
                        if (isEnd) {
                            break;
                        }
                        hsm = sb.length();
                        if (hsm > keyTotalLength) {
                            sb.replace(0, hsm - maxKeyLength, "");
                        }
                    }
                    if (cp != null) {
                        try {
                            byte[] bytes = cp.doFinal();
                            if (bytes != null) {
                                sb.append(new String(bytes, 0, bytes.length));
                            }
                        } catch (Throwable e) {
                            // 忽略
                        }
                    }
                    DownloadUtils.closeQuietly(is);
                    // At most five files are scanned; the fifth finished file returns false before
                    // its final check.
                    if (++count >= 5) {
                        sb.setLength(0);
                        return false;
                    }
                    text = sb.toString();
                    text = text.trim();
                    for (Map.Entry<String, Boolean> en : keywords.entrySet()) {
                        key = en.getKey();
                        if (TextUtils.isEmpty(key)) continue;
                        if (en.getValue() != null) {
                            if (en.getValue()) {
                                if (text.startsWith(key)) {
                                    sb.setLength(0);
                                    return true;
                                }
                            } else {
                                if (text.contains(key)) {
                                    sb.setLength(0);
                                    return true;
                                }
                            }
                        } else {
                            if (text.contains(key)) {
                                sb.setLength(0);
                                return true;
                            }
                        }
                    }
                    sb.setLength(0);
                } catch (Throwable e) {
                    // 读取失败时跳过该线程文件
                    sb.setLength(0);
                } finally {
                    DownloadUtils.closeQuietly(is);
                }
            }
        }
        return false;
    }

    public final void publishProgress(int taskId, float progress) {
        this.listener.onProgress(taskId, progress);
        // onProgressStarted fires once per task, after the first onProgress call; progressSent is
        // not volatile.
        if (!this.progressSent) {
            this.progressSent = true;
            this.listener.onProgressStarted();
        }
    }
}
