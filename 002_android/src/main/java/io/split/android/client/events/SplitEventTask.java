package io.split.android.client.events;

import io.split.android.client.SplitClient;

/**
 * A task bound to a SplitEvent with SplitClient.on; the client runs it, passing itself, when the
 * event is emitted.
 */
public interface SplitEventTask {
    void onEvent(SplitClient client);
}
