/*
 * Evaluates feature treatments for one fixed user key from definitions fetched once, and keeps
 * tracked events in memory until a flush posts them. A single-thread executor runs the definitions
 * load, which the constructor submits, and then every flush in the order submitted. A flush made
 * before the client is ready therefore waits behind the load. While mFeatures is null every
 * treatment is "control" and SDK_READY tasks wait in mReadyTasks; loadDefinitions publishes the
 * map and runs those tasks. destroy refuses further tracking, sends what is queued and stops the
 * executor.
 */
package io.split.android.client;

import io.split.android.client.events.SplitEvent;
import io.split.android.client.events.SplitEventTask;
import io.split.android.rum.event.EventPropertiesProcessorImpl;
import io.split.android.rum.event.EventValidator;
import io.split.android.rum.event.EventValidatorImpl;
import io.split.android.rum.event.KeyValidator;
import io.split.android.rum.http.EventDTO;
import io.split.android.rum.http.HttpClient;
import io.split.android.rum.http.HttpClientImpl;
import io.split.android.rum.http.SplitEventJsonSerializer;
import io.split.android.rum.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The client of one user key and traffic type. It loads the feature definitions from
 * {serverUrl}/definitions in the background and posts tracked events to {serverUrl}/events, both with
 * the API key.
 */
public class SplitClientImpl implements SplitClient {
    private static final String CONTROL = "control";

    private final String mKey;
    private final String mTrafficType;
    /**
     * Typed as the implementation because get, which loads the definitions, is not part of
     * HttpClient.
     */
    private final HttpClientImpl mDefinitionsClient = new HttpClientImpl();
    private final HttpClient mEventsClient = new HttpClientImpl();
    private final EventValidator mEventValidator = new EventValidatorImpl(new EventPropertiesProcessorImpl());
    private final SplitEventJsonSerializer mEventSerializer = new SplitEventJsonSerializer();
    /**
     * One thread, so a load and posts never overlap and run in the order they were submitted.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Guarded by its own monitor, since track adds to it on caller threads while postQueue drains
     * it on the executor.
     */
    private final List<EventDTO> mQueue = new ArrayList<>();
    /**
     * Its monitor also guards publishing mFeatures, so a task is either queued before the hand-off
     * copies the list or run directly, and is never lost.
     */
    private final List<SplitEventTask> mReadyTasks = new ArrayList<>();
    /**
     * Features by name; null until the definitions are loaded.
     */
    private volatile Map<String, JSONObject> mFeatures;
    /**
     * volatile, so a destroy on one thread stops queue on another.
     */
    private volatile boolean mDestroyed;

    public SplitClientImpl(String serverUrl, String apiKey, String key, String trafficType) {
        // The key is checked before anything starts, so an invalid key leaves no load running.
        if (!KeyValidator.validate(key)) {
            throw new IllegalArgumentException("Not a valid key: " + key);
        }
        mKey = key;
        mTrafficType = trafficType;
        mDefinitionsClient.setApiKey(apiKey);
        mDefinitionsClient.setHostUrl(serverUrl + "/definitions");
        mEventsClient.setApiKey(apiKey);
        mEventsClient.setHostUrl(serverUrl + "/events");
        // Submitted last, after both clients have their URL and key, because the executor thread
        // reads them.
        mExecutor.execute(this::loadDefinitions);
    }

    @Override
    public String getTreatment(String featureName) {
        return getTreatment(featureName, null);
    }

    /**
     * A rule without an attribute matches when the user key is one of its values; one with an
     * attribute, when that attribute's value is.
     */
    @Override
    public String getTreatment(String featureName, Map<String, Object> attributes) {
        // Read once into a local so one evaluation uses one map even if loading finishes
        // meanwhile.
        Map<String, JSONObject> features = mFeatures;
        JSONObject feature = features == null ? null : features.get(featureName);
        if (feature == null) {
            return CONTROL;
        }
        String defaultTreatment = feature.optString("defaultTreatment", CONTROL);
        // A killed feature returns its default even when a rule would match: banner has a rule for
        // alice, yet alice gets "hidden".
        if (feature.optBoolean("killed")) {
            return defaultTreatment;
        }
        JSONArray rules = feature.optJSONArray("rules");
        for (int i = 0; rules != null && i < rules.length(); i++) {
            JSONObject rule = rules.optJSONObject(i);
            // The first matching rule wins. Trace: key "bob", pricing with {plan: "pro"}: the rule
            // names "plan", the candidate is "pro", it equals values[0], so "premium". With no
            // attributes the candidate is null, the inner loop never runs, and "standard" is
            // returned.
            String attribute = rule.optString("attribute", null);
            Object candidate = attribute == null ? mKey : attributes == null ? null : attributes.get(attribute);
            JSONArray values = rule.optJSONArray("values");
            for (int j = 0; candidate != null && values != null && j < values.length(); j++) {
                // Compared as text, so an attribute given as Integer 5 matches the value "5".
                if (String.valueOf(candidate).equals(values.optString(j))) {
                    // A matching rule without a treatment falls back to the feature's default.
                    return rule.optString("treatment", defaultTreatment);
                }
            }
        }
        return defaultTreatment;
    }

    @Override
    public void on(SplitEvent event, SplitEventTask task) {
        // The check and the add share the lock that loadDefinitions publishes under, so a load
        // finishing meanwhile cannot miss this task.
        synchronized (mReadyTasks) {
            if (mFeatures == null) {
                mReadyTasks.add(task);
                return;
            }
        }
        // Already ready: the task runs at once on the caller's thread, outside the lock.
        task.onEvent(this);
    }

    @Override
    public void flush() {
        // Once destroy has shut the executor down, flush does nothing.
        if (!mExecutor.isShutdown()) {
            mExecutor.execute(this::postQueue);
        }
    }

    @Override
    public void destroy() {
        // Set first so events tracked during shutdown are refused; flush must come before shutdown
        // because flush skips a shut-down executor, while shutdown still runs the post already
        // submitted.
        mDestroyed = true;
        flush();
        mExecutor.shutdown();
    }

    @Override
    public boolean isReady() {
        return mFeatures != null;
    }

    @Override
    public boolean track(String key, String trafficType) {
        return queue(key, trafficType, null);
    }

    @Override
    public boolean track(String key, String trafficType, double value) {
        return queue(key, trafficType, value);
    }

    @Override
    public boolean track(String key) {
        return queue(key, mTrafficType, null);
    }

    @Override
    public boolean track(String key, double value) {
        return queue(key, mTrafficType, value);
    }

    /**
     * The first argument of every track overload becomes the event type, and the identity is
     * always this client's key. A value of 9.5 is sent as "9.5"; an int 2, widened to a double, as
     * "2.0". Properties are always null here.
     */
    private boolean queue(String eventType, String trafficType, Double value) {
        if (mDestroyed) {
            Logger.w("The client is destroyed: event " + eventType + " not queued");
            return false;
        }
        String textValue = value == null ? null : String.valueOf(value);
        if (!mEventValidator.validate(eventType, textValue, null, mKey, trafficType)) {
            return false;
        }
        synchronized (mQueue) {
            mQueue.add(new EventDTO(eventType, textValue, null, System.currentTimeMillis(), mKey, trafficType));
        }
        return true;
    }

    private void postQueue() {
        List<EventDTO> events;
        synchronized (mQueue) {
            if (mQueue.isEmpty()) {
                return;
            }
            // Copied and cleared under the lock so tracking is not blocked during the network
            // call.
            events = new ArrayList<>(mQueue);
            mQueue.clear();
        }
        List<String> serialized = new ArrayList<>();
        for (EventDTO event : events) {
            serialized.add(mEventSerializer.serialize(event, null, null, null));
        }
        // All queued events go in one JSON array; two serialized events e1 and e2 give "[e1,e2]".
        if (!mEventsClient.post("[" + String.join(",", serialized) + "]")) {
            synchronized (mQueue) {
                // On failure the batch goes back in front of events tracked meanwhile, so the next
                // flush resends it in the original order.
                mQueue.addAll(0, events);
            }
        }
    }

    private void loadDefinitions() {
        String definitions = mDefinitionsClient.get();
        // On a failed read, or bad JSON below, mFeatures stays null: the client is never ready,
        // treatments stay "control", waiting tasks never run, and nothing retries.
        if (definitions == null) {
            return;
        }
        Map<String, JSONObject> features = new HashMap<>();
        try {
            JSONArray array = new JSONObject(definitions).getJSONArray("features");
            for (int i = 0; i < array.length(); i++) {
                JSONObject feature = array.getJSONObject(i);
                // A later feature with the same name replaces an earlier one.
                features.put(feature.getString("name"), feature);
            }
        } catch (JSONException e) {
            Logger.e("Could not read the feature definitions: " + e.getMessage());
            return;
        }
        List<SplitEventTask> readyTasks;
        synchronized (mReadyTasks) {
            // The map is complete before it is published, so readers never see it partly filled.
            mFeatures = features;
            readyTasks = new ArrayList<>(mReadyTasks);
            mReadyTasks.clear();
        }
        // Run outside the lock so other threads calling on are not held up while the tasks run.
        for (SplitEventTask task : readyTasks) {
            task.onEvent(this);
        }
    }
}
