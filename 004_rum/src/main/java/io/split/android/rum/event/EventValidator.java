/*
 * Decides whether an event with the given type, value, properties, identity and traffic type may
 * be recorded.
 */
package io.split.android.rum.event;

import java.util.Map;

public interface EventValidator {
    boolean validate(String eventType, String value, Map<String, String> properties, String identity,
                     String trafficType);
}
