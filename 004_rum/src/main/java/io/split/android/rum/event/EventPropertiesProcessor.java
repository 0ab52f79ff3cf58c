/*
 * Processes an event's raw properties into a result whose isValid flag EventValidatorImpl uses.
 */
package io.split.android.rum.event;

import io.split.android.client.ProcessedEventProperties;

import java.util.Map;

public interface EventPropertiesProcessor {
    ProcessedEventProperties process(Map<String, String> properties);
}
