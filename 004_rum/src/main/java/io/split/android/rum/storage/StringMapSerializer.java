package io.split.android.rum.storage;

import java.util.Map;

/**
 * Turns a string map into one string and back.
 */
public interface StringMapSerializer {
    String serialize(Map<String, String> map);

    Map<String, String> deserialize(String serialized);
}
