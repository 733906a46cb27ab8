/*
 * Connects an event-reporting service to the ad SDK. On initialization it reads the log level,
 * report URL, batch size and interval from the settings JSON, builds an EventWorker over a SQLite
 * store, and starts its periodic timer. Events reach the worker through LogEventsHandler, which
 * filters them by the configured level, adds the message and a local timestamp, and queues the
 * result. When a non-ad activity pauses or resumes, the app-state listener triggers a report and
 * then stops or restarts the timer. The worker field stays null if settings were missing or
 * initialization has not run yet, and then both paths do nothing.
 */
package com.appodeal.ads.services.event_service;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.appodeal.ads.ApdService;
import com.appodeal.ads.ApdServiceEventsHandler;
import com.appodeal.ads.ApdServiceInitParams;
import com.appodeal.ads.ApdServiceInitializationListener;
import com.appodeal.ads.services.event_service.internal.EventData;
import com.appodeal.ads.services.event_service.internal.EventWorker;
import com.appodeal.ads.services.event_service.internal.SqliteEventStore;
import com.appodeal.ads.unified.UnifiedAppStateChangeListener;
import com.appodeal.ads.utils.Log;
import com.appodeal.ads.utils.app.AppState;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class EventService extends ApdService {
    private EventWorker worker;
    private Log.LogLevel logLevel = Log.LogLevel.none;

    public EventService() {
        super("event_service", "2.10.2.0", "1.0.0");
    }

    /**
     * Matches the exact, case-sensitive enum name, so a missing key or an unknown name gives none.
     */
    private Log.LogLevel parseLogLevel(String userInputLogLevel) {
        for (Log.LogLevel logLevel : Log.LogLevel.values()) {
            if (TextUtils.equals(logLevel.name(), userInputLogLevel)) {
                return logLevel;
            }
        }
        return Log.LogLevel.none;
    }

    @Override
    public void onInitialize(Context context, ApdServiceInitParams params, ApdServiceInitializationListener listener) {
        // The worker and store keep this context, so the application context is used to avoid
        // holding on to an activity.
        context = context.getApplicationContext();
        JSONObject settings = params.getJsonData();
        if (settings != null) {
            logLevel = parseLogLevel(settings.optString("event_log_level"));
            final String url = settings.optString("event_report_url");
            // optLong gives 0 for a missing key. A batch size of 0 lets the worker report whenever
            // the store holds at least one event.
            final long reportSize = settings.optLong("event_report_size");
            final long reportInterval = settings.optLong("event_report_interval");

            SqliteEventStore store = new SqliteEventStore(context, "events");
            worker = EventWorker.builder(context)
                    .store(store)
                    .applicationData(params.getApplicationData())
                    .url(url)
                    .batchSize(reportSize)
                    .reportInterval(reportInterval)
                    .build();
            // Starts the periodic flush timer right away; pause and resume later cancel and
            // restart it.
            worker.resume();
        } else {
            log("onInitialize", "settings params is null!");
        }
        // Called on both branches, so initialization finishes even when settings are missing and
        // no worker exists.
        listener.onInitializationFinished();
    }

    @Override
    public void setLogging(boolean enabled) {
        EventLog.setEnabled(enabled);
    }

    @Override
    public ApdServiceEventsHandler createEventsHandler(Context context) {
        // The handler captures the worker as it is now. A handler created before onInitialize
        // keeps a null worker and drops every event.
        return new LogEventsHandler(worker, logLevel != null ? logLevel : Log.LogLevel.none);
    }

    @Override
    public UnifiedAppStateChangeListener getAppStateChangeListener() {
        return new UnifiedAppStateChangeListener() {
            @Override
            public void onAppStateChanged(Activity activity, AppState appState, boolean isAdActivity) {
                // Ad activities are skipped, so only the app's own screens start or stop
                // reporting.
                if (isAdActivity) return;
                switch (appState) {
                    // Pending events are reported before the timer is cancelled, so a pause still
                    // tries to upload what is stored.
                    case Paused:
                        if (worker != null) {
                            worker.requestReport();
                            worker.pause();
                        }
                        break;
                    // Reports at once, then restarts the timer so the next flush comes a full
                    // interval later.
                    case Resumed:
                        if (worker != null) {
                            worker.requestReport();
                            worker.resume();
                        }
                        break;
                }
            }
        };
    }

    public static final class LogEventsHandler implements ApdServiceEventsHandler {

        private final EventWorker worker;
        private final Log.LogLevel logLevel;

        /**
         * Millisecond-precision timestamp in the device's default locale, stored as text in each
         * event.
         */
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());

        public LogEventsHandler(EventWorker worker, Log.LogLevel logLevel) {
            this.worker = worker;
            this.logLevel = logLevel;
        }

        @Override
        public void sendEvents(Context context) {
            // nothing, events are sent by the worker automatically
        }

        @Override
        public void logEvent(String message, Log.LogLevel logLevel, Map<String, Object> params) {
            // Events whose level value is above the configured one are dropped. For example, with
            // a configured value of 2, an event of value 3 returns here and an event of value 2 is
            // kept.
            if (this.logLevel.getValue() < logLevel.getValue())
                return;
            if (worker == null)
                return;

            EventData data = new EventData();
            data.put("message", message);
            data.put("timestamp", dateFormat.format(new Date()));
            // Caller params are merged after message and timestamp, and only when non-empty.
            if (params != null && params.size() > 0) {
                data.putAll(params);
            }
            worker.add(data);
        }

        @Override
        public void logEvent(Throwable throwable) {
        }
    }
}
