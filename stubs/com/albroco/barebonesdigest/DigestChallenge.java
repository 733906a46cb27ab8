// Stand-in for com.albroco:bare-bones-digest's DigestChallenge (the library is not served from
// Maven Central): one parsed "Digest" challenge of a WWW-Authenticate header (RFC 2617 / 7616).
package com.albroco.barebonesdigest;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class DigestChallenge {

    public enum QualityOfProtection {
        /** No qop directive: the RFC 2069 response. */
        UNSPECIFIED_RFC2069_COMPATIBLE,
        AUTH,
        AUTH_INT
    }

    private final Map<String, String> params;
    private final Set<QualityOfProtection> qops;

    private DigestChallenge(Map<String, String> params, Set<QualityOfProtection> qops) {
        this.params = params;
        this.qops = qops;
    }

    /** Whether the challenge is of the Digest scheme (the scheme name is case-insensitive). */
    public static boolean isDigestChallenge(String challenge) {
        if (challenge == null) {
            return false;
        }
        String text = challenge.trim();
        return text.regionMatches(true, 0, "Digest", 0, 6)
                && (text.length() == 6 || Character.isWhitespace(text.charAt(6)));
    }

    public static DigestChallenge parse(String challenge) throws ChallengeParseException {
        if (!isDigestChallenge(challenge)) {
            throw new ChallengeParseException("Not a digest challenge: " + challenge);
        }
        Map<String, String> params = WwwAuthenticateHeader.parseParams(challenge.trim().substring(6));
        if (params.get("realm") == null) {
            throw new ChallengeParseException("Missing realm in challenge: " + challenge);
        }
        if (params.get("nonce") == null) {
            throw new ChallengeParseException("Missing nonce in challenge: " + challenge);
        }
        Set<QualityOfProtection> qops = EnumSet.noneOf(QualityOfProtection.class);
        String qop = params.get("qop");
        if (qop == null) {
            qops.add(QualityOfProtection.UNSPECIFIED_RFC2069_COMPATIBLE);
        } else {
            for (String value : qop.split(",")) {
                String v = value.trim().toLowerCase(Locale.ROOT);
                if (v.equals("auth")) {
                    qops.add(QualityOfProtection.AUTH);
                } else if (v.equals("auth-int")) {
                    qops.add(QualityOfProtection.AUTH_INT);
                }
            }
        }
        return new DigestChallenge(params, Collections.unmodifiableSet(qops));
    }

    public String getRealm() {
        return params.get("realm");
    }

    public String getNonce() {
        return params.get("nonce");
    }

    public String getOpaque() {
        return params.get("opaque");
    }

    /** The algorithm the server named, or null when it named none (MD5 then). */
    public String getAlgorithm() {
        return params.get("algorithm");
    }

    public Set<QualityOfProtection> getSupportedQopTypes() {
        return qops;
    }

    @Override
    public String toString() {
        return "DigestChallenge" + new LinkedHashMap<>(params);
    }
}
