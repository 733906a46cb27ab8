// Stand-in for the Amazon ad SDK (not served): registration and the consent flags, kept as set.
package com.amazon.device.ads;

import android.content.Context;

public final class AdRegistration {
    public enum CMPFlavor { MOPUB_CMP }

    public enum ConsentStatus { EXPLICIT_YES, EXPLICIT_NO, UNKNOWN }

    public static String appKey;
    public static CMPFlavor cmpFlavor;
    public static ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

    /**
     * Only keeps the key; the Amazon SDK also initializes here.
     */
    public static void getInstance(String key, Context context) {
        appKey = key;
    }

    public static void setCMPFlavor(CMPFlavor flavor) {
        cmpFlavor = flavor;
    }

    public static void setConsentStatus(ConsentStatus status) {
        consentStatus = status;
    }
}
