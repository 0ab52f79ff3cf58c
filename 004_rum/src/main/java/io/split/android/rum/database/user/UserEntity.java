/*
 * Extends KeyValueEntity to name the table, user_info, that holds user rows.
 */
package io.split.android.rum.database.user;

import io.split.android.rum.database.KeyValueEntity;

public class UserEntity extends KeyValueEntity {

    static final String TABLE_USER = "user_info";

    public static String getTableName() {
        return TABLE_USER;
    }
}
