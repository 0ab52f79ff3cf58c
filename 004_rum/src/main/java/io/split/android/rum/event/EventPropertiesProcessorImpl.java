/*
 * Checks properties against one limit, the character count of all keys and values together, where
 * a null key or value counts as zero. A null or empty map is valid.
 */
package io.split.android.rum.event;

import io.split.android.client.ProcessedEventProperties;
import io.split.android.rum.logger.Logger;

import java.util.Map;

/**
 * Properties are valid unless their names and values together are too large to send.
 */
public class EventPropertiesProcessorImpl implements EventPropertiesProcessor {
    /**
     * 32 * 1024 = 32768 characters: a total of 32768 passes and 32769 fails.
     */
    private static final int MAXIMUM_PROPERTIES_SIZE = 32 * 1024;

    @Override
    public ProcessedEventProperties process(Map<String, String> properties) {
        if (properties == null) {
            return new ProcessedEventProperties(true);
        }
        int size = 0;
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            // String.length counts UTF-16 chars, not encoded bytes.
            size += length(entry.getKey()) + length(entry.getValue());
        }
        if (size > MAXIMUM_PROPERTIES_SIZE) {
            Logger.w("The maximum size allowed for the properties is " + MAXIMUM_PROPERTIES_SIZE
                    + " characters. Current is " + size + ". Event not queued");
            return new ProcessedEventProperties(false);
        }
        return new ProcessedEventProperties(true);
    }

    private static int length(String text) {
        return text == null ? 0 : text.length();
    }
}
