// Stand-in for com.albroco:bare-bones-digest's WwwAuthenticateHeader (the library is not served
// from Maven Central): splits WWW-Authenticate header values into single challenges (RFC 7235).
package com.albroco.barebonesdigest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class WwwAuthenticateHeader {

    private WwwAuthenticateHeader() {
    }

    /**
     * The challenges of every WWW-Authenticate header in the map; the header name is matched
     * without regard to case.
     */
    public static <T extends Iterable<String>> List<String> extractChallenges(Map<String, T> headers)
            throws ChallengeParseException {
        List<String> challenges = new ArrayList<>();
        for (Map.Entry<String, T> entry : headers.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("WWW-Authenticate") && entry.getValue() != null) {
                for (String value : entry.getValue()) {
                    challenges.addAll(extractChallenges(value));
                }
            }
        }
        return challenges;
    }

    /**
     * The challenges of one header value: a comma-separated part that starts with a scheme token
     * starts a new challenge, the auth-params after it belong to that challenge.
     */
    public static List<String> extractChallenges(String header) throws ChallengeParseException {
        List<String> challenges = new ArrayList<>();
        StringBuilder current = null;
        for (String part : splitOutsideQuotes(header)) {
            String p = part.trim();
            if (p.isEmpty()) {
                continue;
            }
            int eq = p.indexOf('=');
            int space = indexOfWhitespace(p);
            boolean startsChallenge = eq < 0 || (space >= 0 && space < eq);
            if (startsChallenge) {
                if (current != null) {
                    challenges.add(current.toString());
                }
                current = new StringBuilder(p);
            } else {
                if (current == null) {
                    throw new ChallengeParseException("Auth-param without a scheme: " + header);
                }
                current.append(", ").append(p);
            }
        }
        if (current != null) {
            challenges.add(current.toString());
        }
        return challenges;
    }

    /** The auth-params of a challenge without its scheme: names in lower case, quotes removed. */
    static Map<String, String> parseParams(String text) throws ChallengeParseException {
        Map<String, String> params = new LinkedHashMap<>();
        for (String part : splitOutsideQuotes(text)) {
            String p = part.trim();
            if (p.isEmpty()) {
                continue;
            }
            int eq = p.indexOf('=');
            if (eq <= 0) {
                throw new ChallengeParseException("Malformed auth-param: " + p);
            }
            String name = p.substring(0, eq).trim().toLowerCase(Locale.ROOT);
            String value = p.substring(eq + 1).trim();
            if (value.startsWith("\"")) {
                if (value.length() < 2 || !value.endsWith("\"")) {
                    throw new ChallengeParseException("Unterminated quoted-string: " + p);
                }
                value = unquote(value.substring(1, value.length() - 1));
            }
            params.put(name, value);
        }
        return params;
    }

    private static String unquote(String quoted) {
        StringBuilder sb = new StringBuilder(quoted.length());
        for (int i = 0; i < quoted.length(); i++) {
            char c = quoted.charAt(i);
            if (c == '\\' && i + 1 < quoted.length()) {
                c = quoted.charAt(++i);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static int indexOfWhitespace(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (Character.isWhitespace(text.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    private static List<String> splitOutsideQuotes(String text) throws ChallengeParseException {
        List<String> parts = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted && c == '\\' && i + 1 < text.length()) {
                sb.append(c).append(text.charAt(++i));
                continue;
            }
            if (c == '"') {
                quoted = !quoted;
            }
            if (c == ',' && !quoted) {
                parts.add(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        if (quoted) {
            throw new ChallengeParseException("Unterminated quoted-string: " + text);
        }
        parts.add(sb.toString());
        return parts;
    }
}
