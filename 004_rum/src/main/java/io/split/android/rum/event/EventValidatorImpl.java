/*
 * Checks a track event's traffic type, name and properties before it is recorded. The first
 * failing check logs a warning and returns false. Properties are judged by the injected
 * EventPropertiesProcessor.
 */
package io.split.android.rum.event;

import io.split.android.client.ProcessedEventProperties;
import io.split.android.rum.logger.Logger;

import java.util.Map;

public class EventValidatorImpl implements EventValidator {

    /**
     * The pattern is read from the ValidationConfig singleton once per validator instance.
     */
    private final String TYPE_REGEX = ValidationConfig.getInstance().getTrackEventNamePattern();
    private final EventPropertiesProcessor mEventPropertiesProcessor;

    public EventValidatorImpl(EventPropertiesProcessor eventPropertiesProcessor) {
        mEventPropertiesProcessor = eventPropertiesProcessor;
    }

    @Override
    public boolean validate(String eventType, String value, Map<String, String> properties, String identity,
                            String trafficType
    ) {
        // A null traffic type passes and only an empty one fails. A string of spaces is not empty,
        // so it passes too.
        if (trafficType != null && trafficType.isEmpty()) {
            Logger.w("you passed an empty traffic type, it must be a non-empty string");
            return false;
        }

        if (eventType == null) {
            Logger.w("You passed a null eventName, eventName must be a non-empty String");
            return false;
        }

        if (eventType.isEmpty()) {
            Logger.w("You passed an empty event name, it must be a non-empty String");
            return false;
        }

        // String.matches requires the whole name to fit the pattern, not just part of it.
        if (!eventType.matches(TYPE_REGEX)) {
            Logger.w("you passed " + eventType + ", event name must adhere to the regular expression " + TYPE_REGEX +
                    ". This means an event name must be alphanumeric, cannot be more than 80 characters long, and can only include a dash,  underscore, period, or colon as separators of alphanumeric characters."
            );
            return false;
        }

        // Only the processor's isValid flag is returned; the processed properties are not kept.
        ProcessedEventProperties processedProperties = mEventPropertiesProcessor.process(properties);

        return processedProperties.isValid();
    }
}
