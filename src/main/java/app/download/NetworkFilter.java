/*
 * Turns one network filter-list line into a compact rule and tests requests against it. parse sets
 * a single flags int holding the exception, anchor, party, scheme, request-type and hide bits, and
 * keeps the URL pattern, the anchored hostname, the include and exclude domain lists and a
 * redirect resource name. writeTo and read store these fields as the flags, a presence byte and
 * the non-null fields in a fixed order, and getSerializedSize must give the same byte count.
 * matches runs matchesOptions first and then matchesUrl. getCompiledPattern, getHash and getTable
 * each fill a cache field on first call and never reset it, so the fields they read should not
 * change afterwards.
 */
package app.download;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class NetworkFilter implements Filter {
    /**
     * The fifteen request-type masks ORed together. parse starts the allowed types from this
     * value, getTypeBits masks flags with it, and isAllTypes holds only when every one of these
     * bits is set.
     */
    public static final int ALL_TYPES =
                    FilterOption.fromDocument.getMask()
                    | FilterOption.fromFont.getMask()
                    | FilterOption.fromImage.getMask()
                    | FilterOption.fromMedia.getMask()
                    | FilterOption.fromObject.getMask()
                    | FilterOption.fromOther.getMask()
                    | FilterOption.fromScript.getMask()
                    | FilterOption.fromStylesheet.getMask()
                    | FilterOption.fromSubdocument.getMask()
                    | FilterOption.fromWebsocket.getMask()
                    | FilterOption.fromXmlHttpRequest.getMask()
                    | FilterOption.fromPopup.getMask()
                    | FilterOption.fromNewTab.getMask()
                    | FilterOption.fromDownload.getMask()
                    | FilterOption.fromShouldOverrideUrlLoading.getMask();

    /**
     * Returned by getCompiledPattern when there is no pattern or the filter is not a regex; find
     * on ".*" succeeds for any input, including an empty one.
     */
    public static final Pattern MATCH_ALL = Pattern.compile(".*");

    /**
     * getTable adds one of these two keys when the filter allows exactly one of the http and https
     * schemes.
     */
    public static final int HTTP_HASH = DownloadUtils.hashString("http");
    public static final int HTTPS_HASH = DownloadUtils.hashString("https");

    // Seed mixed into the flags when computing the filter hash
    private static final int FILTER_OPTION_XOR = 0x3bd7d;

    // Resource names accepted by the redirect options.
    public static final Set<String> REDIRECT_RESOURCES = new HashSet<>(Arrays.asList(
            "1x1.gif", "1x1-transparent.gif", "1x1-transparent-gif", "2x2.png", "2x2-transparent.png", "2x2-transparent-png", "32x32.png", "32x32-transparent.png", "32x32-transparent-png", "3x2.png", "3x2-transparent.png", "3x2-transparent-png", "addthis_widget.js", "amazon_ads.js", "amazon_apstag.js", "amazon-apstag", "ampproject_v0.js", "blank-css", "blank-html", "blank-js", "blank-mp3", "blank-mp4", "blank-text", "chartbeat.js", "click2load.html", "doubleclick_instream_ad_status.js", "empty", "google-analytics", "google-analytics_analytics.js", "google-analytics_cx_api.js", "google-analytics_ga.js", "google-analytics_inpage_linkid.js", "google-analytics-ga", "googlesyndication_adsbygoogle.js", "googlesyndication-adsbygoogle", "googletagmanager_gtm.js", "googletagmanager-gtm", "googletagservices_gpt.js", "googletagservices-gpt", "hd-main.js", "ligatus_angular-tag.js", "monkeybroker.js", "nobab.js", "noeval", "noeval.js", "noeval-silent.js", "nofab.js", "noop.html", "noop.js", "noop.txt", "noop-0.1s.mp3", "noop-1s.mp4", "noop.css", "noopcss", "noopframe", "noopjs", "noopmp3-0.1s", "noopmp4-1s", "nooptext", "noopvast-2.0", "noopvast-3.0", "noopvmap-1.0", "outbrain-widget.js", "popads.js", "popads-dummy.js", "prevent-fab-3.2.0", "prevent-popads-net", "scorecardresearch_beacon.js", "scorecardresearch-beacon", "set-popads-dummy"
    ));

    /**
     * Lowercased URL text left after the options, anchors, hostname and outer '*' are removed, or
     * for a full regex the whole "/.../" text with its slashes and original case; null when
     * nothing is left.
     */
    public String pattern;
    /**
     * Every boolean property of the filter lives here; hasType tests RequestType.getValue()
     * directly against these bits.
     */
    public int flags;

    /**
     * Set only through setRawText; it is neither serialized nor part of the hash.
     */
    public String rawText;

    /**
     * Set only for "||" filters, lowercased, and passed through toAsciiHostname when it held
     * non-ASCII characters.
     */
    public String hostname;

    // Not serialized; built lazily
    public Pattern compiledPattern;

    /**
     * Filled by getHash on first use and never cleared.
     */
    public Integer hashCache;

    /**
     * Built from "domain=" and checked against the request initiator in matchesOptions.
     */
    public DomainList domains;
    /**
     * Built from "denyallow="; a request whose own host this list allows is rejected.
     */
    public DomainList excludedDomains;
    /**
     * Resource name from a redirect option; parse only accepts names found in REDIRECT_RESOURCES.
     */
    public String redirect;
    /**
     * Result of getTable: each inner array is one key set under which the filter is indexed.
     */
    public int[][] typeIdCache;

    /**
     * Leaves flags at zero and every reference null, so callers must fill the fields themselves.
     */
    public NetworkFilter() {}

    /**
     * Stores the references as given; a null compiledPattern is built later by getCompiledPattern,
     * and the hash and table caches start empty.
     */
    public NetworkFilter(int flags, String pattern, String hostname, DomainList domains,
                          DomainList excludedDomains, String redirect, Pattern compiledPattern) {

        this.pattern = pattern;
        this.hostname = hostname;

        this.flags = flags;

        this.domains = domains;
        this.excludedDomains = excludedDomains;

        this.redirect = redirect;
        this.compiledPattern = compiledPattern;
    }

    /**
     * indexOf searches past end, so each found position is also compared with end. Example:
     * "ads^x" with start 0 and end 3 finds '^' at 3, which is not below 3, so the result is false.
     */
    public static boolean hasSeparatorOrWildcard(String pattern, int start, int end) {
        final int separatorPos = pattern.indexOf('^', start);
        if (separatorPos != -1 && separatorPos < end) {
            return true;
        }

        final int wildcardPos = pattern.indexOf('*', start);
        return wildcardPos != -1 && wildcardPos < end;
    }

    /**
     * Must equal the bytes writeTo emits: 4 for flags and 1 for the presence byte, plus each
     * non-null field. The pattern is sized as unicode or ASCII using the same isUnicode test
     * writeTo uses.
     */
    @Override
    public int getSerializedSize() {

        // 4 bytes of flags plus 1 byte of option bits
        int result = 4 + 1;

        if (this.pattern != null) {
            result += this.isUnicode() ? BitUtil.sizeOfUnicodeString(this.pattern) : BitUtil.sizeOfAsciiString(this.pattern);
        }

        if (this.hostname != null) {
            result += BitUtil.sizeOfAsciiString(this.hostname);
        }

        if (this.domains != null) {
            result += this.domains.computeSize();
        }

        if (this.redirect != null) {
            result += BitUtil.sizeOfAsciiString(this.redirect);
        }

        if (this.excludedDomains != null) {
            result += this.excludedDomains.computeSize();
        }

        return result;
    }

    /**
     * Reverses writeTo. Flags come first because their isUnicode bit decides how the pattern is
     * decoded. Then the presence byte says which of pattern (0x01), hostname (0x02), domains
     * (0x04), excludedDomains (0x08) and redirect (0x10) follow, and they are read in that order.
     * The compiled pattern is rebuilt lazily and rawText is not restored.
     */
    public static NetworkFilter read(CodedStream stream) {

        final int flags = stream.readInt();

        // option bits
        final byte options = stream.readByte();

        boolean isUnicode = BitUtil.hasFlag(flags, FilterOption.isUnicode.getMask());

        String pattern = null;
        String hostname = null;
        DomainList domains = null;
        DomainList excludedDomains = null;
        String redirect = null;

        if ((options & 0x01) == 0x01)
            pattern = (isUnicode ? stream.readEncodedString() : stream.readRawString());

        if ((options & 0x02) == 0x02)
            hostname = stream.readRawString();

        if ((options & 0x04) == 0x04)
            domains = DomainList.read(stream);

        if ((options & 0x08) == 0x08)
            excludedDomains = DomainList.read(stream);

        if ((options & 0x10) == 0x10)
            redirect = stream.readRawString();

        Pattern compiledPattern = null;

        return new NetworkFilter(flags, pattern, hostname, domains, excludedDomains, redirect, compiledPattern);
    }

    @Override
    public void writeTo(CodedStream stream) {

        // Written before everything else so read can see isUnicode before it decodes the pattern.
        stream.writeInt(this.flags);

        // option bits
        int booleanOptFilterDataPos = stream.getPosition();
        // The presence bits are only known after the fields are written, so a zero byte is
        // reserved at the recorded position and overwritten at the end. Example: a pattern plus a
        // redirect gives 0x01 | 0x10 = 0x11.
        final byte filterOpt = 0;
        stream.writeByte(filterOpt); // placeholder for the option bits

        byte options = 0;

        // These blocks must keep the same order as the reads in read, or the fields would be
        // decoded from the wrong bytes.
        if ( this.pattern != null ) {
            options |= 0x01;
            if ( this.isUnicode() ) {
                stream.writeEncodedString( this.pattern );
            } else {
                stream.writeRawString( this.pattern );
            }
        }

        if ( this.hostname != null ) {
            options |= 0x02;
            stream.writeRawString( this.hostname );
        }

        if ( this.domains != null ) {
            options |= 0x04;
            this.domains.write(stream);
        }

        if ( this.excludedDomains != null ) {
            options |= 0x08;
            this.excludedDomains.write(stream);
        }

        if ( this.redirect != null ) {
            options |= 0x10;
            stream.writeRawString(this.redirect);
        }

        // Replaces the placeholder byte; nothing after the fields is written.
        stream.putByteAt( booleanOptFilterDataPos, options );
    }

    /**
     * The hostname scan in parse stops at the first character that fails this test, such as '/',
     * '^', '*' or ':'.
     */
    public static boolean isHostnameChar(char c) {
        return DownloadUtils.isAlpha(c) || DownloadUtils.isDigit(c)
                || (c == '_') || (c == '-') || (c == '.');
    }

    /**
     * Used where a bit must follow a computed boolean in both directions, so an earlier true can
     * be turned back off.
     */
    public static int applyFlag(int flag, int option, boolean value) {
        if (value) {
            return BitUtil.setFlag(flag, option);
        }

        return BitUtil.clearFlag(flag, option);
    }

    /**
     * Returns null for an empty line, a rejected option or an invalid full regex. Otherwise it
     * reads an "@@" prefix, the options after the last '$', then either a full "/.../" regex or
     * the anchors, hostname, '*' trimming and bare-scheme cases, in that order.
     */
    public static NetworkFilter parse(String line) {
        int start = 0;

        // Empty filters
        if (TextUtils.isEmpty(line)) {
            return null;
        }

        // Defaults allow both parties and both schemes; options and anchors only narrow them.
        int flags = FilterOption.thirdParty.getMask() | FilterOption.firstParty.getMask() | FilterOption.fromHttps.getMask() | FilterOption.fromHttp.getMask();

        // Allowed request types; negated type options clear bits here
        int typeBits = ALL_TYPES;
        // Exclusive end of the filter text; it is moved back to the '$' once options are parsed.
        int end = line.length();

        // Check the filter if start with "@@", Flag: isException
        if (line.charAt(0) == '@' && line.charAt(1) == '@') {
            // The two characters are skipped so later anchor checks see the rest of the rule.
            flags = BitUtil.setFlag(flags, FilterOption.isException.getMask());
            start += 2;
        }

        String hostname = null;

        // Options follow the last '$'
        final int dollars = line.lastIndexOf('$');

        // Options
        DomainList domains = null;
        // Only "denyallow=" fills this list.
        DomainList excludedDomains = null;
        String redirect = null;
        // Request types named without negation
        int typePositiveMask = 0;

        // Options start after the last '$', unless that '$' is followed by '/', which is taken as
        // part of a regex such as /a$/ rather than an option list. A '$' at the very end of the
        // line gives an empty option list.
        if (dollars != -1 && (dollars + 1 == line.length() || line.charAt(dollars + 1) != '/')) {
            // Example: "$script,~image,domain=a.com" yields the three parts "script", "~image" and
            // "domain=a.com".
            String[] optionalParts = line.substring(dollars + 1).split(",");

            for (String rawPart : optionalParts) {
                // Surrounding spaces are dropped and empty parts, as in "$,script", are skipped.
                String part = rawPart.trim();
                if (TextUtils.isEmpty(part)) {
                    continue;
                }

                // A leading '~' is removed and remembered; each case below decides whether
                // negation is allowed.
                boolean negation = (part.charAt(0) == '~');
                if (negation) {
                    part = part.substring(1);
                }

                // Only the first '=' splits name from value, and value stays "" when there is
                // none.
                int assignPos = part.indexOf('=');
                String value = "";
                if (assignPos != -1) {
                    value = part.substring(assignPos + 1);
                    part = part.substring(0, assignPos);
                }

                // Names are matched case-sensitively; a name not listed here falls to the type
                // switch, and if it is not a type there the whole filter is rejected.
                switch (part) {
                    case "important":
                        // "~important" has no meaning, so the filter is dropped.
                        if (negation) {
                            return null;
                        } else {
                            flags = BitUtil.setFlag(flags, FilterOption.isImportant.getMask());
                        }
                        break;
                    case "match-case":
                        // Only the negated form is rejected
                        if (negation) {
                            return null;
                        }
                        break;
                    // "1p" keeps first-party requests by clearing the third-party bit, and "~1p"
                    // clears the first-party bit. Naming both "1p" and "3p" clears both bits.
                    case "first-party":
                    case "1p":
                        if (negation) {
                            flags = BitUtil.clearFlag(flags, FilterOption.firstParty.getMask());
                        } else {
                            flags = BitUtil.clearFlag(flags, FilterOption.thirdParty.getMask());
                        }
                        break;
                    case "third-party":
                    case "3p":
                        if (negation) {
                            flags = BitUtil.clearFlag(flags, FilterOption.thirdParty.getMask());
                        } else {
                            flags = BitUtil.clearFlag(flags, FilterOption.firstParty.getMask());
                        }
                        break;
                    // Any negated form of these options rejects the filter.
                    case "redirect":
                    case "redirect-rule":
                    case "mp4":
                    case "empty":
                    case "rewrite":
                        if (negation) {
                            return null;
                        }

                        // "empty" and "mp4" map to fixed resources and ignore any value; the other
                        // three names need one.
                        String bare = part.toLowerCase();

                        // set redirection
                        if ("empty".equals(bare)) {
                            redirect = "empty";
                            break;
                        } else if ("mp4".equals(bare)) {
                            redirect = "blank-mp4";
                            break;
                        } else {
                            // "redirect=" with nothing after it rejects the filter.
                            if (value.length() == 0) {
                                return null;
                            }

                            // The 13-character prefix is removed, so "abp-resource:noop.js"
                            // becomes "noop.js"; the prefix alone rejects the filter.
                            if (value.startsWith("abp-resource:")) {
                                value = value.substring(13);
                                if (value.length() == 0) {
                                    return null;
                                }
                            }

                            // Any name outside the set rejects the filter. Only "redirect-rule"
                            // also sets isRedirectRule; "redirect" and "rewrite" just store the
                            // name.
                            if (REDIRECT_RESOURCES.contains(value)) {
                                if ( "redirect-rule".equals(bare) ) {
                                    flags = BitUtil.setFlag(flags, FilterOption.isRedirectRule.getMask());
                                }
                            } else {
                                return null;
                            }

                            redirect = value;
                        }
                        break;
                    case "denyallow":
                        // The value is split on '|'; a leading '~' on this option is accepted and
                        // ignored.
                        excludedDomains = DomainList.parse(value.split("\\|"));
                        break;
                    case "ghide":
                    case "generichide":
                        // Negated hide options are rejected rather than ignored.
                        if (negation) {
                            return null;
                        }

                        flags = BitUtil.setFlag(flags, FilterOption.isGenericHide.getMask());
                        break;
                    case "shide":
                    case "specifichide":
                        if (negation) {
                            return null;
                        }

                        flags = BitUtil.setFlag(flags, FilterOption.isSpecificHide.getMask());

                        break;
                    case "ehide":
                    case "elemhide":
                        if (negation) {
                            return null;
                        }

                        // "ehide" sets both the generic and the specific hide bits, so isHideBoth
                        // becomes true.
                        flags = BitUtil.setFlag(BitUtil.setFlag(flags, FilterOption.isGenericHide.getMask()),
                                FilterOption.isSpecificHide.getMask());
                        break;
                    case "all":
                        if (negation) {
                            return null;
                        }

                        // adds no type restriction
                        break;
                    case "csp":
                        if ( negation ) {
                            return null;
                        }

                        // CSP filters are not supported
                        return null;
                    case "bad":
                        // "bad" is an alias for "badfilter"
                    case "badfilter":
                        // Negation is not checked here. getHashIgnoringBadFilter clears this bit
                        // again so the rule can be paired with the filter it cancels.
                        flags = BitUtil.setFlag(flags, FilterOption.isBadFilter.getMask());
                        break;
                    case "domain":
                        // A list such as "|a.com" or "a.com|" would produce an empty entry, so the
                        // filter is rejected.
                        if (value.charAt(0) == '|' || value.charAt(value.length() - 1) == '|') {
                            return null;
                        }
                        domains = DomainList.parse(value.split("\\|"));
                        break;
                    default:
                        // Maps each type name and its aliases to a from* mask; any other name
                        // rejects the filter.
                        int type = 0;

                        switch (part) {
                            case "script":
                                type = FilterOption.fromScript.getMask();
                                break;
                            case "image":
                                type = FilterOption.fromImage.getMask();
                                break;
                            case "stylesheet":
                            case "css":
                                type = FilterOption.fromStylesheet.getMask();
                                break;
                            case "object":
                            case "object-subrequest":
                                type = FilterOption.fromObject.getMask();
                                break;
                            case "xmlhttprequest":
                            case "xhr":
                                type = FilterOption.fromXmlHttpRequest.getMask();
                                break;
                            case "subdocument":
                            case "frame":
                                type = FilterOption.fromSubdocument.getMask();
                                break;
                            case "document":
                            case "doc":
                                type = FilterOption.fromDocument.getMask();
                                break;
                            case "websocket":
                                type = FilterOption.fromWebsocket.getMask();
                                break;
                            case "font":
                                type = FilterOption.fromFont.getMask();
                                break;
                            case "media":
                                type = FilterOption.fromMedia.getMask();
                                break;
                            case "popup":
                                type = FilterOption.fromPopup.getMask();
                                break;
                            case "newtab":
                                type = FilterOption.fromNewTab.getMask();
                                break;
                            case "loadurl":
                                type = FilterOption.fromShouldOverrideUrlLoading.getMask();
                                break;
                            case "download":
                                type = FilterOption.fromDownload.getMask();
                                break;
                            case "other":
                                type = FilterOption.fromOther.getMask();
                                break;
                            default:
                                return null;
                        }

                        // Negated types remove bits from the full set, and positive types are
                        // collected separately so the two can be combined after the loop.
                        if (negation) {
                            typeBits = BitUtil.clearFlag(typeBits, type);
                        } else {
                            typePositiveMask = BitUtil.setFlag(typePositiveMask, type);
                        }

                        break;
                }
            }

            // the filter text ends before the options
            end = dollars;
        }

        // Combine the request type options with the base flags
        if (typePositiveMask == 0) {
            // No positive type was named, so the allowed types are all of them minus any negated
            // ones.
            flags = flags | typeBits;
        } else if (typeBits == ALL_TYPES) {
            // No type was negated, so only the named types are allowed.
            flags = flags | typePositiveMask;
        } else {
            // Both kinds were given, so their intersection is used. Example:
            // "$script,image,~image" keeps script only.
            flags = flags | (typePositiveMask & typeBits);
        }

        boolean hasWildcard = false;
        String pattern = null;

        // Full regular expression: /.../
        if ( end - start >= 2 && line.charAt( start ) == '/' && line.charAt( end - 1 ) == '/' ) {
            // Keeps the slashes and the original case; toPattern removes the slashes and compiles
            // case-insensitively.
            pattern = line.substring( start, end );
            try {
                // reject patterns that do not compile
                toPattern( pattern, false, false, true );
            } catch(Throwable e) {
                // Any compile failure drops the whole filter. The test result is thrown away, and
                // getCompiledPattern compiles the pattern again when it is first needed.
                return null;
            }

            flags = BitUtil.setFlag(flags, FilterOption.isFullRegex.getMask());

        } else {
            // Anchored at the end |
            if ( end > 0 && line.charAt( end - 1 ) == '|' ) {
                // $isRightAnchor
                flags = BitUtil.setFlag(flags, FilterOption.isRightAnchor.getMask());
                // Example: "ads.js|" sets isRightAnchor and leaves "ads.js".
                end -= 1;
            }

            // Anchored at the start | or ||
            if ( start < end && line.charAt( start ) == '|' ) {
                // The start < end - 1 check stops "|" alone at the end of the text from being read
                // as "||".
                if ( start < end - 1 && line.charAt( start + 1 ) == '|' ) {
                    // $isHostnameAnchor
                    flags = BitUtil.setFlag(flags, FilterOption.isHostnameAnchor.getMask());
                    start += 2;
                } else {
                    // $isLeftAnchor
                    flags = BitUtil.setFlag(flags, FilterOption.isLeftAnchor.getMask());
                    start += 1;
                }
            }

            // The hostname is the longest run of hostname characters after "||"; the character
            // that ends it decides which flags the rest of the pattern gets.
            if (BitUtil.hasFlag(flags, FilterOption.isHostnameAnchor.getMask())) {
                // Split hostname from pattern at first separator
                int separatorSearchStart = start;

                // Advances over letters, digits, '_', '-' and '.' up to end.
                while (separatorSearchStart < end
                        && isHostnameChar(line.charAt(separatorSearchStart))
                ) {
                    separatorSearchStart++;
                }

                if ( separatorSearchStart == end ) {
                    // the whole text is the hostname
                    hostname = line.substring( start, end );
                } else {
                    // Example: "||example.com/ads" stops at '/', giving hostname "example.com" and
                    // pattern "/ads".
                    hostname = line.substring( start, separatorSearchStart );

                    char c = line.charAt(separatorSearchStart);
                    if ( c == '^' ) {
                        // Example: "||a.com^ads" keeps "^ads" as a left-anchored regex, while
                        // "||a.com^" ends with the lone '^' and becomes a right anchor with no
                        // pattern.
                        if (end - separatorSearchStart != 1) {
                            flags = BitUtil.setFlag(BitUtil.setFlag(flags, FilterOption.isRegex.getMask()),
                                    FilterOption.isLeftAnchor.getMask());
                        } else {
                            // a lone trailing separator ends the hostname
                            flags = BitUtil.setFlag(flags, FilterOption.isRightAnchor.getMask());
                            // Moving past the '^' leaves an empty pattern, so only the hostname is
                            // matched.
                            separatorSearchStart = end;
                        }
                    } else if (c == '*') {
                        // case: '*'
                        flags = BitUtil.setFlag(flags, FilterOption.isRegex.getMask());
                    } else {
                        // case: other
                        flags = BitUtil.setFlag(flags, FilterOption.isLeftAnchor.getMask());
                    }
                }

                // the pattern starts after the hostname
                start = separatorSearchStart;
            }

            // remove trailing *
            if (end - start > 0 && line.charAt(end - 1) == '*') {
                // Only one trailing '*' is removed: "ads*" becomes "ads".
                end -= 1;
            }

            // remove leading *
            if (!BitUtil.hasFlag(flags, FilterOption.isHostnameAnchor.getMask())
                    && end - start > 0
                    && line.charAt(start) == '*'
            ) {
                // $isLeftAnchor
                flags = BitUtil.clearFlag(flags, FilterOption.isLeftAnchor.getMask());
                // A leading '*' cancels the left anchor: "|*ads" becomes an unanchored "ads".
                start += 1;
            }

            // A left-anchored bare scheme only restricts the protocol
            if (BitUtil.hasFlag(flags, FilterOption.isLeftAnchor.getMask())) {
                final int len = end - start;

                // ws:// or wss://
                if ( (len == 5 && BitUtil.startsWithAt(line, "ws://", start)) ||
                        (len == 6 && BitUtil.startsWithAt(line, "wss://", start))
                ) {
                    // Adds the websocket type bit and clears both http and https, leaving no
                    // pattern.
                    flags = BitUtil.setFlag(flags, FilterOption.fromWebsocket.getMask());

                    flags = BitUtil.clearFlag(flags, FilterOption.isLeftAnchor.getMask());
                    flags = BitUtil.clearFlag(flags, FilterOption.fromHttp.getMask());
                    flags = BitUtil.clearFlag(flags, FilterOption.fromHttps.getMask());
                    start = end;
                }
                // http://
                else if ( len == 7 && BitUtil.startsWithAt(line, "http://", start) ) {
                    flags = BitUtil.setFlag(flags, FilterOption.fromHttp.getMask());

                    flags = BitUtil.clearFlag(flags, FilterOption.fromHttps.getMask());
                    flags = BitUtil.clearFlag(flags, FilterOption.isLeftAnchor.getMask());

                    start = end;
                }
                // https://
                else if ( len == 8 && BitUtil.startsWithAt(line, "https://", start) ) {
                    flags = BitUtil.setFlag(flags, FilterOption.fromHttps.getMask());

                    flags = BitUtil.clearFlag(flags, FilterOption.fromHttp.getMask());
                    flags = BitUtil.clearFlag(flags, FilterOption.isLeftAnchor.getMask());

                    start = end;
                }
                // http*://
                else if ( len == 8 && BitUtil.startsWithAt(line, "http*://", start) ) {
                    // "http*://" allows both schemes and drops the pattern.
                    flags = BitUtil.setFlag(flags, FilterOption.fromHttps.getMask());
                    flags = BitUtil.setFlag(flags, FilterOption.fromHttp.getMask());

                    flags = BitUtil.clearFlag(flags, FilterOption.isLeftAnchor.getMask());

                    start = end;
                }
            }

            // Copy the pattern without the hostname
            if ( end - start > 0 ) {

                // Only non-regex patterns are lowercased; a full regex keeps its case.
                pattern = line.substring(start, end).toLowerCase();

                // Cleared again when the pattern is pure ASCII; this bit also picks the string
                // encoding in writeTo and read.
                flags = applyFlag(flags, FilterOption.isUnicode.getMask(), BitUtil.hasUnicode(pattern));

                // set `isRegex`
                if (!BitUtil.hasFlag(flags, FilterOption.isRegex.getMask())) {
                    // Any '^' or '*' left in the pattern makes it a regex; hostname cases that
                    // already set isRegex skip this test.
                    hasWildcard = hasSeparatorOrWildcard(pattern, 0, pattern.length());
                    flags = applyFlag(flags, FilterOption.isRegex.getMask(), hasWildcard);
                }
            }

            // hostname is matched in lower case
            if (hostname != null) {
                // Checked after the pattern step so a non-ASCII hostname's isUnicode bit is not
                // cleared by the pattern's applyFlag call.
                hostname = hostname.toLowerCase();
                if (BitUtil.hasUnicode(hostname)) {
                    flags = applyFlag(flags, FilterOption.isUnicode.getMask(), true);
                    hostname = BitUtil.toAsciiHostname(hostname);
                }
            }
        }

        // The compiled pattern is left null and rawText unset; callers may add the text with
        // setRawText.
        return new NetworkFilter(flags, pattern, hostname, domains, excludedDomains, redirect, null);
    }

    public boolean isXmlHttpRequest() {
        return BitUtil.hasFlag(this.flags, FilterOption.fromXmlHttpRequest.getMask());
    }

    public boolean isImage() {
        return BitUtil.hasFlag(this.flags, FilterOption.fromImage.getMask());
    }

    public boolean isMedia() {
        return BitUtil.hasFlag(this.flags, FilterOption.fromMedia.getMask());
    }

    public boolean isNewTab() {
        return BitUtil.hasFlag(this.flags, FilterOption.fromNewTab.getMask());
    }

    public boolean isDownload() {
        return BitUtil.hasFlag(this.flags, FilterOption.fromDownload.getMask());
    }

    public boolean isFont() {
        return BitUtil.hasFlag(this.flags, FilterOption.fromFont.getMask());
    }

    /**
     * False as soon as any type was removed or only some types were named.
     */
    public boolean isAllTypes() {
        return getTypeBits() == ALL_TYPES;
    }

    public boolean isDocument() {
        return BitUtil.hasFlag(this.flags, FilterOption.fromDocument.getMask());
    }

    public boolean isHttps() {
        return BitUtil.hasFlag(this.flags, FilterOption.fromHttps.getMask());
    }

    public boolean isHttp() {
        return BitUtil.hasFlag(this.flags, FilterOption.fromHttp.getMask());
    }

    /**
     * Tests the filter argument, not this object. The cheap bit tests run first: the request type
     * must be allowed, its scheme must be allowed, and its party must be allowed. Then the include
     * list must allow the initiator, and the exclude list must not allow the request host.
     */
    public boolean matchesOptions(NetworkFilter filter, RequestInfo request) {
        if ( filter.hasType(request.getType()) == false
                || (request.isHttps() && filter.isHttps() == false)
                || (request.isHttp() && filter.isHttp() == false)
                || (filter.isFirstParty() == false && request.isFirstParty())
                || (filter.isThirdParty() == false && request.isThirdParty())
        ) {
            return false;
        }

        if (filter.domains != null) {
            // Include domains are checked against the initiator's hashes and tokens.
            boolean matched = filter.domains.allows(request.getInitiatorHashes(), request.getInitiatorTokens());
            if (!matched) {
                return false;
            }
        }

        if (filter.excludedDomains != null) {
            // Here a positive match rejects the request, since these domains come from
            // "denyallow".
            boolean matched = filter.excludedDomains.allows(request.getRequestHashes(), request.getRequestTokens());
            if (matched) {
                return false;
            }
        }

        return true;
    }

    public boolean matchesUrl(NetworkFilter filter, RequestInfo request) {

        // A request without a URL never matches.
        final String url = request.getUrl();
        if (url == null) {
            return false;
        }

        // Plain string comparisons use the decoded pattern, while regex matching uses the compiled
        // raw pattern.
        final String pattern = filter.getDecodedPattern();

        if (filter.isHostnameAnchor()) {
            final String hostname = filter.getDecodedHostname();

            // The request host must match the filter hostname first; a pattern starting with '*'
            // relaxes the right-edge check in domainMatches.
            if (!domainMatches(hostname, request.getRequestHost(), !TextUtils.isEmpty(filter.pattern) && filter.pattern.charAt(0) == '*')) {
                return false;
            }

            if (filter.isRegex()) {
                final String afterHostname = url.substring(url.indexOf(hostname) + hostname.length());
                return filter.getCompiledPattern().matcher(afterHostname).find();
            }

            if (filter.isRightAnchor() && filter.isLeftAnchor()) {
                // The pattern must be exactly the rest of the url after the hostname
                final String afterHostname = url.substring(url.indexOf(hostname) + hostname.length());
                return pattern.equals(afterHostname);
            }

            if (filter.isRightAnchor()) {
                String requestHostname = request.getRequestHost();
                if (!filter.hasPattern()) {
                    // With no pattern, the request host must equal the hostname in length or end
                    // with it; domainMatches has already accepted it.
                    return hostname.length() == requestHostname.length()
                            || requestHostname.endsWith(hostname);
                } else {
                    // With a pattern, the end of the whole URL is compared.
                    return url.endsWith(pattern);
                }
            }

            if (filter.isLeftAnchor()) {
                // the pattern must directly follow the hostname
                return BitUtil.startsWithAt(url, pattern, url.indexOf(hostname) + hostname.length());
            }

            if (!filter.hasPattern()) {
                // Pattern is null, which means hostname matches
                return true;
            } else {
                // The pattern may appear anywhere after the first occurrence of the hostname.
                return url.indexOf(pattern, url.indexOf(hostname) + hostname.length()) != -1;
            }
        } else {
            if (filter.isRegex()) {
                // Without a hostname the regex may match anywhere in the full URL.
                return filter.getCompiledPattern().matcher(url).find();
            }

            if (filter.isLeftAnchor() && filter.isRightAnchor()) {
                // Match the whole string exactly
                return url.equals(pattern);
            }

            if (filter.isLeftAnchor()) {
                // The pattern must be a prefix of the full URL, scheme included.
                return BitUtil.startsWith(url, pattern);
            }

            if (filter.isRightAnchor()) {
                return url.endsWith(pattern);
            }

            if (!filter.hasPattern()) {
                // Empty string pattern matches everything
                return true;
            }

            // Plain substring test on the URL.
            return url.contains( pattern );
        }
    }

    public boolean isFirstParty() {
        return BitUtil.hasFlag(this.flags, FilterOption.firstParty.getMask());
    }

    public int computeHash(int flags, String pattern, String hostname, DomainList domains,
                           DomainList excludedDomains, String redirect) {

        // The flags, XORed with the seed, start the hash; then the domain lists fold their own
        // state in.
        int hash = flags ^ FILTER_OPTION_XOR;

        if (domains != null)
            hash = domains.computeHash(hash);

        if (excludedDomains != null)
            hash = excludedDomains.computeHash(hash);

        if (pattern != null)
            for (int i = 0; i < pattern.length(); i++)
                hash = (hash * 31) ^ pattern.charAt(i);

        if (hostname != null)
            for (int i = 0; i < hostname.length(); i++)
                hash = (hash * 31) ^ hostname.charAt(i);

        if (redirect != null)
            for (int i = 0; i < redirect.length(); i++)
                hash = (hash * 31) ^ redirect.charAt(i);

        return hash;
    }

    public boolean isBadFilter() {
        return BitUtil.hasFlag(this.flags, FilterOption.isBadFilter.getMask());
    }

    /**
     * A filter is valid for the index when it has at least one key set; getTable always gives
     * one (an empty set lands in the bucket that every request checks).
     */
    @Override
    public boolean isValid() {
        // getTable also fills typeIdCache as a side effect, so this call fixes the index keys.
        return getTable().length > 0;
    }

    @Override
    public int[][] getTable() {
        // The keys are computed once; later changes to the pattern, domains or flags do not update
        // them.
        if (this.typeIdCache == null) {
            IntList filterID;

            filterID = new IntList();
            // A single plain include domain with no other list is added as an extra key next to
            // the pattern tokens.
            if (this.domains != null && this.domains.getIncludes() != null
                    && this.domains.getWildcardIncludes() == null && this.domains.getExcludes() == null && this.domains.getWildcardExcludes() == null
                    && this.domains.getIncludes().length == 1) {
                filterID.add(this.domains.getIncludes()[0]);
            }

            if (this.isFullRegex()) {
                if (this.pattern != null) {
                    // tokens of the regular expression
                    BitUtil.tokenizeRegex(this.pattern, filterID);
                }
            } else {
                if (this.pattern != null) {
                    // left is true when the pattern is not left-anchored, and right when it is
                    // plain and not right-anchored; tokenizePattern decides how they are used.
                    final boolean right = this.isPlain() && !this.isRightAnchor();
                    final boolean left = !this.isLeftAnchor();

                    // tokens of the pattern
                    BitUtil.tokenizePattern(this.pattern, left, right, filterID);
                }

                if (this.hostname != null) {
                    // tokens of the hostname
                    BitUtil.tokenizeHostname(this.hostname, false,
                            TextUtils.isEmpty(this.pattern) == false && this.pattern.charAt(0) == '*',
                            filterID);
                }
            }

            // With exactly one include it was already added above, so this branch only runs for
            // other include counts. Example: "$domain=a.com|b.com" with no pattern gives two rows,
            // one per domain hash.
            if (filterID.isEmpty()
                    && this.domains != null
                    && this.domains.getIncludes() != null
                    && this.domains.getWildcardIncludes() == null
                    && this.domains.getExcludes() == null
                    && this.domains.getWildcardExcludes() == null) {
                // No tokens: index by each hostname of the domain option
                int[][] arr = new int[this.domains.getIncludes().length][1];
                for (int i = 0; i < this.domains.getIncludes().length; i++) {
                    arr[i][0] = this.domains.getIncludes()[i];
                }
                this.typeIdCache = arr;
                return this.typeIdCache;
            }

            // Example: "$script,image" with no pattern and no domains gives one row for script and
            // one for image. When the filter has no type bits at all, buildTypeIds is empty and
            // the code falls through.
            if (filterID.isEmpty() && !this.isAllTypes()) {
                // No tokens: index by the request types
                final int[][] typeIds = buildTypeIds();
                if (typeIds.length > 0) {
                    this.typeIdCache = typeIds;
                    return this.typeIdCache;
                }
            }

            // Exactly one allowed scheme adds that scheme's hash; both or neither adds nothing.
            if (isHttp() && !isHttps()) {
                filterID.add(HTTP_HASH);
            } else if (isHttps() && !isHttp()) {
                filterID.add(HTTPS_HASH);
            }

            // Everything collected forms a single key set, which may be empty.
            this.typeIdCache = new int[][]{filterID.toArray()};
        }

        return this.typeIdCache;
    }

    /**
     * One single-key row for each type bit that is set, in a fixed order. Subdocument maps to
     * sub_frame, XMLHttpRequest to xhr and loadurl to loadUrl. The capacity of 15 matches the
     * number of type options.
     */
    public final int[][] buildTypeIds() {
        final List<int[]> typeIds = new ArrayList<>(15);

        if (this.isDocument()) {
            typeIds.add(new int[]{RequestType.document.getValue()});
        }
        if (this.isImage()) {
            typeIds.add(new int[]{RequestType.image.getValue()});
        }
        if (this.isMedia()) {
            typeIds.add(new int[]{RequestType.media.getValue()});
        }
        if (this.isObject()) {
            typeIds.add(new int[]{RequestType.object.getValue()});
        }
        if (this.isOther()) {
            typeIds.add(new int[]{RequestType.other.getValue()});
        }
        if (this.isScript()) {
            typeIds.add(new int[]{RequestType.script.getValue()});
        }
        if (this.isStylesheet()) {
            typeIds.add(new int[]{RequestType.stylesheet.getValue()});
        }
        if (this.isSubdocument()) {
            typeIds.add(new int[]{RequestType.sub_frame.getValue()});
        }
        if (this.isWebsocket()) {
            typeIds.add(new int[]{RequestType.websocket.getValue()});
        }
        if (this.isXmlHttpRequest()) {
            typeIds.add(new int[]{RequestType.xhr.getValue()});
        }
        if (this.isFont()) {
            typeIds.add(new int[]{RequestType.font.getValue()});
        }
        if (this.isPopup()) {
            typeIds.add(new int[]{RequestType.popup.getValue()});
        }
        if (this.isNewTab()) {
            typeIds.add(new int[]{RequestType.newTab.getValue()});
        }
        if (this.isDownload()) {
            typeIds.add(new int[]{RequestType.download.getValue()});
        }
        if (this.isShouldOverrideUrlLoading()) typeIds.add(new int[]{RequestType.loadUrl.getValue()});

        return typeIds.toArray(new int[0][0]);
    }

    public boolean isScript() {
        return BitUtil.hasFlag(this.flags, FilterOption.fromScript.getMask());
    }

    public boolean isShouldOverrideUrlLoading() {
        return BitUtil.hasFlag(flags, FilterOption.fromShouldOverrideUrlLoading.getMask());
    }

    public boolean isPopup() {
        return BitUtil.hasFlag(flags, FilterOption.fromPopup.getMask());
    }

    public boolean isWebsocket() {
        return BitUtil.hasFlag(flags, FilterOption.fromWebsocket.getMask());
    }

    public int getTypeBits() {
        // Strips every non-type bit, such as party, scheme and anchor bits.
        return getFlags() & ALL_TYPES;
    }

    public boolean isStylesheet() {
        return BitUtil.hasFlag(this.flags, FilterOption.fromStylesheet.getMask());
    }

    public boolean isSubdocument() {
        return BitUtil.hasFlag(this.flags, FilterOption.fromSubdocument.getMask());
    }

    public boolean isObject() {
        return BitUtil.hasFlag(this.flags, FilterOption.fromObject.getMask());
    }

    public boolean isOther() {
        return BitUtil.hasFlag(flags, FilterOption.fromOther.getMask());
    }

    public boolean isSpecificHide() {
        return BitUtil.hasFlag(this.flags, FilterOption.isSpecificHide.getMask());
    }

    public boolean isUnicode() {
        return BitUtil.hasFlag(this.flags, FilterOption.isUnicode.getMask());
    }

    public boolean isRegex() {
        // A full regex counts as a regex too, so isPlain is false for it.
        return BitUtil.hasFlag(this.flags, FilterOption.isRegex.getMask()) || BitUtil.hasFlag(this.flags, FilterOption.isFullRegex.getMask());
    }

    public boolean isRightAnchor() {
        return BitUtil.hasFlag(this.flags, FilterOption.isRightAnchor.getMask());
    }

    public boolean isImportant() {
        return BitUtil.hasFlag(this.flags, FilterOption.isImportant.getMask());
    }

    public boolean isLeftAnchor() {
        return BitUtil.hasFlag(this.flags, FilterOption.isLeftAnchor.getMask());
    }

    public boolean isHostnameAnchor() {
        return BitUtil.hasFlag(this.flags, FilterOption.isHostnameAnchor.getMask());
    }

    public boolean isRedirectRule() {
        return BitUtil.hasFlag(this.flags, FilterOption.isRedirectRule.getMask());
    }

    public boolean isPlain() {
        return !this.isRegex();
    }

    public boolean hasRedirect() {
        return this.redirect != null;
    }

    public boolean isHideBoth() {
        // True only when both hide bits are set, as "ehide" does.
        return isSpecificHide() && isGenericHide();
    }

    /** A filter for every site: no hostname anchor and no domain option. */
    public boolean isGeneric() {
        // Both an empty and a null hostname count as no hostname.
        return TextUtils.isEmpty(hostname) && domains == null;
    }

    /**
     * Only the first occurrence of filterDomain is tested. Example: filter "a.com" on host
     * "x.a.com" is found at index 2 and ends the host after a '.', so it matches. On host "xa.com"
     * it is found at index 1 after 'x', so it fails. checkFirstCharacter lets the right edge fall
     * inside a label.
     */
    public boolean domainMatches(String filterDomain, String hostname, boolean checkFirstCharacter) {
        if (TextUtils.isEmpty(filterDomain)) {
            return true;
        }

        if (hostname == null) {
            return false;
        }

        if (filterDomain.length() > hostname.length()) {
            return false;
        }

        if (filterDomain.length() == hostname.length()) {
            // Same length means only exact equality can match.
            return filterDomain.equals(hostname);
        }

        final int index = hostname.indexOf(filterDomain);
        if (index == -1) {
            return false;
        }

        if (index == 0) {
            // A prefix match needs a '.' right after it in the host, a filter ending in '.', or
            // the relaxed right edge.
            return checkFirstCharacter
                    || (hostname.charAt(filterDomain.length()) == '.')
                    || (filterDomain.charAt(filterDomain.length() - 1) == '.');
        }

        // Match at the end of the hostname
        if (hostname.length() == index + filterDomain.length()) {
            // A suffix match needs a '.' before it in the host or a filter starting with '.'.
            return (hostname.charAt(index - 1) == '.') || (filterDomain.charAt(0) == '.');
        }

        // Match inside the hostname: both ends must fall on a label boundary
        return (checkFirstCharacter
                    || (hostname.charAt(index + filterDomain.length()) == '.')
                    || (filterDomain.charAt(filterDomain.length() - 1) == '.'))
                && ((hostname.charAt(index - 1) == '.') || (filterDomain.charAt(0) == '.'));
    }

    public boolean hasType(RequestType requestType) {
        // A request without a type only matches filters that allow every type.
        if (requestType != null) {
            return BitUtil.hasFlag(this.flags, requestType.getValue());
        } else {
            return this.isAllTypes();
        }
    }

    public boolean isFullRegex() {
        return BitUtil.hasFlag(this.flags, FilterOption.isFullRegex.getMask());
    }

    public boolean isGenericHide() {
        return BitUtil.hasFlag(this.flags, FilterOption.isGenericHide.getMask());
    }

    public boolean isException() {
        return BitUtil.hasFlag(this.flags, FilterOption.isException.getMask());
    }

    public boolean hasPattern() {
        return pattern != null;
    }

    public boolean isThirdParty() {
        return BitUtil.hasFlag(this.flags, FilterOption.thirdParty.getMask());
    }

    public Pattern getCompiledPattern() {
        if (this.compiledPattern == null) {
            // Compiled once using the current anchor flags; later flag changes do not recompile
            // it.
            this.compiledPattern = (this.pattern == null || !this.isRegex())
                    ? MATCH_ALL
                    : toPattern(this.pattern, this.isLeftAnchor(), this.isRightAnchor(), this.isFullRegex());
        }
        return this.compiledPattern;
    }
    
    public static Pattern toPattern(String filterPattern, boolean left, boolean right, boolean fullRegex) {
        if (fullRegex) {
            // The slashes are dropped and matching ignores case; other patterns are compiled
            // case-sensitively.
            return Pattern.compile(filterPattern.substring(1, filterPattern.length() - 1), Pattern.CASE_INSENSITIVE);
        }

        // Escape regex specials, then translate '*' and '^'
        String withEscaping = filterPattern.replaceAll("([|.$+?{}()\\[\\]\\\\])", "\\\\$1")
                .replaceAll("\\*", ".*")
                .replace("^", "(?:[^\\w\\d_.%-]|$)");
        // A right anchor appends "$"; a left anchor prepends "^", which for hostname filters means
        // the start of the text after the hostname.
        if (right) {
            withEscaping += "$";
        }
        if (left) {
            withEscaping = "^" + withEscaping;
        }

        return Pattern.compile(withEscaping);
    }

    public String getRawText() {
        return rawText;
    }

    public NetworkFilter setRawText(String text) {
        // Returns this so the call can be chained after parse.
        rawText = text;
        return this;
    }

    public boolean matches(RequestInfo request) {
        // URL matching runs only after the cheaper option checks pass.
        return matchesOptions(this, request) && matchesUrl(this, request);
    }

    public int getFlags() {
        return this.flags;
    }

    public String getDecodedRedirect() {
        return DownloadUtils.decode(this.redirect);
    }

    public int getHash() {
        // Computed once; changes to the fields after the first call are not reflected.
        if (this.hashCache == null) {
            this.hashCache = computeHash(this.flags, this.pattern, this.hostname, this.domains,
                    this.excludedDomains, this.redirect);
        }

        return this.hashCache;
    }

    public int getHashIgnoringBadFilter() {
        // The bad-filter bit is cleared first, so a "$badfilter" rule and the rule it cancels give
        // the same value when all other fields are equal. This value is not cached.
        return computeHash(this.flags & ~FilterOption.isBadFilter.getMask(), this.pattern, this.hostname, this.domains,
                this.excludedDomains, this.redirect);
    }

    public String getDecodedPattern() {
        return DownloadUtils.decode(this.pattern);
    }

    public String getDecodedHostname() {
        return DownloadUtils.decode(this.hostname);
    }
}
