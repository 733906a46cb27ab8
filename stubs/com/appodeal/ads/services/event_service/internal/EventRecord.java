// Stand-in for the Appodeal ad SDK (not served): a stored event with its row id.
package com.appodeal.ads.services.event_service.internal;

public class EventRecord {
    public final Event event;
    public final long id;

    public EventRecord(Event event, long id) {
        this.event = event;
        this.id = id;
    }
}
