/*
 * Declares one operation that turns an event's raw property map into processed properties.
 */
package io.split.android.client;

import java.util.Map;

public interface EventPropertiesProcessor {

    ProcessedEventProperties process(Map<String, Object> properties);
}
