/*
 * Holds one downloadable resource that was found: its URLs, request headers, names, size estimates
 * and list of stream segments. The long constructor builds the sanitized name by putting
 * resolution and language in front of the raw name, then works out a media Type from the subtitle
 * check and the content type. setFileType can later upgrade a NONE type from a numeric file type.
 * The filter methods test a user pattern against names, URLs, language and resolution, and fall
 * back to a substring search when the pattern will not compile. matchIt compares this resource
 * with another candidate's properties and stores the result in the match flag, which isMatch then
 * reports.
 */
package acr.browser.lightning.utils;

import android.text.TextUtils;

import com.aspsine.multithreaddownload.db.ThreadInfo;

import app.download.DownloadUtils;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class RemoteFile {

    /**
     * Coarse media class picked in the constructor; NONE means no check matched, and only NONE can
     * later be replaced by setFileType.
     */
    public enum Type {
        NONE,
        AUDIO,
        VIDEO,
        IMAGE,
        SUBTITLE
    }

    private int id;
    private String url;
    /**
     * Name as passed in, before the prefixes and sanitizing; the filter methods search it
     * alongside the sanitized name.
     */
    private String fileNameRaw;
    private String fileNameTitle;
    private String contentType;
    private long length;
    private boolean resume;
    private String referer1;
    private String referer2;
    private String userAgent;
    private String cookies;
    private String additionalHeaders;
    private boolean isStream;
    /**
     * Set only through setExtension; the constructors leave it null.
     */
    private String extension;
    private Type type;
    private int requestId;
    private String pageTitle;
    private String initialUrl;


    //file name which is sanitized
    private String fileName;
    private boolean downloaded;
    /**
     * Per-segment records: index 0, or index 1 when index 0 has no positive time, feeds size
     * estimation and matchIt, and a non-empty list makes isM3u8 true.
     */
    private List<ThreadInfo> threadInfos;
    /**
     * Result of the last matchIt call, which resets it to false first.
     */
    private boolean match;
    private boolean selected = false;
    private int order = -1;
    private boolean hasNoAudio = false;
    private boolean hasSplitAudioVideo = false;
    /**
     * The values 1 and 2 are tested by isM3u8 and isMpd; other values select neither.
     */
    private int linkType = 0;
    private int specialType = 0;
    private boolean lazyEncryptionResolution = false;
    private boolean conversionNeeded = false;
    private boolean conversionNeededOriginal = false;
    private double runtime = 0;
    private long approxAudioSize = 0;
    private long approxVideoSize = 0;
    private String identifier;

    //separate audio url
    private String audioUri;

    /**
     * Numeric category set by setFileType; getFileType returns it only while type is NONE, but
     * getTypeForSorting reads it directly.
     */
    private int fileType;
    private boolean conversionNeededForce = false;
    private boolean encryptedStream = false;

    //First chunk url
    private String firstChunkUrl;
    private String resolution;

    private boolean m3u8DecryptionKeyRequired = false;

    private String language;

    /**
     * Leaves every field at its default, including a null type and id 0; setFileType does not fill
     * in a null type because it only upgrades NONE.
     */
    public RemoteFile() {
        //empty
    }

    public RemoteFile(String url, String audioUrl, String userAgent, String fileName, String fileNameTitle, String contentType, long length, boolean resumable, String referer1, String referer2,
                      List<ThreadInfo> threadInfos, boolean isStream, String cookies, boolean hasSplitAudioVideo, boolean hasNoAudio, int order, int linkType, int specialType,
                      boolean lazyEncryptionResolution, String firstChunkUrl, boolean conversionNeeded, boolean conversionNeededOriginal, double runtime,
                      long approxAudioSize, long approxVideoSize, boolean conversionNeededForce, boolean encryptedStream, String resolution, String language, String identifier, String additionalHeaders, boolean m3u8DecryptionKeyRequired, String initialUrl, String pageTitle) {

        // Each instance built here takes a fresh id from DownloadUtils, unlike the no-arg
        // constructor.
        this.id = DownloadUtils.generateId();
        this.url = url;
        this.audioUri = audioUrl;
        this.userAgent = userAgent;
        // Example: resolution "720p", language "en" and fileName "clip.mp4" give
        // "720p-en-clip.mp4" before sanitizing; an empty part adds neither text nor dash.
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(resolution)) {
            sb.append(resolution).append("-");
        }
        if (!TextUtils.isEmpty(language)) {
            sb.append(language).append("-");
        }
        sb.append(fileName);
        // The unprefixed name is kept so the filters can still match the original name.
        this.fileNameRaw = fileName;
        this.fileName = DownloadUtils.sanitizeFileName(sb.toString());
        this.fileNameTitle = DownloadUtils.sanitizeFileName(fileNameTitle);
        this.contentType = contentType;
        this.length = length;

        // Subtitle detection runs first, so a subtitle is classified SUBTITLE whatever its content
        // type; when it does not match, contentType must be non-null because the later checks call
        // contains on it.
        if (DownloadUtils.isSubtitleFile(fileName, contentType)) {
            this.type = Type.SUBTITLE;
        } else if (this.contentType.contains("audio/")) {
            this.type = Type.AUDIO;
        } else if (this.contentType.contains("video/")) {
            this.type = Type.VIDEO;
        } else if (this.contentType.contains("image/")) {
            this.type = Type.IMAGE;
        } else {
            this.type = Type.NONE;
        }

        this.resume = resumable;
        this.match = false;
        this.referer1 = referer1;
        this.referer2 = referer2;
        this.downloaded = false;
        this.threadInfos = threadInfos;
        this.isStream = isStream;
        this.cookies = cookies;
        this.hasSplitAudioVideo = hasSplitAudioVideo;
        this.hasNoAudio = hasNoAudio;
        this.order = order;
        this.linkType = linkType;
        this.specialType = specialType;
        this.lazyEncryptionResolution = lazyEncryptionResolution;
        this.firstChunkUrl = firstChunkUrl;
        this.conversionNeeded = conversionNeeded;
        this.conversionNeededOriginal = conversionNeededOriginal;
        this.runtime = runtime;
        this.approxAudioSize = approxAudioSize;
        this.approxVideoSize = approxVideoSize;
        this.conversionNeededForce = conversionNeededForce;
        this.encryptedStream = encryptedStream;
        this.resolution = resolution;
        this.language = language;
        this.identifier = identifier;
        this.additionalHeaders = additionalHeaders;
        this.m3u8DecryptionKeyRequired = m3u8DecryptionKeyRequired;
        this.initialUrl = initialUrl;
        this.pageTitle = pageTitle;
    }

    /**
     * An empty filter accepts everything. Otherwise the filter is compiled as a case-insensitive
     * regex and searched for (find, not a full match) in fileName, fileNameRaw, language and
     * resolution, in that order; empty fields are skipped and the first hit returns true. If
     * compiling or matching throws, for example with the filter "[", the same fields get a
     * lower-cased substring test instead.
     */
    public boolean filterNameOrLanguageOrResolution(String filter) {
        if (TextUtils.isEmpty(filter)) {
            return true;
        } else {
            try {
                Pattern pattern = Pattern.compile(filter, Pattern.CASE_INSENSITIVE);

                // Reads as: the field is non-empty and the pattern occurs somewhere in it.
                if (!(TextUtils.isEmpty(this.fileName) || !pattern.matcher(this.fileName).find())) {
                    return true;
                }

                if (!(TextUtils.isEmpty(this.fileNameRaw) || !pattern.matcher(this.fileNameRaw).find())) {
                    return true;
                }

                if (!(TextUtils.isEmpty(this.language) || !pattern.matcher(this.language).find())) {
                    return true;
                }

                if (!(TextUtils.isEmpty(this.resolution) || !pattern.matcher(this.resolution).find())) {
                    return true;
                }

                return false;
            } catch (Throwable e) {
                try {
                    String filterLower = filter.toLowerCase();
                    if (!(TextUtils.isEmpty(this.fileName) || !this.fileName.toLowerCase().contains(filterLower))) {
                        return true;
                    }

                    if (!(TextUtils.isEmpty(this.fileNameRaw) || !this.fileNameRaw.toLowerCase().contains(filterLower))) {
                        return true;
                    }

                    if (!(TextUtils.isEmpty(this.language) || !this.language.toLowerCase().contains(filterLower))) {
                        return true;
                    }

                    // Inverted form of the earlier checks: a miss on the last field ends with
                    // false.
                    if (TextUtils.isEmpty(this.resolution) || !this.resolution.toLowerCase().contains(filterLower)) {
                        return false;
                    }

                    return true;
                } catch (Throwable e2) {
                    // If the fallback also throws, the item passes the filter.
                    return true;
                }
            }
        }
    }

    /**
     * Same scheme as filterNameOrLanguageOrResolution, with url and audioUri also searched between
     * the names and language; for example, the filter "cdn" accepts an item whose only occurrence
     * of it is in its url.
     */
    public boolean filterNameOrUrlOrLanguageOrResolution(String filter) {
        if (TextUtils.isEmpty(filter)) {
            return true;
        } else {
            try {
                Pattern pattern = Pattern.compile(filter, Pattern.CASE_INSENSITIVE);

                if (!(TextUtils.isEmpty(this.fileName) || !pattern.matcher(this.fileName).find())) {
                    return true;
                }

                if (!(TextUtils.isEmpty(this.fileNameRaw) || !pattern.matcher(this.fileNameRaw).find())) {
                    return true;
                }

                // The URLs are matched as stored, query string included, not through getUrl's
                // stripping.
                if (!(TextUtils.isEmpty(this.url) || !pattern.matcher(this.url).find())) {
                    return true;
                }

                if (!(TextUtils.isEmpty(this.audioUri) || !pattern.matcher(this.audioUri).find())) {
                    return true;
                }

                if (!(TextUtils.isEmpty(this.language) || !pattern.matcher(this.language).find())) {
                    return true;
                }

                if (!(TextUtils.isEmpty(this.resolution) || !pattern.matcher(this.resolution).find())) {
                    return true;
                }

                return false;
            } catch (Throwable e) {
                try {
                    String filterLower = filter.toLowerCase();
                    if (!(TextUtils.isEmpty(this.fileName) || !this.fileName.toLowerCase().contains(filterLower))) {
                        return true;
                    }

                    if (!(TextUtils.isEmpty(this.fileNameRaw) || !this.fileNameRaw.toLowerCase().contains(filterLower))) {
                        return true;
                    }

                    if (!(TextUtils.isEmpty(this.url) || !this.url.toLowerCase().contains(filterLower))) {
                        return true;
                    }

                    if (!(TextUtils.isEmpty(this.audioUri) || !this.audioUri.toLowerCase().contains(filterLower))) {
                        return true;
                    }

                    if (!(TextUtils.isEmpty(this.language) || !this.language.toLowerCase().contains(filterLower))) {
                        return true;
                    }

                    if (TextUtils.isEmpty(this.resolution) || !this.resolution.toLowerCase().contains(filterLower)) {
                        return false;
                    }

                    return true;
                } catch (Throwable e2) {
                    return true;
                }
            }
        }
    }

    public String getAdditionalHeaders() {
        return additionalHeaders;
    }

    /**
     * Parses the stored header string on every call, so a value set by setAdditionalHeaders shows
     * up on the next call.
     */
    public Map<String, String> getAdditionalHeadersMap() {
        return DownloadUtils.parseHeaders(additionalHeaders);
    }

    public long getApproxAudioSize() {
        return approxAudioSize;
    }

    /**
     * With split audio/video, returns the sum of the two approximations. Otherwise it uses the
     * first segment, or the second one when the first has no positive time, and returns 0 when
     * there are no segments or no estimate applies.
     */
    public long getApproxLengthFromThreadInfo() {
        if (hasSplitAudioVideo) {
            return approxVideoSize + approxAudioSize;
        } else if (threadInfos != null && threadInfos.size() > 0) {

            ThreadInfo threadInfo = threadInfos.get(0);

            if (threadInfo.getTime() <= 0 && threadInfos.size() > 1) {
                threadInfo = threadInfos.get(1);
            }

            long length = threadInfo.getTime();

            if (threadInfo.getSpeed() > 0 && runtime > 0 && length > 0) {
                // Example: time 500000, runtime 60 and speed 10 give 500000 * 60 * 1.1 / 10 =
                // 3300000.
                return (long) (length * runtime * 1.1d / threadInfo.getSpeed());
            } else if (length > 10 * 1024 || (type != null && type == Type.SUBTITLE)) {
                // Time above 10240, or any subtitle, is scaled by the segment count plus 10
                // percent; for example, 20000 with 5 segments gives 110000.
                return (long) (length * threadInfos.size() * 1.1d);
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    public long getApproxVideoSize() {
        return approxVideoSize;
    }

    /**
     * Only when the caller asks and split audio/video is set does it cut off a trailing run of
     * digits together with the '?' or '&' before it; "a.m4a?123" becomes "a.m4a". "a.m4a?x=1"
     * stays whole because '=' precedes the digits, and a bare trailing '?' or '&' is also removed.
     */
    public String getAudioUri(boolean withoutQueryParameters) {
        if (withoutQueryParameters && hasSplitAudioVideo && !TextUtils.isEmpty(audioUri)) {
            // strip a trailing "?<digits>" or "&<digits>" suffix
            int limit = -1;
            int digits = -1;
            int i = audioUri.length() - 1;
            // Walks left over the trailing digits; i ends on the first non-digit, or at -1 if
            // every character is a digit.
            while (i >= 0 && Character.isDigit(audioUri.charAt(i))) {
                digits = i;
                i--;
            }
            if (i < 0) {
                limit = digits;
            } else if (audioUri.charAt(i) == '&' || audioUri.charAt(i) == '?') {
                limit = i;
            }
            // Requiring limit > 0 returns an all-digit string, or one whose separator sits at
            // index 0, unchanged instead of empty.
            if (limit > 0) {
                return audioUri.substring(0, limit);
            } else {
                return audioUri;
            }
        } else {
            return audioUri;
        }
    }

    public String getContentType() {
        return contentType;
    }

    public String getCookies() {
        return cookies;
    }

    public String getExtension() {
        return extension;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileNameRaw() {
        return fileNameRaw;
    }

    public String getFileNameTitle() {
        return fileNameTitle;
    }

    /**
     * A known media type wins over the stored field: AUDIO 3, VIDEO 4, IMAGE 5, SUBTITLE 9; only
     * NONE returns fileType, which is 0 until setFileType is called.
     */
    public int getFileType() {
        if (this.type == Type.AUDIO) {
            return 3;
        } else if (this.type == Type.VIDEO) {
            return 4;
        } else if (this.type == Type.IMAGE) {
            return 5;
        } else if (this.type == Type.SUBTITLE) {
            return 9;
        } else {
            return fileType;
        }
    }

    public String getFirstChunkUrl() {
        return firstChunkUrl;
    }

    /**
     * Same mapping as getFileType, except that NONE gives the fixed 7 instead of the stored
     * fileType.
     */
    public int getIDMFileCategory() {
        if (this.type == Type.AUDIO) {
            return 3;
        } else if (this.type == Type.VIDEO) {
            return 4;
        } else if (this.type == Type.IMAGE) {
            return 5;
        } else if (this.type == Type.SUBTITLE) {
            return 9;
        } else {
            return 7;
        }
    }

    public int getId() {
        return id;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getInitialUrl() {
        return initialUrl;
    }

    public String getLanguage() {
        return language;
    }

    public long getLength() {
        return length;
    }

    /**
     * Prefers the split sum when it exceeds the reported length, then a positive reported length,
     * then the segment estimate; split sizes 3000 and 1000 against length 2500 give 4000.
     */
    public long getLengthOrApproxLength() {
        if (hasSplitAudioVideo && (approxVideoSize + approxAudioSize) > length) {
            return approxVideoSize + approxAudioSize;
        } else if (length > 0) {
            return length;
        } else {
            return getApproxLengthFromThreadInfo();
        }
    }

    public int getLinkType() {
        return linkType;
    }

    public int getOrder() {
        return order;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    /**
     * A null segment list counts as 0 parts.
     */
    public int getPartCount() {
        return threadInfos != null ? threadInfos.size() : 0;
    }

    public String getReferer1() {
        return referer1;
    }

    public String getReferer2() {
        return referer2;
    }

    public int getRequestId() {
        return requestId;
    }

    public String getResolution() {
        return resolution;
    }

    public double getRuntime() {
        return runtime;
    }

    public int getSpecialType() {
        return specialType;
    }

    public List<ThreadInfo> getThreadInfos() {
        return threadInfos;
    }

    public Type getType() {
        return type;
    }

    /**
     * Ranks by the numeric fileType only, not by type: 4, 3, 5, 9, 2, 1, 6 and 8 map to 1 through
     * 8, and anything else, including the default 0, gives 9.
     */
    public int getTypeForSorting() {
        //priority is video -> audio -> image -> subtitle -> other

        if (this.fileType == 4) {
            return 1;
        } else if (this.fileType == 3) {
            return 2;
        } else if (this.fileType == 5) {
            return 3;
        } else if (this.fileType == 9) {
            return 4;
        } else if (this.fileType == 2) {
            return 5;
        } else if (this.fileType == 1) {
            return 6;
        } else if (this.fileType == 6) {
            return 7;
        } else if (this.fileType == 8) {
            return 8;
        } else {
            return 9;
        }
    }

    /**
     * Same trailing-digit stripping as getAudioUri, applied to url; without the flag or split
     * audio/video, url is returned as stored.
     */
    public String getUrl(boolean withoutQueryParameters) {
        if (withoutQueryParameters && hasSplitAudioVideo && !TextUtils.isEmpty(url)) {
            // strip a trailing "?<digits>" or "&<digits>" suffix
            int limit = -1;
            int digits = -1;
            int i = url.length() - 1;
            while (i >= 0 && Character.isDigit(url.charAt(i))) {
                digits = i;
                i--;
            }
            if (i < 0) {
                limit = digits;
            } else if (url.charAt(i) == '&' || url.charAt(i) == '?') {
                limit = i;
            }
            if (limit > 0) {
                return url.substring(0, limit);
            } else {
                return url;
            }
        } else {
            return url;
        }
    }

    /**
     * Picks the first chunk URL when one is set, then the first segment's URL for subtitles, and
     * otherwise url with the trailing digit suffix stripped when split audio/video applies.
     */
    public String getUrlForPreviewAndStreaming() {
        if (!TextUtils.isEmpty(firstChunkUrl)) {
            return firstChunkUrl;
        } else if (threadInfos != null && threadInfos.size() > 0 && type == Type.SUBTITLE) {
            return threadInfos.get(0).getUrl();
        } else {
            return getUrl(true);
        }
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Either source counts: the derived type or a fileType of 3.
     */
    public boolean isAudio() {
        return this.type == Type.AUDIO || this.fileType == 3;
    }

    /**
     * The force flag overrides the stored flag here and in isConversionNeededOriginal, so clearing
     * conversionNeeded alone still reports true while force is set.
     */
    public boolean isConversionNeeded() {
        return conversionNeededForce || conversionNeeded;
    }

    public boolean isConversionNeededForce() {
        return conversionNeededForce;
    }

    public boolean isConversionNeededOriginal() {
        return conversionNeededForce || conversionNeededOriginal;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    /**
     * A resource with lazy encryption resolution is also reported as encrypted.
     */
    public boolean isEncryptedStream() {
        return encryptedStream || lazyEncryptionResolution;
    }

    public boolean isHasNoAudio() {
        return hasNoAudio;
    }

    public boolean isHasSplitAudioVideo() {
        return hasSplitAudioVideo;
    }

    public boolean isLazyEncryptionResolution() {
        return lazyEncryptionResolution;
    }

    /**
     * Any one of stream flag, lazy encryption resolution, linkType 1 or a non-empty segment list
     * is enough; an MPD item (linkType 2) gets to matchIt's identifier check only when one of
     * these also holds.
     */
    public boolean isM3u8() {
        return isStream || lazyEncryptionResolution || (linkType == 1) ||
                (threadInfos != null && threadInfos.size() > 0);
    }

    public boolean isM3u8DecryptionKeyRequired() {
        return m3u8DecryptionKeyRequired;
    }

    public boolean isMatch() {
        return match;
    }

    public boolean isMpd() {
        return linkType == 2;
    }

    public boolean isResume() {
        return resume;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isStream() {
        return isStream;
    }

    public boolean isVideo() {
        return this.type == Type.VIDEO || this.fileType == 4;
    }

    /**
     * Decides whether a candidate described by the arguments is the same resource as this one, and
     * stores and returns the result. Segment-based resources compare by MPD identifier, or by URL
     * containment plus equal segment counts, per-segment keys for streams and timing on the first
     * usable segment. Other resources need URL containment, either a size match or (when a size is
     * unknown) a name match against conId, and a compatible content type.
     */
    public boolean matchIt(String url, String fileName, String audioUri, String language, String contentType, String conId, long length, boolean isStream, List<ThreadInfo> threadInfos, String mpdIdentifier) {

        // Reset first, so each early return reports false.
        this.match = false;


        if (isM3u8()) {
            if (isMpd()) {
                this.match = DownloadUtils.matchMpdIdentifier(mpdIdentifier, this.identifier);
            } else if (this.linkType != 1 && !DownloadUtils.isEmptyString(url) &&
                    (DownloadUtils.containsIgnoreCase(url, fileName) || DownloadUtils.containsIgnoreCase(url, audioUri) ||
                            DownloadUtils.containsIgnoreCase(url, language))) {


                // Reached only for non-MPD items whose linkType is not 1 and whose url contains
                // the name, audio URL or language; both segment lists must be non-empty and the
                // same length, or match stays false.
                if (this.threadInfos != null && this.threadInfos.size() > 0 && threadInfos != null && threadInfos.size() > 0 && this.threadInfos.size() == threadInfos.size()) {
                    // For streams without lazy encryption resolution, each segment's key must
                    // match its counterpart at the same index; the first mismatch returns false.
                    if (isStream && !lazyEncryptionResolution) {
                        for (int i = 0; i < this.threadInfos.size(); i++) {
                            if (!DownloadUtils.isSameRange(threadInfos.get(i).getM3u8Key(), this.threadInfos.get(i).getM3u8Key())) {
                                return this.match;
                            }
                        }
                    }

                    ThreadInfo threadInfoTwo = threadInfos.get(0);
                    ThreadInfo threadInfoOne = this.threadInfos.get(0);

                    // Like getApproxLengthFromThreadInfo: when this first segment has no positive
                    // time, index 1 of both lists is compared instead.
                    if (threadInfoOne.getTime() <= 0 && this.threadInfos.size() > 1) {
                        threadInfoOne = this.threadInfos.get(1);
                        threadInfoTwo = threadInfos.get(1);
                    }

                    // This side's time is compared with the candidate's length field; a time that
                    // is not positive does not match.
                    if (threadInfoOne.getTime() > 0 && threadInfoOne.getTime() == threadInfoTwo.getLength()) {
                        this.match = true;
                    }
                }
            }
        } else if (!DownloadUtils.isEmptyString(url) && !DownloadUtils.isEmptyString(this.contentType) &&
                !DownloadUtils.isEmptyString(conId) && (DownloadUtils.containsIgnoreCase(url, fileName) || DownloadUtils.containsIgnoreCase(url, audioUri) ||
                DownloadUtils.containsIgnoreCase(url, language)) && ((length > 0 && this.length == length) ||
                ((length <= 0 || this.length <= 0) && (DownloadUtils.matchesFileName(this.fileName, conId)))) && (DownloadUtils.matchesContentType(this.contentType, contentType) ||
                DownloadUtils.matchesContentType(this.contentType, DownloadUtils.guessMimeType(conId)))) {
            // Example: url contains fileName, this.length and length are both 5000, and the
            // content types match, so the result is true; with length 0, the name check against
            // conId decides instead.
            this.match = true;
        }

        return this.match;
    }

    public void setAdditionalHeaders(String additionalHeaders) {
        this.additionalHeaders = additionalHeaders;
    }

    public void setApproxAudioSize(long approxAudioSize) {
        this.approxAudioSize = approxAudioSize;
    }

    public void setApproxVideoSize(long approxVideoSize) {
        this.approxVideoSize = approxVideoSize;
    }

    public void setAudioUri(String audioUri) {
        this.audioUri = audioUri;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setConversionNeeded(boolean conversionNeeded) {
        this.conversionNeeded = conversionNeeded;
    }

    public void setConversionNeededForce(boolean conversionNeededForce) {
        this.conversionNeededForce = conversionNeededForce;
    }

    public void setConversionNeededOriginal(boolean conversionNeededOriginal) {
        this.conversionNeededOriginal = conversionNeededOriginal;
    }

    public void setCookies(String cookies) {
        this.cookies = cookies;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public void setEncryptedStream(boolean encryptedStream) {
        this.encryptedStream = encryptedStream;
    }

    /**
     * Returns this so calls can be chained, as setFileType also allows.
     */
    public RemoteFile setExtension(String extension) {
        this.extension = extension;
        return this;
    }

    /**
     * Replaces both names directly, without the prefixing or sanitizing done by the constructor.
     */
    public void setFileNameOnExtensionChange(String fileName, String fileNameRaw) {
        this.fileName = fileName;
        this.fileNameRaw = fileNameRaw;
    }

    public void setFileNameTitle(String fileNameTitle) {
        this.fileNameTitle = fileNameTitle;
    }

    /**
     * Stores the number and, only while type is NONE, upgrades it: 3 AUDIO, 4 VIDEO, 5 IMAGE, 9
     * SUBTITLE; other numbers leave NONE, and a type already derived from the content type is
     * kept.
     */
    public RemoteFile setFileType(int fileType) {
        this.fileType = fileType;

        if (this.type == Type.NONE) {
            if (this.fileType == 3) {
                this.type = Type.AUDIO;
            } else if (this.fileType == 4) {
                this.type = Type.VIDEO;
            } else if (this.fileType == 5) {
                this.type = Type.IMAGE;
            } else if (this.fileType == 9) {
                this.type = Type.SUBTITLE;
            }
        }

        return this;
    }

    public void setFirstChunkUrl(String firstChunkUrl) {
        this.firstChunkUrl = firstChunkUrl;
    }

    public void setHasNoAudio(boolean hasNoAudio) {
        this.hasNoAudio = hasNoAudio;
    }

    /**
     * Turns on the sum-based size estimates and the URL suffix stripping in getUrl and
     * getAudioUri.
     */
    public void setHasSplitAudioVideo(boolean hasSplitAudioVideo) {
        this.hasSplitAudioVideo = hasSplitAudioVideo;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setInitialUrl(String initialUrl) {
        this.initialUrl = initialUrl;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLazyEncryptionResolution(boolean lazyEncryptionResolution) {
        this.lazyEncryptionResolution = lazyEncryptionResolution;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public void setM3u8DecryptionKeyRequired(boolean m3u8DecryptionKeyRequired) {
        this.m3u8DecryptionKeyRequired = m3u8DecryptionKeyRequired;
    }

    /**
     * Overwrites the flag that matchIt computes; the next matchIt call resets it.
     */
    public void setMatch(boolean match) {
        this.match = match;
    }

    public void setReferer1(String referer1) {
        this.referer1 = referer1;
    }

    public void setReferer2(String referer2) {
        this.referer2 = referer2;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public void setResume(boolean resume) {
        this.resume = resume;
    }

    public void setRuntime(double runtime) {
        this.runtime = runtime;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSpecialType(int specialType) {
        this.specialType = specialType;
    }

    public void setStream(boolean stream) {
        isStream = stream;
    }

    /**
     * The new list affects isM3u8, getPartCount, the size estimates and matchIt.
     */
    public void setThreadInfos(List<ThreadInfo> threadInfos) {
        this.threadInfos = threadInfos;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}
