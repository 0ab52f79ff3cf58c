package io.split.android.rum.database.user;

import java.util.Map;

/**
 * Stores the user's settings (identities, prefix, anonymous id) by key.
 */
public interface UserDao {
    void put(Map<String, String> values);

    String get(String key);
}
