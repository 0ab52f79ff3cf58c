/*
 * Holds one stored event as immutable fields and defines the events table. It supplies the table
 * name, the column-name constants that EventDaoImpl uses as row keys, and the column types
 * returned by getFields.
 */
package io.split.android.rum.database.event;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class EventEntity {
    /**
     * These names are both table columns and map keys in the rows EventDaoImpl writes and reads.
     * Only the last four are public, for use outside this package.
     */
    static final String KEY_EVENT_ID = "id";
    static final String KEY_EVENT_TYPE = "event_type";
    static final String KEY_VALUE = "value";
    static final String KEY_PROPERTIES = "properties";
    public static final String KEY_SESSION_ID = "session_id";
    public static final String KEY_CREATED_AT = "created_at";
    public static final String KEY_IDENTITY = "identity";
    public static final String KEY_TRAFFIC_TYPE = "traffic_type";
    private static final String TABLE_NAME = "events";

    private final String mEventId;
    private final String mEventType;
    private final String mValue;
    /**
     * Holds the properties as a serialized string, not as a map.
     */
    private final String mProperties;
    private final String mSessionId;
    private final long mCreatedAt;
    private final String mIdentity;
    private final String mTrafficType;

    /**
     * The arguments come in the same order that EventDaoImpl.mapToModel passes them. Any argument
     * except createdAt may be null.
     */
    public EventEntity(String id, String eventType, String value, String properties, String sessionId, long createdAt,
                       String identity, String trafficType) {
        mEventId = id;
        mEventType = eventType;
        mValue = value;
        mProperties = properties;
        mSessionId = sessionId;
        mCreatedAt = createdAt;
        mIdentity = identity;
        mTrafficType = trafficType;
    }

    public String getEventId() {
        return mEventId;
    }

    public String getEventType() {
        return mEventType;
    }

    @Nullable
    public String getValue() {
        return mValue;
    }

    /**
     * May be null when the stored column was null, as getIdentity and getTrafficType may be.
     */
    public String getProperties() {
        return mProperties;
    }

    public String getSessionId() {
        return mSessionId;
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

    public static String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Maps each column name to its declared column type: the id is the TEXT primary key and
     * created_at is INTEGER. A new HashMap is built on each call, so the column order is not
     * fixed.
     */
    public static Map<String,String> getFields() {
        Map<String,String> fields = new HashMap<>();
        fields.put(KEY_EVENT_ID, "TEXT PRIMARY KEY");
        fields.put(KEY_EVENT_TYPE, "TEXT");
        fields.put(KEY_VALUE, "TEXT");
        fields.put(KEY_PROPERTIES, "TEXT");
        fields.put(KEY_SESSION_ID, "TEXT");
        fields.put(KEY_CREATED_AT, "INTEGER");
        fields.put(KEY_IDENTITY, "TEXT");
        fields.put(KEY_TRAFFIC_TYPE, "TEXT");
        return fields;
    }
}
