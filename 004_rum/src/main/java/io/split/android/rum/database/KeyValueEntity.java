package io.split.android.rum.database;

import java.util.HashMap;
import java.util.Map;

/**
 * A row of a key-value table: the key is the primary key, so writing a key again replaces its value.
 */
public class KeyValueEntity {
    public static final String KEY_KEY = "key";
    public static final String KEY_VALUE = "value";

    public static Map<String, String> getFields() {
        Map<String, String> fields = new HashMap<>();
        fields.put(KEY_KEY, "TEXT PRIMARY KEY");
        fields.put(KEY_VALUE, "TEXT");
        return fields;
    }
}
