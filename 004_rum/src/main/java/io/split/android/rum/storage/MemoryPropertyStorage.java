/*
 * Keeps global properties in a ConcurrentHashMap for the life of the object; nothing is written to
 * disk.
 */
package io.split.android.rum.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Properties held in memory, safe to use from several threads.
 */
public class MemoryPropertyStorage implements PropertyStorage {
    /**
     * ConcurrentHashMap rejects null names and values, so a null in setProperties, or a null name
     * in get or remove, throws NullPointerException.
     */
    private final Map<String, String> mProperties = new ConcurrentHashMap<>();

    @Override
    public void setProperties(Map<String, String> properties) {
        mProperties.putAll(properties);
    }

    @Override
    public String getProperty(String name) {
        return mProperties.get(name);
    }

    @Override
    public Map<String, String> getAll() {
        // A copy, so callers cannot change the stored map through it.
        return new HashMap<>(mProperties);
    }

    @Override
    public void removeProperty(String name) {
        mProperties.remove(name);
    }

    @Override
    public void removeProperties() {
        mProperties.clear();
    }
}
