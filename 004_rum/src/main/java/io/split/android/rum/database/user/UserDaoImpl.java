/*
 * Gives the user_info table the key-value storage behaviour of KeyValueDaoImpl and adds nothing
 * beyond the table name.
 */
package io.split.android.rum.database.user;

import androidx.annotation.NonNull;

import io.split.android.rum.database.DatabaseHelper;
import io.split.android.rum.database.KeyValueDaoImpl;

public class UserDaoImpl extends KeyValueDaoImpl implements UserDao {
    public UserDaoImpl(@NonNull DatabaseHelper databaseHelper) {
        super(databaseHelper, UserEntity.getTableName());
    }
}
