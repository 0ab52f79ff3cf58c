package io.split.android.rum.event;

/**
 * The limits that events and keys are checked against.
 */
public class ValidationConfig {
    /**
     * Starts with a letter or digit; then letters, digits, dashes, underscores, periods or colons;
     * 80 characters at most.
     */
    private static final String TRACK_EVENT_NAME_PATTERN = "^[a-zA-Z0-9][-_.:a-zA-Z0-9]{0,79}$";
    private static final int MAXIMUM_KEY_LENGTH = 250;
    private static final ValidationConfig INSTANCE = new ValidationConfig();

    public static ValidationConfig getInstance() {
        return INSTANCE;
    }

    public String getTrackEventNamePattern() {
        return TRACK_EVENT_NAME_PATTERN;
    }

    public int getMaximumKeyLength() {
        return MAXIMUM_KEY_LENGTH;
    }
}
