// Stand-in for the ad consent SDK (not served): looks up the consent rules for this user. With no consent
// service here, every lookup answers: no known regulation, no personalization choice.
package common;

import android.content.Context;

public class ConsentInformation {
    private static ConsentInformation instance;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) instance = new ConsentInformation();
        return instance;
    }

    public void requestInfoUpdate(String appKey, ConsentInfoListener listener) {
        listener.onConsentInfoUpdated(new ConsentInfo(ConsentInfo.RegulationType.UNKNOWN, ConsentInfo.PersonalizationStatus.UNKNOWN));
    }
}
