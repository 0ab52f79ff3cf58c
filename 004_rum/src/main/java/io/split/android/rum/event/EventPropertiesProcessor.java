package io.split.android.rum.event;

import java.util.Map;

/**
 * EventValidatorImpl reads only isValid() from the returned result.
 */
public interface EventPropertiesProcessor {
    ProcessedEventProperties process(Map<String, String> properties);
}
