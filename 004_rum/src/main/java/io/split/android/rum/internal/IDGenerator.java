package io.split.android.rum.internal;

import java.util.UUID;

public class IDGenerator {

    /**
     * A new random id on each call.
     */
    public static String generate() {
        return UUID.randomUUID().toString();
    }
}
