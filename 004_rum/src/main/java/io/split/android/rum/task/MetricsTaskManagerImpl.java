package io.split.android.rum.task;

import io.split.android.rum.Identity;
import io.split.android.rum.crash.CrashEvent;
import io.split.android.rum.http.HttpClient;
import io.split.android.rum.http.SplitEventJsonSerializer;
import io.split.android.rum.internal.model.DeviceInfo;
import io.split.android.rum.listener.EventsListener;
import io.split.android.rum.logger.Logger;
import io.split.android.rum.storage.EventStorage;
import io.split.android.rum.storage.PropertyStorage;
import io.split.android.rum.storage.UserStorage;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Manages all the metrics related actions that will be executed by the ExecutorService.
 *
 */
public class MetricsTaskManagerImpl implements MetricsTaskManager {

    /**
     * Delay in seconds. It sets both the wait before a non-shutdown flush and the initial delay of
     * the periodic flush.
     */
    private static final int BATCH_FLUSH_DELAY = 3;

    private final TaskExecutor mTaskExecutor;
    private final TaskExecutor mNetworkTaskExecutor;
    private final TaskFactory mTaskFactory;
    private final UserStorage mUserStorage;
    private final EventStorage mEventStorage;
    private final PropertyStorage mMemoryPropertyStorage;
    private final SplitEventJsonSerializer mSessionInfoJsonSerializer;

    private final HttpClient mHttpClient;

    /**
     * Handle of the single periodic flush. It is null when nothing is scheduled, and also when
     * executePeriodically returned null.
     */
    private ScheduledFuture<?> mPeriodicFlushScheduledTask;

    /**
     * Period of the periodic flush, in seconds.
     */
    private int mEventFlushInterval;

    public MetricsTaskManagerImpl(TaskExecutor taskExecutor,
                                  TaskExecutor networkTaskExecutor,
                                  TaskFactory taskFactory,
                                  UserStorage userStorage,
                                  EventStorage eventStorage,
                                  PropertyStorage memoryPropertyStorage,
                                  SplitEventJsonSerializer sessionInfoJsonSerializer,
                                  HttpClient httpClient,
                                  int eventFlushInterval) {
        mTaskExecutor = Objects.requireNonNull(taskExecutor);
        mNetworkTaskExecutor = Objects.requireNonNull(networkTaskExecutor);
        mTaskFactory = Objects.requireNonNull(taskFactory);
        mUserStorage = Objects.requireNonNull(userStorage);
        mEventStorage = Objects.requireNonNull(eventStorage);
        mMemoryPropertyStorage = Objects.requireNonNull(memoryPropertyStorage);
        mSessionInfoJsonSerializer = Objects.requireNonNull(sessionInfoJsonSerializer);
        mHttpClient = Objects.requireNonNull(httpClient);
        mEventFlushInterval = eventFlushInterval;
    }

    /**
     * Flush the metrics to the server delayed
     *
     * @param currentSessionId the current session id, passed to avoid it being included in the flush process
     * @param shutdownFlush    true if the flush is part of the shutdown process
     */
    @Override
    public void flushMetrics(String currentSessionId, boolean shutdownFlush) {
        // The current session is left out of the flush because its events are still being written.
        Runnable flushTask = buildFlushTask(currentSessionId);

        if (!shutdownFlush) {
            // Requests close together each queue their own delayed flush. They do not merge.
            mNetworkTaskExecutor.executeDelayed(flushTask, BATCH_FLUSH_DELAY, TimeUnit.SECONDS);
        } else {
            // The executor is shut down right after this flush, so later network tasks on it will
            // not run.
            mNetworkTaskExecutor.executeAndShutdown(flushTask);
        }
    }

    @Override
    public void forceFlushMetrics() {
        // A null session id means no session is held back. Events whose own session id is null
        // still match null and are skipped.
        Runnable flushTask = buildFlushTask(null);

        mNetworkTaskExecutor.execute(flushTask);
    }

    @Override
    public void scheduleFlushMetrics() {
        // Cancel the old task first so that only one periodic flush exists. cancel(true) may
        // interrupt a flush that is already running.
        if (mPeriodicFlushScheduledTask != null) {
            mPeriodicFlushScheduledTask.cancel(true);
        }
        Runnable flushTask = buildFlushTask(null);
        // First run after 3 seconds, then every mEventFlushInterval seconds. For example, with 60
        // the runs are at 3 s, 63 s, 123 s and so on.
        mPeriodicFlushScheduledTask = mNetworkTaskExecutor.executePeriodically(flushTask, BATCH_FLUSH_DELAY, mEventFlushInterval, TimeUnit.SECONDS);
        Logger.d("Scheduled periodic event recording");
    }

    @Override
    public void unscheduleFlushMetrics() {
        if (mPeriodicFlushScheduledTask != null) {
            mPeriodicFlushScheduledTask.cancel(true);
            // Clear the handle so that a second call does nothing.
            mPeriodicFlushScheduledTask = null;
            Logger.d("Unscheduled periodic event recording");
        }
    }

    /**
     * Tracking a app started event. This method will attempt to record the app start event
     * for all identities linked to the current session.
     *
     * @param sessionId      Session Identifier that groups multiple events in a single session
     * @param appStartupTime Duration of the application startup time, measured in milliseconds
     */
    @Override
    public void trackAppStartEvent(String sessionId, Long appStartupTime) {
        // A null appStartupTime is not rejected here. The task unboxes it when it runs on the
        // executor.
        mTaskExecutor.execute(mTaskFactory.getTrackAppStartEventTask(mUserStorage, mEventStorage, sessionId, appStartupTime));
    }

    /**
     * Tracking a crash event.
     * This method will attempt to record the crash event for all identities linked to
     * the current session.
     *
     * @param sessionId  Session Identifier that groups multiple events in a single session
     * @param crashEvent Crash event to be logged
     * @param isFatal    Boolean indicating if the crash event is fatal
     * @return true if the event was queued for recording
     */
    @Override
    public boolean trackCrashEvent(String sessionId, CrashEvent crashEvent, boolean isFatal) {
        mTaskExecutor.execute(mTaskFactory.getTrackCrashEventTask(mUserStorage, mEventStorage, sessionId, crashEvent, isFatal));
        // Returns true as soon as the task is handed over. It does not mean the event was stored.
        return true;
    }

    /**
     * Tracking a ANR event.
     * This method will attempt to record not responding error for all linked identities
     *
     * @param sessionId Session identifier
     */
    @Override
    public void trackANREvent(String sessionId) {
        mTaskExecutor.execute(mTaskFactory.getTrackANREventTask(mUserStorage, mEventStorage, sessionId));
    }


    /**
     * Tracking a device info event. This method will attempt to record device info
     * for all identities linked to the current session.
     *
     * @param sessionId Session Identifier that groups multiple events in a single session
     */
    @Override
    public void trackDeviceInfoEvent(String sessionId) {
        // DeviceInfo is built on the calling thread at call time, not when the task runs.
        mTaskExecutor.execute(mTaskFactory.getTrackDeviceInfoEventTask(mUserStorage, mEventStorage, sessionId, new DeviceInfo()));
    }


    /**
     * @param sessionId Session id to be associated with the event.
     * @param trackType Type of the event to be recorded.
     * @param startTime Duration of the event to be recorded.
     * @return true if the event was queued for recording
     */
    @Override
    public boolean trackStartTimeTo(String sessionId,
                                    String trackType,
                                    long startTime) {
        // With no identity and no properties, the event fans out to the identities stored when the
        // task runs.
        track(null, trackType, startTime, null, sessionId);
        return true;
    }

    /**
     * Save an event.
     *
     * @param identity   Identity to be associated with the event. If null, the event will be recorded without identity.
     * @param trackType  Type of the event to be recorded.
     * @param time       Duration of the event to be recorded.
     * @param properties Set of properties to be recorded.
     * @param sessionId  Session Identifier that groups multiple events in a single session
     * @return true if the event was queued for recording
     */
    @Override
    public boolean track(Identity identity,
                         String trackType,
                         Long time,
                         Map<String, Object> properties,
                         String sessionId) {
        // The duration is stored as text. A null duration stays null.
        String value = time == null ? null : time.toString();

        mTaskExecutor.execute(mTaskFactory.getTrackTask(mUserStorage, mEventStorage, trackType, value, properties, identity, sessionId));
        return true;
    }

    @Override
    public void setEventsListener(EventsListener eventsListener) {
        mTaskFactory.setEventsListener(eventsListener);
    }

    @Override
    public void setApiKey(String apiKey) {
        mHttpClient.setApiKey(apiKey);
    }

    @Override
    public void setEndpoint(String endpoint) {
        mHttpClient.setHostUrl(endpoint);
    }

    @Override
    public void setEventFlushInterval(int eventFlushInterval) {
        // Rescheduling happens only when the value changes. A change also starts the periodic
        // flush again after unscheduleFlushMetrics.
        if (mEventFlushInterval != eventFlushInterval) {
            mEventFlushInterval = eventFlushInterval;

            scheduleFlushMetrics();
        }
    }

    private Runnable buildFlushTask(String currentSessionId) {
        // 5000 is the number of stored events posted per batch.
        return mTaskFactory.getMetricsFlushFromDbTask(currentSessionId,
                mUserStorage,
                mEventStorage,
                mMemoryPropertyStorage,
                mSessionInfoJsonSerializer,
                mHttpClient,
                5000);
    }
}
