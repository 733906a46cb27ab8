/*
 * Builds an HTTP Digest Authorization value from a server's WWW-Authenticate challenges, and uses
 * it to resend a 401 request. fromHeaders and fromChallenges keep only supported Digest
 * challenges, and the constructor sorts them by CHALLENGE_ORDER. The first getResponse call turns
 * the best challenge into one DigestChallengeResponse that later authorize calls reuse.
 * Credentials set before that call wait in fields; after it they go straight to the response.
 */
package app.download;

import com.albroco.barebonesdigest.ChallengeParseException;
import com.albroco.barebonesdigest.DigestChallenge;
import com.albroco.barebonesdigest.DigestChallengeResponse;
import com.albroco.barebonesdigest.WwwAuthenticateHeader;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DigestAuthenticator {
    // Sorts the most preferred challenge first: supported, then SHA-256, then by qop.
    public static final Comparator<DigestChallenge> CHALLENGE_ORDER = new Comparator<DigestChallenge>() {
        public final Collection<DigestChallenge.QualityOfProtection> preferredQops = EnumSet.of(
                DigestChallenge.QualityOfProtection.AUTH,
                DigestChallenge.QualityOfProtection.AUTH_INT
        );

        @Override
        public int compare(DigestChallenge left, DigestChallenge right) {
            // Each rank is higher for a better challenge, and subtracting left from right puts
            // higher ranks first. A supported left (0) against an unsupported right (-1) gives -1
            // - 0 = -1, so left sorts ahead. Ties fall through to algorithm, then qop.
            int order = this.supportRank(right) - this.supportRank(left);
            if (order == 0) {
                order = this.algorithmRank(right) - this.algorithmRank(left);
            }
            if (order == 0) {
                order = this.qopRank(right) - this.qopRank(left);
            }
            return order;
        }

        // Challenges built by fromChallenges already pass this check, so this rank only matters
        // for lists handed straight to the constructor.
        public final int supportRank(DigestChallenge challenge) {
            return DigestChallengeResponse.isChallengeSupported(challenge) ? 0 : -1;
        }

        public final int algorithmRank(DigestChallenge challenge) {
            return "SHA-256".equals(challenge.getAlgorithm())
                    || "SHA-256-sess".equals(challenge.getAlgorithm())
                    ? 0 : -1;
        }

        // Ranks run from 0 down to -4: both auth and auth-int give 0, auth without auth-int -1, no
        // auth but the RFC 2069 form -2, auth-int alone -3, none -4. A challenge offering just
        // auth-int (-3) therefore sorts after one offering just auth (-1).
        public final int qopRank(DigestChallenge challenge) {
            Set<DigestChallenge.QualityOfProtection> challengeQops = challenge.getSupportedQopTypes();
            if (challengeQops.containsAll(this.preferredQops)) {
                return 0;
            } else if (!challengeQops.contains(DigestChallenge.QualityOfProtection.AUTH)) {
                if (!challengeQops.contains(DigestChallenge.QualityOfProtection.UNSPECIFIED_RFC2069_COMPATIBLE)) {
                    return challengeQops.contains(DigestChallenge.QualityOfProtection.AUTH_INT) ? -3 : -4;
                } else {
                    return -2;
                }
            } else {
                return -1;
            }
        }
    };
    public String password;
    public String username;
    public DigestChallengeResponse response;
    public List<DigestChallenge> challenges;

    public DigestAuthenticator(List<DigestChallenge> challenges) {
        this.challenges = challenges;
        // Sorts the caller's list in place, so it must be mutable and the caller sees the new
        // order; the first element becomes the challenge getResponse answers.
        Collections.sort(this.challenges, CHALLENGE_ORDER);
    }

    public static <T extends Iterable<String>> DigestAuthenticator fromHeaders(Map<String, T> authHeadersByScheme) throws ChallengeParseException {
        return fromChallenges(WwwAuthenticateHeader.extractChallenges(authHeadersByScheme));
    }

    /**
     * A 401 reply that asks for Digest is answered once with the given login: the same request
     * goes again with the Authorization value for the best challenge. Any other reply, or one
     * without a user name or a supported challenge, is returned as it is.
     */
    public static HttpConnection answer(HttpConnection conn, String username, String password) throws IOException {
        DigestAuthenticator authenticator;
        try {
            // The || chain short-circuits, so headers are parsed only for a 401 with a non-empty
            // user name, and authenticator is assigned before canRespond reads it.
            if (conn.getResponseCode() != 401 || DownloadUtils.isEmpty(username)
                    || !(authenticator = fromHeaders(conn.getHeaderFields())).canRespond()) {
                return conn;
            }
        } catch (ChallengeParseException e) {
            return conn;
        }
        // url.getFile() yields the path plus any query string, which becomes the digest URI for
        // the resent request.
        URL url = new URL(conn.getConnectionUrl());
        HttpRequest request = conn.getRequest().withUrl(url.toString());
        // Username and password must be set before authorize, because its first getResponse call
        // copies them into the response.
        request.setHeader("Authorization", authenticator.setUsername(username).setPassword(password).authorize(request.method, url.getFile()));
        DownloadUtils.closeQuietly(conn);
        return conn.withRequest(request).execute();
    }

    public static List<DigestChallenge> newChallengeList(Iterable<?> iterable) {
        if (iterable instanceof Collection) {
            Collection collection = (Collection) iterable;
            return new ArrayList<>(collection.size());
        } else {
            return new ArrayList<>();
        }
    }

    public static DigestAuthenticator fromChallenges(Iterable<String> wwwAuthenticateHeaders) throws ChallengeParseException {
        List<DigestChallenge> challenges = newChallengeList(wwwAuthenticateHeaders);
        Iterator<String> iterator = wwwAuthenticateHeaders.iterator();

        while (iterator.hasNext()) {
            String wwwAuthenticate = iterator.next();
            // Other schemes and unsupported Digest challenges are dropped, so a list left empty
            // makes canRespond false. A parse error on any Digest header aborts the whole call.
            if (DigestChallenge.isDigestChallenge(wwwAuthenticate)) {
                DigestChallenge challenge = DigestChallenge.parse(wwwAuthenticate);
                if (DigestChallengeResponse.isChallengeSupported(challenge)) {
                    challenges.add(challenge);
                }
            }
        }

        return new DigestAuthenticator(challenges);
    }

    @Override
    public synchronized String toString() {
        return "DigestAuthentication{" +
                "challenges=" + challenges +
                ", response=" + response +
                ", username='" + getUsername() + '\'' +
                ", password=*" +
                '}';
    }

    public synchronized String authorize(String method, String uri) {
        return this.authorize(method, uri, new byte[0]);
    }

    public synchronized String authorize(String method, String uri, byte[] content) {
        String result = this.getResponse()
                .requestMethod(method)
                .digestUri(uri)
                .entityBody(content)
                .getHeaderValue();
        // After the header is produced, the per-request fields are cleared, the nonce count is
        // bumped and a new client nonce is drawn, so the next authorize call yields a distinct
        // value.
        this.getResponse()
                .requestMethod(null)
                .digestUri(null)
                .entityBody(new byte[0])
                .incrementNonceCount()
                .randomizeClientNonce();
        return result;
    }

    public synchronized DigestAuthenticator setPassword(String password) {
        // Before getResponse has run the value waits in the field; afterwards it goes directly to
        // the response, since the field is no longer read.
        if (this.response != null) {
            this.response.password(password);
        } else {
            this.password = password;
        }

        return this;
    }

    public synchronized DigestAuthenticator setUsername(String username) {
        if (this.response != null) {
            this.response.username(username);
        } else {
            this.username = username;
        }

        return this;
    }

    /**
     * Throws IllegalStateException when no challenge is held. The first successful call answers
     * the first sorted challenge, then nulls the challenge list and the stored credentials. Later
     * calls return that same response, and the credentials live only inside it.
     */
    public synchronized DigestChallengeResponse getResponse() {
        if (!this.canRespond()) {
            throw new IllegalStateException("None of the provided challenges is supported, no response can be generated");
        } else {
            if (this.response == null) {
                this.response = DigestChallengeResponse.responseTo(this.challenges.iterator().next())
                        .username(this.username)
                        .password(this.password);
                this.challenges = null;
                this.password = null;
                this.username = null;
            }

            return this.response;
        }
    }

    public synchronized String getUsername() {
        return this.response != null ? this.response.getUsername() : this.username;
    }

    public boolean canRespond() {
        // response is checked first because getResponse nulls challenges; reading the list after
        // that would throw NullPointerException.
        return this.response != null || !this.challenges.isEmpty();
    }
}
