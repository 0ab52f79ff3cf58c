/*
 * Stores and reads recorded events through a DatabaseHelper, in the table named by EventEntity.
 * saveEvent turns its arguments into one row keyed by column name, with a newly generated id and
 * serialized properties. The read methods turn each returned row back into an EventEntity through
 * mapToModel and skip any row that fails to convert. The count and delete methods pass
 * EventEntity's column names straight to the helper.
 */
package io.split.android.rum.database.event;

import androidx.annotation.NonNull;

import io.split.android.rum.database.DatabaseHelper;
import io.split.android.rum.internal.IDGenerator;
import io.split.android.rum.logger.Logger;
import io.split.android.rum.storage.StringMapSerializer;
import io.split.android.rum.storage.StringMapSerializerImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class EventDaoImpl implements EventDao {

    private final DatabaseHelper mDatabaseHelper;
    private final StringMapSerializer mStringMapSerializer;

    /**
     * A null helper fails here with a NullPointerException. The properties serializer is created
     * here and used only by this DAO.
     */
    public EventDaoImpl(DatabaseHelper databaseHelper) {
        mDatabaseHelper = Objects.requireNonNull(databaseHelper);
        mStringMapSerializer = new StringMapSerializerImpl();
    }

    @Override
    public void saveEvent(String eventType, String value, Map<String, String> properties, String sessionId,
                          long createdAt,
                          String identity, String trafficType) {
        // The keys are EventEntity's column names. The values mix Strings with the boxed createdAt
        // Long, so the map is typed to Object.
        Map<String, Object> fields = new HashMap<>();
        // Each call generates a new id, so saving identical arguments twice stores two rows rather
        // than replacing one.
        fields.put(EventEntity.KEY_EVENT_ID, IDGenerator.generate());
        fields.put(EventEntity.KEY_EVENT_TYPE, eventType);
        fields.put(EventEntity.KEY_VALUE, value);
        fields.put(EventEntity.KEY_SESSION_ID, sessionId);
        // The properties map goes into a single TEXT column as one serialized string, and
        // mapToModel hands that string back without parsing it.
        fields.put(EventEntity.KEY_PROPERTIES, mStringMapSerializer.serialize(properties));
        fields.put(EventEntity.KEY_CREATED_AT, createdAt);
        fields.put(EventEntity.KEY_IDENTITY, identity);
        fields.put(EventEntity.KEY_TRAFFIC_TYPE, trafficType);
        // The row is wrapped in a one-element list because addOrReplace takes a batch of rows.
        mDatabaseHelper.addOrReplace(EventEntity.getTableName(), Collections.singletonList(fields));
    }

    @Override
    public List<EventEntity> getAll() {
        List<EventEntity> events = new ArrayList<>();
        List<Map<String, Object>> databaseResults = mDatabaseHelper.selectAll(EventEntity.getTableName());
        for (Map<String, Object> result : databaseResults) {
            // A row that cannot be mapped is logged and left out. The returned list can then be
            // shorter than the stored rows, but the whole read does not fail.
            try {
                events.add(mapToModel(result));
            } catch (Exception e) {
                Logger.e("Could not map event entity: " + e.getMessage());
            }
        }
        return events;
    }

    @Override
    public List<EventEntity> getBySessionId(String sessionId) {
        List<EventEntity> events = new ArrayList<>();
        List<Map<String, Object>> databaseResults = mDatabaseHelper.selectByField(EventEntity.getTableName(),
                EventEntity.KEY_SESSION_ID, sessionId);
        for (Map<String, Object> result : databaseResults) {
            // This uses the same per-row skip as getAll, applied only to rows whose session_id
            // equals the argument.
            try {
                events.add(mapToModel(result));
            } catch (Exception e) {
                Logger.e("Could not map event entity: " + e.getMessage());
            }
        }
        return events;
    }

    @Override
    public void deleteBySessionId(String sessionId) {
        mDatabaseHelper.delete(EventEntity.getTableName(), EventEntity.KEY_SESSION_ID, sessionId);
    }

    @Override
    public int getSessionCount() {
        return mDatabaseHelper.countDistinct(EventEntity.getTableName(), EventEntity.KEY_SESSION_ID);
    }

    @Override
    public void deleteOldest(int deletionBuffer) {
        mDatabaseHelper.deleteOldestWhere(EventEntity.getTableName(), EventEntity.KEY_CREATED_AT, EventEntity.KEY_SESSION_ID
                , deletionBuffer);
    }

    @Override
    public void deleteByIds(Set<String> ids) {
        mDatabaseHelper.deleteById(EventEntity.getTableName(), EventEntity.KEY_EVENT_ID, ids);
    }

    @Override
    public void deleteAll() {
        mDatabaseHelper.deleteAll(EventEntity.getTableName());
    }

    /**
     * Id, type and session id pass through String.valueOf with no null check, so a missing value
     * becomes the text "null". Value, properties, identity and traffic type are checked first and
     * stay null. created_at is parsed from its text form: a stored 1700 becomes "1700" and then
     * 1700L. A missing created_at becomes "null", Long.parseLong throws NumberFormatException, and
     * the calling loop catches it.
     */
    @NonNull
    private EventEntity mapToModel(Map<String, Object> result) {
        return new EventEntity(
                String.valueOf(result.get(EventEntity.KEY_EVENT_ID)),
                String.valueOf(result.get(EventEntity.KEY_EVENT_TYPE)),
                result.get(EventEntity.KEY_VALUE) != null ? String.valueOf(result.get(EventEntity.KEY_VALUE)) : null,
                result.get(EventEntity.KEY_PROPERTIES) != null ? String.valueOf(result.get(EventEntity.KEY_PROPERTIES)) :
                        null,
                String.valueOf(result.get(EventEntity.KEY_SESSION_ID)),
                Long.parseLong(String.valueOf(result.get(EventEntity.KEY_CREATED_AT))),
                result.get(EventEntity.KEY_IDENTITY) != null ? String.valueOf(result.get(EventEntity.KEY_IDENTITY)) : null,
                result.get(EventEntity.KEY_TRAFFIC_TYPE) != null ? String.valueOf(result.get(EventEntity.KEY_TRAFFIC_TYPE)) : null
        );
    }
}
