/*
 * Builds and fronts the monitoring agent: create wires shared storages, a DAO-backed event store,
 * an HTTP client and two single-thread executors into a metrics manager, a properties manager and
 * a sampler. Identity, prefix, clean-up and persistence calls become TaskFactory tasks queued on
 * the task executor, so they run one after another off the caller's thread. Tracking calls first
 * pass the tracking switch and the sampler, then go to the metrics manager; flush and property
 * calls go straight through. Destruction stops the schedule and queues one last flush before that
 * executor shuts down.
 */
package io.split.android.rum.task;

import android.content.Context;

import androidx.annotation.Nullable;

import io.split.android.rum.Identity;
import io.split.android.rum.crash.CrashEvent;
import io.split.android.rum.database.DatabaseHelper;
import io.split.android.rum.database.event.EventDaoImpl;
import io.split.android.rum.database.property.PropertyDaoImpl;
import io.split.android.rum.database.user.UserDaoImpl;
import io.split.android.rum.event.EventPropertiesProcessorImpl;
import io.split.android.rum.event.EventValidatorImpl;
import io.split.android.rum.event.KeyValidator;
import io.split.android.rum.http.HttpClient;
import io.split.android.rum.http.HttpClientImpl;
import io.split.android.rum.http.SplitEventJsonSerializer;
import io.split.android.rum.listener.EventsListener;
import io.split.android.rum.storage.EventStorage;
import io.split.android.rum.storage.EventStorageImpl;
import io.split.android.rum.storage.MemoryPropertyStorage;
import io.split.android.rum.storage.PersistentPropertyStorage;
import io.split.android.rum.storage.PropertyStorage;
import io.split.android.rum.storage.UserStorage;
import io.split.android.rum.storage.UserStorageImpl;
import io.split.android.rum.task.sampler.EventSampler;
import io.split.android.rum.task.sampler.EventSamplerImpl;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The agent: joins the metrics, properties and identity tasks, and adds clean-up, the persistence,
 * tracking and sampling switches, and destruction.
 */
public class TaskManagerImpl implements TaskManager {

    /**
     * Runs the identity, clean-up, persistence and final-flush tasks; in create it is separate
     * from the second executor, which goes only to the metrics manager.
     */
    private final TaskExecutor mTaskExecutor;
    private final TaskFactory mTaskFactory;
    private final UserStorage mUserStorage;
    private final EventStorage mEventStorage;
    private final MetricsTaskManager mMetricsTaskManager;
    private final PropertiesTaskManager mPropertiesTaskManager;
    private final EventSampler mEventSampler;
    /**
     * Volatile since enableTracking may be called on any thread while tracking calls read it; it
     * starts true, so a new agent records.
     */
    private volatile boolean mTrackingEnabled = true;

    TaskManagerImpl(TaskExecutor taskExecutor,
                    TaskFactory taskFactory,
                    UserStorage userStorage,
                    EventStorage eventStorage,
                    MetricsTaskManager metricsTaskManager,
                    PropertiesTaskManager propertiesTaskManager,
                    EventSampler eventSampler) {
        // Every collaborator is required; a null one fails here with NullPointerException instead
        // of on first use.
        mTaskExecutor = Objects.requireNonNull(taskExecutor);
        mTaskFactory = Objects.requireNonNull(taskFactory);
        mUserStorage = Objects.requireNonNull(userStorage);
        mEventStorage = Objects.requireNonNull(eventStorage);
        mMetricsTaskManager = Objects.requireNonNull(metricsTaskManager);
        mPropertiesTaskManager = Objects.requireNonNull(propertiesTaskManager);
        mEventSampler = Objects.requireNonNull(eventSampler);
    }

    /**
     * Starts the agent: its database on the context, the stored properties loaded and the periodic
     * flush scheduled.
     *
     * @param apiKey             the API key the events are sent with
     * @param endpoint           the URL the events are posted to
     * @param eventFlushInterval seconds between periodic flushes
     * @param samplingRate       share of the events recorded, from 0 to 1
     */
    public static TaskManager create(Context context, String apiKey, String endpoint, int eventFlushInterval,
                                     float samplingRate) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        // Two executors, each with its own single worker thread: the first is shared by this
        // class, the metrics manager and the properties manager, and the second goes only to the
        // metrics manager.
        TaskExecutor taskExecutor = new TaskExecutorImpl();
        TaskExecutor networkTaskExecutor = new TaskExecutorImpl();
        TaskFactory taskFactory = new TaskFactory();
        UserStorage userStorage = new UserStorageImpl(new UserDaoImpl(databaseHelper));
        EventStorage eventStorage = new EventStorageImpl(new EventDaoImpl(databaseHelper),
                new EventValidatorImpl(new EventPropertiesProcessorImpl()));
        // One in-memory property store is given to both the metrics and the properties manager,
        // while the persistent store goes only to the properties manager.
        PropertyStorage memoryPropertyStorage = new MemoryPropertyStorage();
        HttpClient httpClient = new HttpClientImpl();
        httpClient.setApiKey(apiKey);
        httpClient.setHostUrl(endpoint);

        TaskManagerImpl taskManager = new TaskManagerImpl(taskExecutor, taskFactory, userStorage, eventStorage,
                new MetricsTaskManagerImpl(taskExecutor, networkTaskExecutor, taskFactory, userStorage, eventStorage,
                        memoryPropertyStorage, new SplitEventJsonSerializer(), httpClient, eventFlushInterval),
                new PropertiesTaskManagerImpl(taskExecutor, taskFactory, memoryPropertyStorage,
                        new PersistentPropertyStorage(new PropertyDaoImpl(databaseHelper))),
                new EventSamplerImpl(samplingRate));
        // Both run on the built instance before it is returned, so the caller receives an agent
        // whose property load and flush schedule are already started.
        taskManager.loadProperties();
        taskManager.scheduleFlushMetrics();
        return taskManager;
    }

    @Override
    public boolean saveIdentities(Set<Identity> identities) {
        // All keys are checked before anything is queued, so one bad key rejects the whole set and
        // the stored identities stay as they were; an empty set passes and is queued.
        for (Identity identity : identities) {
            if (!KeyValidator.validate(identity.getIdentityId())) {
                return false;
            }
        }
        // The set is copied so changes the caller makes after this call do not reach the queued
        // task.
        mTaskExecutor.execute(mTaskFactory.getSaveIdentitiesTask(mUserStorage, new HashSet<>(identities)));
        return true;
    }

    @Override
    public boolean addIdentity(Identity identity) {
        if (!KeyValidator.validate(identity.getIdentityId())) {
            return false;
        }
        mTaskExecutor.execute(mTaskFactory.getAddIdentityTask(mUserStorage, identity));
        return true;
    }

    @Override
    public void removeIdentity(Identity identity) {
        mTaskExecutor.execute(mTaskFactory.getRemoveIdentityTask(mUserStorage, identity));
    }

    @Override
    public void removeIdentities() {
        mTaskExecutor.execute(mTaskFactory.getRemoveIdentitiesTask(mUserStorage));
    }

    @Override
    public Map.Entry<String, Boolean> saveAnonymousId(String anonymousId, boolean willReset) {
        // Unlike the other identity calls, this one waits for its task; with TaskExecutorImpl the
        // result is null when the task fails or the wait is interrupted.
        return mTaskExecutor.execute(mTaskFactory.getSaveAnonymousIdTask(mUserStorage, anonymousId, willReset));
    }

    @Override
    public void savePrefix(String prefix) {
        mTaskExecutor.execute(mTaskFactory.getSavePrefixTask(mUserStorage, prefix));
    }

    @Override
    public void trackDeviceInfoEvent(String sessionId) {
        if (shouldRecord()) {
            mMetricsTaskManager.trackDeviceInfoEvent(sessionId);
        }
    }

    @Override
    public void trackAppStartEvent(String sessionId, Long appStartupTime) {
        if (shouldRecord()) {
            mMetricsTaskManager.trackAppStartEvent(sessionId, appStartupTime);
        }
    }

    @Override
    public boolean trackCrashEvent(String sessionId, CrashEvent crashEvent, boolean isFatal) {
        // && short-circuits, so when tracking is off or the sample says no, the metrics manager is
        // not called and false is returned.
        return shouldRecord() && mMetricsTaskManager.trackCrashEvent(sessionId, crashEvent, isFatal);
    }

    @Override
    public void trackANREvent(String sessionId) {
        if (shouldRecord()) {
            mMetricsTaskManager.trackANREvent(sessionId);
        }
    }

    @Override
    public boolean track(Identity identity, String trackType, Long time, Map<String, Object> properties,
                         String sessionId) {
        return shouldRecord() && mMetricsTaskManager.track(identity, trackType, time, properties, sessionId);
    }

    @Override
    public boolean trackStartTimeTo(String sessionId, String trackType, long startTime) {
        return shouldRecord() && mMetricsTaskManager.trackStartTimeTo(sessionId, trackType, startTime);
    }

    @Override
    public void setEventsListener(EventsListener listener) {
        mMetricsTaskManager.setEventsListener(listener);
    }

    @Override
    public void setApiKey(String apiKey) {
        mMetricsTaskManager.setApiKey(apiKey);
    }

    @Override
    public void setEndpoint(String endpoint) {
        mMetricsTaskManager.setEndpoint(endpoint);
    }

    @Override
    public void setEventFlushInterval(int newFlushInterval) {
        mMetricsTaskManager.setEventFlushInterval(newFlushInterval);
    }

    @Override
    public void flushMetrics(@Nullable String currentSessionId, boolean shutdownFlush) {
        mMetricsTaskManager.flushMetrics(currentSessionId, shutdownFlush);
    }

    @Override
    public void forceFlushMetrics() {
        mMetricsTaskManager.forceFlushMetrics();
    }

    @Override
    public void scheduleFlushMetrics() {
        mMetricsTaskManager.scheduleFlushMetrics();
    }

    @Override
    public void unscheduleFlushMetrics() {
        mMetricsTaskManager.unscheduleFlushMetrics();
    }

    @Override
    public void saveProperties(Map<String, Object> properties) {
        mPropertiesTaskManager.saveProperties(properties);
    }

    @Override
    public String getProperty(String name) {
        return mPropertiesTaskManager.getProperty(name);
    }

    @Override
    public Map<String, Object> getProperties() {
        return mPropertiesTaskManager.getProperties();
    }

    @Override
    public void removeProperty(String name) {
        mPropertiesTaskManager.removeProperty(name);
    }

    @Override
    public void loadProperties() {
        mPropertiesTaskManager.loadProperties();
    }

    @Override
    public void removeProperties() {
        mPropertiesTaskManager.removeProperties();
    }

    @Override
    public void cleanUpDatabase() {
        // Queued on the task executor, so the clean-up runs after the tasks queued before it.
        mTaskExecutor.execute(mTaskFactory.getCleanUpDatabaseTask(mEventStorage));
    }

    @Override
    public void enablePersistence(boolean enable) {
        // The switch is queued, not applied at once, so tasks already queued on the task executor
        // run under the old setting.
        mTaskExecutor.execute(mTaskFactory.getPersistenceToggleTask(mEventStorage, enable));
    }

    @Override
    public void enableTracking(boolean enable) {
        // Takes effect on the next tracking call; events already queued or stored are not
        // affected.
        mTrackingEnabled = enable;
    }

    @Override
    public void setSamplingRate(float samplingRate) {
        // Applies to tracking calls made after it, through shouldRecord.
        mEventSampler.setSamplingRate(samplingRate);
    }

    /**
     * Stops the periodic flush, sends what is stored once the queued tasks have run, and stops both
     * executors.
     */
    @Override
    public void destroy() {
        mMetricsTaskManager.unscheduleFlushMetrics();
        // The final flush is queued behind all tasks already on the task executor, with no session
        // id and shutdownFlush true; after it, that executor accepts no new tasks, so later
        // identity or persistence calls are rejected.
        mTaskExecutor.executeAndShutdown(() -> mMetricsTaskManager.flushMetrics(null, true));
    }

    private boolean shouldRecord() {
        // The sampler is consulted only while tracking is on, once per tracking call.
        return mTrackingEnabled && mEventSampler.shouldTrack();
    }
}
