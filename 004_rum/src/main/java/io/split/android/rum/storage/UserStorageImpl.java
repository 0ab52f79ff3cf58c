/*
 * Keeps the identities, prefix and anonymous id as three entries through UserDao, each under its
 * own key. Identities are written as one JSON array of objects with identity and traffic_type
 * fields and parsed back on every read, so the set is rebuilt each time rather than cached.
 */
package io.split.android.rum.storage;

import io.split.android.rum.Identity;
import io.split.android.rum.database.user.UserDao;
import io.split.android.rum.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Keeps the user's settings in the database; the identities as one JSON array.
 */
public class UserStorageImpl implements UserStorage {
    private static final String KEY_IDENTITIES = "identities";
    private static final String KEY_PREFIX = "prefix";
    private static final String KEY_ANONYMOUS_ID = "anonymous_id";
    private static final String FIELD_IDENTITY = "identity";
    private static final String FIELD_TRAFFIC_TYPE = "traffic_type";

    private final UserDao mUserDao;

    public UserStorageImpl(UserDao userDao) {
        mUserDao = Objects.requireNonNull(userDao);
    }

    @Override
    public Set<Identity> getIdentities() {
        Set<Identity> identities = new HashSet<>();
        String stored = mUserDao.get(KEY_IDENTITIES);
        // With nothing stored yet, an empty set is returned rather than null.
        if (stored == null) {
            return identities;
        }
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                JSONObject identity = array.getJSONObject(i);
                // A missing traffic_type reads back as null through optString's null fallback,
                // while a missing identity field throws and ends the loop.
                identities.add(new Identity(identity.getString(FIELD_IDENTITY),
                        identity.optString(FIELD_TRAFFIC_TYPE, null)));
            }
        } catch (JSONException e) {
            // Identities parsed before the bad entry stay in the returned set; for example, an
            // array whose second object lacks identity gives a set of one.
            Logger.e("Could not read stored identities: " + e.getMessage());
        }
        return identities;
    }

    @Override
    public void setIdentities(Set<Identity> identities) {
        JSONArray array = new JSONArray();
        try {
            for (Identity identity : identities) {
                // org.json drops a key whose value is null, so a null traffic type is simply not
                // written and reads back as null.
                array.put(new JSONObject().put(FIELD_IDENTITY, identity.getIdentityId())
                        .put(FIELD_TRAFFIC_TYPE, identity.getTrafficType()));
            }
        } catch (JSONException e) {
            Logger.e("Could not store identities: " + e.getMessage());
            // Nothing is written on failure, so the previously stored array stays.
            return;
        }
        mUserDao.put(Collections.singletonMap(KEY_IDENTITIES, array.toString()));
    }

    @Override
    public String getPrefix() {
        return mUserDao.get(KEY_PREFIX);
    }

    @Override
    public void setPrefix(String prefix) {
        mUserDao.put(Collections.singletonMap(KEY_PREFIX, prefix));
    }

    @Override
    public String getAnonymousId() {
        return mUserDao.get(KEY_ANONYMOUS_ID);
    }

    @Override
    public void setAnonymousId(String anonymousId) {
        mUserDao.put(Collections.singletonMap(KEY_ANONYMOUS_ID, anonymousId));
    }
}
