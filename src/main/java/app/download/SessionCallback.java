/*
 * Declares callbacks for a session: navigation events, relationship validation results, custom and
 * extra callbacks, message channel readiness and posted messages, each receiving Android Bundle
 * data, with onCustomCallback returning a Bundle.
 */
package app.download;

import android.net.Uri;
import android.os.Bundle;

public class SessionCallback {
    public void onNavigationEvent(int navigationEvent, Bundle extras) {
        throw null;
    }

    public void onRelationshipValidationResult(int relation, Uri originatingUri, boolean result, Bundle extras) {
        throw null;
    }

    public Bundle onCustomCallback(String callbackName, Bundle args) {
        throw null;
    }

    public void onExtraCallback(String callbackName, Bundle extraArgs) {
        throw null;
    }

    public void onMessageChannelReady(Bundle bundle) {
        throw null;
    }

    public void onPostMessage(String message, Bundle bundle)  {
        throw null;
    }
}
