// Stand-in for the ad consent SDK (not served): why a consent lookup failed.
package common;

public class ConsentInfoError {
    public final String message;

    public ConsentInfoError(String message) {
        this.message = message;
    }
}
