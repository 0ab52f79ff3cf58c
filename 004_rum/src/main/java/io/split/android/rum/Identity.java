/*
 * Pairs a user key with its traffic type as one value that equals another only when both parts
 * match.
 */
package io.split.android.rum;

import java.util.Objects;

/**
 * A user key and its traffic type; events are recorded for the identities of the session.
 */
public class Identity {
    private final String mIdentityId;
    private final String mTrafficType;

    public Identity(String identityId, String trafficType) {
        mIdentityId = identityId;
        mTrafficType = trafficType;
    }

    public String getIdentityId() {
        return mIdentityId;
    }

    public String getTrafficType() {
        return mTrafficType;
    }

    /**
     * Either part may be null, since Objects.equals treats two nulls as equal; hashCode hashes the
     * same two fields, so equal identities hash alike in sets and maps.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Identity)) {
            return false;
        }
        Identity identity = (Identity) o;
        return Objects.equals(mIdentityId, identity.mIdentityId) && Objects.equals(mTrafficType, identity.mTrafficType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mIdentityId, mTrafficType);
    }
}
