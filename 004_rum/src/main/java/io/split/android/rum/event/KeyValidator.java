/*
 * Checks an identity string. It rejects null, blank or over-long values with a warning and returns
 * true otherwise.
 */
package io.split.android.rum.event;

import io.split.android.rum.logger.Logger;

public class KeyValidator {

    /**
     * The limit is read from ValidationConfig once, when the class initializes.
     */
    private static final int MAX_MATCHING_KEY_LENGTH = ValidationConfig.getInstance().getMaximumKeyLength();

    public static boolean validate(String matchingKey) {
        if (matchingKey == null) {
            Logger.w("you passed a null identity, identity must be a non-empty string");
            return false;
        }

        // Blankness is tested on the trimmed key but length on the untrimmed one, so surrounding
        // spaces count toward the limit.
        if (matchingKey.trim().isEmpty()) {
            Logger.w("you passed an empty String, identity must be a non-empty string");
            return false;
        }

        if (matchingKey.length() > MAX_MATCHING_KEY_LENGTH) {
            Logger.w("identity too long - must be " + MAX_MATCHING_KEY_LENGTH + " characters or less");
            return false;
        }

        return true;
    }
}
