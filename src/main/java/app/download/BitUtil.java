package app.download;

import android.text.TextUtils;

import java.net.IDN;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Helpers of the ad-block engine: flag bits, string and size helpers of the binary rule files,
 * the host hashes that "domain=" lists are matched with, the tokens that rules and requests are
 * indexed by, request type guessing and the classification of filter-list lines.
 */
public final class BitUtil {
    public static final int[] EMPTY = new int[0];
    public static final int[] EMPTY_INT_ARRAY = EMPTY;
    public static final int[][] EMPTY_INT_ARRAYS = new int[0][];

    private BitUtil() {
    }

    // ------------------------------------------------------------------ flags

    public static boolean hasFlag(int flags, int mask) {
        // Every bit of mask must be set; a mask of 0 always passes.
        return (flags & mask) == mask;
    }

    public static int setFlag(int flags, int mask) {
        return flags | mask;
    }

    /**
     * Same as setFlag.
     */
    public static int addFlag(int flags, int mask) {
        return flags | mask;
    }

    public static int clearFlag(int flags, int mask) {
        return flags & ~mask;
    }

    // ------------------------------------------------------------------ strings

    public static boolean startsWithAt(String text, String prefix, int at) {
        // A null text or prefix, a negative offset or one past the end gives false instead of
        // throwing.
        return text != null && prefix != null && at >= 0 && text.startsWith(prefix, at);
    }

    public static boolean startsWith(String text, String prefix) {
        return startsWithAt(text, prefix, 0);
    }

    /** Whether the text holds a character outside 7-bit ASCII. */
    public static boolean hasUnicode(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            // Counts UTF-16 units, so each half of a surrogate pair counts as non-ASCII.
            if (text.charAt(i) > 127) {
                return true;
            }
        }
        return false;
    }

    /** The ASCII (punycode) form of an internationalised host name. */
    public static String toAsciiHostname(String hostname) {
        try {
            // ALLOW_UNASSIGNED lets code points unknown to the IDN tables through. IDN.toASCII
            // throws on labels it cannot convert (one over 63 characters, for example), and those
            // fall back to percent-encoding. A null host ends up null.
            return IDN.toASCII(hostname, IDN.ALLOW_UNASSIGNED).toLowerCase(Locale.ROOT);
        } catch (Throwable e) {
            return encode(hostname);
        }
    }

    /**
     * Percent-encodes the UTF-8 bytes of every non-ASCII character (and '%' itself), so the text
     * fits the one-byte-per-char string form of CodedStream; decode reverses it.
     */
    public static String encode(String text) {
        // Plain ASCII without '%' comes back as the same instance with no copy.
        if (text == null || (!hasUnicode(text) && text.indexOf('%') < 0)) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%' || c > 127) {
                int end = i + 1;
                // A surrogate pair is encoded as one code point, giving its four-byte UTF-8 form.
                // A lone high surrogate at the end is encoded by itself.
                if (Character.isHighSurrogate(c) && end < text.length()) {
                    end++;
                }
                for (byte b : text.substring(i, end).getBytes(StandardCharsets.UTF_8)) {
                    out.append('%');
                    // The & 0xF drops the sign extension of negative bytes; forDigit gives
                    // lower-case hex. Example: 'é' becomes "%c3%a9" and '%' becomes "%25".
                    out.append(Character.forDigit((b >> 4) & 0xF, 16));
                    out.append(Character.forDigit(b & 0xF, 16));
                }
                // Skips the low surrogate already encoded with its pair.
                i = end - 1;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static String decode(String text) {
        return DownloadUtils.decode(text);
    }

    // ------------------------------------------------------------------ sizes (CodedStream layout)

    /** Bytes of a length prefix: one byte up to 127, else a 0xFF marker and a four-byte int. */
    public static int sizeOfLength(int length) {
        // The step is at 127 and 128: a length of 127 takes 1 byte, one of 128 takes 5.
        return length <= 127 ? 1 : 5;
    }

    /** Bytes of CodedStream.writeRawString. */
    public static int sizeOfAsciiString(String text) {
        // Counts one byte per char, which holds only for text that is already ASCII, as encode
        // makes it.
        return sizeOfLength(text.length()) + text.length();
    }

    /** Bytes of CodedStream.writeEncodedString. */
    public static int sizeOfUnicodeString(String text) {
        // Example: "é" becomes "%c3%a9", so 1 + 6 = 7 bytes.
        return sizeOfAsciiString(encode(text));
    }

    /** Bytes of CodedStream.writeIntArray. */
    public static int sizeOf(int[] array) {
        // Example: three ints take 1 + 12 = 13 bytes.
        return sizeOfLength(array.length) + array.length * 4;
    }

    /** Bytes of CodedStream.writeInt. */
    public static int computeIntSize(int value) {
        // Fixed width: the value never changes the size.
        return 4;
    }

    /** Bytes of CodedStream.writeLength for the value. */
    public static int computeVarintSize(int value) {
        return sizeOfLength(value);
    }

    public static boolean contains(int[] sorted, int value) {
        // The array must be ascending; an unsorted array gives unreliable answers.
        return sorted != null && Arrays.binarySearch(sorted, value) >= 0;
    }

    // ------------------------------------------------------------------ bytes of the hosts file

    /** Big-endian int of the first four bytes. */
    public static int bytesToInt(byte[] bytes) {
        // The array needs at least four bytes.
        return toInt(bytes[0], bytes[1], bytes[2], bytes[3]);
    }

    public static int toInt(byte b0, byte b1, byte b2, byte b3) {
        // & 0xFF keeps a negative byte from filling the higher bits with ones.
        return ((b0 & 0xFF) << 24) | ((b1 & 0xFF) << 16) | ((b2 & 0xFF) << 8) | (b3 & 0xFF);
    }

    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /** The length prefix as CodedStream.writeLength writes it. */
    public static byte[] lengthToBytes(int length) {
        if (length <= 127) {
            return new byte[]{(byte) length};
        }
        byte[] out = new byte[5];
        // 0xFF cannot start a one-byte length of 0 to 127, so a reader can tell the two forms
        // apart.
        out[0] = (byte) 0xFF;
        System.arraycopy(intToBytes(length), 0, out, 1, 4);
        return out;
    }

    // ------------------------------------------------------------------ hosts and parties

    /**
     * Hashes of the host and of each parent host down to its registrable domain: for
     * "a.b.example.com" those of "a.b.example.com", "b.example.com" and "example.com". A
     * "domain=example.com" entry is matched against these.
     */
    public static int[] hashesOf(String host, String domain) {
        IntList list = new IntList();
        if (TextUtils.isEmpty(host)) {
            return EMPTY;
        }
        // Lower-cased so the hashes match whatever case the caller passes in.
        host = host.toLowerCase(Locale.ROOT);
        // stop is where domain starts in host. Example: "a.b.example.com" (15) with "example.com"
        // (11) gives stop 4, so positions 0, 2 and 4 are hashed. With no domain, the loop goes on
        // to the last label.
        int stop = TextUtils.isEmpty(domain) ? host.length() : host.length() - domain.length();
        int pos = 0;
        while (pos >= 0 && pos <= stop) {
            list.add(DownloadUtils.hashSubstring(host, pos, host.length()));
            int dot = host.indexOf('.', pos);
            if (dot < 0) {
                break;
            }
            pos = dot + 1;
        }
        // When domain is longer than host, stop is negative and the loop adds nothing, so the
        // whole host is hashed instead.
        if (list.isEmpty()) {
            list.add(DownloadUtils.hashString(host));
        }
        return list.toArray();
    }

    /**
     * Hashes of the host without its public suffix, and of each parent of that: for
     * "a.example.co.uk" (domain "example.co.uk") those of "a.example" and "example". A
     * "domain=example.*" entry is matched against these.
     */
    public static int[] tokensOf(String host, String domain) {
        if (TextUtils.isEmpty(host)) {
            return EMPTY;
        }
        host = host.toLowerCase(Locale.ROOT);
        String base = TextUtils.isEmpty(domain) ? host : domain.toLowerCase(Locale.ROOT);
        int firstDot = base.indexOf('.');
        // The suffix runs from base's first dot: ".co.uk" of "example.co.uk". With no dot in base
        // the suffix is "" and entity is the whole host.
        String suffix = firstDot < 0 ? "" : base.substring(firstDot);
        String entity = host.endsWith(suffix) ? host.substring(0, host.length() - suffix.length()) : host;
        if (entity.length() == 0) {
            return EMPTY;
        }
        IntList list = new IntList();
        int pos = 0;
        // Unlike hashesOf, this stops before the end, so a trailing dot adds no hash of an empty
        // string.
        while (pos >= 0 && pos < entity.length()) {
            list.add(DownloadUtils.hashSubstring(entity, pos, entity.length()));
            int dot = entity.indexOf('.', pos);
            if (dot < 0) {
                break;
            }
            pos = dot + 1;
        }
        return list.toArray();
    }

    /**
     * A request is third-party when it has a page that started it and the registrable domains of
     * the two differ. Without a page (typed address, new tab) it is first-party.
     */
    public static boolean isThirdParty(String requestHost, String requestDomain, String initiatorHost, String initiatorDomain) {
        // No initiating page, such as a typed address or a new tab, counts as first-party.
        if (TextUtils.isEmpty(initiatorHost)) {
            return false;
        }
        String a = TextUtils.isEmpty(requestDomain) ? requestHost : requestDomain;
        String b = TextUtils.isEmpty(initiatorDomain) ? initiatorHost : initiatorDomain;
        // A missing request host counts as third-party; equalsIgnoreCase with null is false.
        return a == null || !a.equalsIgnoreCase(b);
    }

    // ------------------------------------------------------------------ tokens

    public static boolean isTokenChar(char c) {
        // '%' and chars above 127 join tokens, so percent escapes and non-ASCII stay inside one
        // token. '_' and punctuation split tokens. Rules and urls are cut with this same test, so
        // their keys agree.
        return (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '%' || (c >= 'A' && c <= 'Z') || c > 127;
    }

    /**
     * Adds the hash of every token (run of letters, digits and '%') of a lower-cased url. These
     * are the keys a request looks rules up by.
     */
    public static void addUrlHashes(String lowerUrl, IntList result) {
        if (lowerUrl == null) {
            return;
        }
        int start = -1;
        // Runs to length inclusive so a token that ends the text is still added.
        for (int i = 0; i <= lowerUrl.length(); i++) {
            // The url must already be lower-case; hashes of different cases never match.
            boolean token = i < lowerUrl.length() && isTokenChar(lowerUrl.charAt(i));
            if (token) {
                if (start < 0) {
                    start = i;
                }
            } else if (start >= 0) {
                result.add(DownloadUtils.hashSubstring(lowerUrl, start, i));
                start = -1;
            }
        }
    }

    /**
     * Adds the hashes of the tokens of a filter pattern that a matching url must hold whole. A
     * token touching a '*' is partial and left out; so is the first token when the pattern is
     * not anchored on the left (left), and the last one when the pattern may go on to the right
     * (right).
     */
    public static void tokenizePattern(String pattern, boolean left, boolean right, IntList result) {
        int start = -1;
        for (int i = 0; i <= pattern.length(); i++) {
            boolean token = i < pattern.length() && isTokenChar(pattern.charAt(i));
            if (token) {
                if (start < 0) {
                    start = i;
                }
            } else if (start >= 0) {
                // Example: "/ads/pop*" with left and right set keeps "ads" (it follows '/') and
                // drops "pop", which touches '*'.
                boolean partial = (start == 0 && left) || (i == pattern.length() && right)
                        || (start > 0 && pattern.charAt(start - 1) == '*')
                        || (i < pattern.length() && pattern.charAt(i) == '*');
                if (!partial) {
                    result.add(DownloadUtils.hashSubstring(pattern, start, i));
                }
                start = -1;
            }
        }
    }

    /**
     * Adds the tokens of a "||" host. The labels are whole tokens of the url, but the first may be
     * partial (leftPartial) and so may the last when the pattern goes on with '*' (rightPartial).
     */
    public static void tokenizeHostname(String hostname, boolean leftPartial, boolean rightPartial, IntList result) {
        tokenizePattern(hostname, leftPartial, rightPartial, result);
    }

    /**
     * Tokens of a "/regex/" rule. Classes, groups, alternatives and quantifiers can change any
     * literal run, so only a regex made of literal runs and escaped '.', '/' and '-' gives tokens
     * (its outer runs counted partial); any other regex gives none and is found through its
     * "domain=" host, its types or the catch-all bucket.
     */
    public static void tokenizeRegex(String pattern, IntList result) {
        // The slashes are stripped only when both ends have one.
        String body = pattern.length() >= 2 && pattern.charAt(0) == '/' && pattern.charAt(pattern.length() - 1) == '/'
                ? pattern.substring(1, pattern.length() - 1) : pattern;
        StringBuilder literal = new StringBuilder(body.length());
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            // Only \. \/ and \- become literal; any other escape, such as \d, stops tokenising.
            if (c == '\\' && i + 1 < body.length() && "./-".indexOf(body.charAt(i + 1)) >= 0) {
                literal.append(body.charAt(++i));
            } else if (isTokenChar(c) || c == '_') {
                literal.append(c);
            } else {
                // Returns before adding anything, so the rule gets no tokens.
                return;
            }
        }
        // Lower-cased to match url hashes. Both edges count as partial because a regex is
        // unanchored.
        tokenizePattern(literal.toString().toLowerCase(Locale.ROOT), true, true, result);
    }

    /**
     * The key set of an href selector value: the tokens the link must hold whole. A "*=" value
     * may start and end inside a token, a "^=" value may end inside one, an "=" value is exact.
     */
    public static int[] hrefPattern(String value, boolean isWildcardStart, boolean isStartMatch) {
        IntList list = new IntList();
        // "=" gives (false, false) so every token is whole, "^=" only frees the right edge, and
        // "*=" frees both.
        tokenizePattern(value.toLowerCase(Locale.ROOT), isWildcardStart, isWildcardStart || isStartMatch, list);
        return list.toArray();
    }

    /** The hash of each text (hashString), in order. */
    public static int[] hashAll(String[] texts) {
        if (texts == null) {
            return EMPTY;
        }
        int[] out = new int[texts.length];
        for (int i = 0; i < texts.length; i++) {
            // A null entry hashes as "", which keeps the output aligned with texts.
            out[i] = DownloadUtils.hashString(texts[i] == null ? "" : texts[i].toLowerCase(Locale.ROOT));
        }
        return out;
    }

    /** The token hashes of a text (as addUrlHashes makes them). */
    public static IntList toIntList(String text) {
        IntList list = new IntList();
        if (text != null) {
            addUrlHashes(text.toLowerCase(Locale.ROOT), list);
        }
        return list;
    }

    /**
     * Appends what the page runs for each cosmetic rule: the scriptlet source for a "+js(...)"
     * rule, else a CSS rule hiding (or styling) the selector, one per line.
     */
    public static void appendAll(List<CosmeticFilterRule> rules, StringBuilder out) {
        for (CosmeticFilterRule rule : rules) {
            if (rule.isScriptInject()) {
                String script = rule.getTextWithParams();
                // A scriptlet whose text comes out empty is skipped rather than written as an
                // empty line.
                if (!TextUtils.isEmpty(script)) {
                    out.append(script).append('\n');
                }
            } else if (!TextUtils.isEmpty(rule.getText())) {
                // Each line reads "selector { css }".
                out.append(rule.getText()).append(" { ").append(rule.getCssRule()).append(" }\n");
            }
        }
    }

    // ------------------------------------------------------------------ request types

    /**
     * The request type from what the WebView told (the Boolean flags, null when unknown), else
     * from the Accept and X-Requested-With headers, else from the file extension of the url.
     * isAudio is set for audio media.
     */
    public static RequestType resolveType(String url, Map<String, String> headers, Boolean image, Boolean script,
                                          Boolean xmlHttpRequest, Boolean stylesheet, Boolean subdocument,
                                          Boolean media, Boolean font, Boolean websocket, AtomicBoolean isAudio) {
        String path = stripQuery(url);
        String lower = path == null ? "" : path.toLowerCase(Locale.ROOT);
        String ext = "";
        int dot = lower.lastIndexOf('.');
        // The dot must come after the last '/', so "/a.b/c" has no extension. A url with no path
        // takes the host's last label ("com"), which falls to other.
        if (dot >= 0 && dot > lower.lastIndexOf('/')) {
            ext = lower.substring(dot + 1);
        }
        boolean audioExt = ext.equals("mp3") || ext.equals("m4a") || ext.equals("ogg") || ext.equals("oga")
                || ext.equals("wav") || ext.equals("aac") || ext.equals("flac") || ext.equals("opus");
        // WebSocket is checked before every WebView flag, and the scheme is compared ignoring
        // case.
        if (Boolean.TRUE.equals(websocket) || (url != null && (url.regionMatches(true, 0, "ws:", 0, 3) || url.regionMatches(true, 0, "wss:", 0, 4)))) {
            return RequestType.websocket;
        }
        if (Boolean.TRUE.equals(subdocument)) {
            return RequestType.sub_frame;
        }
        if (Boolean.TRUE.equals(image)) {
            return RequestType.image;
        }
        if (Boolean.TRUE.equals(script)) {
            return RequestType.script;
        }
        if (Boolean.TRUE.equals(stylesheet)) {
            return RequestType.stylesheet;
        }
        if (Boolean.TRUE.equals(font)) {
            return RequestType.font;
        }
        if (Boolean.TRUE.equals(media)) {
            // isAudio is set only on the media paths; otherwise it is left as it was, so the
            // caller must clear it.
            if (isAudio != null) {
                isAudio.set(audioExt);
            }
            return RequestType.media;
        }
        if (Boolean.TRUE.equals(xmlHttpRequest)) {
            return RequestType.xhr;
        }
        String accept = header(headers, "Accept");
        if (accept != null) {
            accept = accept.toLowerCase(Locale.ROOT);
            if (accept.startsWith("text/css")) {
                return RequestType.stylesheet;
            }
            if (accept.startsWith("image/")) {
                return RequestType.image;
            }
            if (accept.startsWith("text/html")) {
                return RequestType.sub_frame;
            }
        }
        if ("XMLHttpRequest".equalsIgnoreCase(header(headers, "X-Requested-With"))) {
            return RequestType.xhr;
        }
        switch (ext) {
            case "js":
            case "mjs":
                return RequestType.script;
            case "css":
                return RequestType.stylesheet;
            case "png":
            case "jpg":
            case "jpeg":
            case "gif":
            case "webp":
            case "svg":
            case "ico":
            case "bmp":
            case "avif":
                return RequestType.image;
            case "woff":
            case "woff2":
            case "ttf":
            case "otf":
            case "eot":
                return RequestType.font;
            case "mp4":
            case "webm":
            case "m3u8":
            case "mpd":
            case "ts":
            case "mkv":
            case "mov":
                return RequestType.media;
            case "htm":
            case "html":
                return RequestType.sub_frame;
            default:
                if (audioExt) {
                    if (isAudio != null) {
                        isAudio.set(true);
                    }
                    return RequestType.media;
                }
                return RequestType.other;
        }
    }

    private static String header(Map<String, String> headers, String name) {
        if (headers == null) {
            return null;
        }
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // Header names are compared ignoring case; when a map holds the same name in two
            // cases, the first one iterated wins.
            if (name.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    /** The url without its query and fragment. */
    private static String stripQuery(String url) {
        if (url == null) {
            return null;
        }
        int end = url.length();
        int q = url.indexOf('?');
        if (q >= 0) {
            end = q;
        }
        int h = url.indexOf('#');
        // A '#' before '?' ends the path there: "a#b?c" gives "a".
        if (h >= 0 && h < end) {
            end = h;
        }
        return url.substring(0, end);
    }

    /**
     * The choices of the url part of a new rule, most precise first: the address without scheme
     * and query, then each parent folder ("host/a/"), the host, and allUrls last.
     */
    public static String[] getUrlOptions(String url, String allUrls) {
        // Insertion order is kept and duplicates are dropped, for example when allUrls equals the
        // host.
        java.util.LinkedHashSet<String> options = new java.util.LinkedHashSet<>();
        String path = stripQuery(url);
        if (!TextUtils.isEmpty(path)) {
            int scheme = path.indexOf("://");
            if (scheme >= 0) {
                path = path.substring(scheme + 3);
            }
            if (path.startsWith("www.")) {
                path = path.substring(4);
            }
            int slash = path.indexOf('/');
            String host = slash < 0 ? path : path.substring(0, slash);
            // The full path is added only when something follows the first '/'. "host/" adds
            // nothing here.
            if (slash >= 0 && slash < path.length() - 1) {
                options.add(path);
            }
            // Starting before a trailing '/' avoids adding the full path twice. Example:
            // "example.com/a/b.png" gives the full path, "example.com/a/", "example.com", then
            // allUrls. "host/" itself is never offered.
            int end = path.lastIndexOf('/', path.endsWith("/") ? path.length() - 2 : path.length() - 1);
            while (end > slash && slash >= 0) {
                options.add(path.substring(0, end + 1));
                end = path.lastIndexOf('/', end - 1);
            }
            if (host.length() > 0) {
                options.add(host);
            }
        }
        options.add(allUrls);
        return options.toArray(new String[0]);
    }

    /**
     * The choices of the "domain=" part of a new rule: the page's host, each parent of it down to
     * its registrable domain, and anywhere (no domain option) last.
     */
    public static String[] getOriginOptions(String origin, String anywhere) {
        java.util.LinkedHashSet<String> options = new java.util.LinkedHashSet<>();
        // An origin with no scheme is taken as a host and only lower-cased.
        String host = origin == null ? null : (origin.contains("://") ? DownloadUtils.getHost(origin) : origin.toLowerCase(Locale.ROOT));
        if (!TextUtils.isEmpty(host)) {
            if (host.startsWith("www.")) {
                host = host.substring(4);
            }
            String base = DownloadUtils.getBaseDomain(host);
            String part = host;
            while (true) {
                options.add(part);
                int dot = part.indexOf('.');
                // Stops at the base domain or, when base is never reached, at the last label.
                // Example: "a.b.example.com" gives itself, "b.example.com" and "example.com".
                if (part.equals(base) || dot < 0) {
                    break;
                }
                part = part.substring(dot + 1);
            }
        }
        options.add(anywhere);
        return options.toArray(new String[0]);
    }

    /** The path of the url ("/a/b.png" of "https://host/a/b.png?x"), "" when it has none. */
    public static String toPath(String url) {
        try {
            // The encoded path keeps percent escapes. A null url throws inside parse and gives "".
            String path = android.net.Uri.parse(url).getEncodedPath();
            return path == null ? "" : path;
        } catch (Throwable e) {
            return "";
        }
    }

    // ------------------------------------------------------------------ filter-list lines

    /**
     * Sorts one line of a filter list. Comments ("!", "[Adblock ...]", "# ..."), empty lines and
     * the HTML-filtering and extended-CSS syntaxes (##^, #?#, #$#, #%#) are NOT_SUPPORTED; "##",
     * "#@#" and "##+js(" rules are COSMETIC; a hosts-file line ("0.0.0.0 host", "127.0.0.1 host")
     * or a bare host name is HOSTS, with the host put in the builder; anything else is NETWORK.
     */
    public static FilterType classify(String line, StringBuilder host) {
        if (host != null) {
            host.setLength(0);
        }
        if (line == null) {
            return FilterType.NOT_SUPPORTED;
        }
        line = line.trim();
        // Only "# " or a lone "#" counts as a comment. "##.ad" falls through as a generic cosmetic
        // rule.
        if (line.length() == 0 || line.charAt(0) == '!' || line.charAt(0) == '[' || line.startsWith("# ") || line.equals("#")) {
            return FilterType.NOT_SUPPORTED;
        }
        int sharp = cosmeticSeparator(line);
        if (sharp >= 0) {
            if (line.startsWith("##", sharp) || line.startsWith("#@#", sharp)) {
                // "##^" is HTML filtering and "##" with nothing after it is empty, so both are
                // unsupported.
                int body = sharp + (line.charAt(sharp + 1) == '@' ? 3 : 2);
                if (body >= line.length() || line.charAt(body) == '^') {
                    return FilterType.NOT_SUPPORTED;
                }
                return FilterType.COSMETIC;
            }
            // #?#, #$#, #%# and their #@ exceptions
            return FilterType.NOT_SUPPORTED;
        }
        // The hosts check comes after the cosmetic check so "example.com##.ad" is not read as a
        // host. A bare "example.com" becomes HOSTS, not NETWORK.
        String hostsEntry = hostOfHostsLine(line);
        if (hostsEntry != null) {
            if (host != null) {
                host.append(hostsEntry);
            }
            return FilterType.HOSTS;
        }
        // A network rule may hold a space only in its options ($) or in a regex (leading '/').
        if (line.indexOf(' ') >= 0 && line.indexOf('$') < 0 && line.charAt(0) != '/') {
            return FilterType.NOT_SUPPORTED;
        }
        return FilterType.NETWORK;
    }

    /**
     * Where a cosmetic separator (##, #@#, #?#, #$#, #%#, #@?#, #@$#, #@%#) starts, when what
     * stands before it is a list of domains; else -1.
     */
    private static int cosmeticSeparator(String line) {
        int sharp = line.indexOf('#');
        while (sharp >= 0 && sharp + 1 < line.length()) {
            char next = line.charAt(sharp + 1);
            // 0 stands for "past the end" and never equals '#', '?', '$' or '%'.
            char after = sharp + 2 < line.length() ? line.charAt(sharp + 2) : 0;
            boolean separator = next == '#' || ((next == '?' || next == '$' || next == '%') && after == '#')
                    || (next == '@' && (after == '#' || ((after == '?' || after == '$' || after == '%')
                    && sharp + 3 < line.length() && line.charAt(sharp + 3) == '#')));
            if (separator) {
                // These chars show a url pattern or options before the '#', as in "/page##x", so
                // that '#' is not a separator.
                for (int i = 0; i < sharp; i++) {
                    char c = line.charAt(i);
                    if (c == '/' || c == '|' || c == '$' || c == '^' || c == ' ' || c == '?' || c == '=') {
                        return -1;
                    }
                }
                return sharp;
            }
            // Keeps looking at later '#' chars, so a stray '#' earlier in the domain list does not
            // end the search.
            sharp = line.indexOf('#', sharp + 1);
        }
        return -1;
    }

    private static String hostOfHostsLine(String line) {
        String text = line;
        int comment = text.indexOf('#');
        // A trailing "# comment" is cut; a '#' at index 0 was already handled by the comment
        // check.
        if (comment > 0) {
            text = text.substring(0, comment).trim();
        }
        // Splits on runs of any whitespace, tabs included.
        String[] parts = text.split("\\s+");
        String candidate;
        if (parts.length == 2 && (parts[0].equals("0.0.0.0") || parts[0].equals("127.0.0.1") || parts[0].equals("::1") || parts[0].equals("::"))) {
            candidate = parts[1];
        } else if (parts.length == 1 && parts[0].indexOf('.') > 0) {
            candidate = parts[0];
        } else {
            return null;
        }
        candidate = candidate.toLowerCase(Locale.ROOT);
        // Loopback names, the null address and names ending in '.' are not hosts to block.
        if (candidate.equals("localhost") || candidate.equals("localhost.localdomain") || candidate.equals("broadcasthost")
                || candidate.equals("0.0.0.0") || candidate.endsWith(".")) {
            return null;
        }
        for (int i = 0; i < candidate.length(); i++) {
            char c = candidate.charAt(i);
            // A char outside this set, such as '*', '/' or '^', means the line is not a hosts
            // line, and it is left to the network check.
            if (!((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '.' || c == '_')) {
                return null;
            }
        }
        return candidate.charAt(0) == '.' ? null : candidate;
    }

    /**
     * Whether one of the exception rules turns injection off for the whole page: one that applies
     * to every url of the page (no pattern and no host of its own) rather than to some urls.
     */
    public static boolean blocksInjection(List<NetworkFilter> exceptions) {
        if (exceptions == null) {
            return false;
        }
        for (NetworkFilter filter : exceptions) {
            // An exception with neither pattern nor host matches every url of the page.
            if (filter != null && !filter.hasPattern() && filter.hostname == null) {
                return true;
            }
        }
        return false;
    }
}
