package app.download;

import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.arthenica.mobileffmpeg.Config;
import com.aspsine.multithreaddownload.DownloadInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadTask5 implements DownloadController, TaskScheduler.ResponseListener, DownloadThread.ResourceListener {
    public volatile int status;
    public boolean stopped = false;
    public long lastUpdate = 0;
    public final DownloadListener2 listener;
    public final DownloadStore store;
    public final DownloadInfo downloadInfo;

    /**
     * Wraps a cause; the catch block below treats it as status 151 instead of 155.
     */
    public static class DownloadException extends Exception {
        public DownloadException(Throwable e) {
            super(e);
        }
    }

    /**
     * Converts downloaded media with FFmpeg into outputFile. It either muxes video and audio,
     * remuxes audio only, or remuxes video only. Non-empty segment lists are first joined through
     * the concat demuxer. Only one conversion runs at a time, and the converting flag is cleared
     * on every exit path. Returns the new file when the output had to go to the cache, otherwise
     * null.
     */
    public final StorageFile convertMedia(StorageFile tempVideoFile, StorageFile tempAudioFile, List<StorageFile> videoList, List<StorageFile> audioList, StorageFile outputFile, AtomicLong id) throws Throwable {
        StorageFile localTempVideoFile = null;
        StorageFile localTempAudioFile = null;
        boolean outputInCache = false;
        boolean deleteTempVideo = true;
        boolean deleteTempAudio = true;
        try {
            if (!DownloadUtils.isFfmpegAvailable(false)) {
                throw new Exception("FFmpeg not found");
            }
            // Status 152 is stored and shown at 0% before any work, so a crash leaves it recorded.
            status = 152;
            downloadInfo.ۦۦ۬(152);
            store.updateStatus(downloadInfo.ۦۛۦ(), status);
            updateProgress(status, 0);

            boolean canAccessPath = DownloadUtils.canAccessPath(getContext(), outputFile.getPath());
            String ext = null;
            // The output goes to the cache only when the target path is neither accessible nor
            // writable.
            outputInCache = !canAccessPath && !outputFile.getTargetFile().canWrite();
            // The duration is converted from seconds to milliseconds for progress, e.g. 12.5
            // becomes 12500. Statistics are only hooked up when this is positive.
            long duration = (long) (downloadInfo.ۦۙۚ() * 1000.0);
            // only one conversion runs at a time
            while (DownloadUtils.converting.get()) {
                SystemClock.sleep(20);
            }
            DownloadUtils.converting.set(true);
            // When unset, a failed conversion keeps the source as .ts.
            boolean ffmpegError = DownloadUtils.getSettings(getContext()).getBoolean("idm_convert_ts_files_ffmpeg_error", true);
            try {
                Config.ۦۖۨ();
                // convert media
                try {
                    if (duration > 0)
                        Config.ۦۖ۬(stats -> onStatistics(id, duration, stats));
                    if (tempAudioFile != null) {
                        // pick the output extension from the audio codec
                        try {
                            MediaInfo info = audioList.size() > 0 ? probeFiles(audioList) : MediaParser.parse(tempAudioFile.getPath());
                            if (info != null && info.getStreams() != null) {
                                for (StreamInfo stream : info.getStreams()) {
                                    if (DownloadUtils.isEqual(stream.getCodecType(), "audio") && !TextUtils.isEmpty(stream.getCodecName())) {
                                        // vorbis maps to .ogg, and any other codec name becomes
                                        // its own extension, e.g. opus gives .opus.
                                        ext = stream.getCodecName().equalsIgnoreCase("vorbis") ? ".ogg" : "." + stream.getCodecName().toLowerCase();
                                        break;
                                    }
                                }
                            } else if (!tempAudioFile.isUri())
                                localTempAudioFile = createAudioOutput(tempAudioFile);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    if (ext == null) ext = ".aac";
                    // An audio-only result is never saved as .eac3 or .ac3; it falls back to .aac.
                    if (tempVideoFile == null && DownloadUtils.endsWithAny(ext, ".eac3", ".ac3")) {
                        ext = ".aac";
                    }
                    if (outputInCache) {
                        // The cache name is the download id plus _ofile, with .mp4 when there is
                        // video, else the audio extension.
                        outputFile = new StorageFile(DownloadUtils.getCachePath(getContext()), downloadInfo.ۦۛۦ() + "_ofile" + (tempVideoFile != null ? ".mp4" : ext));
                    } else if (tempVideoFile == null && !DownloadUtils.isEqual(downloadInfo.ۦۗۗ(), ext)) {
                        // Audio-only output whose extension differs gets renamed. The record is
                        // stored, and listeners are told of the new name before conversion.
                        String newPath = outputFile.getNewPath(ext);
                        outputFile = new StorageFile(outputFile.getDirectory(), newPath);
                        downloadInfo.ۦۦۜ(newPath);
                        downloadInfo.ۦۦۜ(DownloadUtils.getOutputPath(getContext(), downloadInfo, false));
                        store.update(downloadInfo);
                        listener.onComplete(downloadInfo.ۦۗۥ(), downloadInfo.ۦۘ۟(), downloadInfo.ۦۛۥ());
                    }
                    // Any earlier output is removed before FFmpeg writes; -y also allows
                    // overwriting.
                    outputFile.delete();
                    int rc;
                    if (tempVideoFile != null && tempAudioFile != null) {
                        // audio file
                        if (audioList.size() > 0) {
                            // The joined audio goes next to the source with the extension appended
                            // when that place is usable, else into the cache as id_ofile_a plus
                            // the extension.
                            localTempAudioFile = DownloadUtils.canAccessPath(getContext(), tempAudioFile.getPath()) || tempAudioFile.getTargetFile().canWrite() ? new StorageFile(tempAudioFile.getPath() + ext) : new StorageFile(DownloadUtils.getCachePath(getContext()), downloadInfo.ۦۛۦ() + "_ofile_a" + ext);
                        } else if (localTempAudioFile == null && tempAudioFile.isUri()) {
                            localTempAudioFile = DownloadUtils.canAccessPath(getContext(), tempAudioFile.getPath()) || tempAudioFile.getTargetFile().canWrite() ? new StorageFile(tempAudioFile.getPath() + ext) : new StorageFile(DownloadUtils.getCachePath(getContext()), downloadInfo.ۦۛۦ() + "_ofile_a" + ext);
                        } else if (localTempAudioFile == null) {
                            localTempAudioFile = createAudioOutput(tempAudioFile);
                        }
                        // video file
                        if (videoList.size() > 0) {
                            // Same placement rule for the joined video, always with .mp4.
                            localTempVideoFile = DownloadUtils.canAccessPath(getContext(), tempVideoFile.getPath()) || tempVideoFile.getTargetFile().canWrite() ? new StorageFile(tempVideoFile.getPath() + ".mp4") : new StorageFile(DownloadUtils.getCachePath(getContext()), downloadInfo.ۦۛۦ() + "_ofile_v.mp4");
                        } else if (tempVideoFile.isUri()) {
                            localTempVideoFile = DownloadUtils.canAccessPath(getContext(), tempVideoFile.getPath()) || tempVideoFile.getTargetFile().canWrite() ? new StorageFile(tempVideoFile.getPath() + ".mp4") : new StorageFile(DownloadUtils.getCachePath(getContext()), downloadInfo.ۦۛۦ() + "_ofile_v.mp4");
                        } else {
                            localTempVideoFile = createVideoOutput(tempVideoFile);
                        }
                        // join the audio segments
                        int audioRc = 0;
                        if (audioList.size() > 0) {
                            StorageFile localConcatFile = null;
                            BufferedOutputStream os = null;
                            try {
                                final byte[] prefix = "file '".getBytes();
                                final byte[] postfix = "'\n".getBytes();
                                localConcatFile = new StorageFile(getContext().getCacheDir(), UUID.randomUUID() + ".txt");
                                os = new BufferedOutputStream(localConcatFile.openOutputStream());
                                // Only the first segment is tested for readability, and that one
                                // answer decides path or descriptor form for every entry in the
                                // list.
                                boolean canRead = audioList.get(0).getFile().canRead();
                                for (StorageFile file : audioList) {
                                    os.write(prefix);
                                    // The concat list wraps each path in single quotes, so an
                                    // embedded quote is written as '\'' (close, escaped quote,
                                    // reopen). For example, it's.ts becomes 'it'\''s.ts'.
                                    if (canRead) os.write(file.getPath().replace("'", "'\\''").getBytes());
                                    else
                                        os.write(String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), file.getFd("r")).getBytes());
                                    os.write(postfix);
                                }
                                // The list is flushed and closed before FFmpeg opens it, so FFmpeg
                                // reads the complete file. The finally block closes the stream
                                // again and always deletes the list.
                                os.flush();
                                DownloadUtils.closeStream(os);
                                // -safe 0 lets the list hold absolute and /proc paths.
                                // aac_adtstoasc rewrites ADTS AAC headers for MP4-style
                                // containers. If that run fails, the partial output is removed and
                                // the copy is retried without the filter, for audio the filter
                                // does not accept.
                                audioRc = FFmpegRunner.execute(new String[]{"-y", "-analyzeduration", "15M", "-f", "concat", "-safe", "0", "-i", localConcatFile.getFile().canRead() ? localConcatFile.getPath() : String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), localConcatFile.getFd("r")), "-c:a", "copy", "-bsf:a", "aac_adtstoasc", localTempAudioFile.getPath()});
                                if (audioRc != 0) {
                                    localTempAudioFile.delete();
                                    audioRc = FFmpegRunner.execute(new String[]{"-y", "-analyzeduration", "15M", "-f", "concat", "-safe", "0", "-i", localConcatFile.getFile().canRead() ? localConcatFile.getPath() : String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), localConcatFile.getFd("r")), "-c:a", "copy", localTempAudioFile.getPath()});
                                }
                            } finally {
                                DownloadUtils.closeStream(os);
                                DownloadUtils.deleteFile(localConcatFile);
                            }
                        } else {
                            // Without segments, a URI source is used directly as mux input and is
                            // never deleted here.
                            if (tempAudioFile.isUri()) localTempAudioFile = tempAudioFile;
                            deleteTempAudio = false;
                        }
                        if (audioRc != 0) {
                            Log.e("FFmpeg", Config.ۦۖۦ());
                            if (localTempVideoFile != null) localTempVideoFile.delete();
                            // Checked before deleting, since the audio temp may be the caller's
                            // own file.
                            if (deleteTempAudio) localTempAudioFile.delete();
                            throw new Exception("Error converting Audio");
                        }
                        // join the video segments
                        int videoRc = 0;
                        if (videoList.size() > 0) {
                            StorageFile localConcatFile = null;
                            BufferedOutputStream os = null;
                            try {
                                final byte[] prefix = "file '".getBytes();
                                final byte[] postfix = "'\n".getBytes();
                                localConcatFile = new StorageFile(getContext().getCacheDir(), UUID.randomUUID() + ".txt");
                                os = new BufferedOutputStream(localConcatFile.openOutputStream());
                                boolean canRead = videoList.get(0).getFile().canRead();
                                for (StorageFile file : videoList) {
                                    os.write(prefix);
                                    if (canRead) os.write(file.getPath().replace("'", "'\\''").getBytes());
                                    else
                                        os.write(String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), file.getFd("r")).getBytes());
                                    os.write(postfix);
                                }
                                os.flush();
                                DownloadUtils.closeStream(os);
                                videoRc = FFmpegRunner.execute(new String[]{"-y", "-analyzeduration", "15M", "-f", "concat", "-safe", "0", "-i", localConcatFile.getFile().canRead() ? localConcatFile.getPath() : String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), localConcatFile.getFd("r")), "-c:v", "copy", localTempVideoFile.getPath()});
                            } finally {
                                DownloadUtils.closeStream(os);
                                DownloadUtils.deleteFile(localConcatFile);
                            }
                        } else {
                            if (tempVideoFile.isUri()) localTempVideoFile = tempVideoFile;
                            deleteTempVideo = false;
                        }
                        if (videoRc != 0) {
                            Log.e("FFmpeg", Config.ۦۖۦ());
                            if (deleteTempVideo) localTempVideoFile.delete();
                            if (deleteTempAudio) localTempAudioFile.delete();
                            throw new Exception("Error converting Video");
                        }
                        // Once segments were joined, the merged temp files are kept rather than
                        // deleted in the outer finally. State 151 is reported with both segment
                        // lists.
                        if (videoList.size() > 0 || audioList.size() > 0) {
                            deleteTempVideo = false;
                            deleteTempAudio = false;
                            notifyState(151, DownloadUtils.mergeLists(videoList, audioList), true, id);
                        }
                        // mux video and audio
                        rc = FFmpegRunner.execute(new String[]{"-y", "-i", localTempVideoFile.getFile().canRead() ? localTempVideoFile.getPath() : String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), localTempVideoFile.getFd("r")), "-i", localTempAudioFile.getFile().canRead() ? localTempAudioFile.getPath() : String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), localTempAudioFile.getFd("r")), "-c", "copy", "-map", "0:v:0", "-map", "1:a:0", "-bsf:a", "aac_adtstoasc", "-f", "mp4", outputFile.getPath()});
                        if (rc != 0) {
                            rc = FFmpegRunner.execute(new String[]{"-y", "-i", localTempVideoFile.getFile().canRead() ? localTempVideoFile.getPath() : String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), localTempVideoFile.getFd("r")), "-i", localTempAudioFile.getFile().canRead() ? localTempAudioFile.getPath() : String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), localTempAudioFile.getFd("r")), "-c", "copy", "-bsf:a", "aac_adtstoasc", "-f", "mp4", outputFile.getPath()});
                        }
                        if (rc != 0) {
                            rc = FFmpegRunner.execute(new String[]{"-y", "-i", localTempVideoFile.getFile().canRead() ? localTempVideoFile.getPath() : String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), localTempVideoFile.getFd("r")), "-i", localTempAudioFile.getFile().canRead() ? localTempAudioFile.getPath() : String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), localTempAudioFile.getFd("r")), "-c", "copy", "-f", "mp4", outputFile.getPath()});
                        }
                        // The intermediate audio and video files are removed only after a
                        // successful mux. On failure they are left for the outer finally, which
                        // honours the delete flags.
                        if (rc == 0) {
                            localTempVideoFile.delete();
                            localTempAudioFile.delete();
                        }
                    } else if (tempAudioFile != null) {
                        if (audioList.size() > 0) {
                            StorageFile localConcatFile = null;
                            BufferedOutputStream os = null;
                            try {
                                final byte[] prefix = "file '".getBytes();
                                final byte[] postfix = "'\n".getBytes();
                                localConcatFile = new StorageFile(getContext().getCacheDir(), UUID.randomUUID() + ".txt");
                                os = new BufferedOutputStream(localConcatFile.openOutputStream());
                                boolean canRead = audioList.get(0).getFile().canRead();
                                for (StorageFile file : audioList) {
                                    os.write(prefix);
                                    if (canRead) os.write(file.getPath().replace("'", "'\\''").getBytes());
                                    else
                                        os.write(String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), file.getFd("r")).getBytes());
                                    os.write(postfix);
                                }
                                os.flush();
                                DownloadUtils.closeStream(os);
                                rc = FFmpegRunner.execute(new String[]{"-y", "-analyzeduration", "15M", "-f", "concat", "-safe", "0", "-i", localConcatFile.getFile().canRead() ? localConcatFile.getPath() : String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), localConcatFile.getFd("r")), "-c:a", "copy", "-bsf:a", "aac_adtstoasc", outputFile.getPath()});
                                if (rc != 0) {
                                    rc = FFmpegRunner.execute(new String[]{"-y", "-analyzeduration", "15M", "-f", "concat", "-safe", "0", "-i", localConcatFile.getFile().canRead() ? localConcatFile.getPath() : String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), localConcatFile.getFd("r")), "-c:a", "copy", outputFile.getPath()});
                                }
                            } finally {
                                DownloadUtils.closeStream(os);
                                DownloadUtils.deleteFile(localConcatFile);
                            }
                        } else {
                            rc = FFmpegRunner.execute(new String[]{"-y", "-i", tempAudioFile.getFile().canRead() ? tempAudioFile.getPath() : String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), tempAudioFile.getFd("r")), "-c:a", "copy", "-bsf:a", "aac_adtstoasc", outputFile.getPath()});
                            if (rc != 0) {
                                rc = FFmpegRunner.execute(new String[]{"-y", "-i", tempAudioFile.getFile().canRead() ? tempAudioFile.getPath() : String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), tempAudioFile.getFd("r")), "-c:a", "copy", outputFile.getPath()});
                            }
                            // an output clearly shorter than the input counts as broken
                            boolean tooShort = false;
                            if (rc == 0) {
                                try {
                                    MediaInfo input = MediaParser.parse(tempAudioFile.getPath());
                                    if (input != null) {
                                        MediaInfo output = MediaParser.parse(outputFile.getPath());
                                        // The output counts as too short when its duration is
                                        // positive but under 90% of the input's. For example, a
                                        // 100 s input yielding 85 s is too short. An output
                                        // duration of 0 or one that can't be parsed never counts.
                                        if (output != null && (DownloadUtils.parseDouble(output.getDuration(), 0.0) > 0.0 && DownloadUtils.parseDouble(output.getDuration(), 0.0) < DownloadUtils.parseDouble(input.getDuration(), 0.0) * 0.9)) {
                                            tooShort = true;
                                        }
                                    }
                                } catch (Throwable ignored) {
                                }
                            }
                            // After a successful run only a too-short result triggers the
                            // fallback. After a failed run the ffmpeg-error setting decides. The
                            // fallback keeps the source as a .ts download and forces rc to 0.
                            if (rc == 0 ? tooShort : ffmpegError) {
                                // keep the source file as a .ts download
                                outputFile.delete();
                                String directory = downloadInfo.ۦۗۥ();
                                String oldName = downloadInfo.ۦۘ۟();
                                String tsName = downloadInfo.ۦۘۖ(".ts");
                                String newName = DownloadUtils.joinPath(downloadInfo.ۦۗۥ(), tsName);
                                File file = new File(downloadInfo.ۦۗۥ(), newName);
                                // When the source already sits at the .ts name, only the stored
                                // name changes.
                                if (tempAudioFile.matchesFile(file.getAbsolutePath())) {
                                    downloadInfo.ۦۦۜ(newName);
                                    if (outputInCache)
                                        outputFile = new StorageFile(file);
                                } else if (outputInCache) {
                                    downloadInfo.ۦۦۜ(newName);
                                    outputFile = new StorageFile(tempAudioFile.getFile());
                                } else {
                                    // move directory
                                    downloadInfo.ۦۢۡ(tempAudioFile.getDirectory());
                                    downloadInfo.ۦۦۜ(tempAudioFile.getFileName());
                                }
                                store.update(downloadInfo);
                                // The old name is renamed before listeners hear of the completed
                                // file.
                                DownloadUtils.renameFile(directory, oldName, true);
                                listener.onComplete(downloadInfo.ۦۗۥ(), downloadInfo.ۦۘ۟(), downloadInfo.ۦۛۥ());
                                // Nulling the source stops the success branch below from deleting
                                // the file that now is the download.
                                tempAudioFile = null;
                                rc = 0;
                            }
                        }
                    } else {
                        if (tempVideoFile == null) {
                            throw new Exception("Audio or Video not found");
                        }
                        if (videoList.size() > 0) {
                            StorageFile localConcatFile = null;
                            BufferedOutputStream os = null;
                            try {
                                final byte[] prefix = "file '".getBytes();
                                final byte[] postfix = "'\n".getBytes();
                                localConcatFile = new StorageFile(getContext().getCacheDir(), UUID.randomUUID() + ".txt");
                                os = new BufferedOutputStream(localConcatFile.openOutputStream());
                                boolean canRead = videoList.get(0).getFile().canRead();
                                for (StorageFile file : videoList) {
                                    os.write(prefix);
                                    if (canRead) os.write(file.getPath().replace("'", "'\\''").getBytes());
                                    else
                                        os.write(String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), file.getFd("r")).getBytes());
                                    os.write(postfix);
                                }
                                os.flush();
                                DownloadUtils.closeStream(os);
                                rc = FFmpegRunner.execute(new String[]{"-y", "-analyzeduration", "15M", "-f", "concat", "-safe", "0", "-i", localConcatFile.getFile().canRead() ? localConcatFile.getPath() : String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), localConcatFile.getFd("r")), "-c", "copy", "-bsf:a", "aac_adtstoasc", "-f", "mp4", outputFile.getPath()});
                                if (rc != 0) {
                                    rc = FFmpegRunner.execute(new String[]{"-y", "-analyzeduration", "15M", "-f", "concat", "-safe", "0", "-i", localConcatFile.getFile().canRead() ? localConcatFile.getPath() : String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), localConcatFile.getFd("r")), "-c", "copy", "-f", "mp4", outputFile.getPath()});
                                }
                            } finally {
                                DownloadUtils.closeStream(os);
                                DownloadUtils.deleteFile(localConcatFile);
                            }
                        } else {
                            rc = FFmpegRunner.execute(new String[]{"-y", "-i", tempVideoFile.getFile().canRead() ? tempVideoFile.getPath() : String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), tempVideoFile.getFd("r")), "-c", "copy", "-bsf:a", "aac_adtstoasc", "-f", "mp4", outputFile.getPath()});
                            if (rc != 0) {
                                rc = FFmpegRunner.execute(new String[]{"-y", "-i", tempVideoFile.getFile().canRead() ? tempVideoFile.getPath() : String.format(Locale.ROOT, "/proc/%d/fd/%d", Process.myPid(), tempVideoFile.getFd("r")), "-c", "copy", "-f", "mp4", outputFile.getPath()});
                            }
                            // The .ts fallback for video runs only after both remux attempts
                            // failed and the setting allows it.
                            if (rc != 0 && ffmpegError) {
                                // keep the source file as a .ts download
                                outputFile.delete();
                                String directory = downloadInfo.ۦۗۥ();
                                String oldName = downloadInfo.ۦۘ۟();
                                String tsName = downloadInfo.ۦۘۖ(".ts");
                                String newName = DownloadUtils.joinPath(downloadInfo.ۦۗۥ(), tsName);
                                File file = new File(downloadInfo.ۦۗۥ(), newName);
                                if (tempVideoFile.matchesFile(file.getAbsolutePath())) {
                                    downloadInfo.ۦۦۜ(newName);
                                    if (outputInCache)
                                        outputFile = new StorageFile(file);
                                } else if (outputInCache) {
                                    downloadInfo.ۦۦۜ(newName);
                                    outputFile = new StorageFile(tempVideoFile.getFile());
                                } else {
                                    // move directory
                                    downloadInfo.ۦۢۡ(tempVideoFile.getDirectory());
                                    downloadInfo.ۦۦۜ(tempVideoFile.getFileName());
                                }
                                store.update(downloadInfo);
                                DownloadUtils.renameFile(directory, oldName, true);
                                listener.onComplete(downloadInfo.ۦۗۥ(), downloadInfo.ۦۘ۟(), downloadInfo.ۦۛۥ());
                                // Cleared for the same reason as the audio source in the
                                // audio-only branch.
                                tempVideoFile = null;
                                rc = 0;
                            }
                        }
                    }
                    if (rc == 0) {
                        updateProgress(status, 100);
                        DownloadUtils.deleteFile(tempVideoFile);
                        DownloadUtils.deleteFile(tempAudioFile);
                    } else {
                        // The error names Video whenever a video source was given.
                        String type = tempVideoFile != null ? "Video" : "Audio";
                        // The FFmpeg log output is written before the error is raised.
                        Log.e("FFmpeg", Config.ۦۖۦ());
                        throw new Exception("Error converting " + type);
                    }
                } finally {
                    // The statistics callback is cleared so later FFmpeg runs don't report into
                    // this download.
                    Config.ۦۖ۫();
                    Config.ۦۖ۬(null);
                }
            } finally {
                DownloadUtils.converting.set(false);
            }
        } catch (Throwable th) {
            // Status becomes 151 for a DownloadException and 155 for anything else. The partial
            // output is deleted and the error rethrown.
            downloadInfo.ۦۦ۬(status = th instanceof DownloadException ? 151 : 155);
            outputFile.delete();
            throw th;
        } finally {
            // Temp files are deleted unless they were handed on or belong to the caller.
            if (deleteTempVideo) DownloadUtils.deleteFile(localTempVideoFile);
            if (deleteTempAudio) DownloadUtils.deleteFile(localTempAudioFile);
        }
        // Only a cache-located output is returned, since the caller must then move it.
        return outputInCache ? outputFile : null;
    }
}
