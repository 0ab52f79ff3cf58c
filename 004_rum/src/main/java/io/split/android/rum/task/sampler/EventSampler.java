package io.split.android.rum.task.sampler;

/**
 * A {@code EventSampler} defines a simple way to sample an event.
 */
public interface EventSampler {
    /**
     * Determines if the event should be tracked.
     *
     * @return {@code true} if the event should be tracked.
     */
    boolean shouldTrack();

    /**
     * Sets the sampling rate.
     *
     * @param samplingRate sampling rate [0.0, 1.0]
     */
    void setSamplingRate(float samplingRate);
}
