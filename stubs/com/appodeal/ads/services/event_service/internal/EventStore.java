// Stand-in for the Appodeal ad SDK (not served): where events wait until they are sent (SqliteEventStore implements it).
package com.appodeal.ads.services.event_service.internal;

import java.util.List;

public interface EventStore {
    long size();

    List<EventRecord> getEvents(long limit);

    void add(Event event);

    boolean remove(List<Long> ids);
}
