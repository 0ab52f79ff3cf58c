/*
 * Extends KeyValueEntity to name the table, properties, that holds property rows.
 */
package io.split.android.rum.database.property;

import io.split.android.rum.database.KeyValueEntity;

public class PropertyEntity extends KeyValueEntity {
    static final String TABLE_NAME = "properties";

    public static String getTableName() {
        return TABLE_NAME;
    }
}
