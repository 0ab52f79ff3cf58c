package io.split.android.rum.database.property;

import java.util.Map;

/**
 * Stores the global event properties by name.
 */
public interface PropertyDao {
    void put(Map<String, String> values);

    String get(String key);

    Map<String, String> getAll();

    void remove(String key);

    void removeAll();
}
