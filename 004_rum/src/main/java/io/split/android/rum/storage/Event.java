/*
 * An immutable record of one tracked event: type, value, session, properties, creation time,
 * identity key and traffic type, plus an id that stays null until storage assigns one.
 */
package io.split.android.rum.storage;

import java.util.Map;

/**
 * A tracked event; its id is given once it is stored.
 */
public class Event {
    private final String mId;
    private final String mEventType;
    private final String mValue;
    private final String mSessionId;
    private final Map<String, String> mProperties;
    /**
     * When built by EventStorageImpl this holds System.currentTimeMillis at save time, in epoch
     * milliseconds.
     */
    private final long mCreatedAt;
    private final String mIdentity;
    private final String mTrafficType;

    public Event(String eventType, String value, String sessionId, Map<String, String> properties, long createdAt,
                 String identity, String trafficType) {
        // Builds an event with a null id, as EventStorageImpl does before an event is stored.
        this(null, eventType, value, sessionId, properties, createdAt, identity, trafficType);
    }

    public Event(String id, String eventType, String value, String sessionId, Map<String, String> properties,
                 long createdAt, String identity, String trafficType) {
        mId = id;
        mEventType = eventType;
        mValue = value;
        mSessionId = sessionId;
        // The map is kept by reference, not copied, so later changes by the caller show through
        // getProperties.
        mProperties = properties;
        mCreatedAt = createdAt;
        mIdentity = identity;
        mTrafficType = trafficType;
    }

    public String getId() {
        return mId;
    }

    public String getEventType() {
        return mEventType;
    }

    public String getValue() {
        return mValue;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public Map<String, String> getProperties() {
        return mProperties;
    }

    public long getCreatedAt() {
        return mCreatedAt;
    }

    public String getIdentity() {
        return mIdentity;
    }

    public String getTrafficType() {
        return mTrafficType;
    }
}
