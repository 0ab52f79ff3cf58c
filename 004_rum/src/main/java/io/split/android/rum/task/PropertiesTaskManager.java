package io.split.android.rum.task;

import java.util.Map;

/**
 * Event properties kept in memory and in persistent storage. loadProperties copies persisted
 * values into memory.
 */
interface PropertiesTaskManager {

    /**
     * Set properties
     *
     * @param properties event properties
     */
    void saveProperties(Map<String, Object> properties);

    /**
     * Retrieve a property by name
     *
     * @param name property name to retrieve
     * @return the property
     */
    String getProperty(String name);

    /**
     * Retrieve all properties
     *
     * @return a map with all the properties
     */
    Map<String, Object> getProperties();

    /**
     * Remove a property
     *
     * @param name property name to remove
     */
    void removeProperty(String name);

    /**
     * Load event properties from storage to memory
     * Should only be called once at the start of the lifecycle
     */
    void loadProperties();

    /**
     * Clear all event properties from storage and memory
     */
    void removeProperties();
}
