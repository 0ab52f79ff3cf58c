/*
 * Builds a JSON array string by serializing each event with the shared properties plus its own
 * session id and joining the results with commas.
 */
package io.split.android.rum.task;

import io.split.android.rum.Identity;
import io.split.android.rum.http.EventDTO;
import io.split.android.rum.http.SplitEventJsonSerializer;
import io.split.android.rum.storage.Event;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

class TaskFactoryHelper {
    public static String getSerializedEvents(SplitEventJsonSerializer sessionInfoJsonSerializer,
                                             Collection<Event> events,
                                             Identity identity,
                                             Map<String, String> properties,
                                             String prefix) {
        StringBuilder nonAttributeEvents = new StringBuilder("[");
        for (Event event : events) {
            // Copies the shared map for each event, so adding session_id never changes the
            // caller's map or leaks into the next event; a caller property named session_id is
            // overwritten.
            Map<String, String> newProperties = new HashMap<>((properties == null) ? new HashMap<String, String>() : properties);
            newProperties.put("session_id", event.getSessionId());
            nonAttributeEvents.append(sessionInfoJsonSerializer.serialize(new EventDTO(
                    event.getEventType(),
                    event.getValue(),
                    event.getProperties(),
                    event.getCreatedAt(),
                    event.getIdentity(),
                    event.getTrafficType()), identity, newProperties, prefix));
            nonAttributeEvents.append(",");
        }
        // Removes the trailing comma when at least one event was appended; an empty collection
        // gives "[]".
        if (nonAttributeEvents.length() > 1) {
            nonAttributeEvents = new StringBuilder(nonAttributeEvents.substring(0, nonAttributeEvents.length() - 1));
        }
        nonAttributeEvents.append("]");

        return nonAttributeEvents.toString();
    }
}
