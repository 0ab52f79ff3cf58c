package io.split.android.rum.storage;

import java.util.Map;

/**
 * Global event properties by name.
 */
public interface PropertyStorage {
    /**
     * Adds the properties, replacing those of the same name.
     */
    void setProperties(Map<String, String> properties);

    String getProperty(String name);

    Map<String, String> getAll();

    void removeProperty(String name);

    void removeProperties();
}
