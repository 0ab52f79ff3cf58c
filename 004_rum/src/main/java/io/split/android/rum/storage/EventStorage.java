package io.split.android.rum.storage;

import io.split.android.rum.Identity;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stored events, grouped by session.
 */
public interface EventStorage {
    List<Event> getEvents();

    void saveEvent(Event event);

    /**
     * Saves the event when the validator accepts it.
     */
    void saveEvent(String eventType, String value, Map<String, String> properties, String sessionId,
                   String identity, String trafficType);

    /**
     * Saves the event once for each identity that the validator accepts it for.
     */
    void saveEvent(Set<Identity> identities, String eventType, String value, Map<String, String> properties,
                   String sessionId);

    int getSessionCount();

    /**
     * Deletes the events of the given number of oldest sessions.
     */
    void deleteOldest(int sessionCount);

    void deleteEventsById(Set<String> ids);

    /**
     * With persistence off, new events are kept in memory only.
     */
    void enablePersistence(boolean enable);
}
