/*
 * Stores events either through the EventDao or, while persistence is off, in an in-memory map
 * keyed by a random id, and reads both back together. The validating save methods stamp the
 * current time, ask the EventValidator, then call the plain save, which picks the place by the
 * persistence flag at that moment. Deletion by id reaches both places, while the session count and
 * oldest-session deletion reach only the database.
 */
package io.split.android.rum.storage;

import io.split.android.rum.Identity;
import io.split.android.rum.database.event.EventDao;
import io.split.android.rum.database.event.EventEntity;
import io.split.android.rum.event.EventValidator;
import io.split.android.rum.internal.IDGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Events in the database through EventDao, or in memory while persistence is off.
 */
public class EventStorageImpl implements EventStorage {
    private final EventDao mEventDao;
    private final EventValidator mEventValidator;
    private final StringMapSerializer mStringMapSerializer = new StringMapSerializerImpl();
    /**
     * Thread-safe map from generated id to event; entries stay here after persistence is turned
     * back on, until they are deleted by id.
     */
    private final Map<String, Event> mMemoryEvents = new ConcurrentHashMap<>();
    /**
     * Volatile so a switch made on one thread is seen by saves on another.
     */
    private volatile boolean mPersistenceEnabled = true;

    public EventStorageImpl(EventDao eventDao, EventValidator eventValidator) {
        mEventDao = Objects.requireNonNull(eventDao);
        mEventValidator = Objects.requireNonNull(eventValidator);
    }

    @Override
    public List<Event> getEvents() {
        List<Event> events = new ArrayList<>();
        for (EventEntity entity : mEventDao.getAll()) {
            // Stored properties come back through the JSON map serializer; a null or unreadable
            // string gives an empty map.
            events.add(new Event(entity.getEventId(), entity.getEventType(), entity.getValue(), entity.getSessionId(),
                    mStringMapSerializer.deserialize(entity.getProperties()), entity.getCreatedAt(),
                    entity.getIdentity(), entity.getTrafficType()));
        }
        // Memory events follow the database events, in no fixed order among themselves.
        events.addAll(mMemoryEvents.values());
        return events;
    }

    @Override
    public void saveEvent(Event event) {
        if (mPersistenceEnabled) {
            // The incoming event's id is not passed on; the database path takes only the other
            // fields.
            mEventDao.saveEvent(event.getEventType(), event.getValue(), event.getProperties(), event.getSessionId(),
                    event.getCreatedAt(), event.getIdentity(), event.getTrafficType());
            return;
        }
        String id = IDGenerator.generate();
        mMemoryEvents.put(id, new Event(id, event.getEventType(), event.getValue(), event.getSessionId(),
                event.getProperties(), event.getCreatedAt(), event.getIdentity(), event.getTrafficType()));
    }

    @Override
    public void saveEvent(String eventType, String value, Map<String, String> properties, String sessionId,
                          String identity, String trafficType) {
        if (mEventValidator.validate(eventType, value, properties, identity, trafficType)) {
            saveEvent(new Event(eventType, value, sessionId, properties, System.currentTimeMillis(), identity,
                    trafficType));
        }
    }

    @Override
    public void saveEvent(Set<Identity> identities, String eventType, String value, Map<String, String> properties,
                          String sessionId) {
        // Each identity is validated and saved as its own event, so two identities give two events
        // with the same type and value, each with its own timestamp.
        for (Identity identity : identities) {
            saveEvent(eventType, value, properties, sessionId, identity.getIdentityId(), identity.getTrafficType());
        }
    }

    @Override
    public int getSessionCount() {
        return mEventDao.getSessionCount();
    }

    @Override
    public void deleteOldest(int sessionCount) {
        mEventDao.deleteOldest(sessionCount);
    }

    @Override
    public void deleteEventsById(Set<String> ids) {
        mMemoryEvents.keySet().removeAll(ids);
        mEventDao.deleteByIds(ids);
    }

    @Override
    public void enablePersistence(boolean enable) {
        mPersistenceEnabled = enable;
    }
}
