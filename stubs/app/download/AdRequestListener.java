// Stand-in for the AppLovin ad SDK (not served): told the outcome of an ad request.
package app.download;

public interface AdRequestListener {
    void onAdRequestFailed(AdError error);
}
