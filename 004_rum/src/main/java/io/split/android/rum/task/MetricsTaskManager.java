package io.split.android.rum.task;

import androidx.annotation.Nullable;

import io.split.android.rum.Identity;
import io.split.android.rum.crash.CrashEvent;
import io.split.android.rum.listener.EventsListener;

import java.util.Map;

/**
 * Manages all the metrics related actions that will be executed by the ExecutorService.
 *
 */
interface MetricsTaskManager {

    /**
     * Tracking a device info event. This method will attempt to record device info
     * for all identities linked to the current session.
     *
     * @param sessionId Session Identifier that groups multiple events in a single session
     */
    void trackDeviceInfoEvent(String sessionId);

    /**
     * Tracking a app started event. This method will attempt to record the app start event
     * for all identities linked to the current session.
     *
     * @param sessionId      Session Identifier that groups multiple events in a single session
     * @param appStartupTime Duration of the application startup time, measured in milliseconds
     */
    void trackAppStartEvent(String sessionId, Long appStartupTime);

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
    boolean trackCrashEvent(String sessionId, CrashEvent crashEvent, boolean isFatal);

    /**
     * Tracking a ANR event.
     * This method will attempt to record not responding error for all linked identities
     *
     * @param sessionId Session identifier
     */
    void trackANREvent(String sessionId);

    /**
     * @param identity    Identity to be associated with the event. If null, the event will be recorded without identity.
     * @param trackType   Type of the event to be recorded.
     * @param time        Duration of the event to be recorded.
     * @param properties  Set of properties to be recorded.
     * @param sessionId   Session id to be associated with the event.
     * @return true if the event was queued for recording
     */
    boolean track(Identity identity, String trackType,
                  Long time, Map<String, Object> properties, String sessionId);

    /**
     * @param sessionId Session id to be associated with the event.
     * @param trackType Type of the event to be recorded.
     * @param startTime Duration of the event to be recorded.
     * @return true if the event was queued for recording
     */
    boolean trackStartTimeTo(String sessionId,
                             String trackType,
                             long startTime);

    /**
     * Set the events listener
     * @param eventsListener the listener
     */
    void setEventsListener(EventsListener eventsListener);

    /**
     * Set api key that will be used in the authorization header
     * @param apiKey the api key
     */
    void setApiKey(String apiKey);

    /**
     * Update endpoint to send events to
     * @param endpoint the endpoint
     */
    void setEndpoint(String endpoint);

    /**
     * Change the frequency at which events are sent to the server
     * @param newFlushInterval the new flush interval in seconds
     */
    void setEventFlushInterval(int newFlushInterval);

    /**
     * Flush the metrics to the server delayed
     *
     * @param currentSessionId the current session id, passed to avoid it being included in the flush process
     * @param shutdownFlush true if the flush is part of the shutdown process
     */
    void flushMetrics(@Nullable String currentSessionId, boolean shutdownFlush);

    /**
     * Flush the metrics to the server immediately
     */
    void forceFlushMetrics();

    /**
     * Schedule periodic flush
     */
    void scheduleFlushMetrics();

    /**
     * Unschedule periodic flush
     */
    void unscheduleFlushMetrics();
}
