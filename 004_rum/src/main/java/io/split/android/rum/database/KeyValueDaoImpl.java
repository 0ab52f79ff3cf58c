package io.split.android.rum.database;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Reads and writes string values by key in one key-value table.
 */
public class KeyValueDaoImpl {
    private final DatabaseHelper mDatabaseHelper;
    private final String mTableName;

    public KeyValueDaoImpl(@NonNull DatabaseHelper databaseHelper, String tableName) {
        mDatabaseHelper = Objects.requireNonNull(databaseHelper);
        mTableName = tableName;
    }

    /**
     * Writes each entry, replacing the value of a key that is already there.
     */
    public void put(Map<String, String> values) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            Map<String, Object> row = new HashMap<>();
            row.put(KeyValueEntity.KEY_KEY, entry.getKey());
            row.put(KeyValueEntity.KEY_VALUE, entry.getValue());
            rows.add(row);
        }
        mDatabaseHelper.addOrReplace(mTableName, rows);
    }

    /**
     * The value of the key, or null when the key is not there.
     */
    public String get(String key) {
        List<Map<String, Object>> rows = mDatabaseHelper.selectByField(mTableName, KeyValueEntity.KEY_KEY, key);
        return rows.isEmpty() ? null : (String) rows.get(0).get(KeyValueEntity.KEY_VALUE);
    }

    public Map<String, String> getAll() {
        Map<String, String> values = new HashMap<>();
        for (Map<String, Object> row : mDatabaseHelper.selectAll(mTableName)) {
            values.put((String) row.get(KeyValueEntity.KEY_KEY), (String) row.get(KeyValueEntity.KEY_VALUE));
        }
        return values;
    }

    public void remove(String key) {
        mDatabaseHelper.delete(mTableName, KeyValueEntity.KEY_KEY, key);
    }

    public void removeAll() {
        mDatabaseHelper.deleteAll(mTableName);
    }
}
