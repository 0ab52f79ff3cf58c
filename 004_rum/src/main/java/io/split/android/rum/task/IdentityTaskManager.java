package io.split.android.rum.task;

import io.split.android.rum.Identity;

import java.util.Map;
import java.util.Set;

/**
 * The identities whose events are recorded, the event type prefix and the anonymous id.
 */
public interface IdentityTaskManager {

    /**
     * Replace the stored identities
     *
     * @param identities the new identities
     * @return false, storing nothing, when a key is not valid
     */
    boolean saveIdentities(Set<Identity> identities);

    /**
     * Add an identity
     *
     * @param identity the identity
     * @return false, storing nothing, when its key is not valid
     */
    boolean addIdentity(Identity identity);

    void removeIdentity(Identity identity);

    void removeIdentities();

    /**
     * Save the anonymous id
     *
     * @param anonymousId the id to save
     * @param willReset   true to replace an id that is already saved
     * @return the saved id, and whether it is the given one
     */
    Map.Entry<String, Boolean> saveAnonymousId(String anonymousId, boolean willReset);

    /**
     * Set the prefix put before the type of each event sent
     *
     * @param prefix the prefix
     */
    void savePrefix(String prefix);
}
