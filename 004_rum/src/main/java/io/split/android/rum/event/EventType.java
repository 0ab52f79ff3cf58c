/*
 * Lists the kinds of recorded event. Each kind carries the lowercase string that EventFactory puts
 * in an Event as its type, and toString returns that same string.
 */
package io.split.android.rum.event;

import androidx.annotation.NonNull;

enum EventType {
    APP_START("app_start"),
    IDENTITY_CHANGE("identity_change"),
    ANR("anr"),
    CRASH("crash"),
    DEVICE_INFO("device_info"),
    ERROR("error");

    private final String mEventType;

    EventType(String eventType) {
        mEventType = eventType;
    }

    public String getEventType() {
        return mEventType;
    }

    @Override
    @NonNull
    public String toString() {
        return getEventType();
    }
}
