/*
 * Turns the text of a DASH MPD manifest into a list of downloadable tracks (M3u8Segment). Each
 * track holds the ordered ThreadInfo requests for its initialization data, its index and its media
 * pieces. parse walks MPD, Period, AdaptationSet and Representation in document order and refines
 * a base-URL pair at each level with resolveBaseUrl. It then expands SegmentBase, SegmentList or
 * SegmentTemplate addressing into one thread per request, using replaceVariable and
 * formatTemplate. Audio tracks can then be paired with each video track into combined variants,
 * and finalizeSegments numbers the tracks, drops remote ones and reports them to the callback.
 */
package app.download;

import android.text.TextUtils;

import com.aspsine.multithreaddownload.StringPair;
import com.aspsine.multithreaddownload.db.ThreadInfo;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Has only static methods and two compiled patterns; each parse call builds its own DOM, lists and
 * maps, so nothing carries over from one call to the next.
 */
public class DashManifestParser {
    /**
     * Matches the date part of an ISO 8601 duration after the leading P. Groups 2, 4, 6 and 8 hold
     * the year, month, week and day numbers, and the optional T marks where the time part begins.
     * Every part is optional, so find always succeeds, possibly with an empty match at index 0,
     * and parseDuration uses end() to locate the time part.
     */
    public static final Pattern DURATION_DATE_PATTERN = Pattern.compile("(([\\d|.]+)Y)?(([\\d|.]+)M)?(([\\d|.]+)W)?(([\\d|.]+)D)?(T)?");
    /**
     * Matches the time part, with hours, minutes and seconds in groups 2, 4 and 6. M appears in
     * both patterns, so a minute value is read here only after the date pattern has consumed the
     * T: "P5M" counts as five months, "PT5M" as five minutes.
     */
    public static final Pattern DURATION_TIME_PATTERN = Pattern.compile("(([\\d|.]+)H)?(([\\d|.]+)M)?(([\\d|.]+)S)?");

    /**
     * Unlike Element.getElementsByTagName, which parse uses for Period, AdaptationSet and
     * Representation and which searches all descendants, this looks only at direct children, so a
     * BaseURL or SegmentTemplate nested deeper is not picked up. Non-element nodes such as text
     * and comments are skipped, tag names compare case-insensitively and document order is kept.
     * An element with no children gives an empty list, never null.
     */
    public static List<Node> getChildElements(Element element, String str){
        NodeList list = element.getChildNodes();
        if (list.getLength() == 0) {
            return new ArrayList<Node>(0);
        }
        List<Node> list2 = new ArrayList<Node>(list.getLength());
        for (int i = 0; i < list.getLength(); i++) {
            Node item = list.item(i);
            if (!(item instanceof Element)) {
                continue;
            }
            Element element2 = (Element) item;
            if (element2.getTagName().equalsIgnoreCase(str)) {
                list2.add(element2);
            }
        }
        return list2;
    }

    /**
     * Maps a MIME or content-type string to a track kind by substring. A "video" prefix is checked
     * first, then any "audio", then any "text", and anything else, including an empty string,
     * counts as VIDEO. For example "audio/mp4" gives AUDIO, "text/vtt" gives SUBTITLE and
     * "application/ttml+xml" gives VIDEO.
     */
    public static M3u8Segment.StreamType getTrackType(String type){
        if (type.startsWith("video")) {
            return M3u8Segment.StreamType.VIDEO;
        }
        if (type.contains("audio")) {
            return M3u8Segment.StreamType.AUDIO;
        }
        if (type.contains("text")) {
            return M3u8Segment.StreamType.SUBTITLE;
        }
        return M3u8Segment.StreamType.VIDEO;
    }

    /**
     * Produces the base pair for a child level. The key is built by DownloadUtils.joinPath and the
     * value by UrlResolver.resolveUrl, each from the parent's matching half and the text of the
     * first non-blank direct BaseURL child. The parent is the first non-null of baseUrls, or an
     * empty pair when all are null or none are passed. With no usable BaseURL the parent pair
     * itself is returned, so a Representation with no BaseURL anywhere above it keeps the manifest
     * url as its key.
     */
    public static StringPair resolveBaseUrl(Element element, StringPair... baseUrls){
        List<Node> list = getChildElements(element, "BaseURL");
        StringPair baseUrl = firstNonNull(baseUrls);
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                // Blank BaseURL entries are skipped and only the first non-blank one is used; any
                // later alternatives are ignored.
                String trim = list.get(i).getTextContent().trim();
                if (!TextUtils.isEmpty(trim)) {
                    return new StringPair(DownloadUtils.joinPath(baseUrl.getKey(), trim), UrlResolver.resolveUrl(baseUrl.getValue(), trim));
                }
            }
        }
        return baseUrl;
    }

    /**
     * Numbers the tracks and separates local from remote ones. Each track gets index idx, starting
     * at 0, and a url made of mpdUrl plus "?n" or "&n", where n = idx + 1 is counted across all
     * tracks, remote ones included. Remote tracks are left out of the returned list; when a
     * callback is given, their thread keys and resolved thread urls are gathered and passed to
     * resourcesNotFetched once, together with whether any remote track is required. A null list
     * gives null.
     */
    public static List<M3u8Segment> finalizeSegments(String mpdUrl, List<M3u8Segment> segments, ConnectTask.ParseCallback callback){
        int idx = 0;
        M3u8Segment segment;
        List<M3u8Segment> segmentsVec;
        boolean hasqindex, notFetchedRequired = false;

        if (segments == null) {
            return null;
        }
        // Sorting happens before numbering, so url numbers follow TrackComparator order rather
        // than document order; the caller's list is sorted in place.
        Collections.sort(segments, new TrackComparator());
        // Choice of separator: "a.mpd" yields "a.mpd?1", "a.mpd?2" and so on, while "a.mpd?x=1"
        // yields "a.mpd?x=1&1", so an existing query string is kept intact.
        hasqindex = mpdUrl.contains("?");
        segmentsVec = new ArrayList<>(segments.size());
        Set<String> notFetched = new HashSet<>();
        for (Iterator<M3u8Segment> it = segments.iterator(); it.hasNext();) {
            segment = it.next();

            // Once mpdUrl is taken from a thread key it is non-empty, so this branch runs again
            // only if that key was itself empty. The first track must have at least one thread for
            // get(0); tracks coming from parse always do, since Representations without requests
            // are skipped there.
            if (TextUtils.isEmpty(mpdUrl)) {
                // the first segment's address becomes the base for all following source urls
                mpdUrl = segment.getThreads().get(0).getKey();
                hasqindex = mpdUrl.contains("?");
                M3u8Segment indexed = segment.setIndex(idx);
                // idx is pre-incremented inside the url, so the index set just before is one less
                // than the url number: the first track has index 0 and url suffix 1.
                indexed.setUrl(mpdUrl + (hasqindex ? "&" : "?") + (++idx));
            }else {
                M3u8Segment indexed = segment.setIndex(idx);
                indexed.setUrl(mpdUrl + (hasqindex ? "&" : "?") + (++idx));
            }

            // Remote tracks have already used up an index and a url number above, so the numbers
            // of the local tracks in the result can have gaps.
            if(segment.isRemote()){
                // Without a callback a remote track is still dropped, only not reported.
                if (callback != null) {
                    for (ThreadInfo ti : segment.getThreads()) {
                        notFetched.add(ti.getKey());
                        if (!TextUtils.isEmpty(ti.getUrl())) {
                            // Both the raw thread key and its url resolved against
                            // segment.getBaseUrl(true) are added, so the receiver can match either
                            // form; the set keeps each string once.
                            notFetched.add(UrlResolver.resolveUrl(segment.getBaseUrl(true), ti.getUrl()));
                        }
                    }
                    if(segment.isRequired()){
                        notFetchedRequired = true;
                    }
                }
                continue;
            }
            segmentsVec.add(segment);
        }

        // The callback is invoked even when no track was remote, with an empty set and false.
        if (callback != null) {
            callback.resourcesNotFetched(notFetched, notFetchedRequired);
        }
        // The set handed to the callback is this same object and is emptied here, so a receiver
        // that needs the entries after resourcesNotFetched returns must copy them. The input list
        // is emptied too; in parse that is trackSegments, so afterwards only the returned list
        // holds the tracks.
        notFetched.clear();
        segments.clear();

        return segmentsVec;
    }

    /**
     * Converts a duration string to whole seconds; the cast to long drops any fraction, so
     * "PT2.5S" gives 2. Values starting with P are read as ISO 8601 durations, counting a year as
     * 365 days, a month as 30 days and a week as 7 days. Other values lose an optional leading T
     * and are read as hours, minutes and seconds only. A null or empty value gives 0, which parse
     * treats as no duration.
     */
    public static long parseDuration(String value){
        if (TextUtils.isEmpty(value)) {
            return 0L;
        }
        // Upper-casing lets lowercase forms such as "pt1h" parse the same way.
        String upperCase = value.toUpperCase();
        if (upperCase.startsWith("P")) {
            upperCase = upperCase.substring(1);
            Matcher matcher = DURATION_DATE_PATTERN.matcher(upperCase);
            if (matcher.find()) {
                // years, months, weeks and days in seconds
                double d2 = DownloadUtils.parseDouble(matcher.group(2), 0.0d) * 3.1536E07 + DownloadUtils.parseDouble(matcher.group(4), 0.0d) * 2.592E06
                        + DownloadUtils.parseDouble(matcher.group(6), 0.0d) * 604800.0d + DownloadUtils.parseDouble(matcher.group(8), 0.0d) * 86400.0d;
                int end = matcher.end();
                // Only the text after the date match is read as time, so "PT1H30M" gives 3600 +
                // 1800 = 5400. When the date pattern matched nothing, end is 0 and the whole
                // remainder is tried as time, so "P1H" also gives 3600.
                if (upperCase.length() > end) {
                    matcher = DURATION_TIME_PATTERN.matcher(upperCase.substring(end));
                    if (matcher.find()) {
                        d2 += DownloadUtils.parseDouble(matcher.group(2), 0.0d) * 3600.0d + DownloadUtils.parseDouble(matcher.group(4), 0.0d) * 60.0d
                                + DownloadUtils.parseDouble(matcher.group(6), 0.0d);
                    }
                }
                return (long) d2;
            }
        }
        // Input without P, such as "T90S" or "1H30M", is read as time only, giving 90 and 5400.
        // Text with no recognised unit matches empty at index 0 and yields 0.
        if (upperCase.startsWith("T")) {
            upperCase = upperCase.substring(1);
        }
        Matcher matcher2 = DURATION_TIME_PATTERN.matcher(upperCase);
        if (matcher2.find()) {
            return (long) (DownloadUtils.parseDouble(matcher2.group(2), 0.0d) * 3600.0d + DownloadUtils.parseDouble(matcher2.group(4), 0.0d) * 60.0d + DownloadUtils.parseDouble(matcher2.group(6), 0.0d));
        }
        return 0L;
    }

    /**
     * Builds one track for each Representation that produces at least one request. Each track gets
     * its Period's duration (or the whole presentation's when the Period gives none), a size
     * estimated from bandwidth, a stream type, a file name, a content type, metadata JSON and an
     * ordered thread list. A Representation that throws is logged and skipped. Any other failure,
     * or a document without an MPD element, returns null. Audio tracks are also recorded in oMap
     * for the merge step after the loops, and the result goes through finalizeSegments.
     */
    public static List<M3u8Segment> parse(String url, String content, String defaultName, ConnectTask.ParseCallback callback){
        ThreadInfo threadInfo;
        // Each key is a list of copies of one audio track's threads, tagged split file type 1;
        // each value holds that track's language, file name and estimated size. The map is filled
        // in the Representation loop and read in the merge step to build video-plus-audio
        // variants.
        Map<List<ThreadInfo>, RepresentationInfo<String, String, Long>> oMap = new HashMap<>();
        List<M3u8Segment> trackSegments = new ArrayList<>();

        try{
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // External general and parameter entities are switched off before parsing. A
                // parser that does not know these feature names throws
                // ParserConfigurationException, which is swallowed, and parsing then goes ahead
                // with that parser's defaults.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // the platform parser does not know these features
            }
            DocumentBuilder newDocumentBuilder = factory.newDocumentBuilder();
            StringReader stringReader = new StringReader(content);
            Document doc = newDocumentBuilder.parse(new InputSource(stringReader));
            doc.setDocumentURI(url);

            // getElementsByTagName searches the whole document, so the MPD element is found at any
            // depth. Only the first one is used, and a document without one gives null rather than
            // an empty list.
            NodeList mainArr = doc.getElementsByTagName("MPD");
            int mainLen = mainArr.getLength();
            if (mainLen == 0) {
                return null;
            }

            Element element = (Element) mainArr.item(0);
            // The manifest url is both key and value of the starting pair, so relative BaseURL
            // values resolve against it.
            StringPair baseUrlPair = resolveBaseUrl(element, new StringPair(url, url));
            String mpdDuration = element.getAttribute("mediaPresentationDuration");
            // An absent attribute reads as an empty string, so cpdt is 0 then.
            long cpdt = parseDuration(mpdDuration);
            NodeList sets = element.getElementsByTagName("Period");

            // a representation whose segment count cannot be determined ends the parsing of all periods
            periods:
            for (int j2 = 0; j2 < sets.getLength(); j2++) {
                // Period elements are found at any depth under MPD, in document order; the tracks
                // of all Periods end up in one flat list.
                Element period = (Element) sets.item(j2);
                StringPair periodUrl = resolveBaseUrl(period, baseUrlPair);
                String pcpdt = period.getAttribute("duration");
                long periodDuration = parseDuration(pcpdt);
                // A positive Period duration wins. With no Period duration and a
                // mediaPresentationDuration of "PT60S" the value is 60. When both are missing it
                // stays 0, which prevents the duration-based SegmentTemplate expansion below.
                if (periodDuration <= 0L) {
                    periodDuration = cpdt;
                }
                NodeList nodeList = period.getElementsByTagName("AdaptationSet");

                for (int k = 0; k < nodeList.getLength(); k++) {
                    Element element2 = (Element) nodeList.item(k);
                    // A ContentProtection element anywhere inside the AdaptationSet, including
                    // inside its Representations, marks every track of the set as encrypted.
                    boolean z2 = element2.getElementsByTagName("ContentProtection").getLength() > 0;
                    Element template = null;
                    // Only a SegmentTemplate that is a direct child of the AdaptationSet counts.
                    // It supplies a missing timescale, duration or startNumber to a Representation
                    // that has its own template. It is also used on its own for Representations
                    // that have no addressing element.
                    List<Node> templateList2 = getChildElements(element2, "SegmentTemplate");
                    if (templateList2.size() > 0) {
                        template = (Element) templateList2.get(0);
                    }

                    StringPair chunkBaseUrl = resolveBaseUrl(element2, periodUrl);
                    // Representation elements are collected at any depth under the AdaptationSet.
                    NodeList nodeList2 = element2.getElementsByTagName("Representation");
                    String language = element2.getAttribute("lang");
                    // The AdaptationSet's type prefers mimeType over contentType and is
                    // normalised. It is the last fallback for the track's stream type and content
                    // type.
                    String at = DownloadUtils.orEmpty(DownloadUtils.normalizeMime(DownloadUtils.firstNotEmpty(element2.getAttribute("mimeType"), element2.getAttribute("contentType"))));

                    for (int i2 = 0; i2 < nodeList2.getLength(); i2++) {
                        // Each Representation is handled inside its own try, so a malformed one is
                        // logged and skipped while the rest of the manifest is still processed.
                        try {
                            Element element3 = (Element) nodeList2.item(i2);
                            String id = element3.getAttribute("id");
                            String bandwidth = element3.getAttribute("bandwidth");
                            StringPair representationUrl = resolveBaseUrl(element3, chunkBaseUrl);
                            // The ordered requests for this track. Each ThreadInfo is created with
                            // arrayList.size() as its id, so ids run 0, 1, 2 and so on in list
                            // order. Initialization entries use thread type 1, index ranges type
                            // 2, and media pieces set no type.
                            List<ThreadInfo> arrayList = new ArrayList<>();

                            String comp = "";
                            String mime = DownloadUtils.orEmpty(DownloadUtils.normalizeMime(DownloadUtils.firstNotEmpty(element3.getAttribute("mimeType"), element3.getAttribute("contentType"))));

                            // Each direct ContentComponent child contributes one kind. Video
                            // outranks audio, which outranks text, so a muxed Representation with
                            // a video and an audio component becomes "video". With no components,
                            // or none recognised, comp stays empty.
                            List<Node> list = getChildElements(element3, "ContentComponent");
                            if (list.size() > 0) {
                                Set<String> hashSet = new HashSet<>(list.size());
                                for (int i = 0; i < list.size(); i++) {
                                    Element component = (Element) list.get(i);
                                    String at2 = DownloadUtils.orEmpty(DownloadUtils.normalizeMime(component.getAttribute("mimeType")));
                                    String str = DownloadUtils.orEmpty(DownloadUtils.normalizeMime(component.getAttribute("contentType")));

                                    if (at2.contains("video") || str.contains("video")) {
                                        hashSet.add("video");
                                    } else if (at2.contains("audio") || str.contains("audio")) {
                                        hashSet.add("audio");
                                    } else if (at2.contains("text") || str.contains("text")) {
                                        hashSet.add("text");
                                    }
                                }

                                if (hashSet.contains("video")) {
                                    comp = "video";
                                } else if (hashSet.contains("audio")) {
                                    comp = "audio";
                                } else if (hashSet.contains("text")) {
                                    comp = "text";
                                } else {
                                    comp = "";
                                }
                            }

                            // Every track is created against the manifest url and starts out
                            // sliced and finished, with the period duration. The encrypted flag
                            // comes from the AdaptationSet.
                            M3u8Segment segment2 = new M3u8Segment(url);

                            segment2.setEncrypted(z2);
                            segment2.setSliced(true);
                            segment2.setDuration(periodDuration);
                            segment2.setFinished(true);

                            // The Representation's own type comes first, then its component kind,
                            // then the AdaptationSet's type, so a Representation can override its
                            // set.
                            M3u8Segment.StreamType type = getTrackType(DownloadUtils.firstNotEmpty(mime, comp, at));
                            segment2.setStreamType(type);

                            if (type != M3u8Segment.StreamType.SUBTITLE) {
                                // Estimated size in bytes, from bits per second times seconds
                                // divided by 8: a bandwidth of 800000 over 60 seconds gives 800000
                                // * 60 / 8 = 6000000. The multiplication happens before the
                                // division, in long arithmetic. Subtitle tracks keep their default
                                // size.
                                segment2.setTotalSize(DownloadUtils.toLong(bandwidth) * periodDuration / 8L);
                            }

                            String bitsWidth = element3.getAttribute("width");
                            String bitsHeight = element3.getAttribute("height");
                            segment2.setLanguage(language);
                            String qualityLabel = element3.getAttribute("FBQualityLabel");
                            // A resolution is recorded only when both width and height are
                            // present. FBQualityLabel, if set, replaces the "1280x720"-style text,
                            // but the numeric width and height are stored either way.
                            if (!TextUtils.isEmpty(bitsWidth)) {
                                if (!TextUtils.isEmpty(bitsHeight)) {
                                    if (!TextUtils.isEmpty(qualityLabel)) {
                                        segment2.setResolution(qualityLabel);
                                    } else {
                                        segment2.setResolution(bitsWidth + "x" + bitsHeight);
                                    }
                                    segment2.setWidth(DownloadUtils.parseInt(bitsWidth, 0));
                                    segment2.setHeight(DownloadUtils.parseInt(bitsHeight, 0));
                                }
                            }

                            StringPair segmentBaseUrl;
                            // SegmentBase describes one resource addressed by byte ranges. An
                            // Initialization range such as "0-819" becomes a type-1 thread for
                            // bytes 0 to 819, fetched from sourceURL or, without one, from the
                            // base url. indexRange becomes a type-2 thread on the base url. Both
                            // are skipped when the SegmentBase has FBFirstSegmentRange. The
                            // whole-resource thread is added further down, and only when the
                            // Representation has neither a SegmentList nor its own
                            // SegmentTemplate.
                            List<Node> childElements2 = getChildElements(element3, "SegmentBase");
                            if (childElements2.size() > 0) {
                                Element defaultSegment = (Element) childElements2.get(0);
                                segmentBaseUrl = resolveBaseUrl(defaultSegment, representationUrl);
                                String indexRange = defaultSegment.getAttribute("indexRange");
                                List<Node> mediaList = getChildElements(defaultSegment, "Initialization");
                                if (mediaList.size() > 0) {
                                    Element mediaSegment = (Element) mediaList.get(0);
                                    String[] split = mediaSegment.getAttribute("range").split("-");
                                    // A range without "-" leaves the end at 0, and anything after
                                    // the second part is ignored.
                                    long rangeStart = split.length > 0 ? DownloadUtils.parseLong(split[0], 0L) : 0L;
                                    long rangeEnd = split.length > 1 ? DownloadUtils.parseLong(split[1], 0L) : 0L;
                                    if (!defaultSegment.hasAttribute("FBFirstSegmentRange")) {
                                        String sourceUrl = mediaSegment.getAttribute("sourceURL");
                                        if (!TextUtils.isEmpty(sourceUrl)) {
                                            threadInfo = new ThreadInfo(arrayList.size(), "", rangeStart, rangeEnd, 0L, 0L).setPaths(DownloadUtils.joinPath(segmentBaseUrl.getKey(), sourceUrl), UrlResolver.resolveUrl(segmentBaseUrl.getValue(), sourceUrl)).setM3u8ThreadType(1);
                                            arrayList.add(threadInfo);
                                        } else if (!TextUtils.isEmpty(segmentBaseUrl.getKey())) {
                                            arrayList.add(new ThreadInfo(arrayList.size(), "", rangeStart, rangeEnd, 0L, 0L).setPaths(segmentBaseUrl.getKey(), segmentBaseUrl.getValue()).setM3u8ThreadType(1));
                                        }
                                    }
                                }
                                if (!TextUtils.isEmpty(indexRange)) {
                                    String[] split2 = indexRange.split("-");
                                    long parseLong3 = split2.length > 0 ? DownloadUtils.parseLong(split2[0], 0L) : 0L;
                                    long parseLong4 = split2.length > 1 ? DownloadUtils.parseLong(split2[1], 0L) : 0L;
                                    if (!defaultSegment.hasAttribute("FBFirstSegmentRange")) {
                                        arrayList.add(new ThreadInfo(arrayList.size(), "", parseLong3, parseLong4, 0L, 0L).setPaths(segmentBaseUrl.getKey(), segmentBaseUrl.getValue()).setM3u8ThreadType(2));
                                    }
                                }
                            } else {
                                // A null here marks that there is no SegmentBase; it is
                                // dereferenced only in the branch that checks childElements2 is
                                // non-empty.
                                segmentBaseUrl = null;
                            }

                            // A SegmentList takes priority over a SegmentTemplate on the same
                            // Representation.
                            List<Node> segmentsVector = getChildElements(element3, "SegmentList");
                            if (segmentsVector.size() > 0) {
                                Element defaultSegment = (Element) segmentsVector.get(0);
                                List<Node> mediaSegments = getChildElements(defaultSegment, "SegmentURL");
                                // A SegmentList without SegmentURL entries drops the whole
                                // Representation, including any SegmentBase threads already
                                // gathered, because continue moves straight to the next
                                // Representation.
                                if (mediaSegments.size() <= 0) {
                                    continue;
                                }
                                StringPair listBaseUrl = resolveBaseUrl(defaultSegment, representationUrl);
                                // Only the $RepresentationID$ and $Bandwidth$ variables are
                                // substituted. An absent initialization attribute gives an empty
                                // string, which falls through to the Initialization child.
                                String replaceVariable = replaceVariable(replaceVariable(defaultSegment.getAttribute("initialization"), "RepresentationID", id), "Bandwidth", bandwidth);
                                if (!TextUtils.isEmpty(replaceVariable)) {
                                    threadInfo = new ThreadInfo(arrayList.size(), "", 0L, 0L, 0L, 0L).setPaths(DownloadUtils.joinPath(listBaseUrl.getKey(), replaceVariable), UrlResolver.resolveUrl(listBaseUrl.getValue(), replaceVariable)).setM3u8ThreadType(1);
                                    arrayList.add(threadInfo);
                                } else {
                                    List<Node> templateList = getChildElements(defaultSegment, "Initialization");
                                    if (templateList.size() > 0) {
                                        Element mediaSegment = (Element) templateList.get(0);
                                        String[] split3 = mediaSegment.getAttribute("range").split("-");
                                        long parseLong5 = split3.length > 0 ? DownloadUtils.parseLong(split3[0], 0L) : 0L;
                                        long parseLong6 = split3.length > 1 ? DownloadUtils.parseLong(split3[1], 0L) : 0L;
                                        if (!defaultSegment.hasAttribute("FBFirstSegmentRange")) {
                                            String sourceUrl = mediaSegment.getAttribute("sourceURL");
                                            if (!TextUtils.isEmpty(sourceUrl)) {
                                                threadInfo = new ThreadInfo(arrayList.size(), "", parseLong5, parseLong6, 0L, 0L).setPaths(DownloadUtils.joinPath(listBaseUrl.getKey(), sourceUrl), UrlResolver.resolveUrl(listBaseUrl.getValue(), sourceUrl)).setM3u8ThreadType(1);
                                                arrayList.add(threadInfo);
                                            } else if (!TextUtils.isEmpty(listBaseUrl.getKey())) {
                                                arrayList.add(new ThreadInfo(arrayList.size(), "", parseLong5, parseLong6, 0L, 0L).setPaths(listBaseUrl.getKey(), listBaseUrl.getValue()).setM3u8ThreadType(1));
                                            }
                                        }
                                    }
                                }

                                // Adds one thread per SegmentURL, in order. A mediaRange such as
                                // "1000-1999" makes it a byte-range request for bytes 1000 to 1999
                                // of the media url; otherwise the whole url is fetched.
                                for (int i4 = 0; i4 < mediaSegments.size(); i4++) {
                                    Element mediaSegment = (Element) mediaSegments.get(i4);
                                    String segmentPath = DownloadUtils.joinPath(listBaseUrl.getKey(), mediaSegment.getAttribute("media"));
                                    String segmentUrl = UrlResolver.resolveUrl(listBaseUrl.getValue(), mediaSegment.getAttribute("media"));
                                    String mediaRange = mediaSegment.getAttribute("mediaRange");
                                    if (!TextUtils.isEmpty(mediaRange)) {
                                        String[] split4 = mediaRange.split("-");
                                        long parseLong7 = split4.length > 0 ? DownloadUtils.parseLong(split4[0], 0L) : 0L;
                                        long parseLong8 = split4.length > 1 ? DownloadUtils.parseLong(split4[1], 0L) : 0L;
                                        threadInfo = new ThreadInfo(arrayList.size(), "", parseLong7, parseLong8, 0L, 0L).setHasByteRange(true).setPaths(segmentPath, segmentUrl);
                                    } else {
                                        threadInfo = new ThreadInfo(arrayList.size(), "", 0L, 0L, 0L, 0L).setPaths(segmentPath, segmentUrl);
                                    }
                                    arrayList.add(threadInfo);
                                }
                            } else {
                                // This is the Representation-level SegmentTemplate. The
                                // AdaptationSet template is consulted only for a missing
                                // timescale, duration or startNumber in the duration-based case.
                                segmentsVector = getChildElements(element3, "SegmentTemplate");
                                if (segmentsVector.size() > 0) {
                                    Element defaultSegment = (Element) segmentsVector.get(0);

                                    StringPair templateUrl = resolveBaseUrl(defaultSegment, representationUrl);
                                    // mediaTemplate keeps its $Number$ or $Time$ placeholders,
                                    // with or without a %0Nd width, for formatTemplate to fill in
                                    // for each piece.
                                    String mediaTemplate = replaceVariable(replaceVariable(defaultSegment.getAttribute("media"), "RepresentationID", id), "Bandwidth", bandwidth);
                                    String initializationTemplate = replaceVariable(replaceVariable(defaultSegment.getAttribute("initialization"), "RepresentationID", id), "Bandwidth", bandwidth);
                                    if (!TextUtils.isEmpty(initializationTemplate)) {
                                        threadInfo = new ThreadInfo(arrayList.size(), "", 0L, 0L, 0L, 0L).setPaths(DownloadUtils.joinPath(templateUrl.getKey(), initializationTemplate), UrlResolver.resolveUrl(templateUrl.getValue(), initializationTemplate)).setM3u8ThreadType(1);
                                        arrayList.add(threadInfo);
                                    } else {
                                        List<Node> templateList = getChildElements(defaultSegment, "Initialization");
                                        if (templateList.size() > 0) {
                                            Element mediaSegment = (Element) templateList.get(0);
                                            String[] split5 = mediaSegment.getAttribute("range").split("-");
                                            long parseLong9 = split5.length > 0 ? DownloadUtils.parseLong(split5[0], 0L) : 0L;
                                            long parseLong10 = split5.length > 1 ? DownloadUtils.parseLong(split5[1], 0L) : 0L;
                                            if (!defaultSegment.hasAttribute("FBFirstSegmentRange")) {
                                                String sourceUrl = mediaSegment.getAttribute("sourceURL");
                                                if (!TextUtils.isEmpty(sourceUrl)) {
                                                    threadInfo = new ThreadInfo(arrayList.size(), "", parseLong9, parseLong10, 0L, 0L).setPaths(DownloadUtils.joinPath(templateUrl.getKey(), sourceUrl), UrlResolver.resolveUrl(templateUrl.getValue(), sourceUrl)).setM3u8ThreadType(1);
                                                    arrayList.add(threadInfo);
                                                } else if (!TextUtils.isEmpty(templateUrl.getKey())) {
                                                    arrayList.add(new ThreadInfo(arrayList.size(), "", parseLong9, parseLong10, 0L, 0L).setPaths(templateUrl.getKey(), templateUrl.getValue()).setM3u8ThreadType(1));
                                                }
                                            }
                                        }
                                    }

                                    List<Node> templateList = getChildElements(defaultSegment, "SegmentTimeline");
                                    // A null list means there is no SegmentTimeline; a timeline
                                    // with no S entries is treated the same way.
                                    List<Node> childElements = templateList.size() > 0 ? getChildElements((Element) templateList.get(0), "S") : null;
                                    if (childElements != null && childElements.size() > 0) {
                                        // Number addressing over a timeline: the first S
                                        // contributes r further pieces and each later S
                                        // contributes 1 + r, so segmentCount is the total minus
                                        // one. S entries with r=2 and r=0 give 2 + 1 = 3, so with
                                        // startNumber 5 the urls use the numbers 5, 6, 7 and 8.
                                        if (defaultSegment.hasAttribute("startNumber")) {
                                            int startNum = DownloadUtils.parseInt(defaultSegment.getAttribute("startNumber"), 0);
                                            int segmentCount = 0;
                                            for (int i4 = 0; i4 < childElements.size(); i4++) {
                                                Element mediaSegment = (Element) childElements.get(i4);
                                                int segmentRepeat = i4 == 0 ? 0 : 1;
                                                segmentCount += segmentRepeat + DownloadUtils.parseInt(mediaSegment.getAttribute("r"), 0);
                                            }
                                            String segmentPath = DownloadUtils.joinPath(templateUrl.getKey(), formatTemplate(mediaTemplate, "Number", startNum));
                                            String segmentUrl = UrlResolver.resolveUrl(templateUrl.getValue(), formatTemplate(mediaTemplate, "Number", startNum));
                                            arrayList.add(new ThreadInfo(arrayList.size(), "", 0L, 0L, 0L, 0L).setPaths(segmentPath, segmentUrl));
                                            for (int i6 = 0; i6 < segmentCount; i6++) {
                                                startNum++;
                                                segmentPath = DownloadUtils.joinPath(templateUrl.getKey(), formatTemplate(mediaTemplate, "Number", startNum));
                                                segmentUrl = UrlResolver.resolveUrl(templateUrl.getValue(), formatTemplate(mediaTemplate, "Number", startNum));

                                                threadInfo = new ThreadInfo(arrayList.size(), "", 0L, 0L, 0L, 0L).setPaths(segmentPath, segmentUrl);
                                                arrayList.add(threadInfo);
                                            }
                                        } else {
                                            // Time addressing: each S starts at its t when given,
                                            // otherwise where the previous S ended, and yields r +
                                            // 1 pieces spaced d apart. An S with t=0, d=2000, r=2
                                            // followed by an S with d=1000 gives the times 0,
                                            // 2000, 4000 and 6000.
                                            long startTime = 0L;
                                            for (int i5 = 0; i5 < childElements.size(); i5++) {
                                                Element mediaSegment = (Element) childElements.get(i5);
                                                if (mediaSegment.hasAttribute("t")) {
                                                    startTime = DownloadUtils.parseLong(mediaSegment.getAttribute("t"), 0L);
                                                }
                                                int segmentCount = mediaSegment.hasAttribute("r") ? DownloadUtils.parseInt(mediaSegment.getAttribute("r"), 0) + 1 : 1;
                                                long nEndNumber = DownloadUtils.parseLong(mediaSegment.getAttribute("d"), 0L);
                                                for (int i7 = 0; i7 < segmentCount; i7++) {
                                                    String segmentPath = DownloadUtils.joinPath(templateUrl.getKey(), formatTemplate(mediaTemplate, "Time", startTime));
                                                    String segmentUrl = UrlResolver.resolveUrl(templateUrl.getValue(), formatTemplate(mediaTemplate, "Time", startTime));

                                                    threadInfo = new ThreadInfo(arrayList.size(), "", 0L, 0L, 0L, 0L).setPaths(segmentPath, segmentUrl);
                                                    arrayList.add(threadInfo);

                                                    startTime += nEndNumber;
                                                }
                                            }
                                        }
                                    } else if (periodDuration <= 0L) {
                                        break periods;
                                    } else {
                                        long parseLong12 = DownloadUtils.parseLong(defaultSegment.getAttribute("timescale"), 0L);
                                        long segmentDuration = DownloadUtils.parseLong(defaultSegment.getAttribute("duration"), 0L);
                                        // Timescale and duration each fall back separately to the
                                        // AdaptationSet template when missing or not positive; if
                                        // either is still unusable, the same break applies.
                                        if (parseLong12 <= 0L || segmentDuration <= 0L) {
                                            if (template != null) {
                                                if (parseLong12 <= 0L) {
                                                    parseLong12 = DownloadUtils.parseLong(template.getAttribute("timescale"), 0L);
                                                }
                                                if (segmentDuration <= 0L) {
                                                    segmentDuration = DownloadUtils.parseLong(template.getAttribute("duration"), 0L);
                                                }
                                            }
                                            if (parseLong12 <= 0L || segmentDuration <= 0L) {
                                                break periods;
                                            }
                                        }
                                        // eptDelta is given in timescale units; dividing by the
                                        // timescale turns it into seconds so it can be subtracted
                                        // from the period duration.
                                        double startTimeOffset = DownloadUtils.parseDouble(defaultSegment.getAttribute("eptDelta"), 0.0d) / ((double) parseLong12);
                                        int startNum;
                                        if (defaultSegment.hasAttribute("startNumber")) {
                                            startNum = DownloadUtils.parseInt(defaultSegment.getAttribute("startNumber"), 0);
                                        } else if (template != null && template.hasAttribute("startNumber")) {
                                            startNum = DownloadUtils.parseInt(template.getAttribute("startNumber"), 0);
                                        } else {
                                            // startNumber is taken from the Representation
                                            // template, then from the AdaptationSet template, and
                                            // is 1 otherwise.
                                            startNum = 1;
                                        }
                                        // Counts the pieces after the first. A period of 60 s,
                                        // timescale 1000 and duration 4000 give ceil(60 * 1000 /
                                        // 4000) - 1 = 14, so 15 urls numbered from startNum. A 61
                                        // s period gives ceil(15.25) - 1 = 15, so 16 urls, the
                                        // last one covering a partial piece.
                                        int segmentCount = (int) Math.ceil((((double) periodDuration) - startTimeOffset) * ((double) parseLong12) / ((double) segmentDuration)) - 1;
                                        String segmentPath = DownloadUtils.joinPath(templateUrl.getKey(), formatTemplate(mediaTemplate, "Number", startNum));
                                        String segmentUrl = UrlResolver.resolveUrl(templateUrl.getValue(), formatTemplate(mediaTemplate, "Number", startNum));

                                        threadInfo = new ThreadInfo(arrayList.size(), "", 0L, 0L, 0L, 0L).setPaths(segmentPath, segmentUrl);
                                        arrayList.add(threadInfo);

                                        for (int i8 = 0; i8 < segmentCount; i8++) {
                                            startNum++;

                                            segmentPath = DownloadUtils.joinPath(templateUrl.getKey(), formatTemplate(mediaTemplate, "Number", startNum));
                                            segmentUrl = UrlResolver.resolveUrl(templateUrl.getValue(), formatTemplate(mediaTemplate, "Number", startNum));

                                            threadInfo = new ThreadInfo(arrayList.size(), "", 0L, 0L, 0L, 0L).setPaths(segmentPath, segmentUrl);
                                            arrayList.add(threadInfo);
                                        }
                                    }
                                } else if (childElements2.size() > 0) {
                                    arrayList.add(new ThreadInfo(arrayList.size(), "", 0L, 0L, 0L, 0L).setPaths(segmentBaseUrl.getKey(), segmentBaseUrl.getValue()));
                                } else if (template != null) {
                                    // the adaptation set's template applies to this representation
                                    StringPair templateUrl = resolveBaseUrl(template, chunkBaseUrl);
                                    // One AdaptationSet template serves every Representation, and
                                    // substituting this Representation's id and bandwidth gives
                                    // each track its own urls. The base pair comes from the
                                    // AdaptationSet level (chunkBaseUrl).
                                    String mediaTemplate = replaceVariable(replaceVariable(template.getAttribute("media"), "RepresentationID", id), "Bandwidth", bandwidth);
                                    String initializationTemplate = replaceVariable(replaceVariable(template.getAttribute("initialization"), "RepresentationID", id), "Bandwidth", bandwidth);
                                    if (!TextUtils.isEmpty(initializationTemplate)) {
                                        threadInfo = new ThreadInfo(arrayList.size(), "", 0L, 0L, 0L, 0L).setPaths(DownloadUtils.joinPath(templateUrl.getKey(), initializationTemplate), UrlResolver.resolveUrl(templateUrl.getValue(), initializationTemplate)).setM3u8ThreadType(1);
                                        arrayList.add(threadInfo);
                                    } else {
                                        List<Node> templateList = getChildElements(template, "Initialization");
                                        if (templateList.size() > 0) {
                                            Element mediaSegment = (Element) templateList.get(0);
                                            String[] split6 = mediaSegment.getAttribute("range").split("-");
                                            long parseLong13 = split6.length > 0 ? DownloadUtils.parseLong(split6[0], 0L) : 0L;
                                            long parseLong14 = split6.length > 1 ? DownloadUtils.parseLong(split6[1], 0L) : 0L;
                                            if (!template.hasAttribute("FBFirstSegmentRange")) {
                                                String sourceUrl = mediaSegment.getAttribute("sourceURL");
                                                if (!TextUtils.isEmpty(sourceUrl)) {
                                                    threadInfo = new ThreadInfo(arrayList.size(), "", parseLong13, parseLong14, 0L, 0L).setPaths(DownloadUtils.joinPath(templateUrl.getKey(), sourceUrl), UrlResolver.resolveUrl(templateUrl.getValue(), sourceUrl)).setM3u8ThreadType(1);
                                                    arrayList.add(threadInfo);
                                                } else if (!TextUtils.isEmpty(templateUrl.getKey())) {
                                                    arrayList.add(new ThreadInfo(arrayList.size(), "", parseLong13, parseLong14, 0L, 0L).setPaths(templateUrl.getKey(), templateUrl.getValue()).setM3u8ThreadType(1));
                                                }
                                            }
                                        }
                                    }

                                    // The timeline expansion is the same as for a Representation
                                    // template, but every value is read from the AdaptationSet
                                    // template.
                                    List<Node> templateList = getChildElements(template, "SegmentTimeline");
                                    List<Node> childElements = templateList.size() > 0 ? getChildElements((Element) templateList.get(0), "S") : null;
                                    if (childElements != null && childElements.size() > 0) {
                                        if (template.hasAttribute("startNumber")) {
                                            int startNum = DownloadUtils.parseInt(template.getAttribute("startNumber"), 0);
                                            int segmentCount = 0;
                                            for (int i4 = 0; i4 < childElements.size(); i4++) {
                                                Element mediaSegment = (Element) childElements.get(i4);
                                                int segmentRepeat = i4 == 0 ? 0 : 1;
                                                segmentCount += segmentRepeat + DownloadUtils.parseInt(mediaSegment.getAttribute("r"), 0);
                                            }
                                            String segmentPath = DownloadUtils.joinPath(templateUrl.getKey(), formatTemplate(mediaTemplate, "Number", startNum));
                                            String segmentUrl = UrlResolver.resolveUrl(templateUrl.getValue(), formatTemplate(mediaTemplate, "Number", startNum));
                                            arrayList.add(new ThreadInfo(arrayList.size(), "", 0L, 0L, 0L, 0L).setPaths(segmentPath, segmentUrl));
                                            for (int i6 = 0; i6 < segmentCount; i6++) {
                                                startNum++;
                                                segmentPath = DownloadUtils.joinPath(templateUrl.getKey(), formatTemplate(mediaTemplate, "Number", startNum));
                                                segmentUrl = UrlResolver.resolveUrl(templateUrl.getValue(), formatTemplate(mediaTemplate, "Number", startNum));

                                                threadInfo = new ThreadInfo(arrayList.size(), "", 0L, 0L, 0L, 0L).setPaths(segmentPath, segmentUrl);
                                                arrayList.add(threadInfo);
                                            }
                                        } else {
                                            long startTime = 0L;
                                            for (int i5 = 0; i5 < childElements.size(); i5++) {
                                                Element mediaSegment = (Element) childElements.get(i5);
                                                if (mediaSegment.hasAttribute("t")) {
                                                    startTime = DownloadUtils.parseLong(mediaSegment.getAttribute("t"), 0L);
                                                }
                                                int segmentCount = mediaSegment.hasAttribute("r") ? DownloadUtils.parseInt(mediaSegment.getAttribute("r"), 0) + 1 : 1;
                                                long nEndNumber = DownloadUtils.parseLong(mediaSegment.getAttribute("d"), 0L);
                                                for (int i7 = 0; i7 < segmentCount; i7++) {
                                                    String segmentPath = DownloadUtils.joinPath(templateUrl.getKey(), formatTemplate(mediaTemplate, "Time", startTime));
                                                    String segmentUrl = UrlResolver.resolveUrl(templateUrl.getValue(), formatTemplate(mediaTemplate, "Time", startTime));

                                                    threadInfo = new ThreadInfo(arrayList.size(), "", 0L, 0L, 0L, 0L).setPaths(segmentPath, segmentUrl);
                                                    arrayList.add(threadInfo);

                                                    startTime += nEndNumber;
                                                }
                                            }
                                        }
                                    } else {
                                        // Unlike the Representation-level branch there is no
                                        // further fallback: a missing period duration, timescale
                                        // or duration ends the parsing of all periods.
                                        if (periodDuration <= 0L) {
                                            break periods;
                                        }
                                        long parseLong15 = DownloadUtils.parseLong(template.getAttribute("timescale"), 0L);
                                        long segmentDuration = DownloadUtils.parseLong(template.getAttribute("duration"), 0L);
                                        if (parseLong15 <= 0L || segmentDuration <= 0L) {
                                            break periods;
                                        }
                                        double startTimeOffset = DownloadUtils.parseDouble(template.getAttribute("eptDelta"), 0.0d) / ((double) parseLong15);
                                        int startNum = template.hasAttribute("startNumber") ? DownloadUtils.parseInt(template.getAttribute("startNumber"), 0) : 1;
                                        int segmentCount = (int) Math.ceil((((double) periodDuration) - startTimeOffset) * ((double) parseLong15) / ((double) segmentDuration)) - 1;
                                        String segmentPath = DownloadUtils.joinPath(templateUrl.getKey(), formatTemplate(mediaTemplate, "Number", startNum));
                                        String segmentUrl = UrlResolver.resolveUrl(templateUrl.getValue(), formatTemplate(mediaTemplate, "Number", startNum));

                                        threadInfo = new ThreadInfo(arrayList.size(), "", 0L, 0L, 0L, 0L).setPaths(segmentPath, segmentUrl);
                                        arrayList.add(threadInfo);

                                        for (int i8 = 0; i8 < segmentCount; i8++) {
                                            startNum++;

                                            segmentPath = DownloadUtils.joinPath(templateUrl.getKey(), formatTemplate(mediaTemplate, "Number", startNum));
                                            segmentUrl = UrlResolver.resolveUrl(templateUrl.getValue(), formatTemplate(mediaTemplate, "Number", startNum));

                                            threadInfo = new ThreadInfo(arrayList.size(), "", 0L, 0L, 0L, 0L).setPaths(segmentPath, segmentUrl);
                                            arrayList.add(threadInfo);
                                        }
                                    }
                                } else if (representationUrl.getKey().length() > 0) {
                                    if (!url.equals(representationUrl.getKey())) {
                                        arrayList.add(new ThreadInfo(arrayList.size(), "", 0L, 0L, 0L, 0L).setPaths(representationUrl.getKey(), representationUrl.getValue()));
                                    }
                                }
                            }

                            // Representations that produced no request are dropped here.
                            if (arrayList.size() <= 0) {
                                continue;
                            }

                            // The file name comes from the first request. When there are several
                            // requests and the first is an "init." file, as with init.mp4 followed
                            // by seg-1.m4s, the second request names the track instead.
                            String nameFile = DownloadUtils.resolveFileName(arrayList.get(0).getKey(), null, null, defaultName);

                            if (arrayList.size() > 1) {
                                if (nameFile.toLowerCase().startsWith("init.")) {
                                    nameFile = DownloadUtils.resolveFileName(arrayList.get(1).getKey(), null, null, defaultName);
                                }
                            }
                            String lowerName = nameFile.toLowerCase();

                            // When there is a component kind, the container is guessed from the
                            // file name: ".ts" means video/mp2t or audio/mp2t, anything else MP4.
                            // For text, the MIME type derived from the name is tried first and
                            // text/vtt is the fallback.
                            String contentType = null;
                            if (!TextUtils.isEmpty(comp)) {
                                if (comp.contains("video")) {

                                    contentType = lowerName.endsWith(".ts") ? "video/mp2t" : "video/mp4";

                                } else if (comp.contains("audio")) {

                                    contentType = lowerName.endsWith(".ts") ? "audio/mp2t" : "audio/mp4";

                                } else if (comp.contains("text")) {

                                    contentType = DownloadUtils.firstNotEmpty(DownloadUtils.getMimeTypeFromName(nameFile), "text/vtt");
                                }
                            }

                            // Without a component kind, the Representation's type decides first,
                            // then the AdaptationSet's type.
                            if (TextUtils.isEmpty(contentType)) {
                                contentType = DownloadUtils.firstNotEmpty(mime, contentType, at);
                            }

                            segment2.setContentType(contentType);
                            segment2.setMimeType(contentType);
                            // Subtitle tracks are never main; all other tracks take
                            // DownloadUtils.isFeatureEnabled(true).
                            segment2.setMain(type != M3u8Segment.StreamType.SUBTITLE ? DownloadUtils.isFeatureEnabled(true) : false);

                            // File name suffix by kind: audio gets ".aac" only when marked AAC,
                            // subtitles get the extension for their content type or ".srt", and
                            // video gets ".mp4" only when needsMp4Suffix says so.
                            if (type == M3u8Segment.StreamType.AUDIO) {
                                segment2.setAac(DownloadUtils.isFeatureEnabled(false));
                                if (segment2.isAac()) {
                                    nameFile = DownloadUtils.appendSuffix(nameFile, ".aac");
                                }
                                segment2.setFileName(nameFile);
                            } else if (type == M3u8Segment.StreamType.SUBTITLE) {
                                segment2.setFileName(DownloadUtils.appendSuffix(nameFile, DownloadUtils.firstNotEmpty(DownloadUtils.mimeToExtension(contentType), ".srt")));
                            } else if (!segment2.needsMp4Suffix()) {
                                segment2.setFileName(nameFile);
                            } else {
                                segment2.setFileName(DownloadUtils.appendSuffix(nameFile, ".mp4"));
                            }

                            segment2.setStreamType(type);
                            // For audio, a copy of every thread, tagged split file type 1, is kept
                            // aside. The originals stay on the audio track, and the copies are the
                            // ones later appended to combined video variants.
                            List<ThreadInfo> audioThreadInfos = type == M3u8Segment.StreamType.AUDIO ? new ArrayList<ThreadInfo>(arrayList.size()) : null;

                            for (ThreadInfo ti : arrayList) {
                                segment2.addThread(ti);
                                if (audioThreadInfos != null) {
                                    audioThreadInfos.add(ti.copy().setSplitFileType(1));
                                }
                            }

                            // Attribute values are lowercased and serialised with Gson. Absent
                            // attributes appear as empty strings, and tcount is the number of
                            // requests. Combined variants built in the merge step replace this
                            // JSON with other text.
                            Map<String, String> params = new HashMap<>(10);

                            params.put("mdur", mpdDuration.toLowerCase());
                            params.put("pdur", pcpdt.toLowerCase());
                            params.put("repid", id.toLowerCase());
                            params.put("actype", at.toLowerCase());
                            params.put("rctype", mime.toLowerCase());
                            params.put("cctype", comp.toLowerCase());
                            params.put("width", bitsWidth.toLowerCase());
                            params.put("height", bitsHeight.toLowerCase());
                            params.put("bandwidth", bandwidth.toLowerCase());
                            params.put("tcount", String.valueOf(arrayList.size()));

                            segment2.setMetadataJson(DownloadUtils.getGson().toJson(params));

                            if (audioThreadInfos != null) {
                                // The audio track's name and estimated size are recorded after its
                                // suffix is applied, so combined variants refer to the final audio
                                // file name.
                                oMap.put(audioThreadInfos, new RepresentationInfo<>(language, segment2.getFileName(), segment2.getTotalSize()));
                            }

                            trackSegments.add(segment2);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // The merge step runs only when at least one audio track exists. capacity is only a
            // size hint: 3 video plus 2 audio tracks give (5 - 2) * 2 = 6.
            if (oMap.size() > 0) {
                int capacity = (trackSegments.size() - oMap.size()) * oMap.size();
                List<M3u8Segment> mergedSegments = capacity > 0 ? new ArrayList<M3u8Segment>(capacity) : new ArrayList<M3u8Segment>();
                for (M3u8Segment segment3 : trackSegments) {
                    if (segment3.getStreamType(false) == M3u8Segment.StreamType.VIDEO) {
                        // Combining happens only when DownloadUtils.isFeatureEnabled(false) holds
                        // and the video track is not remote; otherwise the video is kept alone and
                        // marked complete.
                        if (DownloadUtils.isFeatureEnabled(false) && !segment3.isRemote()) {
                            // one combined variant of this video per audio track
                            for (Map.Entry<List<ThreadInfo>, RepresentationInfo<String, String, Long>> entry : oMap.entrySet()) {
                                // In each variant the video's threads are tagged split type 2, and
                                // the audio copies follow with ids continuing from the current
                                // thread count: after 10 video threads the audio ones get ids 10,
                                // 11 and so on.
                                RepresentationInfo<String, String, Long> info = entry.getValue();
                                M3u8Segment segment2 = segment3.copy();
                                segment2.setBundled(true);
                                segment2.setMain(true);
                                segment2.setIndependent(true);
                                segment2.setComplete(false);
                                segment2.setContentType("video/mp4");
                                // Offsets: a 6000000-byte video with a 1000000-byte audio track
                                // gives baseOffset 6000000, startByte 1000000 and a total size of
                                // 7000000.
                                segment2.setBaseOffset(segment3.getTotalSize());
                                segment2.setStartByte(info.third);
                                segment2.setTotalSize(segment3.getTotalSize() + info.third);
                                // A language is shown only when there are several audio tracks to
                                // tell apart.
                                segment2.setLanguage(oMap.size() > 1 ? info.first : null);
                                if (!TextUtils.isEmpty(segment2.getBaseName())) {
                                    segment2.setFileName(DownloadUtils.appendSuffix(segment2.getBaseName(), ".mp4"));
                                }
                                for (ThreadInfo ti : segment2.getThreads()) {
                                    ti.setSplitFileType(2);
                                }
                                for (ThreadInfo ti : entry.getKey()) {
                                    segment2.addThread(ti.copy().setId(segment2.getThreads().size()));
                                }
                                segment2.setStreamType(M3u8Segment.StreamType.VIDEO);
                                // The variant's metadata becomes its own file name and the audio
                                // file name joined by "`~>", replacing the JSON copied from the
                                // video track.
                                segment2.setMetadataJson(segment2.getFileName() + "`~>" + info.second);
                                mergedSegments.add(segment2);
                            }
                            // The plain video track follows its variants in the list, marked
                            // complete and without a language.
                            segment3.setLanguage(null);
                            segment3.setComplete(true);
                            mergedSegments.add(segment3);
                        } else {
                            segment3.setComplete(true);
                            mergedSegments.add(segment3);
                        }
                    } else {
                        // With a single audio track its language is dropped, matching the combined
                        // variants, which carry no language in that case either.
                        if (segment3.getStreamType(false) == M3u8Segment.StreamType.AUDIO && oMap.size() <= 1) {
                            segment3.setLanguage(null);
                        }
                        mergedSegments.add(segment3);
                    }
                }
                // trackSegments is refilled in place in the merged order: each combining video is
                // preceded by its variants, and all other tracks keep their relative order.
                trackSegments.clear();
                trackSegments.addAll(mergedSegments);
                mergedSegments.clear();
            }

            return finalizeSegments(url, trackSegments, callback);

        }catch(Throwable e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fills a template variable with a number. Placeholders with a printf width such as
     * $Number%05d$ are matched case-insensitively (flag 2 is Pattern.CASE_INSENSITIVE) and
     * formatted with Locale.ROOT, so "seg-$Number%05d$.m4s" with 42 gives "seg-00042.m4s".
     * Afterwards the plain form is replaced with an exact, case-sensitive match, so
     * "seg-$Number$.m4s" gives "seg-42.m4s". A formatting exception is swallowed, and the plain
     * replacement still runs.
     */
    public static String formatTemplate(String template, String token, long value){
        try {
            // token is inserted into the regex unescaped, so callers must pass plain words such as
            // Number, Time, RepresentationID or Bandwidth.
            Matcher m = Pattern.compile("\\$" + token + "(%[\\d]+d)\\$", 2).matcher(template);
            // A LinkedHashMap keeps the placeholders in order of appearance and holds each
            // distinct placeholder text once.
            Map<String, String> tokens = new LinkedHashMap<>();
            while (m.find()) {
                tokens.put(m.group(0), m.group(1));
            }
            for (Map.Entry<String, String> item : tokens.entrySet()) {
                // Pattern.quote makes the $ signs literal in the search, and Locale.ROOT keeps the
                // formatted digits ASCII whatever the device locale is.
                template = template.replaceFirst(Pattern.quote(item.getKey()), String.format(Locale.ROOT, item.getValue(), value));
            }
        } catch (Throwable th) {
            // fall back to the plain placeholder replacement below
        }
        return template.replace("$" + token + "$", String.valueOf(value));
    }

    /**
     * Returns the first non-null pair, or a new empty pair when every argument is null or none is
     * passed, so resolveBaseUrl always has a parent to join onto.
     */
    public static StringPair firstNonNull(StringPair... pairs) {
        for (StringPair pair : pairs) {
            if (pair != null) {
                return pair;
            }
        }
        return new StringPair("", "");
    }

    /**
     * Numeric values go through formatTemplate, so width placeholders such as $Bandwidth%08d$ are
     * padded ("500000" becomes "00500000"). Other values, such as an id "video1", replace only the
     * plain $RepresentationID$ form and leave width placeholders untouched. An empty template
     * stays empty either way.
     */
    public static String replaceVariable(String template, String token, String value){
        if (DownloadUtils.isNumeric(value)) {
            return formatTemplate(template, token, DownloadUtils.toLong(value));
        }
        return template.replace("$" + token + "$", value);
    }
}
