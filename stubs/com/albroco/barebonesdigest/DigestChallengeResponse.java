// Stand-in for com.albroco:bare-bones-digest's DigestChallengeResponse (the library is not served
// from Maven Central): the Authorization header value answering one Digest challenge
// (RFC 2617 / RFC 7616: MD5, MD5-sess, SHA-256, SHA-256-sess; qop auth, auth-int or none).
package com.albroco.barebonesdigest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

public final class DigestChallengeResponse {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final DigestChallenge challenge;
    private String username;
    private String password;
    private String requestMethod;
    private String digestUri;
    private byte[] entityBody;
    private int nonceCount = 1;
    private String clientNonce = newClientNonce();

    private DigestChallengeResponse(DigestChallenge challenge) {
        this.challenge = challenge;
    }

    /** A known algorithm (none named means MD5) and at least one known qop. */
    public static boolean isChallengeSupported(DigestChallenge challenge) {
        return challenge != null && digestName(challenge.getAlgorithm()) != null
                && !challenge.getSupportedQopTypes().isEmpty();
    }

    public static DigestChallengeResponse responseTo(DigestChallenge challenge) {
        if (!isChallengeSupported(challenge)) {
            throw new IllegalArgumentException("Unsupported challenge: " + challenge);
        }
        return new DigestChallengeResponse(challenge);
    }

    public DigestChallengeResponse username(String username) {
        this.username = username;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public DigestChallengeResponse password(String password) {
        this.password = password;
        return this;
    }

    public DigestChallengeResponse requestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
        return this;
    }

    public DigestChallengeResponse digestUri(String digestUri) {
        this.digestUri = digestUri;
        return this;
    }

    public DigestChallengeResponse entityBody(byte[] entityBody) {
        this.entityBody = entityBody;
        return this;
    }

    /** The nonce count goes up by one for each request answered with the same nonce. */
    public DigestChallengeResponse incrementNonceCount() {
        nonceCount++;
        return this;
    }

    public DigestChallengeResponse randomizeClientNonce() {
        clientNonce = newClientNonce();
        return this;
    }

    public String getHeaderValue() {
        if (username == null || password == null) {
            throw new IllegalStateException("Username and password must be set");
        }
        if (requestMethod == null || digestUri == null) {
            throw new IllegalStateException("Request method and digest URI must be set");
        }
        String algorithm = challenge.getAlgorithm();
        String digest = digestName(algorithm);
        String realm = challenge.getRealm();
        String nonce = challenge.getNonce();
        String qop = chooseQop();
        String nc = String.format(Locale.ROOT, "%08x", nonceCount);

        String ha1 = hash(digest, username + ":" + realm + ":" + password);
        if (algorithm != null && algorithm.toLowerCase(Locale.ROOT).endsWith("-sess")) {
            ha1 = hash(digest, ha1 + ":" + nonce + ":" + clientNonce);
        }
        String ha2;
        if ("auth-int".equals(qop)) {
            byte[] body = entityBody == null ? new byte[0] : entityBody;
            ha2 = hash(digest, requestMethod + ":" + digestUri + ":" + hex(digest(digest, body)));
        } else {
            ha2 = hash(digest, requestMethod + ":" + digestUri);
        }
        String response = qop == null
                ? hash(digest, ha1 + ":" + nonce + ":" + ha2)
                : hash(digest, ha1 + ":" + nonce + ":" + nc + ":" + clientNonce + ":" + qop + ":" + ha2);

        StringBuilder sb = new StringBuilder("Digest ");
        sb.append("username=").append(quote(username));
        sb.append(", realm=").append(quote(realm));
        sb.append(", nonce=").append(quote(nonce));
        sb.append(", uri=").append(quote(digestUri));
        sb.append(", response=").append(quote(response));
        if (algorithm != null) {
            sb.append(", algorithm=").append(algorithm);
        }
        if (challenge.getOpaque() != null) {
            sb.append(", opaque=").append(quote(challenge.getOpaque()));
        }
        if (qop != null) {
            sb.append(", qop=").append(qop);
            sb.append(", nc=").append(nc);
            sb.append(", cnonce=").append(quote(clientNonce));
        }
        return sb.toString();
    }

    /** auth when offered, else auth-int, else none (RFC 2069). */
    private String chooseQop() {
        if (challenge.getSupportedQopTypes().contains(DigestChallenge.QualityOfProtection.AUTH)) {
            return "auth";
        }
        if (challenge.getSupportedQopTypes().contains(DigestChallenge.QualityOfProtection.AUTH_INT)) {
            return "auth-int";
        }
        return null;
    }

    private static String digestName(String algorithm) {
        if (algorithm == null) {
            return "MD5";
        }
        String a = algorithm.toUpperCase(Locale.ROOT);
        if (a.equals("MD5") || a.equals("MD5-SESS")) {
            return "MD5";
        }
        if (a.equals("SHA-256") || a.equals("SHA-256-SESS")) {
            return "SHA-256";
        }
        return null;
    }

    private static byte[] digest(String digest, byte[] data) {
        try {
            return MessageDigest.getInstance(digest).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hash(String digest, String text) {
        return hex(digest(digest, text.getBytes(StandardCharsets.ISO_8859_1)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String newClientNonce() {
        byte[] bytes = new byte[8];
        RANDOM.nextBytes(bytes);
        return hex(bytes);
    }

    @Override
    public String toString() {
        return "DigestChallengeResponse{challenge=" + challenge + ", username='" + username
                + "', nonceCount=" + nonceCount + "}";
    }
}
