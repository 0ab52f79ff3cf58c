/*
 * Passes each property call straight to the PropertyDao with no caching, so every read and write
 * goes to the database on the calling thread.
 */
package io.split.android.rum.storage;

import io.split.android.rum.database.property.PropertyDao;

import java.util.Map;
import java.util.Objects;

/**
 * Properties kept in the database.
 */
public class PersistentPropertyStorage implements PropertyStorage {
    private final PropertyDao mPropertyDao;

    public PersistentPropertyStorage(PropertyDao propertyDao) {
        // Fails at construction with NullPointerException when no dao is given.
        mPropertyDao = Objects.requireNonNull(propertyDao);
    }

    @Override
    public void setProperties(Map<String, String> properties) {
        mPropertyDao.put(properties);
    }

    @Override
    public String getProperty(String name) {
        return mPropertyDao.get(name);
    }

    @Override
    public Map<String, String> getAll() {
        // Whatever map the dao returns is handed back as is, without a copy.
        return mPropertyDao.getAll();
    }

    @Override
    public void removeProperty(String name) {
        mPropertyDao.remove(name);
    }

    @Override
    public void removeProperties() {
        mPropertyDao.removeAll();
    }
}
