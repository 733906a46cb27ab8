// Stand-in for the ad SDKs' error (not served): a failed ad request and its reason.
package app.download;

public class AdError {
    public final int code;
    public final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
