/*
 * Builds Event objects for app start, ANR, crash or error, and device info. Each event is tagged
 * with the caller's session, identity and traffic type. Every public method ends in buildEvent,
 * which takes the type string from EventType and stamps the current time. The value stays null for
 * every event except app start.
 */
package io.split.android.rum.event;

import androidx.annotation.NonNull;

import io.split.android.rum.crash.CrashEvent;
import io.split.android.rum.internal.model.DeviceInfo;
import io.split.android.rum.storage.Event;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class EventFactory {
    private static final String PROPERTY_KEY_TRACE = "trace";
    private static final String PROPERTY_KEY_MESSAGE = "message";

    /**
     * appStartMs becomes the event value as text, so 1500 is stored as "1500", and the event has
     * no properties.
     */
    public static Event createAppStartEvent(long appStartMs, String sessionId, String identity, String trafficType) {
        return buildEvent(EventType.APP_START, sessionId, identity, trafficType, Collections.emptyMap(), String.valueOf
                (appStartMs));
    }

    public static Event createANREvent(String sessionId, String identity, String trafficType) {
        return buildEvent(EventType.ANR, sessionId, identity, trafficType, Collections.emptyMap(), null);
    }

    /**
     * isFatal chooses the type: true records CRASH and false records ERROR. Both carry the same
     * trace and message properties.
     */
    public static Event createCrashEvent(String sessionId, CrashEvent crashEvent, boolean isFatal, String identity,
                                         String trafficType) {
        if (isFatal) {
            return createErrorEvent(EventType.CRASH, sessionId, crashEvent, identity, trafficType);
        }

        return createErrorEvent(EventType.ERROR, sessionId, crashEvent, identity, trafficType);
    }

    private static Event createErrorEvent(EventType eventType, String sessionId, CrashEvent crashEvent, String
            identity, String trafficType) {
        // A HashMap keeps a null message or trace as a null value rather than throwing.
        Map<String, String> properties = new HashMap<>();
        properties.put(PROPERTY_KEY_TRACE, crashEvent.getStackTraceString());
        properties.put(PROPERTY_KEY_MESSAGE, crashEvent.getMessage());

        return buildEvent(eventType, sessionId, identity, trafficType, properties, null);
    }

    public static Event createDeviceInfoEvent(String sessionId, DeviceInfo deviceInfo, String identity,
                                              String trafficType) {
        // A null deviceInfo yields an event with no properties instead of failing.
        Map<String, String> properties = deviceInfo != null ? deviceInfo.toMap() : Collections.emptyMap();
        return buildEvent(EventType.DEVICE_INFO, sessionId, identity, trafficType, properties, null);
    }

    @NonNull
    private static Event buildEvent(EventType eventType, String sessionId, String identity, String trafficType,
                                    Map<String, String> properties, String value) {
        // The timestamp is taken when the event is built, not passed in, so createdAt is the time
        // of creation.
        return new Event(
                eventType.getEventType(),
                value,
                sessionId,
                properties,
                System.currentTimeMillis(),
                identity,
                trafficType
        );
    }
}
