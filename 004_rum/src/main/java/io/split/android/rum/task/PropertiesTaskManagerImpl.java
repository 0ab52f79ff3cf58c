package io.split.android.rum.task;

import androidx.annotation.NonNull;

import io.split.android.rum.storage.PropertyStorage;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Memory storage is changed on the calling thread, so reads see a change at once. Persistent
 * storage is changed later on the executor.
 */
public class PropertiesTaskManagerImpl implements PropertiesTaskManager {

    private final TaskExecutor mTaskExecutor;
    private final TaskFactory mTaskFactory;

    private final PropertyStorage mMemoryPropertyStorage;
    private final PropertyStorage mPersistentPropertyStorage;

    public PropertiesTaskManagerImpl(@NonNull TaskExecutor taskExecutor,
                                     @NonNull TaskFactory taskFactory,
                                     @NonNull PropertyStorage memoryPropertyStorage,
                                     @NonNull PropertyStorage persistentPropertyStorage) {
        mTaskExecutor = Objects.requireNonNull(taskExecutor);
        mTaskFactory = Objects.requireNonNull(taskFactory);
        mMemoryPropertyStorage = Objects.requireNonNull(memoryPropertyStorage);
        mPersistentPropertyStorage = Objects.requireNonNull(persistentPropertyStorage);
    }

    /**
     * Set properties
     *
     * @param properties event properties
     */
    @Override
    public void saveProperties(Map<String, Object> properties) {
        // Every value is stored as its toString(). A null map or a null value throws here, before
        // either storage is touched.
        Map<String, String> stringProperties = new HashMap<>();
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            stringProperties.put(key, value.toString());
        }

        // Memory is written before the persistent write is queued, so getProperty reflects the
        // change before it is persisted.
        mMemoryPropertyStorage.setProperties(stringProperties);

        mTaskExecutor.execute(mTaskFactory.getSavePropertiesTask(mPersistentPropertyStorage, stringProperties));
    }

    /**
     * Retrieve a property by name
     *
     * @param name property name to retrieve
     * @return the property
     */
    @Override
    public String getProperty(String name) {
        return mMemoryPropertyStorage.getProperty(name);
    }

    /**
     * Retrieve all properties
     *
     * @return a map with all the properties
     */
    @Override
    public Map<String, Object> getProperties() {
        // Returns a copy, so changes made by the caller do not reach memory storage.
        return new HashMap<>(mMemoryPropertyStorage.getAll());
    }

    /**
     * Remove a property
     *
     * @param name property name to remove
     */
    @Override
    public void removeProperty(String name) {
        mMemoryPropertyStorage.removeProperty(name);

        mTaskExecutor.execute(mTaskFactory.getRemovePropertyTask(mPersistentPropertyStorage, name));
    }

    /**
     * Load event properties from storage to memory
     * Should only be called once at the start of the lifecycle
     */
    @Override
    public void loadProperties() {
        // This runs on the executor. Until it finishes, reads from memory do not see persisted
        // values.
        mTaskExecutor.execute(mTaskFactory.getLoadPropertiesTask(mMemoryPropertyStorage, mPersistentPropertyStorage));
    }

    /**
     * Clear all event properties from storage and memory
     */
    @Override
    public void removeProperties() {
        // Memory is cleared now. Persistent storage is cleared once the queued task runs.
        mMemoryPropertyStorage.removeProperties();
        mTaskExecutor.execute(mTaskFactory.getRemovePropertiesTask(mPersistentPropertyStorage));
    }
}
