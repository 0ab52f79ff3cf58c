package io.split.android.rum.http;

import io.split.android.rum.Identity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Serializes one event as a JSON object:
 * {"eventTypeId", "key", "trafficTypeName", "value", "timestamp", "properties"}.
 */
public class SplitEventJsonSerializer {

    /**
     * @param event      the event
     * @param identity   when not null, its key and traffic type replace the event's own
     * @param properties properties sent together with the event's own; the event's own win on a
     *                   shared name
     * @param prefix     when set, put before the event type
     */
    public String serialize(EventDTO event, Identity identity, Map<String, String> properties, String prefix) {
        Map<String, String> allProperties = new HashMap<>();
        if (properties != null) {
            allProperties.putAll(properties);
        }
        if (event.getProperties() != null) {
            allProperties.putAll(event.getProperties());
        }
        try {
            return new JSONObject()
                    .put("eventTypeId", prefix == null ? event.getEventType() : prefix + event.getEventType())
                    .put("key", identity != null ? identity.getIdentityId() : event.getIdentity())
                    .put("trafficTypeName", identity != null ? identity.getTrafficType() : event.getTrafficType())
                    .put("value", event.getValue())
                    .put("timestamp", event.getCreatedAt())
                    .put("properties", new JSONObject(allProperties))
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
