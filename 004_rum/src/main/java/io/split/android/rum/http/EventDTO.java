/*
 * Carries one event's fields unchanged from where it is built to where it is serialized: type,
 * optional value as text, properties, creation time, identity key and traffic type.
 * SplitClientImpl passes the current time in epoch milliseconds and null properties.
 */
package io.split.android.rum.http;

import java.util.Map;

/**
 * An event as it is sent.
 */
public class EventDTO {
    private final String mEventType;
    private final String mValue;
    private final Map<String, String> mProperties;
    private final long mCreatedAt;
    private final String mIdentity;
    private final String mTrafficType;

    public EventDTO(String eventType, String value, Map<String, String> properties, long createdAt, String identity,
                    String trafficType) {
        mEventType = eventType;
        mValue = value;
        // The passed reference is kept, so later changes the caller makes to the map show through.
        mProperties = properties;
        mCreatedAt = createdAt;
        mIdentity = identity;
        mTrafficType = trafficType;
    }

    public String getEventType() {
        return mEventType;
    }

    public String getValue() {
        return mValue;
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
