/*
 * Tracks an event when a uniform draw in [0, 1) from a shared Random falls below the current
 * sampling rate, which callers can change later.
 */
package io.split.android.rum.task.sampler;

import java.util.Random;

/**
 * Default implementation of {@link EventSampler}.
 */
public class EventSamplerImpl implements EventSampler {
    private static final Random RANDOM = new Random();
    private float mSamplingRate;

    /**
     * @param samplingRate Sampling rate
     */
    public EventSamplerImpl(float samplingRate) {
        mSamplingRate = samplingRate;
    }

    @Override
    public boolean shouldTrack() {
        // Rate 0 never tracks; rate 1 always does.
        return RANDOM.nextFloat() < mSamplingRate;
    }

    @Override
    public void setSamplingRate(float samplingRate) {
        mSamplingRate = samplingRate;
    }
}
