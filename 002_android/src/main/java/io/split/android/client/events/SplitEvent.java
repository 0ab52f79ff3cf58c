package io.split.android.client.events;

/**
 * Events that a SplitClient emits.
 */
public enum SplitEvent {
    /**
     * The feature definitions are loaded and treatments can be evaluated.
     */
    SDK_READY
}
