/*
 * Gives the properties table the key-value storage behaviour of KeyValueDaoImpl by passing
 * PropertyEntity's table name to its constructor.
 */
package io.split.android.rum.database.property;

import androidx.annotation.NonNull;

import io.split.android.rum.database.DatabaseHelper;
import io.split.android.rum.database.KeyValueDaoImpl;

public class PropertyDaoImpl extends KeyValueDaoImpl implements PropertyDao {
    public PropertyDaoImpl(@NonNull DatabaseHelper databaseHelper) {
        super(databaseHelper, PropertyEntity.getTableName());
    }
}
