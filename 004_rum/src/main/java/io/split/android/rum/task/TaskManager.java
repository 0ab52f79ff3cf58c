/*
 * Combines identity, metrics and properties task handling and teardown into one contract, adding
 * database cleanup, persistence and tracking switches, a sampling rate and an events listener.
 */
package io.split.android.rum.task;

import io.split.android.rum.internal.Destructible;
import io.split.android.rum.listener.EventsListener;

public interface TaskManager extends IdentityTaskManager, MetricsTaskManager, PropertiesTaskManager, Destructible {
    void cleanUpDatabase();

    void enablePersistence(boolean enable);

    void enableTracking(boolean enable);

    void setSamplingRate(float samplingRate);

    @Override
    void setEventsListener(EventsListener listener);
}
