/*
 * Batches stored events and uploads them on background tasks. add stores an event and then tries a
 * report. requestReport only tries a report. A timer started by resume sets a flush flag and
 * requests a report, and pause cancels that timer. The running flag allows one report at a time:
 * it is claimed with compareAndSet before report and released on every stop path or in the request
 * callback, so it stays held until the server answers. A report goes out only when the device is
 * online, the store is non-empty, and the batch size is reached or a flush is pending.
 */
package com.appodeal.ads.services.event_service.internal;

import android.content.Context;
import android.text.TextUtils;

import com.appodeal.ads.ApplicationData;
import com.appodeal.ads.NetworkState;
import com.appodeal.ads.services.event_service.EventLog;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class EventWorker {

    private final Context context;
    /**
     * Claimed false-to-true before each report and released when the report stops or its request
     * finishes.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Set by the timer tick and cleared by report. It lets one report send a partial batch.
     */
    private final AtomicBoolean flushRequested = new AtomicBoolean(false);
    private String url;
    private ApplicationData applicationData;
    private EventStore store;
    private long batchSize;
    private long reportInterval;
    private Future<?> reportFuture;

    private EventWorker(Context context) {
        this.context = context;
    }

    public static WorkerConfigBuilder builder(Context context) {
        // The builder writes straight into this new worker, and build returns the same instance.
        return new EventWorker(context).new WorkerConfigBuilder();
    }

    public class WorkerConfigBuilder {
        private WorkerConfigBuilder() {
        }

        public WorkerConfigBuilder batchSize(long batchSize) {
            EventWorker.this.batchSize = batchSize;
            return this;
        }

        public WorkerConfigBuilder applicationData(ApplicationData applicationData) {
            EventWorker.this.applicationData = applicationData;
            return this;
        }

        public WorkerConfigBuilder store(EventStore store) {
            EventWorker.this.store = store;
            return this;
        }

        public WorkerConfigBuilder url(String url) {
            EventWorker.this.url = url;
            return this;
        }

        public WorkerConfigBuilder reportInterval(long reportInterval) {
            EventWorker.this.reportInterval = reportInterval;
            return this;
        }

        public EventWorker build() {
            return EventWorker.this;
        }
    }

    private void report() {
        // Offline: release the run and keep events stored for a later trigger.
        if (!NetworkState.isConnected(context)) {
            EventLog.logDetails("EventWorker", "report", "stopping: worker offline.");
            running.compareAndSet(true, false);
            return;
        }
        final long storeSize = store.size();
        if (storeSize <= 0) {
            EventLog.logDetails("EventWorker", "report", "stopping: store is empty.");
            running.compareAndSet(true, false);
            return;
        }
        // we fire only when there are events to send and
        // (storeSize >= batchSize) or flush was requested
        if (((storeSize < batchSize) & !flushRequested.compareAndSet(true, false))) {
            EventLog.logDetails("EventWorker", "report", "stopping: batch size not reached or time hasn't passed.");
            running.compareAndSet(true, false);
            return;
        }
        if (TextUtils.isEmpty(url)) {
            EventLog.logDetails("EventWorker", "report", "stopping: url is null or empty.");
            running.compareAndSet(true, false);
            return;
        }
        if (applicationData == null) {
            EventLog.logDetails("EventWorker", "report", "stopping: applicationData is null.");
            running.compareAndSet(true, false);
            return;
        }

        // Loads at most batchSize events. After a flush with store 3 and batch 10, all 3 are sent.
        final List<EventRecord> loadedEvents = store.getEvents(batchSize);
        EventLog.logDetails("EventWorker", "report", String.format("default report size: %s, report size: %s, storeSize: %s", batchSize, loadedEvents.size(), storeSize));

        assert url != null;
        // The body is the application data JSON with the events array attached.
        final EventRequest request = new EventRequest(url, loadedEvents, applicationData.collect(context));
        request.setCallback(new EventRequest.ResponseCallback() {
            @Override
            public void onSuccess(List<Long> ids) {
                EventLog.logDetails("EventWorker", "request", "onSuccess");
                // Sent rows are deleted before the run is released. The follow-up report only
                // sends the remaining events if they still fill a batch, since the flush flag was
                // already used.
                store.remove(ids);
                running.compareAndSet(true, false);
                requestReport();
            }

            @Override
            public void onError(EventRequest.RequestError error) {
                EventLog.logDetails("EventWorker", "request", error != null ? error.toString() : EventRequest.RequestError.UNKNOWN.toString());
                // Events stay stored and are retried on the next add, timer tick or state change.
                running.compareAndSet(true, false);
            }
        });
        request.send();
        EventLog.log("EventWorker", "request");
    }

    public void requestReport() {
        EventLog.log("EventWorker", "report");
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // A report already in flight makes this call do nothing.
                if (running.compareAndSet(false, true)) {
                    try {
                        report();
                    } catch (Throwable throwable) {
                        // The flag is released even if report throws, or no later report could
                        // start.
                        running.set(false);
                        EventLog.logError(throwable);
                    }
                }
            }
        });
    }

    /**
     * The event is stored first, so even a skipped report keeps it for the next attempt.
     */
    public void add(final Event event) {
        EventLog.log("EventWorker", "add");
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // add event to the store
                store.add(event);
                if (running.compareAndSet(false, true)) {
                    try {
                        report();
                    } catch (Throwable throwable) {
                        running.set(false);
                        EventLog.logError(throwable);
                    }
                }
            }
        });
    }

    public void resume() {
        EventLog.log("EventWorker", "resume");
        // cancel future reports if were
        if (reportFuture != null) {
            // cancel(false) lets a tick already running finish; only future ticks stop.
            reportFuture.cancel(false);
            reportFuture = null;
        }

        // periodic task that requests a flush and a report
        Runnable setFlagRunnable = new Runnable() {
            @Override
            public void run() {
                EventLog.logDetails("EventWorker", "report runnable", "run");
                flushRequested.compareAndSet(false, true);
                requestReport();
            }
        };
        // reportInterval is passed twice with milliseconds as the unit; each tick forces a flush
        // of whatever is stored.
        reportFuture = TaskExecutor.schedule(setFlagRunnable, reportInterval, reportInterval, TimeUnit.MILLISECONDS);
    }

    /**
     * Only stops the timer; a report already in flight still completes through its callback.
     */
    public void pause() {
        EventLog.log("EventWorker", "pause");
        // cancel future reports if were
        if (reportFuture != null) {
            reportFuture.cancel(false);
            reportFuture = null;
        }
    }
}
