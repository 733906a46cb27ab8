// Stand-in for the ad consent SDK (not served): told the outcome of a consent lookup.
package common;

public interface ConsentInfoListener {
    void onConsentInfoUpdated(ConsentInfo consentInfo);

    void onFailedToUpdateConsentInfo(ConsentInfoError error);
}
