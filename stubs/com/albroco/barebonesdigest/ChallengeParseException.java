// Stand-in for com.albroco:bare-bones-digest's ChallengeParseException (the library is not served
// from Maven Central): a WWW-Authenticate challenge that can't be parsed.
package com.albroco.barebonesdigest;

public class ChallengeParseException extends Exception {
    public ChallengeParseException(String message) {
        super(message);
    }
}
