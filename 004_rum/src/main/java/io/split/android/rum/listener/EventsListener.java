package io.split.android.rum.listener;

import io.split.android.rum.storage.Event;

/**
 * Implemented by the app: hears each event once it has been sent.
 */
public interface EventsListener {
    void onEvent(Event event);
}
