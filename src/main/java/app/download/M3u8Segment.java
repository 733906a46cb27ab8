/*
 * Holds one media stream or track of a playlist download: its address, the ThreadInfo parts that
 * make it up, progress counters, and stream details read from a manifest or a page. addThread
 * grows totalSize by each part's length. When no total is known, getEstimatedSize and estimateSize
 * guess one from progress or from the timing of the first parts. The stream type is detected
 * lazily from the file name and content type through DownloadUtils.getFileType and cached, and
 * setContentType clears that cache. The display name is built on first use and cached until the
 * file name changes. copy() duplicates the parts and every field it lists.
 */
package app.download;

import android.text.TextUtils;

import com.aspsine.multithreaddownload.db.ThreadInfo;

import java.util.ArrayList;
import java.util.Map;

public class M3u8Segment {

    /**
     * The parts of the stream. The long constructor stores whatever list it is given, including
     * null, and getThreadCount and copyThreads both allow for null.
     */
    public ArrayList<ThreadInfo> threads = new ArrayList<>();
    public String contentType = "";
    public String title = "";
    public String fileName = "";
    public String url = "";
    public String redirectUrl = "";
    /**
     * When parts arrive through addThread, this is the sum of their lengths. A value of 0 means
     * the size is unknown, and getEstimatedSize then falls back to estimateSize.
     */
    public long totalSize = 0;
    public int index = 0;
    public boolean enabled = true;
    public boolean hidden = false;
    public boolean bundled = false;
    public boolean resumable = false;
    public boolean seekable = false;
    public boolean autoRename = true;
    public boolean sliced = false;
    public boolean encrypted = false;
    public boolean merged = false;
    public boolean live = false;
    public double speed = 0;
    public long downloaded = 0;
    /**
     * Together with downloaded, this gives the bytes on hand for a resumable stream. Their sum may
     * exceed totalSize, and getEstimatedSize then reports the sum.
     */
    public long cached = 0;
    /**
     * Cache for getDisplayName. An empty value means it is not built yet, and the file-name
     * setters and constructors reset it to empty.
     */
    public String displayName = "";
    /**
     * A null value means not detected yet. getStreamType fills it, and setContentType sets it back
     * to null.
     */
    public StreamType streamType;
    public String language;
    public String group;
    public boolean forced;
    public String codec;
    public boolean main = false;
    public boolean debug = false;
    public int priority;
    public int rank;
    public String extra;
    public boolean strict = false;

    public enum StreamType {
        AUDIO, VIDEO, SUBTITLE
    }

    /**
     * Starts with an empty parts list and a size of 0, ready for addThread to add parts and their
     * lengths.
     */
    public M3u8Segment(String url) {
        this.url = url;
        this.totalSize = 0;
    }

    /**
     * Always true; no field is checked.
     */
    public boolean isValid() {
        return true;
    }

    /**
     * Positional constructor used by copy(), so the order of arguments must match the call there.
     * displayName is reset so the name is rebuilt. autoRename is not a parameter and keeps its
     * default of true.
     */
    public M3u8Segment(ArrayList<ThreadInfo> threads, String contentType, String title, String fileName, String url, long totalSize, int index, boolean enabled, boolean hidden, boolean bundled, StreamType streamType, boolean resumable, boolean seekable, boolean sliced, boolean encrypted, boolean merged, double speed, long downloaded, long cached, boolean live, String redirectUrl, String language, String group, boolean forced, String codec, int priority, int rank, String extra, boolean main, boolean debug, boolean strict) {
        this.threads = threads;
        this.contentType = contentType;
        this.title = title;
        this.fileName = fileName;
        this.displayName = "";
        this.url = url;
        this.totalSize = totalSize;
        this.index = index;
        this.enabled = enabled;
        this.hidden = hidden;
        this.bundled = bundled;
        this.streamType = streamType;
        this.resumable = resumable;
        this.seekable = seekable;
        this.sliced = sliced;
        this.encrypted = encrypted;
        this.merged = merged;
        this.speed = speed;
        this.downloaded = downloaded;
        this.cached = cached;
        this.live = live;
        this.redirectUrl = redirectUrl;
        this.language = language;
        this.group = group;
        this.forced = forced;
        this.codec = codec;
        this.priority = priority;
        this.rank = rank;
        this.extra = extra;
        this.main = main;
        this.debug = debug;
        this.strict = strict;
    }

    public boolean isLive() {
        return live;
    }

    public String getBaseUrl(boolean trimParameter) {
        if (trimParameter && resumable && !TextUtils.isEmpty(url)) {
            int delimiterIndex = -1;
            int digitIndex = -1;
            int i = url.length() - 1;
            // Drop a trailing run of digits that directly follows '?' or '&'
            while (i >= 0 && Character.isDigit(url.charAt(i))) {
                digitIndex = i;
                i--;
            }
            if (i >= 0) {
                char c = url.charAt(i);
                if (c == '&' || c == '?') {
                    delimiterIndex = i;
                }
            } else {
                // The whole string is digits, so digitIndex is 0. The check below (greater than 0)
                // then fails and the URL comes back as it is.
                delimiterIndex = digitIndex;
            }
            if (delimiterIndex > 0) {
                return url.substring(0, delimiterIndex);
            }
        }
        return url;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns 0 when the list is null.
     */
    public int getThreadCount() {
        return threads != null ? threads.size() : 0;
    }

    public String getCodec() {
        return codec;
    }

    public String getLanguage() {
        return language;
    }

    public String getDisplayName() {
        // Builds group, then language, each followed by "-", then the file name. For example,
        // group "aud", language "en" and file "seg.ts" give "aud-en-seg.ts". The result is cached,
        // and only the file-name setters clear it, so setGroup or setLanguage after the first call
        // leave the old name in place.
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(group)) {
            sb.append(group).append("-");
        }
        if (!TextUtils.isEmpty(language)) {
            sb.append(language).append("-");
        }
        sb.append(fileName);
        displayName = sb.toString();
        return displayName;
    }

    // Codes as returned by DownloadUtils.getFileType
    public int getTrackType() {
        // Maps the detected type back to the getFileType codes that getStreamType recognises:
        // subtitle gives 9, audio gives 3, and video or anything undetected gives 4.
        StreamType type = getStreamType(false);
        if (type == StreamType.SUBTITLE) {
            return 9;
        } else if (type == StreamType.AUDIO) {
            return 3;
        } else {
            return 4;
        }
    }

    /**
     * Trusts the bytes on hand when a resumable stream has more than the recorded total. For
     * example, a total of 1000 with 600 cached and 500 downloaded gives 1100. Otherwise it returns
     * a positive total, or else an estimate.
     */
    public long getEstimatedSize() {
        if (resumable && cached + downloaded > totalSize) {
            return cached + downloaded;
        }
        return totalSize > 0 ? totalSize : estimateSize(false);
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getDownloaded() {
        return downloaded;
    }

    /**
     * Gives a rough size when no total is known. A resumable stream with both downloaded and
     * cached above 0 returns their sum unless ignoreDownloaded is set. Otherwise the estimate
     * comes from the first part's time and speed. The method returns 0 when there are no parts or
     * neither rule below applies.
     */
    public long estimateSize(boolean ignoreDownloaded) {
        if (!ignoreDownloaded && resumable && downloaded > 0 && cached > 0) {
            return downloaded + cached;
        }
        long elapsed = 0;
        if (threads != null && threads.size() > 0) {
            ThreadInfo info = threads.get(0);
            // When the first part has no positive time, the second part is used instead if there
            // is one.
            if (info.getTime() <= 0 && threads.size() > 1) {
                info = threads.get(1);
            }
            elapsed = info.getTime();
            // Scales by the ratio of overall speed to the part's speed, with a 10% margin. For
            // example, a time of 2000, a speed of 500 and a part speed of 1000 give 2000 × 500 ×
            // 1.1 / 1000 = 1100.
            if (info.getSpeed() > 0 && speed > 0 && elapsed > 0) {
                return (long) (elapsed * speed * 1.1 / info.getSpeed());
            }
            // Without usable speeds, the part's time is treated as a per-part amount and
            // multiplied by the part count, with a 10% margin. Three parts with a time of 20000
            // give 66000. Subtitles take this path even when the time is 10240 or less.
            if (elapsed > 1024 * 10 || (streamType != null && streamType == StreamType.SUBTITLE)) {
                return (long) (threads.size() * elapsed * 1.1);
            }
        }
        return 0;
    }

    /**
     * The request headers come from extra, so setExtra changes what is returned here.
     */
    public Map<String, String> getRequestHeaders() {
        return DownloadUtils.parseHeaders(extra);
    }

    public String getContentType() {
        return contentType;
    }

    public String getFileName() {
        return fileName;
    }

    public long getCachedSize() {
        return cached;
    }

    /**
     * Same trimming rule as getBaseUrl, applied to redirectUrl.
     */
    public String getBaseRedirectUrl(boolean trimParameter) {
        if (trimParameter && resumable && !TextUtils.isEmpty(redirectUrl)) {
            int delimiterIndex = -1;
            int digitIndex = -1;
            int i = redirectUrl.length() - 1;
            // Drop a trailing run of digits that directly follows '?' or '&'
            while (i >= 0 && Character.isDigit(redirectUrl.charAt(i))) {
                digitIndex = i;
                i--;
            }
            if (i >= 0) {
                char c = redirectUrl.charAt(i);
                if (c == '&' || c == '?') {
                    delimiterIndex = i;
                }
            } else {
                delimiterIndex = digitIndex;
            }
            if (delimiterIndex > 0) {
                return redirectUrl.substring(0, delimiterIndex);
            }
        }
        return redirectUrl;
    }

    /**
     * The parts are deep-copied through copyThreads, and the other fields are assigned directly.
     * autoRename and displayName are not carried over, so the copy has autoRename true and
     * rebuilds its name. A field added to this class reaches copies only if it is added here or to
     * the long constructor.
     */
    public M3u8Segment copy() {
        M3u8Segment segment = new M3u8Segment(copyThreads(), contentType, title, fileName, url, totalSize, index, enabled, hidden, bundled, streamType, resumable, seekable, sliced, encrypted, merged, speed, downloaded, cached, live, redirectUrl, language, group, forced, codec, priority, rank, extra, main, debug, strict);
        segment.mimeType = mimeType;
        segment.duration = duration;
        segment.resolution = resolution;
        segment.width = width;
        segment.height = height;
        segment.finished = finished;
        segment.complete = complete;
        segment.independent = independent;
        segment.aac = aac;
        segment.remote = remote;
        segment.required = required;
        segment.baseOffset = baseOffset;
        segment.startByte = startByte;
        segment.metadataJson = metadataJson;
        segment.audioUrl = audioUrl;
        segment.bandwidth = bandwidth;
        segment.quality = quality;
        segment.variantId = variantId;
        segment.noAudio = noAudio;
        segment.tsConversionEnabled = tsConversionEnabled;
        segment.matched = matched;
        segment.linkNote = linkNote;
        segment.score = score;
        segment.special = special;
        return segment;
    }

    /**
     * Null is ignored. Each part adds its length to totalSize, so a size set earlier with
     * setTotalSize is added onto rather than replaced.
     */
    public void addThread(ThreadInfo info) {
        if (info != null) {
            threads.add(info);
            totalSize += info.getLength();
        }
    }

    public String getExtra() {
        return extra;
    }

    public boolean isForced() {
        return forced;
    }

    public boolean isMain() {
        return main;
    }

    public boolean isStrict() {
        return strict;
    }

    public boolean isSeekable() {
        return seekable;
    }

    public boolean isResumable() {
        return resumable;
    }

    /**
     * Sliced streams count as bundled even when bundled is false.
     */
    public boolean isBundled() {
        return bundled || sliced;
    }

    public boolean isAutoRename() {
        return autoRename;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isSliced() {
        return sliced;
    }

    public ArrayList<ThreadInfo> getThreads() {
        return threads;
    }

    /**
     * Detection runs when no type is cached or when forceRedetect is set. Only codes 9, 3 and 4
     * are stored. A null content type or any other code returns VIDEO without storing it, so the
     * next call tries again. If redetection finds no match, the previously stored type is kept but
     * VIDEO is returned.
     */
    public StreamType getStreamType(boolean forceRedetect) {
        if (streamType == null || forceRedetect) {
            if (contentType == null) {
                return StreamType.VIDEO;
            }
            int streamIndex = DownloadUtils.getFileType(fileName, contentType);
            if (streamIndex == 9) {
                streamType = StreamType.SUBTITLE;
            } else if (streamIndex == 3) {
                streamType = StreamType.AUDIO;
            } else if (streamIndex == 4) {
                streamType = StreamType.VIDEO;
            } else {
                return StreamType.VIDEO;
            }
        }
        return streamType;
    }

    /**
     * Each part is copied with ThreadInfo.copy(), so changing the copies leaves this segment's
     * parts unchanged.
     */
    public final ArrayList<ThreadInfo> copyThreads() {
        if (threads == null) {
            return null;
        }
        ArrayList<ThreadInfo> threadinfos = new ArrayList<>(threads.size());
        for (ThreadInfo info : threads) {
            threadinfos.add(info.copy());
        }
        return threadinfos;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean isEncryptedOrMerged() {
        return merged || encrypted;
    }

    public boolean isLiveOrMerged() {
        return live || merged;
    }

    // Subtitle tracks take the value from their first thread
    public String getSourceUrl() {
        // Reads the streamType field directly rather than calling getStreamType. A subtitle that
        // has not been detected yet therefore falls through to the trimmed base URL.
        if (threads != null && threads.size() > 0 && streamType == StreamType.SUBTITLE) {
            return threads.get(0).getUrl();
        }
        return getBaseUrl(true);
    }

    public String getGroup() {
        return group;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSeekable(boolean seekable) {
        this.seekable = seekable;
    }

    public void setResumable(boolean resumable) {
        this.resumable = resumable;
    }

    /**
     * Clearing displayName makes getDisplayName rebuild the name from the new file name.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
        this.displayName = "";
    }

    public void setAutoRename(boolean autoRename) {
        this.autoRename = autoRename;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    /**
     * A case-insensitive "application/octet-stream-ts" is stored as "video/mp2t". Values that
     * DownloadUtils.isEmptyValue accepts are stored as they are. The cached stream type is always
     * cleared so the next getStreamType call detects it again.
     */
    public void setContentType(String contentType) {
        if (!DownloadUtils.isEmptyValue(contentType)) {
            if (contentType.equalsIgnoreCase("application/octet-stream-ts")) {
                this.contentType = "video/mp2t";
            } else {
                this.contentType = contentType;
            }
        } else {
            this.contentType = contentType;
        }
        this.streamType = null;
    }

    /**
     * Unless the name is empty or forceSlice is set, an extension that
     * DownloadUtils.isKnownExtension rejects, after lower-casing and trimming, is replaced with
     * ".ts". For example, "chunk.abc" becomes "chunk.ts" if "abc" is rejected. A name with no dot
     * is kept as it is.
     */
    public void setFileNameWithExt(String fileNameWithExt, boolean forceSlice) {
        if (DownloadUtils.isEmptyValue(fileNameWithExt) || forceSlice) {
            this.fileName = fileNameWithExt;
        } else {
            this.fileName = fileNameWithExt;
            int extIndex = fileNameWithExt.lastIndexOf('.');
            if (extIndex != -1) {
                String ext = fileName.substring((extIndex + 1)).toLowerCase().trim();
                if (!DownloadUtils.isKnownExtension(ext)) {
                    this.fileName = fileName.substring(0, extIndex) + ".ts";
                }
            }
        }
        this.displayName = "";
    }

    public void setMerged(boolean merged) {
        this.merged = merged;
    }

    public M3u8Segment setBundled(boolean bundled) {
        this.bundled = bundled;
        return this;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * Both addresses are passed through DownloadUtils.normalizeUrl, so the result for null or
     * empty values depends on that method.
     */
    public void normalizeUrls() {
        this.url = DownloadUtils.normalizeUrl(this.url);
        this.redirectUrl = DownloadUtils.normalizeUrl(this.redirectUrl);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setCachedSize(long cached) {
        this.cached = cached;
    }

    public void setRedirectUrl(String redirectedUrl) {
        this.redirectUrl = redirectedUrl;
    }

    public void setDownloaded(long downloaded) {
        this.downloaded = downloaded;
    }

    /**
     * Calls getStreamType(false), so it may detect and cache the type as a side effect.
     */
    public boolean isVideo() {
        return getStreamType(false) == StreamType.VIDEO;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setStreamType(StreamType streamType) {
        this.streamType = streamType;
    }

    public void setMain(boolean main) {
        this.main = main;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setSliced(boolean sliced) {
        this.sliced = sliced;
    }

    /**
     * Replaces the sum built by addThread. Any later addThread adds onto this value.
     */
    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public M3u8Segment setIndex(int index) {
        this.index = index;
        return this;
    }

    // Stream details read from a DASH manifest or HLS playlist: the MIME type the manifest gives,
    // the duration in seconds, the resolution label and size, the sizes of the video and audio
    // parts of a combined variant, and the manifest attributes as JSON.
    public String mimeType;
    public long duration;
    public String resolution;
    public int width;
    public int height;
    public boolean finished;
    public boolean complete;
    public boolean independent;
    public boolean aac;
    public boolean remote;
    public boolean required;
    public long baseOffset;
    public long startByte;
    public String metadataJson;

    public String getUrl() {
        return url;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public boolean isIndependent() {
        return independent;
    }

    public void setIndependent(boolean independent) {
        this.independent = independent;
    }

    public boolean isAac() {
        return aac;
    }

    public void setAac(boolean aac) {
        this.aac = aac;
    }

    /** Not fetched with the manifest (its parts live elsewhere). */
    public boolean isRemote() {
        return remote;
    }

    public boolean isRequired() {
        return required;
    }

    public long getBaseOffset() {
        return baseOffset;
    }

    public void setBaseOffset(long baseOffset) {
        this.baseOffset = baseOffset;
    }

    public long getStartByte() {
        return startByte;
    }

    public void setStartByte(long startByte) {
        this.startByte = startByte;
    }

    public String getMetadataJson() {
        return metadataJson;
    }

    public void setMetadataJson(String metadataJson) {
        this.metadataJson = metadataJson;
    }

    /** The file name without its extension. */
    public String getBaseName() {
        // Because dot must be greater than 0, a name starting with its only dot, such as ".ts", is
        // kept whole. "a.b.ts" gives "a.b".
        if (TextUtils.isEmpty(fileName)) {
            return fileName;
        }
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /** True when the parts are MP4 fragments (not MPEG-TS), so the joined file is an MP4. */
    public boolean needsMp4Suffix() {
        // mimeType is used when it is set, and contentType otherwise. "audio/mp4" gives true, and
        // a type containing "mp2t" gives false.
        String type = !TextUtils.isEmpty(mimeType) ? mimeType : contentType;
        return type != null && type.toLowerCase().contains("mp4") && !type.toLowerCase().contains("mp2t");
    }

    // A stream offered on a page or in a master playlist: the separate audio rendition of a
    // video variant, the variant's bit rate and quality label, its id in the playlist, whether
    // it carries no audio, whether MPEG-TS output is to be converted to MP4/AAC, whether a stored
    // download already has its link (matched), whether it needs a note under its link (the link
    // is a playlist, not the media), and its order among the offered streams (score, special ones
    // last).
    public String audioUrl;
    public long bandwidth;
    public String quality;
    public String variantId;
    public boolean noAudio;
    public boolean tsConversionEnabled;
    public boolean matched;
    public boolean linkNote;
    public long score;
    public boolean special;

    /** The separate audio rendition's URL, trimmed like getBaseUrl. */
    public String getAudioUrl(boolean trimParameter) {
        if (trimParameter && resumable && !TextUtils.isEmpty(audioUrl)) {
            int i = audioUrl.length() - 1;
            // Drop a trailing run of digits that directly follows '?' or '&'
            while (i >= 0 && Character.isDigit(audioUrl.charAt(i))) {
                i--;
            }
            if (i > 0 && i < audioUrl.length() - 1 && (audioUrl.charAt(i) == '&' || audioUrl.charAt(i) == '?')) {
                return audioUrl.substring(0, i);
            }
        }
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    /**
     * True for any non-empty audioUrl. The URL is not checked further.
     */
    public boolean hasSeparateAudio() {
        return !TextUtils.isEmpty(audioUrl);
    }

    public boolean isAudioOnly() {
        return getStreamType(false) == StreamType.AUDIO;
    }

    public boolean isNoAudio() {
        return noAudio;
    }

    public void setNoAudio(boolean noAudio) {
        this.noAudio = noAudio;
    }

    /** The parts are MPEG-TS (by MIME type, content type or file name). */
    public boolean isTsStream() {
        // The type string (mimeType first, else contentType) is checked for "mp2t". Failing that,
        // the file name is checked for a ".ts" ending, ignoring case.
        String type = !TextUtils.isEmpty(mimeType) ? mimeType : contentType;
        if (type != null && type.toLowerCase().contains("mp2t")) {
            return true;
        }
        return fileName != null && fileName.toLowerCase().endsWith(".ts");
    }

    public boolean isTsConversionEnabled() {
        return tsConversionEnabled;
    }

    public void setTsConversionEnabled(boolean tsConversionEnabled) {
        this.tsConversionEnabled = tsConversionEnabled;
    }

    public long getBandwidth() {
        return bandwidth;
    }

    public void setBandwidth(long bandwidth) {
        this.bandwidth = bandwidth;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public String getVariantId() {
        return variantId;
    }

    public void setVariantId(String variantId) {
        this.variantId = variantId;
    }

    public boolean isMatched() {
        return matched;
    }

    public void setMatched(boolean matched) {
        this.matched = matched;
    }

    public boolean hasLinkNote() {
        return linkNote;
    }

    public void setLinkNote(boolean linkNote) {
        this.linkNote = linkNote;
    }

    public long getScore() {
        return score;
    }

    public void setScore(long score) {
        this.score = score;
    }

    public boolean isSpecial() {
        return special;
    }

    public void setSpecial(boolean special) {
        this.special = special;
    }

    /** An HLS stream (a playlist address or type, or MPEG-TS parts), not a DASH representation. */
    public boolean isHls() {
        // Matches an "mpegurl" type, a URL containing ".m3u8", or the MPEG-TS tests in isTsStream.
        String type = !TextUtils.isEmpty(mimeType) ? mimeType : contentType;
        if (type != null && type.toLowerCase().contains("mpegurl")) {
            return true;
        }
        return (url != null && url.toLowerCase().contains(".m3u8")) || isTsStream();
    }
}
