/*
 * Runs the client and the agent end to end against an external server, printing each result. The
 * client part waits up to ten seconds for SDK_READY, reads two treatments, tracks two events and
 * flushes. The agent part records an identity, a property and several events and forces them out.
 * After both are destroyed, it polls the server's received list until it holds at least five
 * entries or about ten seconds pass.
 */
package io.split.android.example;

import io.split.android.client.SplitClient;
import io.split.android.client.SplitClientImpl;
import io.split.android.client.events.SplitEvent;
import io.split.android.rum.Identity;
import io.split.android.rum.crash.CrashEvent;
import io.split.android.rum.http.HttpClientImpl;
import io.split.android.rum.task.TaskManager;
import io.split.android.rum.task.TaskManagerImpl;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The one example: an app, hosted by Robolectric, that uses the client and the agent against the server
 * given by the settings example.url and example.apiKey (see the README). `mvn test` does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        String url = System.getProperty("example.url");
        String apiKey = System.getProperty("example.apiKey");

        SplitClient client = new SplitClientImpl(url, apiKey, "alice", "user");
        CountDownLatch ready = new CountDownLatch(1);
        // The task counts the latch down; await returns false if ten seconds pass first, and the
        // example goes on anyway with "control" treatments.
        client.on(SplitEvent.SDK_READY, readyClient -> ready.countDown());
        System.out.println("client ready: " + ready.await(10, TimeUnit.SECONDS));
        System.out.println("onboarding: " + client.getTreatment("onboarding"));
        System.out.println("pricing for plan pro: "
                + client.getTreatment("pricing", Collections.singletonMap("plan", "pro")));
        System.out.println("track purchase: " + client.track("purchase", 9.5));
        System.out.println("track view: " + client.track("view"));
        client.flush();

        TaskManager agent = TaskManagerImpl.create(RuntimeEnvironment.getApplication(), apiKey, url + "/events",
                60, 1f);
        agent.setEventsListener(event -> System.out.println("agent sent: " + event.getEventType()));
        System.out.println("add identity: " + agent.addIdentity(new Identity("alice", "user")));
        agent.saveProperties(Collections.singletonMap("app", "example"));
        System.out.println("property app: " + agent.getProperty("app"));
        System.out.println("track checkout: " + agent.track(null, "checkout", 120L, null, "session-1"));
        agent.trackAppStartEvent("session-1", 850L);
        System.out.println("track crash: " + agent.trackCrashEvent("session-1",
                new CrashEvent(new IllegalStateException("example crash")), true));
        agent.forceFlushMetrics();

        // Destroying the client posts anything its flush has not sent.
        client.destroy();
        agent.destroy();

        HttpClientImpl received = new HttpClientImpl();
        received.setApiKey(apiKey);
        received.setHostUrl(url + "/received");
        int count = 0;
        // Up to 100 reads 100 ms apart; the sleep sits in the update part, so it follows each
        // read, and the loop ends as soon as five entries are seen.
        for (int i = 0; i < 100 && count < 5; i++, Thread.sleep(100)) {
            count = new JSONArray(received.get()).length();
        }
        System.out.println("events the server received: " + count);
    }
}
