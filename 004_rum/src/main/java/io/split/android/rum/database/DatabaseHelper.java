/*
 * Creates the three tables on the first open, from each entity's column map, and offers row
 * operations that work on any table by table and column name. Rows go in and come out as maps from
 * column name to value. Writes of several rows or ids run in one transaction. Values are bound as
 * SQL parameters, while table and column names are written into the SQL text.
 */
package io.split.android.rum.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import io.split.android.rum.database.event.EventEntity;
import io.split.android.rum.database.property.PropertyEntity;
import io.split.android.rum.database.user.UserEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The agent's SQLite database: the events table and the two key-value tables. Rows are maps keyed
 * by column name; every value goes to SQLite as a parameter.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "split_rum.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        // The file is opened on the first getWritableDatabase or getReadableDatabase call;
        // onCreate runs only when that open creates a new database.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db, EventEntity.getTableName(), EventEntity.getFields());
        createTable(db, PropertyEntity.getTableName(), KeyValueEntity.getFields());
        createTable(db, UserEntity.getTableName(), KeyValueEntity.getFields());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Each row uses its own key set as its column list, so rows in one call may name different
     * columns. On a primary-key clash, INSERT OR REPLACE swaps the old row for the new one.
     */
    public void addOrReplace(String table, List<Map<String, Object>> rows) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Map<String, Object> row : rows) {
                List<String> columns = new ArrayList<>(row.keySet());
                List<String> marks = new ArrayList<>();
                Object[] values = new Object[columns.size()];
                for (int i = 0; i < columns.size(); i++) {
                    marks.add("?");
                    // Values are taken in column order, so they line up with the names whatever
                    // order the map gives: {key: "app", value: "example"} yields "INSERT OR
                    // REPLACE INTO t (key, value) VALUES (?, ?)" with ["app", "example"].
                    values[i] = row.get(columns.get(i));
                }
                db.execSQL("INSERT OR REPLACE INTO " + table + " (" + String.join(", ", columns) + ") VALUES ("
                        + String.join(", ", marks) + ")", values);
            }
            db.setTransactionSuccessful();
        } finally {
            // Without setTransactionSuccessful, an exception on any row rolls back every row of
            // the call.
            db.endTransaction();
        }
    }

    public List<Map<String, Object>> selectAll(String table) {
        return read(getReadableDatabase().query(table, null, null, null, null, null, null));
    }

    public List<Map<String, Object>> selectByField(String table, String field, String value) {
        return read(getReadableDatabase().query(table, null, field + " = ?", new String[]{value}, null, null, null));
    }

    public void delete(String table, String field, String value) {
        getWritableDatabase().delete(table, field + " = ?", new String[]{value});
    }

    public int countDistinct(String table, String field) {
        // COUNT(DISTINCT) skips NULL values of the field.
        return (int) DatabaseUtils.longForQuery(getReadableDatabase(),
                "SELECT COUNT(DISTINCT " + field + ") FROM " + table, null);
    }

    /**
     * Deletes every row of the groupCount groups (rows sharing a groupField value) whose oldest row,
     * by orderField, is oldest.
     */
    public void deleteOldestWhere(String table, String orderField, String groupField, int groupCount) {
        // Example: groups A, B and C whose oldest rows have orderField 5, 1 and 3; with groupCount
        // 2, every row of B and C is deleted.
        getWritableDatabase().execSQL("DELETE FROM " + table + " WHERE " + groupField + " IN (SELECT " + groupField
                + " FROM " + table + " GROUP BY " + groupField + " ORDER BY MIN(" + orderField + ") LIMIT ?)",
                new Object[]{groupCount});
    }

    /**
     * All deletes commit together, or none do if one throws; an empty set commits nothing.
     */
    public void deleteById(String table, String idField, Set<String> ids) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (String id : ids) {
                db.delete(table, idField + " = ?", new String[]{id});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteAll(String table) {
        getWritableDatabase().delete(table, null, null);
    }

    /**
     * Column order follows the HashMap, which is harmless because every other method refers to
     * columns by name.
     */
    private static void createTable(SQLiteDatabase db, String table, Map<String, String> fields) {
        List<String> columns = new ArrayList<>();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            columns.add(field.getKey() + " " + field.getValue());
        }
        db.execSQL("CREATE TABLE " + table + " (" + String.join(", ", columns) + ")");
    }

    private static List<Map<String, Object>> read(Cursor cursor) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    int type = cursor.getType(i);
                    // Integers come back as Long, SQL NULL as null, and every other type through
                    // getString.
                    row.put(cursor.getColumnName(i), type == Cursor.FIELD_TYPE_NULL ? null
                            : type == Cursor.FIELD_TYPE_INTEGER ? (Object) cursor.getLong(i) : cursor.getString(i));
                }
                rows.add(row);
            }
        } finally {
            // Closed even when reading throws.
            cursor.close();
        }
        return rows;
    }
}
