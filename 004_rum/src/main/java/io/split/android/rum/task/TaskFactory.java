/*
 * Builds Runnable and Callable tasks that read and write user, event and property storage; callers
 * hand them to an executor, and nothing runs until a task is run. Tracking tasks store one event
 * per known identity, or one event with no identity when none are stored. The flush task loads
 * identities, events, the prefix and the properties. It posts the events in batches, split into
 * events with and without an identity, and deletes only the events whose posts succeeded. The
 * flush and database clean-up tasks lock the same mLock, so on one factory they never overlap, and
 * the flush reads the events listener to report each posted event.
 */
package io.split.android.rum.task;

import androidx.annotation.NonNull;

import io.split.android.rum.Identity;
import io.split.android.rum.crash.CrashEvent;
import io.split.android.rum.event.EventFactory;
import io.split.android.rum.http.HttpClient;
import io.split.android.rum.http.SplitEventJsonSerializer;
import io.split.android.rum.internal.model.DeviceInfo;
import io.split.android.rum.listener.EventsListener;
import io.split.android.rum.logger.Logger;
import io.split.android.rum.storage.Event;
import io.split.android.rum.storage.EventStorage;
import io.split.android.rum.storage.PropertyStorage;
import io.split.android.rum.storage.UserStorage;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds the tasks that will be executed by the ExecutorService.
 *
 */
public class TaskFactory {

    /**
     * Read during flush after each successful post; while null, posted events are not reported to
     * anyone.
     */
    private EventsListener mEventsListener;
    /**
     * Held by both the flush and clean-up tasks, so deleting the oldest session cannot interleave
     * with posting and deleting events.
     */
    private final Object mLock = new Object();

    /**
     * The returned task does nothing when there are no identities or no stored events; otherwise
     * it posts all stored events in slices of batchSize, skipping those of currentSessionId.
     */
    Runnable getMetricsFlushFromDbTask(String currentSessionId, UserStorage userStorage,
                                       EventStorage eventStorage,
                                       PropertyStorage propertyStorage,
                                       SplitEventJsonSerializer eventJsonSerializer,
                                       HttpClient httpClient,
                                       int batchSize) {
        return () -> {
            synchronized (mLock) {
                Set<Identity> identities = userStorage.getIdentities();
                // Returning here leaves every event stored, including those without identity,
                // until at least one identity exists at a later flush.
                if (identities.isEmpty()) {
                    return;
                }
                List<Event> events = eventStorage.getEvents();
                if (events.isEmpty()) {
                    return;
                }

                String prefix = userStorage.getPrefix();
                Map<String, String> properties = propertyStorage.getAll();

                postInBatches(currentSessionId, eventStorage, eventJsonSerializer, httpClient, identities, events, prefix, properties, batchSize);
            }
        };
    }

    /**
     * Returns the anonymous id now in effect, paired with whether it was written; a stored id wins
     * unless willReset is true. For example, with "x" stored, "y" passed and willReset false, the
     * result is ("x", false); with willReset true it is ("y", true).
     */
    Callable<Map.Entry<String, Boolean>> getSaveAnonymousIdTask(UserStorage userStorage, String anonymousId, boolean willReset) {
        return () -> {

            if (!willReset && userStorage.getAnonymousId() != null) {
                return new AbstractMap.SimpleEntry<>(userStorage.getAnonymousId(), false);
            }

            userStorage.setAnonymousId(anonymousId);

            return new AbstractMap.SimpleEntry<>(anonymousId, true);
        };
    }

    public Runnable getSaveIdentitiesTask(UserStorage userStorage, Set<Identity> identities) {
        return () -> userStorage.setIdentities(identities);
    }

    public Runnable getAddIdentityTask(UserStorage userStorage, Identity identity) {
        return () -> {
            // Copies the stored set before adding, so the set returned by storage is not changed
            // in place; adding an identity already present still writes the same set back.
            Set<Identity> newIdentities = new HashSet<>(userStorage.getIdentities());
            newIdentities.add(identity);
            userStorage.setIdentities(newIdentities);
        };
    }

    public Runnable getRemoveIdentityTask(UserStorage userStorage, Identity identity) {
        return () -> {
            // Same copy-then-write as adding; removing an identity that is not present writes back
            // an unchanged set.
            Set<Identity> newIdentities = new HashSet<>(userStorage.getIdentities());
            newIdentities.remove(identity);
            userStorage.setIdentities(newIdentities);
        };
    }

    public Runnable getRemoveIdentitiesTask(UserStorage userStorage) {
        return () -> userStorage.setIdentities(Collections.emptySet());
    }

    public Runnable getSavePropertiesTask(PropertyStorage persistentPropertyStorage, Map<String, String> properties) {
        return () ->  persistentPropertyStorage.setProperties(properties);
    }

    public Callable<String> getFetchPropertyTask(PropertyStorage propertyStorage, String name) {
        return () -> propertyStorage.getProperty(name);
    }

    public Callable<Map<String, String>> getFetchAllPropertiesTask(PropertyStorage propertyStorage) {
        return propertyStorage::getAll;
    }

    public Runnable getRemovePropertyTask(PropertyStorage persistentPropertyStorage, String name) {
        return () -> persistentPropertyStorage.removeProperty(name);
    }

    public Runnable getRemovePropertiesTask(PropertyStorage persistentPropertyStorage) {
        return persistentPropertyStorage::removeProperties;
    }

    public Runnable getLoadPropertiesTask(PropertyStorage memoryPropertyStorage, PropertyStorage persistentPropertyStorage) {
        // Overwrites memory properties with whatever persistent storage holds when the task runs,
        // not when it is built.
        return () -> memoryPropertyStorage.setProperties(persistentPropertyStorage.getAll());
    }


    /**
     * The returned task stores a single event for the given identity, or when identity is null,
     * one event with null identity and traffic type if no identities are stored, or one
     * multi-identity save covering all stored identities.
     */
    public Runnable getTrackTask(UserStorage userStorage,
                                 EventStorage eventStorage,
                                 String eventType,
                                 String value,
                                 Map<String, Object> properties,
                                 Identity identity,
                                 String sessionId) {
        return () -> {

            // ConcurrentHashMap throws on null values, so null-valued entries are dropped instead
            // of stored; a null properties map yields an empty one.
            Map<String, String> stringProperties = new ConcurrentHashMap<>();
            if (properties != null) {
                for (Map.Entry<String, Object> entry : properties.entrySet()) {
                    if (entry.getValue() != null) {
                        stringProperties.put(entry.getKey(), entry.getValue().toString());
                    }
                }
            }

            // Single identity
            if (identity != null) {
                eventStorage.saveEvent(eventType, value, stringProperties, sessionId, identity.getIdentityId(), identity.getTrafficType());
                return;
            }

            // No identity
            Set<Identity> identities = userStorage.getIdentities();
            if (identities.isEmpty()) {
                eventStorage.saveEvent(eventType, value, stringProperties, sessionId, null, null);
                return;
            }

            // Multi-identity
            eventStorage.saveEvent(identities, eventType, value, stringProperties, sessionId);
        };
    }

    /**
     * The returned task deletes only when more than 20 sessions are stored, and then calls
     * deleteOldest(1) once: 21 sessions leads to one deletion call, 20 leads to none.
     */
    public Runnable getCleanUpDatabaseTask(EventStorage eventStorage) {
        return () -> {
            synchronized (mLock) {
                int numberOfSessions = eventStorage.getSessionCount();
                int maxSessionsInStorage = 20;
                int deletionBuffer = 1;
                if (numberOfSessions <= maxSessionsInStorage) {
                    return;
                }

                eventStorage.deleteOldest(deletionBuffer);
            }
        };
    }

    void setEventsListener(EventsListener eventsListener) {
        mEventsListener = eventsListener;
    }

    /**
     * Skips events of currentSessionId using Objects.equals, so a null currentSessionId skips only
     * events whose session id is also null. Both maps are keyed by event id, so events sharing an
     * id keep only the last one.
     */
    private void postEvents(String currentSessionId, List<Event> events,
                            EventStorage eventStorage,
                            SplitEventJsonSerializer eventSerializer,
                            HttpClient httpClient,
                            Set<Identity> identities,
                            String prefix,
                            Map<String, String> properties) {
        // Not sending data for current session since the session is still active and not ready to be sent yet
        HashMap<String, Event> eventsByMainIdentity = new HashMap<>();
        HashMap<String, Event> eventsWithoutIdentity = new HashMap<>();

        for (Event entity : events) {
            if (Objects.equals(entity.getSessionId(), currentSessionId)) {
                continue;
            }

            if (entity.getIdentity() == null) {
                eventsWithoutIdentity.put(entity.getId(), entity);
                continue;
            }

            eventsByMainIdentity.put(entity.getId(), entity);
        }

        postEventsForAllEntities(eventStorage, eventSerializer, httpClient, identities, eventsByMainIdentity, eventsWithoutIdentity, prefix, properties);
    }

    /**
     * Slices are subList views of events; with 12000 events and batchSize 5000 the slices are
     * [0,5000), [5000,10000) and [10000,12000), each posted and deleted on its own, so an earlier
     * slice stays deleted even if a later one fails.
     */
    private void postInBatches(String currentSessionId,
                               EventStorage eventStorage,
                               SplitEventJsonSerializer eventSerializer,
                               HttpClient httpClient,
                               Set<Identity> identities,
                               List<Event> events,
                               String prefix,
                               Map<String, String> properties,
                               int batchSize) {
        // Split event to be sent into batches
        for (int i = 0; i < events.size(); i += batchSize) {
            int end = Math.min(i + batchSize, events.size());
            List<Event> batch = events.subList(i, end);

            postEvents(currentSessionId, batch, eventStorage, eventSerializer, httpClient, identities, prefix, properties);
        }
    }

    /**
     * Events without identity are posted once per identity and stop at the first failed post; they
     * are deleted only if every identity's post succeeded, so a failure leads to a resend on a
     * later flush, including to identities already posted to. With an empty identity set the loop
     * does not run and they count as sent, but the flush task returns early before reaching here
     * in that case.
     */
    private void postEventsForAllEntities(EventStorage eventStorage,
                                          SplitEventJsonSerializer eventSerializer,
                                          HttpClient httpClient,
                                          Set<Identity> identities,
                                          HashMap<String, Event> eventsByMainIdentity,
                                          HashMap<String, Event> eventsWithoutIdentity,
                                          String prefix,
                                          Map<String, String> properties) {
        boolean everythingSent = true;
        Set<String> entitiesToDelete = new HashSet<>();

        if (!eventsWithoutIdentity.isEmpty()) {
            for (Identity identity : identities) {
                everythingSent = postForIdentity(eventSerializer, httpClient, eventsWithoutIdentity, prefix, identity, properties);
                if (!everythingSent) {
                    break;
                }
            }
        }

        // Also true when there were no identity-less events, which just adds nothing.
        if (everythingSent) {
            entitiesToDelete.addAll(eventsWithoutIdentity.keySet());
        }

        // Events that already carry an identity go out in one request with no identity passed to
        // the serializer, and are deleted only if that request succeeds.
        if (!eventsByMainIdentity.isEmpty()) {
            everythingSent = postForIdentity(eventSerializer, httpClient, eventsByMainIdentity, prefix, null, properties);
            if (everythingSent) {
                entitiesToDelete.addAll(eventsByMainIdentity.keySet());
            }
        }

        // Storage is not touched when no post succeeded or there was nothing to send.
        if (!entitiesToDelete.isEmpty()) {
            eventStorage.deleteEventsById(entitiesToDelete);
        }
    }

    /**
     * Serializes all events in the map into one JSON array and sends it in a single post,
     * returning the post result. Listener exceptions are caught and logged per event, so one
     * failing callback neither skips the remaining events nor turns a successful post into a
     * failure.
     */
    private boolean postForIdentity(SplitEventJsonSerializer eventSerializer, HttpClient httpClient, HashMap<String, Event> eventsByMainIdentity, String prefix, Identity mainIdentity, Map<String, String> properties) {
        boolean everythingSent = true;
        String serializedEvents = TaskFactoryHelper.getSerializedEvents(eventSerializer, eventsByMainIdentity.values(), mainIdentity, properties, prefix);

        boolean result = httpClient.post(serializedEvents);

        if (result) {
            if (mEventsListener != null) {
                for (Event entity : eventsByMainIdentity.values()) {
                    try {
                        mEventsListener.onEvent(entity);
                    } catch (Exception e) {
                        Logger.e("Error while sending session information to events listener");
                    }
                }
            }
        } else {
            everythingSent = false;
        }
        return everythingSent;
    }

    /**
     * Stores the prefix; the flush task reads it from user storage each run and passes it to
     * serialization.
     */
    public Runnable getSavePrefixTask(UserStorage userStorage, String prefix) {
        return () -> userStorage.setPrefix(prefix);
    }

    /**
     * The returned task stores one app start event per stored identity, or a single event with
     * null identity and traffic type when there are none; appStartupTime is passed through
     * unchanged, null included.
     */
    public Runnable getTrackAppStartEventTask(UserStorage userStorage, EventStorage eventStorage, String sessionId, Long appStartupTime) {
        return () -> {
            Set<Identity> identities = userStorage.getIdentities();

            if (identities.isEmpty()) {
                eventStorage.saveEvent(EventFactory.createAppStartEvent(appStartupTime, sessionId, null, null));
                return;
            }

            for (Identity identity : identities) {
                eventStorage.saveEvent(EventFactory.createAppStartEvent(appStartupTime, sessionId, identity.getIdentityId(), identity.getTrafficType()));
            }
        };
    }

    /**
     * Follows the same per-identity pattern; the same crashEvent object and isFatal flag go into
     * every identity's event.
     */
    public Runnable getTrackCrashEventTask(UserStorage userStorage, EventStorage eventStorage, String sessionId, CrashEvent crashEvent, boolean isFatal) {
        return () -> {
            Set<Identity> identities = userStorage.getIdentities();

            if (identities.isEmpty()) {
                eventStorage.saveEvent(EventFactory.createCrashEvent(sessionId, crashEvent, isFatal, null, null));
                return;
            }

            for (Identity identity : identities) {
                eventStorage.saveEvent(EventFactory.createCrashEvent(sessionId, crashEvent, isFatal, identity.getIdentityId(), identity.getTrafficType()));
            }
        };
    }

    /**
     * Stores one not-responding event per identity, or one with no identity when none are stored;
     * it carries no data beyond the session id and identity.
     */
    public Runnable getTrackANREventTask(UserStorage userStorage, EventStorage eventStorage, String sessionId) {
        return () -> {
            Set<Identity> identities = userStorage.getIdentities();

            if (identities.isEmpty()) {
                eventStorage.saveEvent(EventFactory.createANREvent(sessionId, null, null));
                return;
            }

            for (Identity identity : identities) {
                eventStorage.saveEvent(EventFactory.createANREvent(sessionId, identity.getIdentityId(), identity.getTrafficType()));
            }
        };
    }

    /**
     * The single deviceInfo passed in is shared by the events of every identity rather than built
     * per identity.
     */
    public Runnable getTrackDeviceInfoEventTask(UserStorage userStorage, EventStorage eventStorage, String sessionId, DeviceInfo deviceInfo) {
        return () -> {
            Set<Identity> identities = userStorage.getIdentities();

            if (identities.isEmpty()) {
                eventStorage.saveEvent(EventFactory.createDeviceInfoEvent(sessionId, deviceInfo, null, null));
                return;
            }

            for (Identity identity : identities) {
                eventStorage.saveEvent(EventFactory.createDeviceInfoEvent(sessionId, deviceInfo, identity.getIdentityId(), identity.getTrafficType()));
            }

        };
    }

    /**
     * The returned task passes the flag to event storage only when it runs, so events saved
     * earlier follow the previous setting.
     */
    @NonNull
    public Runnable getPersistenceToggleTask(EventStorage eventStorage, boolean persistenceEnabled) {
        return () -> {
            eventStorage.enablePersistence(persistenceEnabled);
        };
    }
}
