package io.split.android.rum.storage;

import io.split.android.rum.Identity;

import java.util.Set;

/**
 * The identities whose events are recorded, the event type prefix and the anonymous id.
 */
public interface UserStorage {
    Set<Identity> getIdentities();

    void setIdentities(Set<Identity> identities);

    String getPrefix();

    void setPrefix(String prefix);

    String getAnonymousId();

    void setAnonymousId(String anonymousId);
}
