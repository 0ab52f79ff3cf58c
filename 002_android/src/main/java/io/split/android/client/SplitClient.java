package io.split.android.client;

import io.split.android.client.events.SplitEvent;
import io.split.android.client.events.SplitEventTask;

import java.util.Map;

/**
 * Split Client.
 */
public interface SplitClient {
    /**
     * Returns the treatment value for a feature, without attributes.
     *
     * @param featureName   Name of the feature you want to test for.
     * @return Treatment value.
     */
    String getTreatment(String featureName);

    /**
     * Returns the treatment value for a feature, with attributes for multivariate treatment selection.
     *
     * @param featureName   Name of the feature you want to test for.
     * @param attributes    Attributes of the user. Check Split documentation for more about targeting to understand more.
     * @return Treatment value.
     */
    String getTreatment(String featureName, Map<String, Object> attributes);

    /**
     * Binds a SplitEventTask to the SDK event to be execute when it is emitted.
     *
     * @param event The SDK event to listen for.
     * @param task  The task to run when the event is emitted.
     */
    void on(SplitEvent event, SplitEventTask task);

    /**
     * Sends all unsent events to Split.
     * Normally it is not needed to be call explicitly.
     * */
    void flush();

    /**
     * Destroys a client, making sure that every pending event is sent to Split.
     */
    void destroy();

    /**
     * Whether the client is ready to evaluate features or not.
     *
     * @return Whether the client is ready to evaluate features or not.
     */
    boolean isReady();

    /**
     * Track an event, to be used in Split web console for data analysis.
     *
     * @param key       Your event identifier,
     *                  must match the regular expression [a-zA-Z][a-zA-Z0-9-.+_]
     * @param trafficType The traffic type of the event.
     * @return if the event could be added to the queue.
     */
    boolean track(String key, String trafficType);

    /**
     * Track an event, to be used in Split web console for data analysis.
     *
     * @param key       Your event identifier,
     *                  must match the regular expression [a-zA-Z][a-zA-Z0-9-.+_]
     * @param trafficType The traffic type of the event.
     * @param value     A numeric value, to be used in statistical tests to compare the event
     *                  with others of the same type.
     * @return if the event could be added to the queue
     */
    boolean track(String key, String trafficType, double value);

    /**
     * Track an event, to be used in Split web console for data analysis.
     *
     * @param key       Your event identifier,
     *                  must match the regular expression [a-zA-Z][a-zA-Z0-9-.+_]
     * @return True if the event could be added to the queue. False otherwise.
     */
    boolean track(String key);

    /**
     * Track an event, to be used in Split web console for data analysis.
     *
     * @param key       Your event identifier,
     *                  must match the regular expression [a-zA-Z][a-zA-Z0-9-.+_]
     * @param value     A numeric value, to be used in statistical tests to compare the event
     *                  with others of the same type.
     * @return True if the event could be added to the queue. False otherwise.
     */
    boolean track(String key, double value);
}
