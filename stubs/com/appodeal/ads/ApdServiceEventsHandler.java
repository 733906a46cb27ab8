// Stand-in for the Appodeal ad SDK (not served): receives the SDK's log events.
package com.appodeal.ads;

import android.content.Context;

import com.appodeal.ads.utils.Log;

import java.util.Map;

public interface ApdServiceEventsHandler {
    void sendEvents(Context context);

    void logEvent(String message, Log.LogLevel logLevel, Map<String, Object> params);

    void logEvent(Throwable throwable);
}
