package io.split.android.client;

/**
 * The result of processing an event's properties; only valid properties may be sent.
 */
public class ProcessedEventProperties {
    private final boolean mIsValid;

    public ProcessedEventProperties(boolean isValid) {
        mIsValid = isValid;
    }

    public boolean isValid() {
        return mIsValid;
    }
}
