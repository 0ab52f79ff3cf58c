/*
 * Declares the storage operations for recorded events. It covers saving one event with its
 * properties, session and identity, reading all events or one session's events, counting sessions,
 * and removing events by session, by id, oldest first or all at once.
 */
package io.split.android.rum.database.event;

import androidx.annotation.WorkerThread;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface EventDao {
    @WorkerThread
    void saveEvent(String eventType, String value,
                   Map<String, String> properties, String sessionId, long createdAt, String identity,
                   String trafficType);

    @WorkerThread
    List<EventEntity> getAll();

    @WorkerThread
    List<EventEntity> getBySessionId(String sessionId);

    @WorkerThread
    void deleteBySessionId(String sessionId);

    int getSessionCount();

    void deleteOldest(int deletionBuffer);

    void deleteByIds(Set<String> ids);

    void deleteAll();
}
